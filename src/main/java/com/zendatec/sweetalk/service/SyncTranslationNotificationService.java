/*
 * Keeps a foreground service alive during a translation session and shows an ongoing notification
 * whose tap opens an activity chosen by the integer "call_type" extra. onStartCommand either
 * records a stop request or, when the call type changes, rebuilds the notification through
 * showNotification. showNotification schedules pollRunnable once, two seconds later. The poll
 * stops the service if the notification is no longer active, posting an event first, or if a stop
 * was requested. A stop that arrives before the first poll waits for that poll, unless no call
 * type was ever set.
 */
package com.zendatec.sweetalk.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.core.app.ServiceCompat;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.talk.CameraTranslationActivity;
import com.zendatec.sweetalk.talk.CarTalkActivity;
import com.zendatec.sweetalk.talk.ConversationTalkActivity;
import com.zendatec.sweetalk.talk.EarphoneTalkActivity;
import com.zendatec.sweetalk.talk.RadioTalkActivity;
import com.zendatec.sweetalk.talk.TranslationPenActivity;

import androidx.core.content.ContextCompat;

import userprofile.PacketType;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public class SyncTranslationNotificationService extends Service {
    /**
     * Action that onStartCommand compares without regard to case to request a stop.
     */
    public static final String STOP_SERVICE_ACTION = "ACTION_STOP_SERVICE";
    public NotificationManager notificationManager;
    /**
     * A no-argument Handler uses the looper of the thread creating the service, so the poll runs
     * there.
     */
    public Handler handler = new Handler();
    /**
     * Set by the stop action and cleared by any other start intent; the poll reads it to decide
     * whether to stop.
     */
    public boolean stopRequested = false;
    /**
     * Becomes true after the first poll and is never reset, so later stop requests call stopSelf
     * at once.
     */
    public boolean polled = false;
    /**
     * Stays 0 until a start intent supplies "call_type"; 0 makes a stop request act immediately.
     */
    public int callType;

    public final void showNotification() {
        try {
            Intent intent = new Intent();
            String msg = getResources().getString(R.string.synchronize_translation);
            // Values 9, 10, 8, 5, 7 and 11 each open their own activity; any other value,
            // including 0, targets this service class.
            if (callType == 9) {
                intent.setClass(this, CameraTranslationActivity.class);
            } else if (callType == 10) {
                intent.setClass(this, EarphoneTalkActivity.class);
            } else if (callType == 8) {
                intent.setClass(this, CarTalkActivity.class);
            } else if (callType == 5) {
                intent.setClass(this, RadioTalkActivity.class);
            } else if (callType == 7) {
                intent.setClass(this, ConversationTalkActivity.class);
            } else if (callType == 11) {
                intent.setClass(this, TranslationPenActivity.class);
            } else {
                intent.setClass(this, SyncTranslationNotificationService.class);
            }
            PendingIntent pendingIntent;
            // API 31 and later get FLAG_MUTABLE, earlier versions FLAG_UPDATE_CURRENT; the request
            // code is always 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sweetalk_translation_message");
            // Ongoing and not auto-cancelled, so a tap leaves it shown; pollRunnable is what
            // notices when it is gone.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Sweetalk")
                    .setContentText(msg)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            if (notificationManager != null) {
                // notify runs only below API 33 or when POST_NOTIFICATIONS is granted, but
                // startForeground below runs either way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    notificationManager.notify(NotificationHelper.syncTranslationNotificationId, notification);
                }
            }
            // The type mask stays 0 below API 30 and is the microphone type from API 30 on.
            int notificationType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                notificationType = notificationType | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            ServiceCompat.startForeground(SyncTranslationNotificationService.this, NotificationHelper.syncTranslationNotificationId, notification, notificationType);
            // The first and only poll for this notification runs 2000 ms later.
            handler.postDelayed(pollRunnable, 2000);
        } catch (Exception e) {
            Log.e("SyncTranslationService", "Failed to start foreground notification", e);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // showNotification and pollRunnable both use this manager; the poll calls it without a
        // null check.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For example, started with call_type 7 and then stopped after one second: polled is false
        // and callType is 7, so only the flag is set, and the poll at two seconds calls stopSelf.
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase(STOP_SERVICE_ACTION)) {
            stopRequested = true;
            if (polled || 0 == callType) {
                stopSelf();
            }
        } else if (intent != null) {
            stopRequested = false;
            int currentCallType = intent.getIntExtra("call_type", 0);
            // A repeat of the same call type only clears the stop flag; a missing extra reads as
            // 0, which also counts as a change when a type was set.
            if (callType != currentCallType) {
                callType = currentCallType;
                // Removing the pending poll before showNotification posts a new one keeps at most
                // one poll queued.
                handler.removeCallbacks(pollRunnable);
                showNotification();
            }
        }
        // START_STICKY lets the system restart the service with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the poll stops it from running stopSelf or posting its event after destruction.
        handler.removeCallbacks(pollRunnable);
        if (notificationManager != null) {
            notificationManager.cancel(NotificationHelper.syncTranslationNotificationId);
        }
        try {
            // Flag 1 is STOP_FOREGROUND_REMOVE; an exception here is ignored so destruction
            // completes.
            ServiceCompat.stopForeground(SyncTranslationNotificationService.this, 1);
        } catch (Exception e) {
        }
    }

    // Stops the service when its notification has been removed or a stop was requested.
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts true so that, if getActiveNotifications throws, the notification counts as
            // present; once the list is read, the id must be found in it.
            boolean isNotificationExist = true;
            StatusBarNotification[] list;
            try {
                list = notificationManager.getActiveNotifications();
                isNotificationExist = false;
            } catch (Exception e) {
                list = null;
            }
            if (list != null) {
                for (StatusBarNotification notification : list) {
                    if (notification.getId() == NotificationHelper.syncTranslationNotificationId) {
                        isNotificationExist = true;
                        break;
                    }
                }
            }
            if (!isNotificationExist) {
                // Posts PacketType(210, 1) on the default EventBus before stopping, so subscribers
                // learn the notification is gone.
                EventBus.getDefault().post(new PacketType(210, 1));
                stopSelf();
            } else if (stopRequested) {
                stopSelf();
            }
            // Nothing reschedules this runnable, so the flag marks that the single poll has
            // happened.
            polled = true;
        }
    };
}

/*
 * Posts Android notifications on one shared message channel, for chat messages and for pushed
 * EliteMsg items. showMessageNotification reads the new-message, sound and vibration settings from
 * the current activity on its first call and caches them in static fields. It then derives a title
 * and a shortened text and hands them to postNotification, which reads the cached sound and
 * vibration flags. notifyMessage goes through showNotification instead, which ignores those flags
 * and uses the message type as the notification id. On Android 13 and later, both paths return
 * silently when the POST_NOTIFICATIONS permission is missing.
 */
package notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.MainActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.EliteMsg;
import com.zendatec.sweetalk.R;

import org.json.JSONException;

import app.chat.ChatMsgFormatter;
import androidx.core.content.ContextCompat;

public class NotificationHelper {
    /**
     * This class only reads this id and never changes it, so every chat notification from
     * postNotification uses id 1 and replaces the one before it.
     */
    public static int notificationId = 1;
    public static int syncTranslationNotificationId = 4;
    /**
     * Set by showMessageNotification once the settings are cached. While it is true, later changes
     * to the activity's settings are not read again here. Until then the three flags stay false,
     * so a postNotification call that comes first plays no default sound and sets no vibration
     * pattern.
     */
    public static boolean initialized;
    public static boolean notificationsEnabled;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String appName;

    public static void showMessageNotification(Context context, ChatMsg msg) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // This check runs before the settings are cached, so a denied permission leaves
            // initialized false and the settings are read on the first call that has the
            // permission.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The settings and app name are read once; the message channel is created with them.
        if(!initialized) {
            notificationsEnabled = APP.getCurrentActivity.isNewMsgNotice();
            soundEnabled = APP.getCurrentActivity.isVoice();
            vibrationEnabled = APP.getCurrentActivity.isShake();
            appName = APP.getInstance().getApplicationContext().getResources().getString(R.string.app_name);
            // The channel's visible name is the app name read on the line above.
            app.util.NotificationHelper.createChannel(APP.getInstance().getApplicationContext(), "sweetalk_message", appName, null);
            initialized = true;
        }
        // Initialization has already happened by this point, so turning notices off skips only the
        // posting.
        if(!notificationsEnabled) return;


        // Only unread messages (readStatus 0) produce a notification. Any other status is ignored.
        if(msg.readStatus == 0) {
            String content = "";
            String title = "";
            // these message types keep their text in the JSON "content" field
            if(msg.type == 1
                    || msg.type == 8
                    || msg.type == 31
                    || msg.type == 41
                    || msg.type == 43
                    || msg.type == 45) {
                JsonBuilder jb = msg.contentJson;
                // Already-parsed JSON is used when the message has it. Otherwise the raw content
                // string is parsed, and a parse error leaves jb null so the text stays empty.
                if(jb == null) {
                    try {
                        jb = new JsonBuilder(msg.content);
                    } catch (JSONException e) {}
                }
                if(jb != null)
                    content = jb.readString("content");
            }else {
                // Every other type gets a description built by ChatMsgFormatter using the caller's
                // context.
                content = ChatMsgFormatter.describeMessage(context, msg);
            }
            // A 60-character text becomes its first 48 characters plus "...", which is 51 in all.
            // The sender prefix below is added afterwards and is not counted in the limit.
            if(content.length() > 48) {
                content = content.substring(0, 48) + "...";
            }
            // A chat name means a group-style title. With chatName "Team", sender "Guest" and text
            // "hi", the title is "Team" and the text is "Guest : hi".
            if(!TextUtils.isEmpty(msg.chatName)) {
                title = msg.chatName;
                if(!TextUtils.isEmpty(msg.fromCustName)) {
                    content = msg.fromCustName + " : " + content;
                }
            }else {
                if(!TextUtils.isEmpty(msg.fromCustName)) {
                    title = msg.fromCustName;
                }else {
                    // With neither a chat name nor a sender name, the title falls back to the app
                    // name cached at initialization.
                    title = appName;
                }
            }

            // The notification is posted through the application context, not the context that was
            // passed in.
            postNotification(APP.getInstance().getApplicationContext(), title, content, msg);
        }
    }


    public static void postNotification(Context context, String title, String tickerText,
                                         ChatMsg msg) {
        Intent intent = new Intent();
        // An explicit intent with no extras, so tapping any chat notification just opens
        // MainActivity.
        intent.setClass(context, MainActivity.class);

        final int id = notificationId;

        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag. Request code 0 and the same intent on
        // every call make Android match and reuse one PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "sweetalk_message");
        notificationBuilder.setSmallIcon(com.zendatec.sweetalk.R.drawable.ic_notification).setContentTitle(title).setContentText(tickerText).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());;
        // In the setDefaults bitmask, 5 is DEFAULT_SOUND with DEFAULT_LIGHTS and 4 is
        // DEFAULT_LIGHTS alone. The default vibrate bit is never set, so vibration comes only from
        // the explicit pattern.
        if(vibrationEnabled && soundEnabled) {
            // The pattern alternates off and on times in milliseconds: no delay, buzz 500, pause
            // 500, buzz 500.
            notificationBuilder.setVibrate(new long[]{0,500, 500, 500});
            notificationBuilder.setDefaults(5);
        }else if(vibrationEnabled) {
            notificationBuilder.setVibrate(new long[]{0,500, 500, 500});
            notificationBuilder.setDefaults(4);
        }else if(soundEnabled) {
            notificationBuilder.setDefaults(5);
        }else if(!vibrationEnabled && !soundEnabled) {
            notificationBuilder.setDefaults(4);
        }
        Notification notification = notificationBuilder.build();

        // The id is fixed at 1.
        notificationManager.notify(id, notification);
    }

    /**
     * A pushed EliteMsg (a highlight, like or gift of the moments): its remark, or else its chat
     * name, under the app's name; it opens the app.
     */
    public static void notifyMessage(EliteMsg msg) {
        Context context = APP.getInstance().getApplicationContext();
        // The remark wins when it is non-empty. With an empty remark and a null chatName, the text
        // is "". The same text serves as both ticker and content.
        String text = !TextUtils.isEmpty(msg.remark) ? msg.remark : (msg.chatName == null ? "" : msg.chatName);
        showNotification(MainActivity.class.getName(), 0, context,
                context.getResources().getString(R.string.app_name), text, text, System.currentTimeMillis(), msg, msg.msgType);
    }

    /**
     * Posts a notification that starts activityClass with the message's sender and chat
     * (extras "from_cust_id", "chat_id", "notify_type"). type is also the notification's id, so a
     * new one of a kind replaces the last (2 = a friend request, see NotificationIds).
     */
    public static void showNotification(String activityClass, int requestCode, Context context, String title,
                                        String ticker, String text, long when, EliteMsg msg, int type) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The channel is created on every call, with the notification title as its name.
        app.util.NotificationHelper.createChannel(context, "sweetalk_message", title, null);
        Intent intent = new Intent();
        intent.setClassName(context, activityClass);
        intent.putExtra("notify_type", type);
        intent.putExtra("from_cust_id", msg.fromCustId);
        intent.putExtra("chat_id", msg.chatId);
        // Android ignores extras when matching pending intents, so reusing a requestCode with
        // UPDATE_CURRENT rewrites the extras of the existing one to this message's values.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "sweetalk_message")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
                .setTicker(ticker).setWhen(when).setAutoCancel(true).setContentIntent(pendingIntent).build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(type, notification);
    }
}

/*
 * Static helpers for notification channels: creating a channel, checking whether a channel or the
 * whole app may notify, and opening the matching system settings screen. The channel check falls
 * back to the app-wide switch when no channel can be looked up. The settings opener tries a
 * channel or app notification page first and otherwise falls back to the app details page.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {
    /**
     * Does nothing when the id or name is empty; the platform call updates the name and
     * description of an existing id instead of adding a second channel.
     */
    public static void createChannel(Context ctx, String channelId,
                                     String channelName,
                                     String channelDescription) {
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName))
            return;

        // Importance is always the platform default; callers cannot choose it.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        if (!TextUtils.isEmpty(channelDescription))
            channel.setDescription(channelDescription);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }

    /***
     * Returns true only if all notifications are enabled. This does not indicate that notifications are disabled for a sub group
     * or channel
     */
    public static boolean areNotificationsEnabled(Context ctx) {
        // Starts true so an exception from the compat lookup reports notifications as enabled.
        boolean enabled = true;

        try {
            enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Exception ex) {
        }

        return enabled;
    }

    /***
     * Returns true if the channel is enabled; falls back to the app-wide setting when the channel is not found
     */
    public static boolean isChannelEnabled(Context ctx, String channelId) {
        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;

            if (nm != null) {
                channel = nm.getNotificationChannel(channelId);

                // Importance above 0 (IMPORTANCE_NONE) counts as enabled, as does -1000,
                // NotificationManager.IMPORTANCE_UNSPECIFIED; an importance of 0 returns false
                // without consulting the app-wide setting.
                if (channel != null)
                    return channel.getImportance() > 0 || channel.getImportance() == -1000;
            }
        }

        // Reached when the id is empty, the manager is unavailable or no channel has that id.
        return areNotificationsEnabled(ctx);
    }

    public static boolean channelExists(Context ctx, String channelId) {
        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;

            if (nm != null)
                channel = nm.getNotificationChannel(channelId);
        }

        return true;
    }

    public static void openNotificationSettings(Context ctx, String channelId) {
        try {
            Intent intent = new Intent();

            // A non-empty id opens that channel's page, otherwise the app-level notification page;
            // the package extra is added in both cases.
            if (!TextUtils.isEmpty(channelId)) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ex) {
            // If the first screen cannot be started, falls back to the app's general details page
            // addressed by a package: URI; an exception here reaches the caller.
            Intent myAppSettings = new Intent();
            myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            myAppSettings.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myAppSettings);
        }
    }
}

package app.permission;

import android.content.Context;

import app.util.NotificationHelper;

/**
 * The permission to post notifications: whether the system lets this app show them, and the app's
 * notification settings screen where the user turns them on.
 */
public final class NotificationPermission {
    private NotificationPermission() {
    }

    public static boolean check(Context context) {
        return NotificationHelper.areNotificationsEnabled(context);
    }

    public static void apply(Context context) {
        NotificationHelper.openNotificationSettings(context, null);
    }
}

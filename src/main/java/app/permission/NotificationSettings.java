package app.permission;

import com.zendatec.sweetalk.activity.APP;

import app.util.NotificationHelper;

/** Whether the system currently lets this app show notifications. */
public final class NotificationSettings {
    private NotificationSettings() {
    }

    public static boolean isNotificationEnabled() {
        return NotificationHelper.areNotificationsEnabled(APP.getInstance());
    }
}

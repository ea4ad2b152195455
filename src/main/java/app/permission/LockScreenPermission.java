package app.permission;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Showing the call over the lock screen (a setting some systems add). Android has no API for the
 * vendor setting: the check answers what the system can tell, whether the app may show full-screen
 * call alerts (asked for from Android 14; granted before), and the request opens the app's
 * settings page.
 */
public final class LockScreenPermission {
    private LockScreenPermission() {
    }

    public static boolean check(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    public static void apply(Context context) {
        AutoStartPermission.openAppSettings(context);
    }
}

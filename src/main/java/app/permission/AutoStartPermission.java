package app.permission;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Starting and running in the background (the "auto-start" setting some systems add). Android has
 * no API for the vendor setting: the check answers whether the system restricts this app in the
 * background, and the request opens the app's settings page, where such settings live.
 */
public final class AutoStartPermission {
    private AutoStartPermission() {
    }

    public static boolean check(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || !am.isBackgroundRestricted();
    }

    public static void apply(Context context) {
        openAppSettings(context);
    }

    /** The system's details page of this app. */
    static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

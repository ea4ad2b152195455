package h5;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Stand-in for the floating-window permission helpers of the library that the first commit carries
 * under obfuscated names (h5, not served); this one for Meizu (Flyme), B-E for the other systems of
 * PermissionTypeChecker. The check is the system's answer for drawing over other apps; the request
 * opens the system's own permission page for the app, or the app's settings where there is none.
 */
public class FloatingPermissionHelperA {

    /** From Android 6 the system's answer; before it, these systems keep it as app op 24 (SYSTEM_ALERT_WINDOW). */
    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            return (Integer) checkOp.invoke(ops, 24, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity"));
        intent.putExtra("packageName", context.getPackageName());
        open(context, intent);
    }

    /** Starts the page, or the app's settings when this system has no such page. */
    static void open(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

/*
 * check walks the services the AccessibilityManager reports as enabled, for every feedback type,
 * and returns true at the first one whose package is this app's, so any of the app's services
 * counts. apply only opens the system screen; the result has to be checked again afterwards.
 * Neither method keeps any state.
 */
package app.permission;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

/**
 * The accessibility permission: whether one of this app's accessibility services is turned on, and
 * the system accessibility settings where the user turns it on.
 */
public final class AccessibilityPermission {
    private AccessibilityPermission() {
    }

    public static boolean check(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When there is no manager, the permission is treated as off.
        if (am == null) {
            return false;
        }
        for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            // A missing resolve or service info skips that entry instead of throwing.
            if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null
                    && context.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void apply(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK lets a non-activity context, such as the application, start the settings
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

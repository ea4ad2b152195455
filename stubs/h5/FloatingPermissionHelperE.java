package h5;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The floating-window permission helper (see FloatingPermissionHelperA) for 360 (QiKU). */
public class FloatingPermissionHelperE extends FloatingPermissionHelperA {

    public static void requestPermission(Context context) {
        open(context, new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity")));
    }
}

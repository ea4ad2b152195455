package h5;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The floating-window permission helper (see FloatingPermissionHelperA) for OPPO (ColorOS). */
public class FloatingPermissionHelperD extends FloatingPermissionHelperA {

    public static void requestPermission(Context context) {
        open(context, new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity")));
    }
}

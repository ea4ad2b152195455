package h5;

import android.content.Context;
import android.content.Intent;

/** The floating-window permission helper (see FloatingPermissionHelperA) for Xiaomi (MIUI). */
public class FloatingPermissionHelperC extends FloatingPermissionHelperA {

    public static void requestPermission(Context context) {
        open(context, new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", context.getPackageName()));
    }
}

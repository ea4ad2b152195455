package h5;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The floating-window permission helper (see FloatingPermissionHelperA) for Huawei (EMUI). */
public class FloatingPermissionHelperB extends FloatingPermissionHelperA {

    public static void requestPermission(Context context) {
        open(context, new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity")));
    }
}

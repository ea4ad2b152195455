package app.permission;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The exemption from battery optimisation, so the call keeps running in the background: the
 * system's answer for this app, and the system list where the user exempts it.
 */
public final class BatteryOptimizationPermission {
    private BatteryOptimizationPermission() {
    }

    public static boolean check(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void apply(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

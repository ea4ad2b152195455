package h5;

import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the ROM checks of the floating-window permission library that the first commit
 * carries under obfuscated names (h5, not served). Each tells whether the phone runs a system with
 * its own floating-window permission page, from what the system says of itself: A Meizu (Flyme),
 * B Huawei (EMUI), C Xiaomi (MIUI), D OPPO (ColorOS), E 360 (QiKU).
 */
public final class PermissionTypeChecker {

    private PermissionTypeChecker() {
    }

    private static boolean maker(String... names) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (manufacturer.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTypeA() {
        return maker("meizu") || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase(Locale.ROOT).contains("flyme"));
    }

    public static boolean isTypeB() {
        return maker("huawei");
    }

    public static boolean isTypeC() {
        return maker("xiaomi");
    }

    public static boolean isTypeD() {
        return maker("oppo");
    }

    public static boolean isTypeE() {
        return maker("qiku", "360");
    }
}

/*
 * Checks the device maker for push-service selection. Each check compares a fixed lowercase name,
 * ignoring case, with Build.MANUFACTURER or Build.BRAND.
 */
package util;

import android.os.Build;

/**
 * Which phone maker's push service fits this device, told by Build.MANUFACTURER (and BRAND).
 */
public class PushVendor {

    /**
     * A match on either field is enough, and a null field never matches.
     */
    private static boolean is(String name) {
        String m = Build.MANUFACTURER;
        String b = Build.BRAND;
        return (m != null && m.equalsIgnoreCase(name)) || (b != null && b.equalsIgnoreCase(name));
    }

    public static boolean isHonor() {
        return is("honor");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    public static boolean isOnePlus() {
        return is("oneplus");
    }

    public static boolean isRealme() {
        return is("realme");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isHuawei() {
        return is("huawei");
    }

    public static boolean isXiaomi() {
        // Redmi devices count as Xiaomi.
        return is("xiaomi") || is("redmi");
    }
}

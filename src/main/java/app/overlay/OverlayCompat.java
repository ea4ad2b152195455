package app.overlay;

/**
 * Tells whether the device's system uses its own floating-window permission screen instead of the
 * standard "display over other apps" setting. No vendor system is recognised, so the standard
 * setting (Settings.canDrawOverlays) applies everywhere.
 */
public final class OverlayCompat {
    private OverlayCompat() {
    }

    public static boolean isCustomRom() {
        return false;
    }
}

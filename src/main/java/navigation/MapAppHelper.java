package navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Hands a route to an installed map app: Google Maps or Gaode (AMap). */
public final class MapAppHelper {

    private MapAppHelper() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Google Maps directions from (fromLat, fromLng) to (toLat, toLng). */
    public static void openGoogleMapNavigation(double fromLat, double fromLng, double toLat, double toLng, Context context) {
        Uri uri = Uri.parse("https://maps.google.com/maps?saddr=" + fromLat + "," + fromLng + "&daddr=" + toLat + "," + toLng);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Gaode's navigation to (lat, lng), from where the phone is. */
    public static void openGaodeMapNavigation(double lat, double lng, Context context) {
        Uri uri = Uri.parse("androidamap://navi?sourceApplication=" + context.getPackageName()
                + "&lat=" + lat + "&lon=" + lng + "&dev=0&style=2");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.autonavi.minimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

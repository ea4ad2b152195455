/*
 * Static helpers for an Android app: version-string comparison, network and proxy checks, pixel
 * and dp/sp conversion, status and navigation bar heights, cache and file directories, time
 * formatting, URL and file-name parsing, image sizes and APK installation. The only mutable state
 * read and written by a method is lastClickTime, which isFastClick reads and updates under the
 * class lock. Some methods build on others: getCacheDirectory tries the external directory before
 * the internal one, the Compat bar-height methods fall back from a resource lookup to reflection,
 * and getThumbnailSize scales the result of getImageSize through dpToPx. dpToPx, pxToDp and
 * getScreenHeightDp read the density from the application's static instance, so that instance must
 * exist before they are called.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alvotor.activity.AlvoTorApplication;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class ScreenUtils {
    /**
     * These and the CODE_ values below are public, static and not final, so any caller can
     * reassign them.
     */
    public static int NONE = -1;
    public static int ZERO = 0;
    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;
    public static int TYPE_THREE= 3;
    public static int TYPE_FOUR = 4;

    public static int CODE_1001 = 1001;
    public static int CODE_1002 = 1002;
    public static int CODE_1000 = 1000;
    public static int CODE_1004 = 1004;
    public static int CODE_1005 = 1005;
    public static int CODE_1006 = 1006;
    public static int CODE_1003 = 1003;
    public static int CODE_1007 = 1007;
    public static int CODE_1008 = 1008;
    public static int CODE_1009 = 1009;
    public static int CODE_1010 = 1010;
    public static int CODE_1011 = 1011;

    // Request codes of the permission requests and settings pages (distinct, below 0x10000).
    public static final int REQUEST_CODE_STORAGE = 2001;
    public static final int REQUEST_CODE_BLUETOOTH = 2002;
    public static final int REQUEST_CODE_MICROPHONE = 2003;
    public static final int REQUEST_CODE_CAMERA = 2004;
    public static final int REQUEST_CODE_PERMISSION = 2005;
    public static final int REQUEST_CAMERA_PERMISSION = 2006;
    public static final int STORAGE_PERMISSION_CODE = 2007;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 2008;
    public static final int PERMISSION_REQUEST_CODE = 2009;
    public static final int REQUEST_CODE_RECORD_AUDIO = 2010;
    public static final int CAMERA_PERMISSION_REQUEST = 2011;
    public static final int MICROPHONE_PERMISSION_REQUEST = 2012;
    public static final int CAMERA_PERMISSION_CODE = 2013;
    public static final int MICROPHONE_PERMISSION_CODE = 2014;
    public static final int NOTIFICATION_PERMISSION_REQUEST = 2015;
    public static final int REQUEST_CONTACTS_PERMISSION = 2016;
    public static final int LOCATION_REQUEST_CODE = 2017;
    public static final int APP_SETTINGS = 2018;
    public static final int LOCATION = 2019;
    public static final int RECORD_AUDIO = 2020;
    public static final int REQUEST_APP_SETTINGS = 2021;
    public static final int REQUEST_CAMERA = 2022;
    public static final int REQUEST_RECORD_AUDIO = 2023;
    public static final int REQUEST_STORAGE = 2024;
    public static final int RQC_PERMISSION_ACCESS_LOCATION = 2025;
    public static final int STORAGE = 2026;

    /**
     * Time in epoch milliseconds of the last click isFastClick accepted; it starts at 0, so the
     * first call is always accepted.
     */
    public static long lastClickTime;
    /**
     * Returns false and records the time when at least 1000 ms have passed since the last accepted
     * click, otherwise true without updating; e.g. accepted at 5000, then 5600 gives true and 6000
     * gives false. The check and the update share the class lock, so two threads cannot both be
     * accepted within the same second.
     */
    public static boolean isFastClick() {
        synchronized (ScreenUtils.class) {
            long time = System.currentTimeMillis();
            if ( ( time - lastClickTime ) >= 1000  ) {
                lastClickTime = time;
                return false;
            }
        }
        return true;
    }

    /**
     * currentVersion 이 targetVersion 보다 낮은가를 돌려준다.
     */
    public static boolean isVersionLower(String currentVersion, String targetVersion) {
        // Compares up to four dot-separated numeric parts, each converted by TextUtil.toIntOrZero;
        // e.g. "1.2.3" against "1.10" gives true because 2 < 10. A part is only compared when both
        // strings have it, so "1.2" against "1.2.1" gives false, and anything past the fourth part
        // is ignored.
        if (TextUtils.isEmpty(currentVersion) || TextUtils.isEmpty(targetVersion)) return false;
        String regex = "\\.";
        String var[] = currentVersion.split(regex);
        String targetVar[] = targetVersion.split(regex);
        int var_len = var.length;
        int targetVar_len = targetVar.length;

        // Every string has at least one element after split, so index 0 is present in both.
        if (TextUtil.toIntOrZero(var[0]) < TextUtil.toIntOrZero(targetVar[0])) {
            return true;
        } else if (TextUtil.toIntOrZero(var[0]) > TextUtil.toIntOrZero(targetVar[0])) {
            return false;
        }
        if (var_len >= 2 && targetVar_len >= 2) {
            if (TextUtil.toIntOrZero(var[1]) < TextUtil.toIntOrZero(targetVar[1])) {
                return true;
            } else if (TextUtil.toIntOrZero(var[1]) > TextUtil.toIntOrZero(targetVar[1])) {
                return false;
            }
        }

        if (var_len >= 3 && targetVar_len >= 3) {
            if (TextUtil.toIntOrZero(var[2]) < TextUtil.toIntOrZero(targetVar[2])) {
                return true;
            } else if (TextUtil.toIntOrZero(var[2]) > TextUtil.toIntOrZero(targetVar[2])) {
                return false;
            }
        }

        if (var_len >= 4 && targetVar_len >= 4) {
            if (TextUtil.toIntOrZero(var[3]) < TextUtil.toIntOrZero(targetVar[3])) {
                return true;
            } else if (TextUtil.toIntOrZero(var[3]) > TextUtil.toIntOrZero(targetVar[3])) {
                return false;
            }
        }
        return false;
    }

    /**
     * 네트워크 연결상태를 파악함
     */
    public static boolean isNetworkValidated(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if ( cm == null ) return false;
        // Starts as true so that, without ACCESS_NETWORK_STATE granted, the method reports the
        // network as usable instead of failing.
        boolean is_valid = true;
        if ( ContextCompat.checkSelfPermission( context,
                Manifest.permission.ACCESS_NETWORK_STATE )
                == PackageManager.PERMISSION_GRANTED ) {
            Network currentNetwork = cm.getActiveNetwork();
            if ( currentNetwork == null ) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities( currentNetwork );
            if ( caps == null ) return false;
            // VALIDATED means the system confirmed that this network actually reaches the
            // internet, not merely that it is connected.
            is_valid = caps.hasCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
        }
        return  is_valid;
    }

    /**
     * 거울화면 돌림이 채려져 있는가를 돌려준다.
     */
    public static boolean isAutoRotateOn(Context context) {
        // Stays 0, and the result is false, when the setting is missing and getInt throws.
        int rotate = 0;
        try {
            rotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {

        }

        return (rotate == 1);
    }

    /**
     * 동화상파일을 검사하여 동화상 파일이면  true, 아니면 false 를 돌려준다.
     */
    public static boolean isVideoFile(String sUrl) {
        // For example "clip.MP4?x=1" gives the extension "MP4" and returns true.
        if (sUrl == null) return false;
        if (sUrl.length() < 3) return false;
        // The extension is taken as the three characters before the first '?', or the last three
        // of the whole string. "mpeg" is matched against the last four characters of that part.
        int pos = sUrl.indexOf("?");
        String base = (pos > -1) ? sUrl.substring(0, pos) : sUrl;
        String ext = "";
        if (pos > -1) ext = sUrl.substring(pos - 3, pos);
        else ext = sUrl.substring(sUrl.length() - 3);
        if (ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("mp4")
                || ext.equalsIgnoreCase("swm") || ext.equalsIgnoreCase("flv")
                || ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("avi")
                || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("wmv")
                || base.regionMatches(true, base.length() - 4, "mpeg", 0, 4)) {
            return true;
        }
        return false;
    }

    /**
     * 프로퀴가 있는가를 돌려준다.
     */
    public static boolean isProxyEnabled(Context context) {
        // Reads only the JVM system properties, not the context; both a non-empty host and a port
        // must be present to return true.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPortValue = System.getProperty("http.proxyPort");

        int proxyPort = -1;
        if (proxyPortValue == null) {
            proxyPort = -1;
        } else {
            proxyPort = Integer.parseInt(proxyPortValue);
        }
        return (!TextUtils.isEmpty(proxyHost) && (proxyPort != -1));
    }

    /**
     * px 값을 dp 값으로 변환시킨다.
     */
    public static int pxToDp(float pxValue) {
        // Rounds to the nearest whole dp; e.g. 32 px at density 3.0 gives 10.67 + 0.5, truncated
        // to 11.
        final float scale = AlvoTorApplication.instance.getDensity();
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * px 값을 sp 값으로 변화시킨다.
     */
    public static int pxToSp(Context ct, float pxValue) {
        // scaledDensity includes the user's font scale, so the same px value maps to fewer sp when
        // fonts are enlarged.
        final float scale = ct.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * sp 값을 px 값으로 변환시킨다.
     */
    public static int spToPx(Context ct, float spValue) {
        final float scale = ct.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    // 리플렉션방법으로 내비게이션바의 높이를 얻는다.
    public static int getNavBarHeightReflect(Context ctx) {
        int result = 0;
        try {
            // The field on the platform's internal resource class holds the resource id; any
            // failure, including a missing class or field, is printed and leaves the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int val = Integer.parseInt(field.get(obj).toString());
            result = ctx.getResources().getDimensionPixelSize(val);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    // 내비게이션바의 높이를 얻는다.
    public static int getNavigationBarHeight(Context ctx) {
        // getIdentifier returns 0 when the platform defines no such dimension, which skips the
        // lookup and yields 0.
        int resourceId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                return ctx.getResources().getDimensionPixelSize(
                        resourceId);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    // 리플렉션방법으로 통보창의 높이를 얻는다.
    public static int getStatusBarHeightReflect(Context ctx) {
        int result = 0;
        try {
            // Same reflective lookup as getNavBarHeightReflect, applied to the status bar
            // dimension; errors give 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int val = Integer.parseInt(field.get(obj).toString());
            result = ctx.getResources().getDimensionPixelSize(val);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    // 통보창의 높이를 얻는다.
    public static int getStatusBarHeight(Context ctx) {
        // Returns 0 both when the dimension is not defined and when reading it throws.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                return ctx.getResources().getDimensionPixelSize(
                        resourceId);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * dp 값을 px 값으로 변환시킨다.
     */
    public static int dpToPx(float dpValue) {
        final float scale = AlvoTorApplication.instance.getDensity();
        // E.g. dpToPx(120) at density 2.75 gives 330 + 0.5, truncated to 330.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 해당 경로의 캐쉬디렉토리를 얻는다.
     */
    public static File getCacheDirectory(Context context, String cacheDirectoryName) {
        // getExternalCacheDirectory builds a path itself when the platform returns none, so this
        // falls back to internal storage only when external storage is not mounted.
        File appCacheDir = getExternalCacheDirectory(context, cacheDirectoryName);
        if (appCacheDir == null) {
            appCacheDir = getInternalCacheDirectory(context, cacheDirectoryName);
        }

        if (appCacheDir == null) {
            Log.e("getCacheDirectory",
                    "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            // A failed mkdirs is only logged; the File is still returned and callers must cope
            // with a directory that may not exist.
            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                Log.e("getCacheDirectory",
                        "getCacheDirectory fail ,the reason is make directory fail !");
            }
        }
        return appCacheDir;
    }

    /**
     * 초단위로 현재시간을 얻는다.
     */
    public static int getCurrentTimeSeconds() {
        Calendar calendar = Calendar.getInstance();
        // Seconds since the epoch, truncated by integer division and then cast to int.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * 밀리초단위로 현재시간을 얻는다.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getCurrentTimeString() {
        // Uses formatDate with the default locale and time zone, giving e.g. "2000-01-02 03:04:05"
        // shape output.
        return formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
    }
    /**
     * format 형식으로 날자를 출력한다.
     * @param format - yyyy-MM-dd HH:mm:ss 형태로
     */
    public static String formatDate(Date date, String format) {
        // A new SimpleDateFormat is built each call because that class is not thread-safe to
        // share.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * 해당 경로의 외부그려기 캐쉬디렉토리를 얻는다.
     */
    public static File getExternalCacheDirectory(Context context, String cacheDirectoryName) {
        File appCacheDir = null;
        // Returns null only when external storage is not in the MEDIA_MOUNTED state; otherwise a
        // File is always returned.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // An empty name gives the app's external cache directory, while a name gives a
            // subfolder of the external files directory, not of the cache.
            if (TextUtils.isEmpty(cacheDirectoryName)) {
                appCacheDir = context.getExternalCacheDir();
            } else {
                appCacheDir = context.getExternalFilesDir(cacheDirectoryName);
            }
            if (appCacheDir == null) {// 디렉토리를 얻지 못하면 경로를 직접 만든다.
                appCacheDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + context.getPackageName() + "/cache/" + cacheDirectoryName);
            }

            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                Log.e("getExternalDirectory",
                        "getExternalDirectory fail ,the reason is make directory fail !");
            }
        } else {
            Log.e("getExternalDirectory","getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return appCacheDir;
    }

    /**
     * 파일을 저장하기 위한 디렉토리를 돌려준다.
     */
    public static File getFilesDirectory(Context applicationContext) {
        String stage = Environment.getExternalStorageState();
        // Falls back to internal app storage when external storage is unmounted or read-only.
        if (stage.equals(Environment.MEDIA_MOUNTED)) {
            return applicationContext.getExternalFilesDir(null);
        } else {
            return applicationContext.getFilesDir();
        }
    }

    /**
     * 외부기억기의 뿌리디렉토리를 돌려준다.
     */
    public static File getExternalStorageRoot() {
        String stage = Environment.getExternalStorageState();
        // Returns null unless external storage is mounted read-write, so callers must check for
        // null.
        if (stage.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        } else {
            return null;
        }
    }

    public static String getFileExtension(String file_name) {
        if (file_name == null) return null;
        int qindex = file_name.lastIndexOf("?");
        int slash_index = file_name.lastIndexOf("/");
        if (qindex < 0) qindex = file_name.length();
        if (slash_index < 0) slash_index = 0;
        else slash_index = slash_index + 1;
        // Also null when the last '?' comes before the last '/', or the name ends with '/'.
        if (qindex <= slash_index) return null;
        String one_data = file_name.substring( slash_index, qindex );
        int dot_index = one_data.lastIndexOf( "." );
        // Without a dot the result is null; a trailing dot such as "a." gives an empty string.
        if ( dot_index > -1) {
            String ext = one_data.substring(dot_index + 1);
            return ext;
        }
        return null;
    }

    public static String getLocalIpAddress() {
        String result = null;
        try {
            // The outer loop stops as soon as one address is found, so the first matching
            // interface wins; a SocketException leaves the result null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); result == null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Skips IPv6 addresses and the IPv4 loopback, returning the first other IPv4
                    // address as text.
                    if (!(inetAddress instanceof Inet6Address)) {
                        if (!"127.0.0.1".equals(inetAddress.getHostAddress())) {
                            result = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return result;
    }

    /**
     * 화상의 크기를 얻는다.
     */
    public static int[] getImageSize(String img_url) {
        // Strings shorter than four characters cannot hold a usable path or URL and give {0, 0}.
        if (img_url == null || img_url.length() < 4) return new int[]{0, 0};
        if (!img_url.startsWith("http") && FileUtils2.isNonEmptyFile(img_url)) {
            int[] mSize = new int[2];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header to read the dimensions, without allocating the bitmap's
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(img_url, options);
            mSize[0] = options.outWidth;
            mSize[1] = options.outHeight;
            return mSize;
        } else {
            // Remote URLs carry the size in their name: after the last '?', as in "p.jpg?640x480",
            // or between the last '_' and the next '.', as in "img_640x480.jpg"; both give {640,
            // 480}.
            int pos = img_url.lastIndexOf("?");
            String[] data = null;
            if (pos == -1) {
                pos = img_url.lastIndexOf("_");
                int dot_pos = img_url.indexOf(".", pos);
                // Requires at least two characters between '_' and '.', the minimum for a "WxH"
                // form.
                if (dot_pos > 0 && dot_pos - pos - 2 > 0) {
                    String str_size = img_url.substring(pos + 1, dot_pos);
                    data = str_size.split("x");
                }
            } else {
                String str = img_url.substring(pos + 1);
                data = str.split("x");
            }
            // Exactly two all-digit parts are needed; anything else gives {0, 0}.
            if (data != null && data.length == 2 && TextUtils.isDigitsOnly(data[0]) && TextUtils.isDigitsOnly(data[1])) {
                return new int[]{Integer.valueOf(data[0]), Integer.valueOf(data[1])};
            }
            return new int[]{0, 0};
        }
    }

    /**
     * 해당 경로의 내부그려기 캐쉬디렉토리를 얻는다.
     */
    public static File getInternalCacheDirectory(Context context, String cacheDirectoryName) {
        File appCacheDir = null;
        if (TextUtils.isEmpty(cacheDirectoryName)) {
            appCacheDir = context.getCacheDir();
        } else {
            // A named directory is placed under internal files storage, not the cache directory,
            // so the system does not clear it under low storage.
            appCacheDir = new File(context.getFilesDir(), cacheDirectoryName);
        }
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            Log.e("getInternalDirectory",
                    "getInternalDirectory fail ,the reason is make directory fail !");
        }
        return appCacheDir;
    }

    /**
     * 하부이 높이를 얻는다. 화면의 하부에 그려기 버턴들만 있고 여백이 없거나 아래부의 어두운 부분(놋바)이 없는 경우에는 0 을 돌려준다.
     */
    public static int getNavigationBarHeightCompat(Context applicationContext) {
        // Tries the resource lookup first and only uses reflection when it yields 0 or less.
        int height = getNavigationBarHeight(applicationContext);
        if (height <= 0) height = getNavBarHeightReflect(applicationContext);
        return height;
    }

    /**
     * sdk 의 Level 정수값을 얻는다.
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 쎄시지파라메터와 동화상화면의 평면길이를 받아들여 썸네일화상뿌리기에 맞는 평평한 길이와 넓이를 얻는다.
     */
    public static int[] getThumbnailSize(String thumb_url) {
        int[] result = getImageSize(thumb_url);

        // An unknown or invalid size becomes a square, so the thumbnail is 120 dp on each side.
        if (result[0] <= 0 || result[1] <= 0) {
            result[0] = dpToPx(120);
            result[1] = result[0];
        }

        // Height over width; e.g. 640x480 gives 0.75, so at density 3.0 the thumbnail is 360 by
        // 270 px.
        double ration = result[1] * 1.0 / result[0];
        int width, height;
        width = dpToPx(120);
        // Tall images are capped at twice the width; e.g. 100x300 has ratio 3, so at density 3.0
        // the height is 720 instead of 1080.
        height = (result[0] <= result[1] && ration > 2) ? (int) (width * 2.0) : (int) (width * ration);

        result[0] = width;
        result[1] = height;
        return result;
    }

    /**
     * 거울화면 돌림이 채려져 있는가를 돌려준다.
     */
    public static boolean isAutoRotateEnabled(Context context) {
        // Gives the same result as isAutoRotateOn: false when the setting is missing or not 1.
        int rotate = 0;
        try {
            rotate = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {

        }

        return (rotate == 1) ? true : false;
    }

    /**
     * 외부기억기의 여유방청용량(Megabyte)을 돌려준다.
     */
    public static long getAvailableExternalStorageMb() {
        File externalStorage = Environment.getExternalStorageDirectory();
        StatFs fs = null;
        try {
            // If StatFs rejects the path, the method reports 10000 MB, so callers treat storage as
            // available.
            fs = new StatFs(externalStorage.getPath());
        } catch (java.lang.IllegalArgumentException e) {
            return 10000;
        }
        // E.g. 4096-byte blocks times 262144 free blocks is 1 GiB, which gives 1024 MB.
        long bytesAvailable = fs.getBlockSizeLong()
                * fs.getAvailableBlocksLong();
        long megAvailable = bytesAvailable / 1024 / 1024;
        return megAvailable;
    }

    /**
     * DP 단위로 화면의 높이를 돌려준다.
     */
    public static int getScreenHeightDp(Context context) {
        // Converts through pxToDp and so uses the application's density, while the width below
        // uses this context's display metrics.
        return pxToDp(context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * DP 단위로 화면의 넓이를 돌려준다.
     */
    public static int getScreenWidthDp(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // A density of zero or below is treated as 1 to avoid division by zero.
        density = (density <= 0) ? 1 : density;
        return (int) (context.getResources().getDisplayMetrics().widthPixels / density + 0.5f);
    }

    /**
     * 통보창의 높이를 얻는다. 화면의 웃쪽에 Wifi, 충전량 현시부가 없는 경우에는 0을 돌려준다.
     */
    public static int getStatusBarHeightCompat(Context applicationContext) {
        int height = getStatusBarHeight(applicationContext);
        // Falls back to reflection when the resource lookup yields 0 or less.
        if (height <= 0) height = getStatusBarHeightReflect(applicationContext);
        return height;
    }

    public static String addHttpPrefix(String url) {
        if (url != null && url.length() > 4 && !url.substring(0, 4).equalsIgnoreCase("http"))
            return "http://" + url;
        return url;
    }

    /**
     * 해당한 위치의(file://.....apk 형식의) apk 파일을 체계에 설치한다.
     *
     * @return 성과적이면 true, 파일이 존재하지 않는 경우에는 false 를 돌려준다.
     */
    public static boolean installApk(Context context, String sApk) {
        if (sApk == null) return false;
        // The scheme is stripped so the plain path can be checked on disk; the intent gets the file
        // as a content uri from the app's FileProvider, as Android 7 and later refuse a file uri.
        // The method returns false for a missing, empty or non-regular file.
        sApk = sApk.replace("file://", "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        File file = new File(sApk);
        if (file.length() <= 0 || !file.exists() || !file.isFile()) return false;
        // The authority must match a FileProvider declared under the package name plus
        // ".provider", and the file must lie in one of its configured paths, or getUriForFile
        // throws IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), "application/vnd.android.package-archive");
        // NEW_TASK is required because the context may not be an Activity; the read grant lets the
        // installer open the content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }

    /**
     * 어두운 형태인가를 돌려준다.
     */
    public static boolean isDarkMode(Context context) {
        boolean is_dark_mode = false;
        // Masks out the night bits of uiMode; the result is false for both "night no" and
        // "undefined".
        if ((context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            is_dark_mode = true;
        }
        return is_dark_mode;
    }

    /**
     * gif파일을 검사하여 gif 파일이면 true, 아니면 false 를 돌려준다.
     */
    public static boolean isGifFile(String sUrl) {
        if (sUrl == null) return false;
        if (sUrl.length() < 3) return false;
        // Takes the three characters before the first '?', or the last three of the string, the
        // same way isVideoFile does; "swg" is accepted as well as "gif".
        int pos = sUrl.indexOf("?");
        String ext = "";
        if (pos > -1) ext = sUrl.substring(pos - 3, pos);
        else ext = sUrl.substring(sUrl.length() - 3);
        if (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("swg")) {
            return true;
        }
        return false;
    }
}

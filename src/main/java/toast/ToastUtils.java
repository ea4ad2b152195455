/*
 * Shows the app's toasts. Each public method turns a resource id into text when needed and passes
 * everything to toast. The error, success and warning variants show the same short toast as show;
 * only showLong uses the long duration.
 */
package toast;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * The app's toasts. A null context or empty text shows nothing; the application context is used
 * so a toast outlives the screen that raised it.
 */
public class ToastUtils {

    /**
     * The null and empty checks here cover every public method.
     */
    private static void toast(Context context, CharSequence text, int duration) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }

    /**
     * A null context or an id of 0 gives null, so nothing is shown; a non-zero id that does not
     * exist makes getText throw.
     */
    private static CharSequence text(Context context, int resId) {
        return context == null || resId == 0 ? null : context.getText(resId);
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        toast(context, text(context, resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resId) {
        toast(context, text(context, resId), Toast.LENGTH_LONG);
    }

    /** A failure message. */
    public static void showError(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, int resId) {
        toast(context, text(context, resId), Toast.LENGTH_SHORT);
    }

    /** A done message. */
    public static void showSuccess(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, int resId) {
        toast(context, text(context, resId), Toast.LENGTH_SHORT);
    }

    /** A caution message. */
    public static void showWarning(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showWarning(Context context, int resId) {
        toast(context, text(context, resId), Toast.LENGTH_SHORT);
    }
}

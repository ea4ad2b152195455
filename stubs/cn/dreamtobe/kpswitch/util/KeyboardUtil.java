package cn.dreamtobe.kpswitch.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import cn.dreamtobe.kpswitch.IPanelHeightTarget;

/**
 * Stand-in for the kpswitch library's KeyboardUtil (not served): shows/hides the soft keyboard and
 * tells a listener when the keyboard appears or goes, judged from the window's visible frame.
 */
public class KeyboardUtil {

    public interface OnKeyboardShowingListener {
        void onKeyboardShowing(boolean isShowing);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, 0);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    public static ViewTreeObserver.OnGlobalLayoutListener attach(final Activity activity, final IPanelHeightTarget target,
                                                                  final OnKeyboardShowingListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean showing = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int full = content.getRootView().getHeight();
                int keyboard = full - r.bottom;
                boolean now = full > 0 && keyboard > full / 4;
                // The height only goes to the target here; the library also stores the last
                // keyboard height in the app's shared preferences, which this stub never does.
                if (now) target.refreshHeight(keyboard);
                if (now != showing) {
                    showing = now;
                    target.onKeyboardShowing(now);
                    if (listener != null) listener.onKeyboardShowing(now);
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(l);
        return l;
    }
}

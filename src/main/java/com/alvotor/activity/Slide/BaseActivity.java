package com.alvotor.activity.Slide;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: one loading dialog, the finished/destroyed test, the back hook
 * and the full-screen (edge-to-edge) choice.
 */
public class BaseActivity extends AppCompatActivity {

    /** Target under which the screen's requests are submitted and cancelled. */
    public Object requestTag = new Object();

    private Dialog loadingDialog;
    private TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isFullScreen()) {
            EdgeToEdge.enable(this);
        }
        super.onCreate(savedInstanceState);
    }

    /** Draw behind the status and navigation bars (the screens pad themselves by the insets). */
    public boolean isFullScreen() {
        return true;
    }

    /** Whether a swipe from the left edge closes the screen (SlideActivity). */
    public boolean isSlideBackEnabled() {
        return true;
    }

    /** True once the screen is finishing or destroyed: callbacks must not touch it then. */
    public boolean isActivityDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public void showLoading() {
        showLoading(null);
    }

    /** Shows the modal loading dialog with this text (none when empty); shown once at a time. */
    public void showLoading(String text) {
        if (isActivityDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            box.addView(new ProgressBar(this));
            loadingText = new TextView(this);
            loadingText.setGravity(Gravity.CENTER);
            box.addView(loadingText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loadingDialog = new Dialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setContentView(box);
        }
        loadingText.setText(text == null ? "" : text);
        loadingText.setVisibility(TextUtils.isEmpty(text) ? android.view.View.GONE : android.view.View.VISIBLE);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** What back (key, button or slide) does; finish() unless a screen says otherwise. */
    public void onBackAction() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        loadingDialog = null;
        super.onDestroy();
    }
}

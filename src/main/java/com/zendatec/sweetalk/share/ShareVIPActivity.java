/*
 * Shows a bottom sheet with a single WeChat button that shares the ShareDataEntity passed in the
 * "data" bundle as a web page. The sheet slides in on open and slides out before finishing on
 * back, the close icon or a backdrop tap, while a WeChat share finishes at once. Without the
 * bundle it starts closing and skips the rest of setup. The sheet is full width in portrait, uses
 * an app-wide dialog width otherwise, and takes system bar insets as padding.
 */
package com.zendatec.sweetalk.share;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.country.WeChatShare;

import androidx.core.graphics.Insets;

public class ShareVIPActivity extends BaseActivity {
    /**
     * Non-null once onCreate passes the bundle check, which the WeChat click depends on.
     */
    public ShareDataEntity shareData;
    public ASWImageView closeButton;
    public View wechatButton;
    public RelativeLayout mainView;
    public View shareContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 34 the fade transitions are registered here once; older versions call
        // overridePendingTransition after each finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, com.zendatec.sweetalk.R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, com.zendatec.sweetalk.R.anim.fade_in);
        }
        setContentView(R.layout.activity_share_vipactivity);
        shareContainer = findViewById(R.id.shareLL);
        mainView = (RelativeLayout) findViewById(R.id.mainView);
        // Registered before the bundle check, so insets still apply while an early close animates.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (View v, WindowInsetsCompat insets) ->
                applyWindowInsets(v, insets));

        final Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            shareData = bundle.getParcelable("data");
        } else {
            // Without the bundle, shareData stays null, so closing starts and setup stops here.
            onBackAction();
            return;
        }

        wechatButton = findViewById(R.id.wechatLL);
        closeButton = (ASWImageView) findViewById(R.id.closeIV);
        wechatButton = findViewById(R.id.wechatLL);
        // Width is set before the slide-in starts.
        updateDialogWidth();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackAction();
            }
        });
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackAction();
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context, then finishes without the slide-out animation.
                WeChatShare.shareWebpage(ShareVIPActivity.this.getApplicationContext(),
                        shareData.title, shareData.description, shareData.url);
                finish();
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
                }
            }
        });
        // Slide in from one full sheet height below to the resting position.
        startSlideAnimation(1.0f, 0.0f, 150);
    }

    @Override
    public void onBackAction() {
        // Back, the close icon and backdrop taps all slide the sheet down and finish when the
        // animation ends.
        startSlideAnimation(0.0f, 1.0f, 150);
    }

    private void startSlideAnimation(float fromYDelta, float toYDelta, int duration) {
        // If the root is missing or not visible the activity finishes at once; the animation still
        // starts.
        if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
        } else {
            finish();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
            }
        }
        // Y deltas are fractions of the sheet's own height, so 1.0 places it fully below its
        // resting position.
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        trans.setDuration(duration);
        trans.setRepeatCount(0);
        // fillAfter holds the end position so the sheet does not jump back before finish takes
        // effect.
        trans.setFillAfter(true);
        trans.setRepeatMode(Animation.REVERSE);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the downward slide (toYDelta > 0) finishes the activity.
                if (toYDelta > 0) {
                    finish();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
                    }
                }
            }
        });
        shareContainer.startAnimation(trans);
    }
    private WindowInsetsCompat applyWindowInsets(final View view, final WindowInsetsCompat insets) {
        final Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(padding.left, padding.top, padding.right, 0);
        // The bottom inset pads only the sheet, keeping the WeChat button above the navigation
        // bar; the insets are returned unconsumed.
        shareContainer.setPadding(0, 0, 0, padding.bottom);
        return insets;
    }

    private void updateDialogWidth() {
        // The cast assumes the sheet's parent is a RelativeLayout; landscape width comes from
        // APP.getDialogWidth().
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (shareContainer != null) {
                ViewGroup.LayoutParams params = shareContainer.getLayoutParams();
                ((RelativeLayout.LayoutParams) params).width = ViewGroup.LayoutParams.MATCH_PARENT;
                shareContainer.setLayoutParams(params);
            }
        } else {
            if (shareContainer != null) {
                ViewGroup.LayoutParams params = shareContainer.getLayoutParams();
                ((RelativeLayout.LayoutParams) params).width =
                        APP.getInstance().getDialogWidth();
                shareContainer.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width when a configuration change reaches the activity.
        updateDialogWidth();
    }
}

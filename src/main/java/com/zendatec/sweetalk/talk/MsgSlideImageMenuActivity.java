/*
 * Shows a bottom menu with save and share, slid up over the caller from below and slid away again
 * before the activity finishes. Every way out goes through onBackAction: cancel, a tap on the root
 * outside the menu, the back action, or a choice. Save posts the caller's code with 1 on the
 * EventBus and share posts it with 0. The menu's width follows the orientation, and the system-bar
 * insets are split between the root view and the menu.
 */
package com.zendatec.sweetalk.talk;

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
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;
import androidx.core.graphics.Insets;

/**
 * Bottom menu offering save and share. The choice is posted as a PacketType carrying the
 * caller's code.
 */
public class MsgSlideImageMenuActivity extends BaseActivity {
    /**
     * Read from the "code" extra. With the default 0 or any value below 1, save and share only
     * close the menu and post nothing.
     */
    public int menuCode = 0;
    public View rootView;
    public View menuView;
    public View saveView;
    public View shareView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and later the fade animations are set once here. Older versions apply them
        // after finish in the animation callback instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_msg_slide_image_menu);
        this.rootView = this.findViewById(R.id.rootRL);
        this.menuView = this.findViewById(R.id.menuLL);
        ViewCompat.setOnApplyWindowInsetsListener(this.rootView, this::applyWindowInsets);
        this.menuCode = this.getIntent().getIntExtra("code", 0);
        this.saveView = this.findViewById(R.id.saveLL);
        this.shareView = this.findViewById(R.id.shareLL);
        this.updateMenuWidth();
        ASWTextView cancelView = this.findViewById(R.id.cancelTV);

        this.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slide-out starts first, but the event is posted at once, so the receiver
                // gets the choice while the menu is still leaving.
                MsgSlideImageMenuActivity.this.onBackAction();

                if (getMenuCode(MsgSlideImageMenuActivity.this) > 0) {
                    EventBus.getDefault().post(new PacketType(MsgSlideImageMenuActivity.this.menuCode, 1));
                }
            }
        });
        this.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgSlideImageMenuActivity.this.onBackAction();

                if (getMenuCode(MsgSlideImageMenuActivity.this) > 0) {
                    EventBus.getDefault().post(new PacketType(MsgSlideImageMenuActivity.this.menuCode, 0));
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgSlideImageMenuActivity.this.onBackAction();
            }
        });
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgSlideImageMenuActivity.this.onBackAction();
            }
        });
        // From 1.0 to 0.0 of the menu's own height: the menu starts one full height below its
        // place and slides up into view over 150 ms.
        this.animateMenu(1.0f, 0.0f, 150);
    }

    @Override
    public void onBackAction() {
        this.animateMenu(0.0f, 1.0f, 150);
    }

    public static int getMenuCode(MsgSlideImageMenuActivity activity) {
        return activity.menuCode;
    }

    /**
     * Top, left and right insets pad the root. The bottom inset pads only the menu, so the menu's
     * background reaches the screen edge while its items stay above the navigation bar.
     */
    private WindowInsetsCompat applyWindowInsets(View rootLayoutView, WindowInsetsCompat windowInsets) {
        Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        rootLayoutView.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, 0);
        this.menuView.setPadding(0, 0, 0, statusBarInsets.bottom);
        return windowInsets;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.updateMenuWidth();
    }

    /**
     * Portrait makes the menu fill the parent's width. Other orientations set it to the pixel
     * width returned by APP's getScreenWidth. It is called from onCreate and again on each
     * configuration change this activity receives.
     */
    private void updateMenuWidth() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.menuView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.menuView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.menuView.setLayoutParams(layoutParams);
            }
        } else {
            if (this.menuView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.menuView.getLayoutParams();
                layoutParams.width = APP.getInstance().getScreenWidth();
                this.menuView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Offsets are fractions of the menu's own height: 0.0 is its laid-out place and 1.0 is fully
     * below it. setFillAfter keeps the end position, so a dismissed menu does not jump back before
     * finish runs.
     */
    private void animateMenu(float fromY, float toY, int durationMs) {
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        translateAnimation.setDuration(durationMs);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A positive end offset means the menu was sliding out, so only the dismiss
                // animation finishes the activity. The opening one, ending at 0, does not.
                if (toY > 0.0f) {
                    MsgSlideImageMenuActivity.this.finish();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        MsgSlideImageMenuActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.menuView.startAnimation(translateAnimation);
    }
}

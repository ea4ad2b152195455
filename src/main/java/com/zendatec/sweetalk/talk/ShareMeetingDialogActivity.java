/*
 * Shows a share panel over the previous screen and reports which share option was picked. The
 * panel slides up from below on open. Tapping the root, Cancel or any option runs the slide-out,
 * and the activity finishes when that animation ends. Each option records its own type code before
 * dismissing. onDestroy posts a PacketType carrying the request code and that type on the
 * EventBus, but only if an option was chosen.
 */
package com.zendatec.sweetalk.talk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;

import androidx.core.graphics.Insets;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;

public class ShareMeetingDialogActivity extends BaseActivity {
    public RelativeLayout rootLayout;
    public LinearLayout shareLayout;
    public View shareCancelButton;
    public View wechatShareView;
    public View friendShareView;
    public View copyShareView;
    public View mailShareView;
    public View smsShareView;
    /**
     * Request code from the "code" extra, sent back with the chosen type.
     */
    public int shareCode;
    /**
     * -1 means no option was chosen; any other value makes onDestroy post the result.
     */
    public int selectedShareType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and above, the open and close transitions are registered here; older versions
        // override the transition at close time in the animation callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_share_meeting_dialog);
        this.shareLayout = findViewById(R.id.shareLL);
        this.rootLayout = findViewById(R.id.rootRL);
        // The root gets side and top insets only. The bottom inset goes into the share panel's
        // padding on top of 16 dp, so the panel reaches under the navigation bar while its
        // contents stay clear of it.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, 0);
            int padding = ScreenUtils.dpToPx(16.0F);
            shareLayout.setPadding(padding, padding, padding, systemInsets.bottom + padding);
            return insets;
        });
        this.friendShareView = findViewById(R.id.shareFriendView);
        this.wechatShareView = findViewById(R.id.shareWechatView);
        this.copyShareView = findViewById(R.id.shareCopyView);
        this.mailShareView = findViewById(R.id.shareMailView);
        this.shareCancelButton = findViewById(R.id.shareCancelBtn);
        this.smsShareView = findViewById(R.id.shareSmsView);
        // The root and Cancel dismiss without a selection. Each option first records its type:
        // WeChat 1, copy 2, SMS 3, mail 4, friend 5.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        this.shareCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        this.friendShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedShareType = 5;
                onBackAction();
            }
        });
        this.wechatShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedShareType = 1;
                onBackAction();
            }
        });
        this.copyShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedShareType = 2;
                onBackAction();
            }
        });
        this.smsShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedShareType = 3;
                onBackAction();
            }
        });
        this.mailShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedShareType = 4;
                onBackAction();
            }
        });
        Intent intent = this.getIntent();
        shareCode = intent.getIntExtra("code", 0);
        // Slides the panel in from one panel height below its resting place.
        startSlideAnimation(1.0F, 0.0F, 150);
    }

    private void startSlideAnimation(float fromYDelta, float toYDelta, int duration) {
        // Type 1 is Animation.RELATIVE_TO_SELF, so the deltas are fractions of the panel's own
        // height: 1.0 is fully below its resting place and 0.0 is at rest.
        Animation translateAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, fromYDelta, 1, toYDelta);
        translateAnimation.setDuration(duration);
        translateAnimation.setRepeatCount(0);
        // Fill-after keeps the panel at its end position, so after sliding out it stays hidden
        // until finish takes effect.
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the slide-out, whose target is positive, ends the activity. A plain
                // dismissal keeps the fade pair on older versions, while a selection closes with
                // no transition.
                if (toYDelta > 0) {
                    finish();
                    if (selectedShareType == -1) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        shareLayout.startAnimation(translateAnimation);
    }

    @Override
    public void onBackAction() {
        // Every dismissal path runs this slide-out and finishes when it ends.
        startSlideAnimation(0.0F, 1.0F, 150);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts the result only once the screen is going away, and only if an option was picked.
        if (selectedShareType != -1) {
            EventBus.getDefault().post(new PacketType(shareCode, selectedShareType));
        }
    }
}

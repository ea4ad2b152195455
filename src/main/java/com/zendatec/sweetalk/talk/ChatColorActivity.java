/*
 * Shows a color picker menu that slides up over the previous screen, posts the picked color's tag
 * string on the EventBus, then slides the menu back down and finishes. Each way out (a color, the
 * cancel icon, a tap on the root layout, or onBackAction) goes through animateMenu(0, 1, 150). The
 * activity finishes only when that closing animation ends, so the exit slide always plays first.
 * Window insets are split between the root layout and the menu.
 */
package com.zendatec.sweetalk.talk;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;

import userprofile.StringEvent;

public class ChatColorActivity extends BaseActivity {
    //点击颜色
    public View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag is the payload; a color view with no tag posts null, and a
            // tag that is not a String would throw here.
            String tag = (String) v.getTag();
            // 发送所选颜色事件
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringEvent(16, tag));
            // Closing is animated rather than immediate; the finish call waits for the animation
            // end callback.
            onBackAction();
        }
    };

    //根布局
    public View rootLayout;
    //菜单根布局
    public View menuLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android 14 起覆盖 Activity 的转场动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_chat_color);
        rootLayout = findViewById(R.id.rootRL);
        menuLayout = findViewById(R.id.menuLL);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyWindowInsets(v, insets));
        ASWImageView cancelIV = (ASWImageView) findViewById(R.id.cancelIV);
        View colorView1 = findViewById(R.id.colorView1);
        View colorView2 = findViewById(R.id.colorView2);
        View colorView3 = findViewById(R.id.colorView3);
        View colorView4 = findViewById(R.id.colorView4);
        View colorView5 = findViewById(R.id.colorView5);
        View colorView6 = findViewById(R.id.colorView6);
        View colorView7 = findViewById(R.id.colorView7);
        View colorView8 = findViewById(R.id.colorView8);
        colorView1.setOnClickListener(colorClickListener);
        colorView2.setOnClickListener(colorClickListener);
        colorView3.setOnClickListener(colorClickListener);
        colorView4.setOnClickListener(colorClickListener);
        colorView5.setOnClickListener(colorClickListener);
        colorView6.setOnClickListener(colorClickListener);
        colorView7.setOnClickListener(colorClickListener);
        colorView8.setOnClickListener(colorClickListener);
        cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // Tapping the root layout dismisses the picker the same way as the cancel icon.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        //菜单弹出动画
        animateMenu(1, 0, 150);
    }

    //添加动画
    private void animateMenu(float fromYType, float toYType, int durationMillis) {
        // Y values are fractions of the menu's own height: 1 is one full height below its laid-out
        // position and 0 is in place, so (1, 0) slides it up into view and (0, 1) slides it down
        // out of view; X stays at 0.
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, fromYType, TranslateAnimation.RELATIVE_TO_SELF, toYType);
        animation.setDuration(durationMillis);
        animation.setRepeatCount(0);
        // Fill-after keeps the menu at its end position, so after the closing slide it stays off
        // screen until finish takes effect instead of snapping back.
        animation.setFillAfter(true);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the closing run (toYType 1) ends the activity; the opening run (toYType 0)
                // leaves it open.
                if (toYType > 0) {
                    ChatColorActivity.this.finish();
                    //覆盖默认的过渡动画
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ChatColorActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        menuLayout.startAnimation(animation);
    }

    /**
     * 处理窗口 insets
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // 根布局设置左、上、右 padding，底部 padding 交给 menuLL
        v.setPadding(bars.left, bars.top, bars.right, 0);
        // menuLL 设置底部 padding
        menuLayout.setPadding(0, 0, 0, bars.bottom);
        return insets;
    }

    @Override
    public void onBackAction() {
        animateMenu(0, 1, 150);
    }
}

package com.zendatec.sweetalk.personal;

import android.view.View;
import android.view.animation.Animation;

/** Once the menu's background has faded out it leaves the screen, so it no longer takes taps. */
public class FadeOutListener implements Animation.AnimationListener {
    private final UserDetailActivity activity;

    public FadeOutListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.popMenuBackground.clearAnimation();
        activity.popMenuBackground.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

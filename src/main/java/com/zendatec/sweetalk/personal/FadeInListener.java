package com.zendatec.sweetalk.personal;

import android.view.View;
import android.view.animation.Animation;

/** The menu's background fading in: it takes taps (closing nothing by itself) while shown. */
public class FadeInListener implements Animation.AnimationListener {
    private final UserDetailActivity activity;

    public FadeInListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.popMenuBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

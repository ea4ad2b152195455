package com.zendatec.sweetalk.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** After the like's fade-and-grow, the heart is shown again at its normal size. */
public class LikeAnimationListener extends AnimatorListenerAdapter {
    private final UserDetailActivity activity;

    public LikeAnimationListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.likeImage.setAlpha(1f);
        activity.likeImage.setScaleX(1f);
        activity.likeImage.setScaleY(1f);
    }
}

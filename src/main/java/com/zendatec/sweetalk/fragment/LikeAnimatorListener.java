package com.zendatec.sweetalk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

/** After the like icon's burst in Home2Fragment, the icon is back at its size, showing "liked". */
public class LikeAnimatorListener extends AnimatorListenerAdapter {
    private final Home2Fragment fragment;
    private final ImageView likeIv;

    public LikeAnimatorListener(Home2Fragment fragment, ImageView likeIv) {
        this.fragment = fragment;
        this.likeIv = likeIv;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        likeIv.setAlpha(1f);
        likeIv.setScaleX(1f);
        likeIv.setScaleY(1f);
    }
}

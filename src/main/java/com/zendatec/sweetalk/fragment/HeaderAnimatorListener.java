package com.zendatec.sweetalk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The end of MomentFragment's header animation: the header may move again. */
public class HeaderAnimatorListener extends AnimatorListenerAdapter {
    private final MomentFragment fragment;

    public HeaderAnimatorListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.headerAnimating = false;
    }
}

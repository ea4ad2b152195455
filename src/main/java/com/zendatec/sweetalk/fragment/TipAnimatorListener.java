package com.zendatec.sweetalk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** The end of MomentFragment's tip animation: the tip may move again; a hidden tip is gone. */
public class TipAnimatorListener extends AnimatorListenerAdapter {
    private final MomentFragment fragment;
    private final boolean show;

    public TipAnimatorListener(MomentFragment fragment, boolean show) {
        this.fragment = fragment;
        this.show = show;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.tipShown = false;
        if (!show) {
            fragment.resultTipLayout.setVisibility(View.GONE);
        }
    }
}

package com.zendatec.sweetalk.fragment;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/** Moves MomentFragment's result tip to each animated bottom margin. */
public class TipAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final MomentFragment fragment;

    public TipAnimatorUpdateListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fragment.resultTipLayout.getLayoutParams();
        lp.bottomMargin = (Integer) animation.getAnimatedValue();
        fragment.resultTipLayout.setLayoutParams(lp);
    }
}

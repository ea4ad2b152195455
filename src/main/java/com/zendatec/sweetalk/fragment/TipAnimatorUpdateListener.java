package com.zendatec.sweetalk.fragment;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

/** Moves a result tip (MomentFragment's, or the one given) to each animated bottom margin. */
public class TipAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final View tip;

    public TipAnimatorUpdateListener(MomentFragment fragment) {
        this(fragment.resultTipLayout);
    }

    /** tip: a view laid out in a RelativeLayout. */
    public TipAnimatorUpdateListener(View tip) {
        this.tip = tip;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tip.getLayoutParams();
        lp.bottomMargin = (Integer) animation.getAnimatedValue();
        tip.setLayoutParams(lp);
    }
}

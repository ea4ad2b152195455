package com.zendatec.sweetalk.fragment;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/** Moves Home2Fragment's search-result tip to each animated bottom margin. */
public class TipAnimatorUpdate implements ValueAnimator.AnimatorUpdateListener {
    private final Home2Fragment fragment;

    public TipAnimatorUpdate(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fragment.searchResultTipLayout.getLayoutParams();
        lp.bottomMargin = (Integer) animation.getAnimatedValue();
        fragment.searchResultTipLayout.setLayoutParams(lp);
    }
}

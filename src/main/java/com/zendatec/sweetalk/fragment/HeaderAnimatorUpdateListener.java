/*
 * On each frame it writes the animated Integer into the view's top margin and sets the layout
 * params again, so the view is laid out at that offset.
 */
package com.zendatec.sweetalk.fragment;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

/** Moves MomentFragment's header to each animated top margin. */
public class HeaderAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final MomentFragment fragment;
    private final View view;

    public HeaderAnimatorUpdateListener(MomentFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The cast needs the animator to produce Integers, as ValueAnimator.ofInt does.
        lp.topMargin = (Integer) animation.getAnimatedValue();
        view.setLayoutParams(lp);
    }
}

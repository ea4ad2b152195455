package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.view.animation.Animation;

/** The dim behind TalkListFragment's menu fading out: it is gone at the end. */
public class FadeOutAnimationListener implements Animation.AnimationListener {
    private final View dim;

    public FadeOutAnimationListener(TalkListFragment fragment) {
        this(fragment.popMenuBg);
    }

    /** dim: the view behind a menu that this animation fades. */
    public FadeOutAnimationListener(View dim) {
        this.dim = dim;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        dim.clearAnimation();
        dim.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

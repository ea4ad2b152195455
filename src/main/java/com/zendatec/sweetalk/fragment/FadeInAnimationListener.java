package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.view.animation.Animation;

/** The dim behind TalkListFragment's menu fading in: it shows from the start. */
public class FadeInAnimationListener implements Animation.AnimationListener {
    private final View dim;

    public FadeInAnimationListener(TalkListFragment fragment) {
        this(fragment.popMenuBg);
    }

    /** dim: the view behind a menu that this animation fades. */
    public FadeInAnimationListener(View dim) {
        this.dim = dim;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        dim.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

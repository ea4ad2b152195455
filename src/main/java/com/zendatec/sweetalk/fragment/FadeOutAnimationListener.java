package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.view.animation.Animation;

/** The dim behind TalkListFragment's menu fading out: it is gone at the end. */
public class FadeOutAnimationListener implements Animation.AnimationListener {
    private final TalkListFragment fragment;

    public FadeOutAnimationListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.popMenuBg.clearAnimation();
        fragment.popMenuBg.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.view.animation.Animation;

/** The dim behind TalkListFragment's menu fading in: it shows from the start. */
public class FadeInAnimationListener implements Animation.AnimationListener {
    private final TalkListFragment fragment;

    public FadeInAnimationListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.popMenuBg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

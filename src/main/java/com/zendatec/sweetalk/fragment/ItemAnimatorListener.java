package com.zendatec.sweetalk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** A card of Home2Fragment's gallery settled: a fully faded card stops taking touches (it is hidden). */
public class ItemAnimatorListener extends AnimatorListenerAdapter {
    private final Home2Fragment fragment;
    private final View view;

    public ItemAnimatorListener(Home2Fragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(view.getAlpha() == 0f ? View.INVISIBLE : View.VISIBLE);
    }
}

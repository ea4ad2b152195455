/*
 * Ends the tip's slide for whichever of the two fragments it was built with; each constructor sets
 * exactly one of fragment and homeFragment.
 */
package com.zendatec.sweetalk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * The end of the result tip's slide in MomentFragment or Home2Fragment: the tip may move again; a hidden tip
 * is gone.
 */
public class TipAnimatorListener extends AnimatorListenerAdapter {
    private final MomentFragment fragment;
    private final Home2Fragment homeFragment;
    private final boolean show;

    public TipAnimatorListener(MomentFragment fragment, boolean show) {
        this.fragment = fragment;
        this.homeFragment = null;
        this.show = show;
    }

    public TipAnimatorListener(Home2Fragment fragment, boolean show) {
        this.fragment = null;
        this.homeFragment = fragment;
        this.show = show;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Only Home2Fragment's tip is made visible here, when a show slide starts.
        if (show && homeFragment != null) {
            homeFragment.searchResultTipLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // MomentFragment's tipShown is cleared after every slide, shown or hidden, and its tip
        // goes only after a hide; for Home2Fragment only a hide does anything here.
        if (fragment != null) {
            fragment.tipShown = false;
            if (!show) {
                fragment.resultTipLayout.setVisibility(View.GONE);
            }
        } else if (!show) {
            homeFragment.searchResultTipLayout.setVisibility(View.GONE);
        }
    }
}

/*
 * Implements MomentFragment.MomentCallback by forwarding each request to the fragment: hiding the
 * dimming view, jumping the list to its first row, loading the next page, or starting an activity
 * through launchWithTransition, which onPublish and onIntentLaunch share.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.moments.PublishMomentActivity;

/** What MomentFragment's rows ask of it: close the dim, go to the top, load more, publish, open a screen. */
public class MomentCallbackImpl implements MomentFragment.MomentCallback {
    private final MomentFragment fragment;

    public MomentCallbackImpl(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancelMenu() {
        // Cancelling the menu does exactly what hiding it does.
        onPopMenuHide();
    }

    @Override
    public void onTop() {
        if (fragment.momentsList != null) {
            // setSelection(0) jumps to the first row without a smooth scroll.
            fragment.momentsList.setSelection(0);
        }
    }

    @Override
    public void onScrollEnd() {
        fragment.loadNextPage();
    }

    @Override
    public void onPublish() {
        if (fragment.activity != null) {
            // Publishing uses the same transition as any other screen this fragment opens.
            fragment.launchWithTransition(new Intent(fragment.activity, PublishMomentActivity.class));
        }
    }

    @Override
    public void onIntentLaunch(Intent intent) {
        fragment.launchWithTransition(intent);
    }

    @Override
    public void onPopMenuHide() {
        if (fragment.popMenuBgView != null) {
            // clearAnimation cancels a fade still running on the dim view before it is hidden.
            fragment.popMenuBgView.clearAnimation();
            fragment.popMenuBgView.setVisibility(View.GONE);
        }
    }
}

/*
 * Moves MomentFragment's top view as the list scrolls: each time the first visible row changes
 * while no header animation runs, animateHeader gets the new row index, the top view and 48.0f,
 * and the index is recorded.
 */
package com.zendatec.sweetalk.fragment;

import android.widget.AbsListView;

/** Scrolling MomentFragment's list slides its header away (down the list) or back (up the list). */
public class MomentListScrollListener implements AbsListView.OnScrollListener {
    private final MomentFragment fragment;

    public MomentListScrollListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll fires repeatedly while scrolling; comparing with lastScrollPosition limits work
        // to row changes, and headerAnimating keeps a second slide from starting mid-slide.
        if (fragment.topView == null || fragment.headerAnimating || firstVisibleItem == fragment.lastScrollPosition) {
            return;
        }
        fragment.animateHeader(firstVisibleItem, fragment.topView, 48.0f);
        // Recorded only after an animation was asked for, so a change skipped during an animation
        // is compared again on the next scroll event.
        fragment.lastScrollPosition = firstVisibleItem;
    }
}

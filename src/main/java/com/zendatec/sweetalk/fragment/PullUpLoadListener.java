package com.zendatec.sweetalk.fragment;

import com.alvotor.ui.PullToRefreshListView;

/** Reaching the end of MomentFragment's list loads its next page. */
public class PullUpLoadListener implements PullToRefreshListView.OnLoadMoreListener {
    private final MomentFragment fragment;

    public PullUpLoadListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        fragment.loadNextPage();
    }
}

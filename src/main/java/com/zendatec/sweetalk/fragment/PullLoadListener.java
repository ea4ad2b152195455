package com.zendatec.sweetalk.fragment;

import com.alvotor.ui.PullToRefreshListView;

/** Reaching the end of Home2Fragment's list loads the next page of people. */
public class PullLoadListener implements PullToRefreshListView.OnLoadMoreListener {
    private final Home2Fragment fragment;

    public PullLoadListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        fragment.loadUsers(fragment.page, false);
    }
}

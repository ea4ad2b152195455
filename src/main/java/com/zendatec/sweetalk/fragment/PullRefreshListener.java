package com.zendatec.sweetalk.fragment;

import com.alvotor.ui.PullToRefreshListView;

/** Pulling Home2Fragment's list down searches again from the first page. */
public class PullRefreshListener implements PullToRefreshListView.OnRefreshListener {
    private final Home2Fragment fragment;

    public PullRefreshListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.page = 1;
        fragment.loadUsers(1, true);
    }
}

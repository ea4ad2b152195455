package com.zendatec.sweetalk.moments;

import com.alvotor.ui.PullToRefreshListView;

/** Pulling a customer's moments list down loads it again from its first page. */
public class RefreshListener implements PullToRefreshListView.OnRefreshListener {
    private final CustMomentsActivity activity;

    public RefreshListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.page = 1;
        activity.loadMoments();
    }
}

package com.zendatec.sweetalk.moments;

import com.alvotor.ui.PullToRefreshListView;

/** The end of a customer's moments list was reached: its next page is loaded. */
public class LoadMoreListener implements PullToRefreshListView.OnLoadMoreListener {
    private final CustMomentsActivity activity;

    public LoadMoreListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        activity.loadMoments();
    }
}

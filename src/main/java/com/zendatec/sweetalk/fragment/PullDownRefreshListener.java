/*
 * Pulling MomentFragment's list down asks the fragment to reload its first page, and nothing else.
 */
package com.zendatec.sweetalk.fragment;

import com.alvotor.ui.PullToRefreshListView;

/** Pulling MomentFragment's list down reloads its first page. */
public class PullDownRefreshListener implements PullToRefreshListView.OnRefreshListener {
    private final MomentFragment fragment;

    public PullDownRefreshListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.loadFirstPage();
    }
}

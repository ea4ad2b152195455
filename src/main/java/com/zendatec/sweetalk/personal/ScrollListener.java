package com.zendatec.sweetalk.personal;

import android.view.View;

import com.alvotor.ui.ASWScrollView;

/** Scrolling down the profile hides the chat bar so the content is free; scrolling up brings it back. */
public class ScrollListener implements ASWScrollView.OnScrollListener {
    private final UserDetailActivity activity;

    public ScrollListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(int l, int t, int oldl, int oldt) {
        if (activity.chatView == null) {
            return;
        }
        if (t > oldt && t > 0) {
            activity.chatView.setVisibility(View.GONE);
        } else if (t < oldt) {
            activity.chatView.setVisibility(View.VISIBLE);
        }
    }
}

package com.zendatec.sweetalk.fragment;

import android.view.View;

/** The title bar's right button of TalkListFragment: opens the scan / search menu under it. */
public class TalkRightImageClickListener implements View.OnClickListener {
    private final TalkListFragment fragment;

    public TalkRightImageClickListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showPopupMenu(v);
    }
}

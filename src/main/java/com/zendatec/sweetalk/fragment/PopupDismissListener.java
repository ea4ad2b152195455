package com.zendatec.sweetalk.fragment;

import android.widget.PopupWindow;

/** TalkListFragment's menu closed: the dim behind it fades out. */
public class PopupDismissListener implements PopupWindow.OnDismissListener {
    private final TalkListFragment fragment;

    public PopupDismissListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
        fragment.fadeOutPopMenu();
    }
}

package com.zendatec.sweetalk.personal;

import android.widget.PopupWindow;

/** When the profile's menu closes, its dimmed background fades out. */
public class PopMenuDismissListener implements PopupWindow.OnDismissListener {
    private final UserDetailActivity activity;

    public PopMenuDismissListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.fadeOutPopMenuBackground();
    }
}

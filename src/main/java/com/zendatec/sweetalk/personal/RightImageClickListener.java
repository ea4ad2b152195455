package com.zendatec.sweetalk.personal;

import android.view.View;

/** The title bar's menu button opens the profile's menu (report, block or show moments). */
public class RightImageClickListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public RightImageClickListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPopMenu(v);
    }
}

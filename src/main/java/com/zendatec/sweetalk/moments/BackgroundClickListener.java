package com.zendatec.sweetalk.moments;

import android.view.View;

/** The background picture of the user's own moments page: offers to take or pick a new one. */
public class BackgroundClickListener implements View.OnClickListener {
    private final CustMomentsActivity activity;

    public BackgroundClickListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPhotoChooser();
    }
}

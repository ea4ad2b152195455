package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.view.View;

/** The publish button of the user's own moments page: opens the moment editor. */
public class PublishClickListener implements View.OnClickListener {
    private final CustMomentsActivity activity;

    public PublishClickListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, PublishMomentActivity.class), 2);
    }
}

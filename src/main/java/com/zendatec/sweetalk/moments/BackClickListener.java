package com.zendatec.sweetalk.moments;

import android.view.View;

/** The back button of a customer's moments page: the page closes. */
public class BackClickListener implements View.OnClickListener {
    private final CustMomentsActivity activity;

    public BackClickListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

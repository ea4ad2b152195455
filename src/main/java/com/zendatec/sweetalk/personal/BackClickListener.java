/*
 * Keeps the UserDetailActivity it was built for and finishes it on any tap, whichever view was
 * clicked.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The profile's back button closes it. */
public class BackClickListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public BackClickListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

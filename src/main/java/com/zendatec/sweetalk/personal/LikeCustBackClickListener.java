/*
 * Finishes the LikeCustActivity it was built with when tapped; the listener keeps no state of its
 * own.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The likes list's back button closes it. */
public class LikeCustBackClickListener implements View.OnClickListener {
    private final LikeCustActivity activity;

    public LikeCustBackClickListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

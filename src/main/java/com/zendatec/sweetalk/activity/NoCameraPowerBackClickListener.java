/*
 * Keeps the page it was built for and finishes that activity when the view it is set on is
 * clicked.
 */
package com.zendatec.sweetalk.activity;

import android.view.View;

/** Back on the no-camera-permission page closes it. */
public class NoCameraPowerBackClickListener implements View.OnClickListener {
    private final NoCameraPowerActivity activity;

    public NoCameraPowerBackClickListener(NoCameraPowerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

/*
 * Opens ScanActivity from FindFragment's scan row, but only while the fragment has an activity.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.common.ScanActivity;

/** FindFragment's "scan" row: opens the QR code scanner. */
public class ScanClickListener implements View.OnClickListener {
    private final FindFragment fragment;

    public ScanClickListener(FindFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // getActivity() returns null once the fragment is detached. The Intent needs that activity
        // as its Context.
        if (fragment.getActivity() != null) {
            fragment.startActivity(new Intent(fragment.getActivity(), ScanActivity.class));
        }
    }
}

package com.zendatec.sweetalk.fragment;

import android.view.View;

/** MomentFragment's publish bar: opens the screen that publishes a moment. */
public class PublishClickListener implements View.OnClickListener {
    private final MomentFragment fragment;

    public PublishClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callback.onPublish();
    }
}

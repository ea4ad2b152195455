package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

/**
 * Forwards the dialog callback to a click on the back button.
 */
public class RetryCallback implements DialogBuilder.DialogListener {
    public final RadioTalkActivity activity;

    public RetryCallback(final RadioTalkActivity activity) {
        this.activity = activity;
    }

    /**
     * Every mode is treated the same: a retry replays a tap on the back image and runs its click
     * handler.
     */
    @Override
    public void onClick(int mode) {
        RadioTalkActivity.getBackImageView(activity).performClick();
    }
}

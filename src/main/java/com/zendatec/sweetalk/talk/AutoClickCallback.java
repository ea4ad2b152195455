/*
 * Dialog listener that ignores which button was pressed and simulates a click on the activity's
 * back image, so the dialog ends in the same handling as that image.
 */
package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

public class AutoClickCallback implements DialogBuilder.DialogListener {
    public final CarTalkActivity activity;

    public AutoClickCallback(CarTalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(int which) {
        CarTalkActivity.getBackImage(activity).performClick();
    }
}

/*
 * Dialog listener that, on any item click, performs a click on the view returned by
 * EarphoneTalkActivity.getBackImage for the held activity.
 */
package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

public class EarphoneTalkActivity$l0 implements DialogBuilder.DialogListener {
    public final EarphoneTalkActivity activity;

    public EarphoneTalkActivity$l0(final EarphoneTalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int n) {
        EarphoneTalkActivity.getBackImage(activity).performClick();
    }
}

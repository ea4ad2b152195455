/*
 * Dialog callback that, whatever button index is pressed, taps the translation activity's back
 * image view so that activity's own back handling runs.
 */
package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

public class DialogOkListener implements DialogBuilder.DialogListener {
    public final TranslationPenActivity activity;

    public DialogOkListener(final TranslationPenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(int index) {
        this.activity.backImageView.performClick();
    }
}

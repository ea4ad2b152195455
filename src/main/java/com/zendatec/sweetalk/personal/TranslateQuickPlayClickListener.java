/*
 * Same as the play button but passes speed "1.5" to fetchTts with the trimmed resultText, so only
 * the rate differs between the two buttons.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** Speaks the translation faster (language.getTTS). */
public class TranslateQuickPlayClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateQuickPlayClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.fetchTts(activity.resultText.getText().toString().trim(), "1.5");
    }
}

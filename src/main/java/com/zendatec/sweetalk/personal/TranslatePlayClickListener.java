/*
 * Asks the activity's fetchTts for speech of the trimmed translation at speed "1.0". The
 * quick-play button makes the same call with "1.5".
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** Speaks the translation at normal speed (language.getTTS). */
public class TranslatePlayClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslatePlayClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.fetchTts(activity.resultText.getText().toString().trim(), "1.0");
    }
}

/*
 * Hides the keyboard, then asks requestTranslation for the trimmed source text, passing 0 as its
 * last argument.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The translate button translates the typed text (language.getTranslation). */
public class TranslateTextClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateTextClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        // The text is trimmed here, and TranslateCallback compares its reply against the same
        // trimmed form.
        TranslateActivity.requestTranslation(activity, activity.sourceText.getText().toString().trim(), 0);
    }
}

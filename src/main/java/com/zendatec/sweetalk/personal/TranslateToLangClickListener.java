/*
 * Opens TranslateLangPicker with source false, so the picked language is stored as toLang and as
 * the to-language setting.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The target language's flag opens the language list. */
public class TranslateToLangClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateToLangClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TranslateLangPicker.show(activity, false);
    }
}

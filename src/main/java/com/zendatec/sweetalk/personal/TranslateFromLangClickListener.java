/*
 * Opens TranslateLangPicker with source true, so the chosen language becomes the activity's
 * fromLang and is saved as the from-language setting.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The source language's flag opens the language list. */
public class TranslateFromLangClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateFromLangClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TranslateLangPicker.show(activity, true);
    }
}

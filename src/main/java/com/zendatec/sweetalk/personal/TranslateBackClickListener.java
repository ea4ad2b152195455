package com.zendatec.sweetalk.personal;

import android.view.View;

/** The translator's back button puts the keyboard away and closes it. */
public class TranslateBackClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateBackClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        activity.finish();
    }
}

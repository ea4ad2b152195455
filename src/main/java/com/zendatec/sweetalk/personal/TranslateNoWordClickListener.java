package com.zendatec.sweetalk.personal;

import android.view.View;

/** The result bar's dismiss button puts it away, keeping the text. */
public class TranslateNoWordClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateNoWordClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TranslateActivity.startTipAnimation(activity, false);
    }
}

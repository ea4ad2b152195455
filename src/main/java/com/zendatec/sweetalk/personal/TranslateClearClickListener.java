package com.zendatec.sweetalk.personal;

import android.view.View;

/** Clear empties the text and its translation and puts the result bar away. */
public class TranslateClearClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateClearClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sourceText.setText("");
        activity.resultText.setText("");
        if (activity.resultTipLayout.getVisibility() == View.VISIBLE) {
            TranslateActivity.startTipAnimation(activity, false);
        }
    }
}

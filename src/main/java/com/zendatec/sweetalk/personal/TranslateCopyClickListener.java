/*
 * Copies the current text of resultText with TextUtil.copyToClipboard. The copied toast shows only
 * when the text is non-empty and that call returns true.
 */
package com.zendatec.sweetalk.personal;

import android.text.TextUtils;
import android.view.View;

import app.util.TextUtil;

import com.zendatec.sweetalk.R;

import toast.ToastUtils;

/** Copies the translation to the clipboard. */
public class TranslateCopyClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateCopyClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String text = activity.resultText.getText().toString();
        // An empty result copies nothing and shows no toast.
        if (!TextUtils.isEmpty(text) && TextUtil.copyToClipboard(activity, text)) {
            ToastUtils.show(activity, R.string.copied);
        }
    }
}

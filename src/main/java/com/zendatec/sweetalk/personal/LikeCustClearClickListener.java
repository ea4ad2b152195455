package com.zendatec.sweetalk.personal;

import android.view.View;

/** The title bar's clear button asks whether to clear the whole list. */
public class LikeCustClearClickListener implements View.OnClickListener {
    private final LikeCustActivity activity;

    public LikeCustClearClickListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.likeCustList != null && !activity.likeCustList.isEmpty()) {
            activity.showClearConfirm();
        }
    }
}

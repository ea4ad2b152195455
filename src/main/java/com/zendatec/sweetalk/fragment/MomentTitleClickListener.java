package com.zendatec.sweetalk.fragment;

import android.view.View;

/** A tap on MomentFragment's title goes back to the top and reloads. */
public class MomentTitleClickListener implements View.OnClickListener {
    private final MomentFragment fragment;

    public MomentTitleClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.momentsList.setSelection(0);
        fragment.momentsList.showRefreshing();
        fragment.loadFirstPage();
    }
}

package com.zendatec.sweetalk.fragment;

import android.view.View;

/** The button on MomentFragment's result tip: the tip slides away. */
public class NoWordClickListener implements View.OnClickListener {
    private final MomentFragment fragment;

    public NoWordClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.animateTip(false);
    }
}

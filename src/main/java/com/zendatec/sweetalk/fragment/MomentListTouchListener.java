package com.zendatec.sweetalk.fragment;

import android.view.MotionEvent;
import android.view.View;

/** A touch on MomentFragment's list puts away the result tip; the list still handles the touch. */
public class MomentListTouchListener implements View.OnTouchListener {
    private final MomentFragment fragment;

    public MomentListTouchListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && fragment.resultTipLayout != null
                && fragment.resultTipLayout.getVisibility() == View.VISIBLE) {
            fragment.animateTip(false);
        }
        return false;
    }
}

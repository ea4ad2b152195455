package com.zendatec.sweetalk.moments;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the user's own moments list: the publish button steps aside while the list is dragged
 * and comes back when the finger lifts. The list still gets every touch.
 */
public class ListTouchListener implements View.OnTouchListener {
    private final CustMomentsActivity activity;

    public ListTouchListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                activity.publishButton.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.publishButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return false;
    }
}

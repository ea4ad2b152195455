/*
 * Inspects each touch before the views get it: a press within 24 dp of the left edge arms the
 * gesture, and its release decides. On a 1080-pixel-wide screen the release must land more than
 * 360 pixels to the right, with horizontal travel more than twice the vertical.
 */
package com.alvotor.activity.Slide;

import android.view.MotionEvent;

/**
 * A screen that also closes with a swipe to the right that starts at its left edge (when
 * isSlideBackEnabled()); the close goes through onBackAction().
 */
public class SlideActivity extends BaseActivity {

    private float downX, downY;
    private boolean fromEdge;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSlideBackEnabled()) {
            float density = getResources().getDisplayMetrics().density;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    fromEdge = downX <= 24 * density;
                    break;
                case MotionEvent.ACTION_UP:
                    if (fromEdge) {
                        // Disarmed on every release, so one edge press triggers at most once.
                        fromEdge = false;
                        float dx = ev.getX() - downX;
                        float dy = Math.abs(ev.getY() - downY);
                        if (dx > getResources().getDisplayMetrics().widthPixels / 3f && dx > 2 * dy) {
                            onBackAction();
                            // Consuming the release keeps it from the view under the finger.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    fromEdge = false;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}

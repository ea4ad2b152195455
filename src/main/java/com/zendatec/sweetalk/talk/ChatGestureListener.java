/*
 * Adapts Android gesture detection to a two-method callback: a confirmed single tap and a long
 * press go to the GestureCallback given at construction, when it is non-null, and every other
 * gesture is ignored.
 */
package com.zendatec.sweetalk.talk;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class ChatGestureListener extends GestureDetector.SimpleOnGestureListener{
    public GestureCallback listener;

    public ChatGestureListener(GestureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * When this listener is handed to a GestureDetector, it also serves as the double-tap
     * listener, so this runs only after the double-tap timeout passes with no second tap, slightly
     * after the finger lifts.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
            listener.onSingleTap(e);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public interface GestureCallback {
        void onSingleTap(MotionEvent e);
        void onLongPress(MotionEvent e);
    }

}

/*
 * Pinch, double-tap and drag gestures on one view, done by changing the view's own scale, pivot
 * and translation. onTouch feeds each event to a ScaleGestureDetector and a GestureDetector.
 * Pinches and double taps end in setScale, and drags set the translation directly. Both paths go
 * through clamp so the scaled view keeps covering its bounds, and returning to the minimum scale
 * drops all translation.
 */
package zoom;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch zoom, double-tap zoom and drag for one view (the project's PhotoView). The zoom is the
 * view's own scale, the drag its translation, kept so the zoomed picture still covers the view.
 */
public class ZoomAttacher {
    public static final float MIN_SCALE = 1.0F;
    public static final float MAX_SCALE = 3.0F;

    public final View view;
    /**
     * Checked in onScale and onDoubleTap; when false they return false and leave the scale alone.
     */
    public boolean zoomEnabled = true;
    /**
     * Checked in onScroll; drags also do nothing while the scale is at the minimum.
     */
    public boolean dragEnabled = true;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomAttacher(View view) {
        this.view = view;
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomEnabled) {
                    return false;
                }
                // Multiplies the current scale by this step's factor, so a pinch compounds: at 2.0
                // a factor of 1.1 asks for 2.2, and setScale keeps the result within 1.0 to 3.0.
                setScale(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the first touch makes onTouch report it as used, so the view
                // keeps getting the events that later form scrolls and double taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap timeout passes without a second tap, so a double
                // tap never also clicks.
                return ZoomAttacher.this.view.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) {
                    return false;
                }
                // Toggles: any zoom above 1.0 goes back to 1.0, otherwise it zooms to 3.0 / 1.5 =
                // 2.0 about the tapped point.
                float target = getScale() > MIN_SCALE ? MIN_SCALE : MAX_SCALE / 1.5F;
                setScale(target, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!dragEnabled || getScale() <= MIN_SCALE) {
                    return false;
                }
                // The scroll distance is the previous position minus the current one, so
                // subtracting it moves the picture with the finger.
                ZoomAttacher.this.view.setTranslationX(clampX(ZoomAttacher.this.view.getTranslationX() - dx));
                ZoomAttacher.this.view.setTranslationY(clampY(ZoomAttacher.this.view.getTranslationY() - dy));
                return true;
            }
        });
    }

    /** Feeds a touch; true while the attacher uses it (zoomed pages keep the touch from the pager). */
    public boolean onTouch(MotionEvent event) {
        boolean used = scaleDetector.onTouchEvent(event);
        // The gesture detector sits before the || so it sees every event, even when the scale
        // detector already used it.
        used = gestureDetector.onTouchEvent(event) || used;
        // Once zoomed, asks the parent not to intercept, so a pager does not take a drag meant for
        // panning.
        if (getScale() > MIN_SCALE && view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return used;
    }

    public float getScale() {
        return view.getScaleX();
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public float getMaximumScale() {
        return MAX_SCALE;
    }

    /** Scales about the focal point (view coordinates); back at the minimum the picture recentres. */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        if (scale <= MIN_SCALE) {
            if (animate) {
                view.animate().scaleX(MIN_SCALE).scaleY(MIN_SCALE).translationX(0).translationY(0).setDuration(200).start();
            } else {
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALE);
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
            return;
        }
        // The pivot moves to the focal point so that point stays fixed on screen while the scale
        // changes.
        view.setPivotX(focalX);
        view.setPivotY(focalY);
        float tx = clamp(view.getTranslationX(), view.getWidth(), focalX, scale);
        float ty = clamp(view.getTranslationY(), view.getHeight(), focalY, scale);
        if (animate) {
            view.animate().scaleX(scale).scaleY(scale).translationX(tx).translationY(ty).setDuration(200).start();
        } else {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(tx);
            view.setTranslationY(ty);
        }
    }

    public float clampX(float x) {
        return clamp(x, view.getWidth(), view.getPivotX(), getScale());
    }

    public float clampY(float y) {
        return clamp(y, view.getHeight(), view.getPivotY(), getScale());
    }

    private static float clamp(float t, float size, float pivot, float scale) {
        // Keeps the scaled left edge at or before 0 and the right edge at or past size. For
        // example, size 100, pivot 50 and scale 2 allow -50 to 50, and at scale 1 both bounds are
        // 0.
        return Math.max(-(size - pivot) * (scale - 1), Math.min(pivot * (scale - 1), t));
    }
}

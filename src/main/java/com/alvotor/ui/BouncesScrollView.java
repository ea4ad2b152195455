/*
 * Scroll view that, while scrolled to its top or bottom, drags its first child by a third of the
 * finger movement and slides it back on release. handleTouchMove runs before the superclass
 * handles each touch. originalRect holds the child's resting bounds, recorded on the first MOVE at
 * an edge, and is empty whenever nothing is displaced.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class BouncesScrollView extends ASWScrollView {
    public static final int DRAG_FACTOR = 3;

    public View contentView;
    public Rect originalRect = new Rect();
    public float lastY;

    public BouncesScrollView(Context context) {
        super(context);
    }

    public BouncesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        if (getChildCount() > 0) {
            // Only the first child is dragged; with no child, onTouchEvent skips the bounce
            // handling.
            contentView = getChildAt(0);
        }
    }

    public void restoreContent() {
        // With an original top of 0, the animation starts displaced by the dragged offset and ends
        // at no offset, while the layout call below has already put the child back.
        Animation animation = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
        animation.setDuration(200);
        contentView.startAnimation(animation);
        contentView.layout(originalRect.left, originalRect.top, originalRect.right,
                originalRect.bottom);
        originalRect.setEmpty();
    }

    public void handleTouchMove(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isContentMoved()) {
                    restoreContent();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float nowY = ev.getY();
                int deltaY = (int) (lastY - nowY);
                // Integer division damps the drag. A 30 px downward move gives -30 / 3 = -10,
                // which moves the child down 10 px; moves under 3 px shift nothing.
                deltaY = deltaY / DRAG_FACTOR;
                lastY = nowY;

                if (!isAtEdge()) {
                    break;
                }

                // The first MOVE at an edge only records the resting bounds; shifting starts with
                // the next MOVE.
                if (originalRect.isEmpty()) {
                    originalRect.set(contentView.getLeft(), contentView.getTop(),
                            contentView.getRight(), contentView.getBottom());
                    break;
                }

                int yOffset = contentView.getTop() - deltaY;
                contentView
                        .layout(contentView.getLeft(), yOffset,
                                contentView.getRight(), contentView.getBottom() - deltaY);
                break;
            default:
                break;
        }
    }

    public boolean isContentMoved() {
        return !originalRect.isEmpty();
    }

    public boolean isAtEdge() {
        int childDiff = contentView.getMeasuredHeight() - getHeight();
        // At the top when scrollY is 0, and at the bottom when scrollY equals the child's height
        // minus the view's height.
        return getScrollY() == 0 || getScrollY() == childDiff;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }

        handleTouchMove(ev);
        return super.onTouchEvent(ev);
    }
}

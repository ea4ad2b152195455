package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A pull-down panel: a vertical LinearLayout holding a list. A downward drag that starts while the
 * list is at its top (or that starts outside the list) is taken from the list and handed to the
 * panel's own touch listener, which moves the panel (its first event is then a move, taken as
 * the drag's start); every other touch goes to the list.
 */
public class TouchVerticallyLinearLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private float downX;
    private float downY;
    private final int touchSlop;

    public TouchVerticallyLinearLayout(Context context) {
        this(context, null);
    }

    public TouchVerticallyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The list inside the panel (null when the screen goes). */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                boolean listAtTop = recyclerView == null || !recyclerView.canScrollVertically(-1);
                if (dy > touchSlop && Math.abs(dy) > Math.abs(dx) && listAtTop) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child took (or that were taken above) are the panel's drag.
        super.onTouchEvent(event);
        return true;
    }
}

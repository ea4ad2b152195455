package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.ViewCompat;

/**
 * A vertical layout of a header, an optional bar and a content view (a pager of lists): scrolling a list up
 * first scrolls the header away, scrolling it down at its top brings the header back. The content is made as
 * tall as the layout less the bar so that, under the bar, it fills the screen once the header is gone.
 */
public class NestedScrollLinearLayout extends LinearLayout implements NestedScrollingParent {
    private View header;
    private View bar;
    private View content;

    public NestedScrollLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public NestedScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** header scrolls away; bar (may be null) stays above the content; content gets the height below the bar. */
    public void bindViews(View header, View bar, View content) {
        this.header = header;
        this.bar = bar;
        this.content = content;
    }

    private int headerHeight() {
        return header == null ? 0 : header.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (content == null || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (bar != null) {
            measureChild(bar, widthMeasureSpec, heightMeasureSpec);
        }
        content.getLayoutParams().height = bar == null ? height : height - bar.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, headerHeight())));
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
    }

    @Override
    public void onStopNestedScroll(View target) {
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        boolean hide = dy > 0 && getScrollY() < headerHeight();
        boolean show = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hide || show) {
            int before = getScrollY();
            scrollBy(0, dy);
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}

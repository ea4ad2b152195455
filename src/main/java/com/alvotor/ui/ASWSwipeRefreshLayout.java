package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout whose pull starts only when a chosen child (setSwipeableChildren) is scrolled to
 * its top, for layouts whose scrolling content is not the direct child.
 */
public class ASWSwipeRefreshLayout extends SwipeRefreshLayout {
    private View swipeableChild;

    public ASWSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ASWSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View child) {
        this.swipeableChild = child;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChild != null) {
            return swipeableChild.canScrollVertically(-1) || swipeableChild.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}

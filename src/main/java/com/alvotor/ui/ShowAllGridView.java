package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that is as tall as all its rows (for use inside a scrolling parent), so it never
 * scrolls by itself.
 */
public class ShowAllGridView extends GridView {

    public ShowAllGridView(Context context) {
        super(context);
    }

    public ShowAllGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAllGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}

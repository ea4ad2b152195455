package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FullDisplayGridView extends GridView {

	public FullDisplayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FullDisplayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 536870911 equals Integer.MAX_VALUE >> 2, which still fits the size bits of a MeasureSpec, so
	 * the grid lays out every row.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Calculate entire height by providing a very large height hint.
        // See the definition of WRAP_CONTENT for details
		super.onMeasure(widthMeasureSpec,
			MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
	}
}

/*
 * A ViewPager whose swiping can be turned off at runtime through setSwipeEnabled. While swiping is
 * off, both touch hooks return false, so the pager neither claims nor handles a touch and the
 * gesture stays with its children. Code can still change pages while swiping is off.
 */
package com.alvotor.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ASWViewPager extends ViewPager {

	/**
	 * Starts true, so the pager pages like a plain ViewPager until it is told otherwise.
	 */
	private boolean swipeEnabled = true;
	
	public ASWViewPager(Context context) {
		super(context);
	}

	public ASWViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipeEnabled == false) {
			return false;
		} else {
			return super.onTouchEvent(event);
		}
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (swipeEnabled == false) {
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
}

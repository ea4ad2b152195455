/*
 * A LinearLayout that reports each size change to an optional listener after the normal handling,
 * and skips placing its children while suppressLayout is true.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeLayout extends LinearLayout{

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The flag starts false, so children are placed normally unless it is set.
		if (!suppressLayout) { 
            super.onLayout(changed, l, t, r, b);
        }
	}
	
	private boolean suppressLayout;

	private SizeChangedListener listener;
	
	public void setSizeChangedListener(SizeChangedListener listener){
		this.listener = listener;
	}
	
	public ResizeLayout(Context context) {
		super(context);
	}
	
	public ResizeLayout(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	
	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a listener, only the base size handling runs.
		if(listener != null){
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public interface SizeChangedListener{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}

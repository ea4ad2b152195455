/*
 * RelativeLayout that stretches its first child over its whole area and places a tracked list of
 * draggable overlays on top of it. Callers add and remove overlays through the list-keeping
 * methods and report drag results through updateDragViewTransform, whose stored position and scale
 * onLayout uses to place each overlay.
 */
package com.zendatec.sweetalk.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import model.DragViewModel;

public class DragContentView extends RelativeLayout {
	
	/**
	 * Overlays in insertion order; each entry's view is also a child of this layout.
	 */
	private List<DragViewModel> dragViews = new ArrayList<DragViewModel>();

	public DragContentView(Context context) {
		this(context, null);
	}

	public DragContentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setGravity(Gravity.CENTER);
	}


	public void removeAllDragViews() {
		for(int i=0; i<dragViews.size(); i++) {
			removeView(dragViews.get(i).view);
		}
		
		dragViews.clear();
	}
	
	/**
	 * Removes the view from the layout even if it is untracked, then drops only the first matching
	 * entry.
	 */
	public void removeDragView(View v) {
		if (v != null) {
			removeView(v);
		}
		
		for(int i=0; i<dragViews.size(); i++) {
			if (v == dragViews.get(i).view) {
				dragViews.remove(i);
				break;
			}
		}
	}
	
	public void addDragView(DragViewModel dvm) {
		this.dragViews.add(dvm);
		
		addView(dvm.view);
	}

	public boolean hasDragViews() {
		return dragViews.size() > 0;
	}

	public void updateDragViewTransform(View v, float scale, int left, int top) {
		for (DragViewModel dvm : dragViews) {
			if (dvm.view == v) {
				dvm.x = left;
				dvm.y = top;
				dvm.scale = scale;
				break;
			}
		}
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// 第一个子View铺满整个布局
		final View imageView = this.getChildAt(0);
		// Requires at least one child, since getChildAt returns null on an empty layout.
		imageView.layout(0, 0, width, height);

		// 放置可拖动的View
		for (DragViewModel dvm : dragViews) {
			View v = dvm.view;
			int vw = v.getMeasuredWidth();
			int vh = v.getMeasuredHeight();
			
			// 坐标为-1000表示尚未定位, 居中放置
			if (dvm.x == -1000 && dvm.y == -1000) {
				// Example: width 1080 and a 200-pixel-wide view give x = 540 - 100 = 440. The
				// result is stored, so later passes take the else branch.
				dvm.x = width / 2 - v.getMeasuredWidth() / 2;
				dvm.y = height / 2 - v.getMeasuredHeight() / 2;
				
				v.layout(dvm.x, dvm.y, dvm.x + vw, dvm.y + vh);
			} else {
				// Offsets by half the growth from scaling: vw 100 at scale 1.5 gives (150 - 100) /
				// 2 = 25, so left = x + 25; at scale 1 the offset is 0.
				int leftMargin = (int)((vw * dvm.scale - vw) / 2.0F);
				int topMargin = (int)((vh * dvm.scale - vh) / 2.0F);
				
				int left = dvm.x + leftMargin;
				int top = dvm.y + topMargin;
				v.layout(left, top, left + vw, top + vh);
			}
		}
	}
}

/*
 * A RecyclerView linear layout manager that skips child layout while its blocked flag is set, and
 * also discards any IndexOutOfBoundsException thrown by the parent layout pass.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ASWLinearLayoutManager extends LinearLayoutManager {

	public boolean blocked = false;
	
	public ASWLinearLayoutManager(Context context,
			AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public ASWLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout); 
	}
	
	@SuppressWarnings("unused")
	public ASWLinearLayoutManager(Context context) {
		super(context);	    
	}
	
	/**
	 * When the parent pass throws IndexOutOfBoundsException, the pass ends at that point and the
	 * exception is not passed on to the caller.
	 */
	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
		try {
			if(!blocked) super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
		}
	}
	
	@SuppressWarnings("unused")
	public void setBlocked(boolean value) {
		blocked = value;
	}
}

/*
 * A RecyclerView grid layout manager whose layout passes can be switched off: while the blocked
 * flag is set, child layout is skipped and the existing child views are left as they are.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ASWGridLayoutManager extends GridLayoutManager {
	/**
	 * Starts false; it can be set directly or through setBlocked.
	 */
	public boolean blocked;
	
	public ASWGridLayoutManager(Context context, int spanCount) {
	    super(context, spanCount);
	}

	@SuppressWarnings("unused")
	public ASWGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	}
    
    @SuppressWarnings("unused")
	public void setBlocked(boolean value) {
        blocked = value;
    }
    
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
        if(!blocked) super.onLayoutChildren(recycler, state);
    }
}

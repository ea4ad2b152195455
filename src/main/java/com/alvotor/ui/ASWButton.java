/*
 * A button whose three constructors each finish by clearing the inherited minimum size and forced
 * capitalisation.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ASWButton extends AppCompatButton {
	
	public ASWButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyDefaultStyle();
	}

	public ASWButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyDefaultStyle();
	}

	public ASWButton(Context context) {
		super(context);
		applyDefaultStyle();
	}
	
	/**
	 * Zero minimums let the button shrink to its content and padding, and labels keep their own
	 * letter case.
	 */
	private void applyDefaultStyle() {
	    this.setMinHeight(0);
	    this.setMinWidth(0);
	    this.setAllCaps(false);
	}

}

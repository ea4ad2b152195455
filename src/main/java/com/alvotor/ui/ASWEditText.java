/*
 * An AppCompat EditText subclass that adds no behaviour; its three constructors pass straight to
 * the superclass so layouts can inflate it.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text input.
 */
public class ASWEditText extends AppCompatEditText {

    public ASWEditText(Context context) {
        super(context);
    }

    public ASWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ASWEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

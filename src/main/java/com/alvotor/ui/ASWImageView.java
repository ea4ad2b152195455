/*
 * An AppCompat ImageView subclass that adds no behaviour; its three constructors pass straight to
 * the superclass, so layouts can inflate it with or without a style.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's plain image view (icons, buttons drawn as images).
 */
public class ASWImageView extends AppCompatImageView {

    public ASWImageView(Context context) {
        super(context);
    }

    public ASWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ASWImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * A ScrollView that reports each scroll-position change to one optional listener after the normal
 * scroll handling has run; the listener can be assigned through the public field or the setter.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ASWScrollView extends ScrollView {

    public OnScrollListener scrollListener;

    public ASWScrollView(Context context) {
        this(context, null);
    }

    public ASWScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain into this one, passing null attributes and a default
     * style of 0.
     */
    public ASWScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}

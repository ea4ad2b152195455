/*
 * Text view that narrows its width to its widest laid-out line, turns on single-line mode when max
 * lines is 1, and can swallow a slow release on text holding clickable spans. onMeasure lets the
 * superclass measure first and then may measure again with a tighter AT_MOST width. onTouchEvent
 * uses the lastDownTime stamped on each DOWN to time the matching UP, but only after
 * setIsLinkResponseLongClick(true).
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class ASWTextView extends AppCompatTextView {
    public long lastDownTime;
    public boolean linkResponseLongClick = false;

    public ASWTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSingleLine();
    }

    public ASWTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSingleLine();
    }

    public ASWTextView(Context context) {
        super(context);
        initSingleLine();
    }

    private void initSingleLine() {
        // Read after the superclass constructor has applied the XML attributes, so a maxLines of 1
        // from the layout switches the view into single-line mode.
        int lineLimit = getMaxLines();
        if (lineLimit == 1) {
            setSingleLine(true);
        }
    }

    public final float getMaxLineWidth(Layout l) {
        float width = 0;
        // Returns the widest line of the layout, or 0 when it has no lines.
        for (int i = 0, n = l.getLineCount(); i < n; ++i) {
            if (l.getLineWidth(i) > width) {
                width = l.getLineWidth(i);
            }
        }
        return width;
    }

    public boolean isLinkResponseLongClick() {
        return linkResponseLongClick;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // wrap width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            Layout l = getLayout();
            if (l != null) {
                int w = (int) Math.ceil(getMaxLineWidth(l)) + getCompoundPaddingLeft()
                        + getCompoundPaddingRight();
                if (w > getMinWidth() && w < getMeasuredWidth())
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                            heightMeasureSpec);
            }
        }

    }

    public void setIsLinkResponseLongClick(boolean linkResponseLongClick) {
        this.linkResponseLongClick = linkResponseLongClick;
    }

    /**
     * revise long click event of link
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (linkResponseLongClick) {

            int baseline = 0;
            CharSequence text = getText();
            if (text == null) {
                return super.onTouchEvent(event);
            }

            if (text instanceof Spannable) {
                // Collects clickable spans across the whole text, from index 0 to its end, not
                // just those under the touch point. With none, the touch goes straight to the
                // superclass.
                ClickableSpan[] links = ((Spannable) text).getSpans(baseline,
                        text.length(), ClickableSpan.class);

                if (links == null || links.length == 0) {
                    return super.onTouchEvent(event);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDownTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release more than 500 ms after the last DOWN is consumed here and never
                    // reaches super.onTouchEvent. Example: DOWN at 1000 and UP at 1600 gives 600,
                    // which is consumed; an UP at 1400 passes through.
                    long interval = System.currentTimeMillis() - lastDownTime;
                    if (interval > 500) {
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        if (!isClickable()) {
            setClickable(true);
        }
    }
}

/*
 * Draws a horizontal bar inside the view's padding: a reached rectangle from the left edge to
 * progress times the content width, then, when text is on, the rounded percentage just after it,
 * then an unreached rectangle to the right edge. Each setter stores or clamps a value and calls
 * invalidate, so onDraw reads every field again on the next frame. Colours get defaults in the
 * constructor, and the text colour follows the reached colour.
 */
package com.zendatec.sweetalk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar: the reached part in one colour, the rest in a light grey, with the
 * percentage written after the reached part unless the text is turned off.
 */
public class NumberProgressBar extends View {
    private float progress = 0f;
    private boolean textPreview = true;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of -1, or any other value of 0 or less, means unset, and onDraw then uses the full
     * height between top and bottom padding.
     */
    private float reachedBarHeight = -1f;
    private float unreachedBarHeight = -1f;

    public enum ProgressTextVisibility {
        Visible, Invisible
    }

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** @param progress 0..1 */
    public void setProgress(float progress) {
        // Clamping keeps reachedEnd within the content width; for example, 1.3 becomes 1 and -0.2
        // becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setReachedBarColor(int color) {
        reachedPaint.setColor(color);
        // The percentage text always takes the reached bar's colour.
        textPaint.setColor(color);
        invalidate();
    }

    public void setUnreachedBarColor(int color) {
        unreachedPaint.setColor(color);
        invalidate();
    }

    /** bar height in px; unset = the view's height */
    public void setReachedBarHeight(float height) {
        reachedBarHeight = height;
        invalidate();
    }

    public void setUnreachedBarHeight(float height) {
        unreachedBarHeight = height;
        invalidate();
    }

    public void setProgressTextVisibility(ProgressTextVisibility visibility) {
        setTextPreview(visibility == ProgressTextVisibility.Visible);
    }

    public void setTextPreview(boolean show) {
        this.textPreview = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width subtracts left and right padding, but h is the full height; the vertical
        // padding is taken off in top and bottom instead.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight();
        float top = getPaddingTop();
        float bottom = h - getPaddingBottom();
        float middle = (top + bottom) / 2;
        float left = getPaddingLeft();
        float reachedEnd = left + w * progress;
        // For example, progress 0.456 gives 45.6, which rounds to 46 and shows as "46%".
        String text = Math.round(progress * 100) + "%";
        float textWidth = textPreview ? textPaint.measureText(text) : 0f;
        // Heights are halved because each bar is drawn centred on the middle line; a bar height of
        // 4 gives rh 2, so the bar spans from middle-2 to middle+2.
        float rh = reachedBarHeight > 0 ? reachedBarHeight / 2 : (bottom - top) / 2;
        float uh = unreachedBarHeight > 0 ? unreachedBarHeight / 2 : (bottom - top) / 2;
        canvas.drawRect(left, middle - rh, reachedEnd, middle + rh, reachedPaint);
        // With text on, the unreached bar starts after the text width plus an 8 px gap; with text
        // off, it starts right at reachedEnd.
        float unreachedStart = reachedEnd + (textPreview ? textWidth + 8 : 0);
        // Near full progress the text can push the start past the right edge, and then no
        // unreached bar is drawn.
        if (unreachedStart < left + w) {
            canvas.drawRect(unreachedStart, middle - uh, left + w, middle + uh, unreachedPaint);
        }
        if (textPreview) {
            // Ascent is negative and descent is positive, so subtracting half their sum puts the
            // text's vertical centre on the bar's middle line.
            float baseline = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
            // The text starts 4 px after the reached end, which leaves 4 px before the unreached
            // bar within the 8 px gap.
            canvas.drawText(text, reachedEnd + 4, baseline, textPaint);
        }
    }
}

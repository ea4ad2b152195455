/*
 * Draws a full ring in the circle colour, with an arc in the progress colour over it. The arc
 * starts at the top and sweeps shown/max of 360 degrees. Two values are kept: progress is the
 * target from setProgress, and shown is what onDraw paints. When a duration is set and the target
 * rises, a ValueAnimator moves shown up to the target. The int getters round the float fields.
 */
package com.zendatec.sweetalk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max (max 1 unless set).
 * With an animate duration, a new progress is reached by a sweep of that many milliseconds.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int circleColor = Color.rgb(0xdd, 0xdd, 0xdd);
    private int progressColor = Color.rgb(0x4c, 0xd9, 0x64);
    private float roundWidth;
    private float max = 1f;
    /**
     * progress is the clamped target, and the getter reports it; shown is the value drawn, and
     * during a sweep it lags behind.
     */
    private float progress;
    private float shown;
    private int animateDuration;
    /**
     * Non-null only after a sweep was started; the next setProgress or a detach cancels it.
     */
    private ValueAnimator animator;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default stroke is 3 dp, converted to pixels.
        roundWidth = 3 * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCricleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setRoundWidth(float width) {
        roundWidth = width;
        invalidate();
    }

    public void setAnimateDuration(int ms) {
        // A negative duration becomes 0, and 0 turns animation off.
        animateDuration = Math.max(0, ms);
    }

    public int getAnimateDuration() {
        return animateDuration;
    }

    public void setMax(float max) {
        // A max of 0 or less falls back to 1, so the division in onDraw is always by a positive
        // number.
        this.max = max > 0 ? max : 1f;
        invalidate();
    }

    public int getMax() {
        return Math.round(max);
    }

    /**
     * Rounding hides fractions: with the default max of 1, a progress of 0.4 reads as 0.
     */
    public int getProgress() {
        return Math.round(progress);
    }

    /** Moves to this progress (clamped to 0..max), sweeping over the animate duration if one is set. */
    public void setProgress(float value) {
        float target = Math.max(0f, Math.min(max, value));
        progress = target;
        if (animator != null) {
            // The old sweep is cancelled first, so it no longer writes shown.
            animator.cancel();
            animator = null;
        }
        // Only a rise is animated. For example, with shown 0.2, target 0.8 and 500 ms, the arc
        // sweeps; a later target of 0.1 jumps straight there.
        if (animateDuration > 0 && target > shown) {
            animator = ValueAnimator.ofFloat(shown, target);
            animator.setDuration(animateDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    shown = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shown = target;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            // A sweep cut short by detaching is finished at once, so shown matches progress
            // afterwards.
            shown = progress;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = roundWidth / 2;
        float size = Math.min(getWidth(), getHeight());
        // If the view can't fit the stroke, nothing is drawn.
        if (size <= roundWidth) {
            return;
        }
        // Centres a square of side size and insets it by half the stroke, so the stroke stays in
        // view. For example, a 100x60 view with a 6 px stroke gives the oval from 23,3 to 77,57.
        float left = (getWidth() - size) / 2 + half, top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - roundWidth, top + size - roundWidth);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(circleColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progressColor);
        // -90 degrees is the top, and a positive sweep goes clockwise; shown 0.25 with max 1
        // sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * shown / max, false, paint);
    }
}

package com.alvotor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar for playback: a forward step of the position glides there (the player reports
 * every few hundred ms), a backward jump or a user drag is shown at once. stopSmoothing() ends
 * a glide, e.g. when the user starts dragging.
 */
public class SmoothSeekBar extends AppCompatSeekBar {

    private static final int GLIDE_MS = 250;
    private ValueAnimator glide;

    public SmoothSeekBar(Context context) {
        super(context);
    }

    public SmoothSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void setProgress(int progress) {
        stopSmoothing();
        int from = getProgress();
        if (progress <= from || isPressed() || getWindowToken() == null) {
            super.setProgress(progress);
            return;
        }
        glide = ValueAnimator.ofInt(from, progress);
        glide.setDuration(GLIDE_MS);
        glide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                SmoothSeekBar.super.setProgress((Integer) a.getAnimatedValue());
            }
        });
        glide.start();
    }

    public void stopSmoothing() {
        if (glide != null) {
            glide.cancel();
            glide = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glide != null) {
            glide.end();
            glide = null;
        }
        super.onDetachedFromWindow();
    }
}

package com.zendatec.sweetalk.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The speaker icon of a voice message: a still picture while idle, a frame animation (an
 * animation-list drawable) while the message plays.
 */
public class PlayRecordView extends AppCompatImageView {

    public PlayRecordView(Context context) {
        super(context);
    }

    public PlayRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stops any animation and shows this still picture. */
    public void setStaticImage(int resId) {
        stopAnimation();
        setImageResource(resId);
    }

    /** Shows this animation-list drawable and starts it from its first frame. */
    public void startPlayAnimation(int animationResId) {
        stopAnimation();
        setImageResource(animationResId);
        Drawable d = getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }

    private void stopAnimation() {
        Drawable d = getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).stop();
        }
    }
}

/*
 * Draws a fixed pool of 20 white dots that each appear at a random spot, then fade and shrink
 * until their alpha reaches zero, when they respawn somewhere else. Nothing is drawn until
 * setIsPause(false) is called. While running, each onDraw schedules the next redraw about 100 ms
 * later, so the animation keeps itself going until it is paused. Spawn positions are bounded by
 * the width and height taken in onMeasure.
 */
package com.zendatec.sweetalk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FinderView extends View {
    public FinderView(Context context) {
        this(context,null);
    }

    public FinderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initParticles(context, attrs);
    }
    public Paint paint;
    /**
     * Starts paused, so onDraw returns before drawing or scheduling anything until
     * setIsPause(false).
     */
    public Boolean isPause = true;
    public Context context;
    public static final int particleCount = 20;
    public Random random = new Random();
    public int w, h;
    public List<Particle> particles;

    public final void initParticles(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        particles = new ArrayList<>();
        for (int i = 0; i < particleCount; i++) {
            Particle particle = new Particle();
            // An alpha of 0 marks the particle for respawn on the first drawn frame.
            particle.setAlpha(0);
            particles.add(particle);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isPause) {
            return;
        }
        // Random.nextInt throws for a bound of zero or less, so drawing is skipped until a
        // positive size has been measured.
        if (w <= 0 || h <= 0) {
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            Particle particle = particles.get(i);
            if (particle.getAlpha() <= 0) {
                particle.setX(random.nextInt(w));
                particle.setY(random.nextInt(h));
                // Alpha lies in [0.6, 4.6) and is clamped to 1 only when painting, so a particle
                // spawned at 2.6 stays fully opaque for about 16 frames before it visibly fades.
                particle.setAlpha(random.nextFloat() * 4.0F + 0.6F);
                particle.setRadius(ScreenUtils.dpToPx(2.0F) + random.nextInt(ScreenUtils.dpToPx(2.0F)));
                // Alpha falls by 0.1 per frame, so a particle lives about alpha × 10 frames and
                // shrinks by speed × alpha × 10 = radius × 0.5 in that time; for example, radius 6
                // and alpha 3 give 0.1 px per frame over 30 frames, ending near 3 px.
                particle.setSpeed(particle.getRadius() * 0.05F / particle.getAlpha());
            } else {
                particle.fadeAlpha(0.1);
                particle.shrinkRadius(particle.getSpeed());
                if(particle.getRadius() < 0) {
                    particle.setRadius(0);
                }
                if (particle.getAlpha() < 0) {
                    particle.setAlpha(0);
                }
            }
            paint.setColor(ContextCompat.getColor(context, R.color.WhiteColor));
            // Alpha is capped at 1 before being scaled to the paint's 0–255 range.
            paint.setAlpha((int) (255 * Math.min(1F, particle.getAlpha())));
            canvas.drawCircle(particle.getX(), particle.getY(), particle.getRadius(), paint);
        }
        // Schedules the next onDraw in roughly 100 ms, about ten frames a second; once paused,
        // onDraw returns early and no further frame is queued.
        postInvalidateDelayed(100);
    }

    /**
     * Mutable per-dot state; each setter and the fade/shrink helpers return the value just stored.
     */
    public class Particle {
        public float x;
        public float y;
        public float alpha;
        public float radius;
        public float speed;

        public float getAlpha() {
            return alpha;
        }

        public float setAlpha(float alpha) {
            this.alpha = alpha;
            return this.alpha;
        }

        public float fadeAlpha(double alpha) {
            this.alpha -= alpha;
            return this.alpha;
        }

        public float getX() {
            return x;
        }

        public float setX(float x) {
            this.x = x;
            return this.x;
        }

        public float getY() {
            return y;
        }

        public float setY(float y) {
            this.y = y;
            return this.y;
        }

        public float getRadius() {
            return radius;
        }

        public float setRadius(float radius) {
            this.radius = radius;
            return this.radius;
        }

        public float shrinkRadius(float radius) {
            this.radius -= radius;
            return this.radius;
        }

        public float getSpeed() {
            return speed;
        }

        public float setSpeed(float speed) {
            this.speed = speed;
            return this.speed;
        }
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Positions are bounded by the sizes in the measure specs, not the final measured
        // dimensions.
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
        // invalidate() restarts the self-scheduling draw loop after a pause.
        if (!isPause) {
            invalidate();
        }
    }
}

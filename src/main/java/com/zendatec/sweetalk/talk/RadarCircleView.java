/*
 * Draws a static set of translucent white rings around the view's center. The first ring is thick
 * with a density-scaled 40 dp radius; four thin rings follow at fixed pixel radii up to 800. The
 * size is captured in onMeasure and used as the center in onDraw.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.ScreenUtils;

public class RadarCircleView extends View {
    public int viewWidth;
    public int viewHeight;
    public Paint paint;

    public RadarCircleView(Context context) {
        this(context, null);
    }

    public RadarCircleView(Context context, int w, int h) {
        this(context, null);
    }

    public RadarCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaint();
    }

    /**
     * Stroke style with anti-aliasing draws outlines only. The color is translucent white and the
     * 2 px width is the default for the thin rings.
     */
    public final void initPaint() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.paint.setColor(0x50FFFFFF);
        this.paint.setStrokeWidth(2);

        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shared paint is widened to 8 px for the inner ring and set back to 2 px before the
        // other rings, so each draw starts from the same state.
        this.paint.setStrokeWidth(8);
        // The center uses integer division, so an odd size rounds down, for example 101 px gives
        // 50.
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, ScreenUtils.dpToPx(40.0F), this.paint);
        this.paint.setStrokeWidth(2);
        // These radii are raw pixels, not dp, so the rings' screen size varies with density, and
        // larger ones may reach past the view's edges.
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, 200, this.paint);
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, 350, this.paint);
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, 550, this.paint);
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, 800, this.paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Saves the measured size as the center for onDraw; drawing before the first measure would
        // center on 0,0.
        this.viewHeight = this.getMeasuredHeight();
        this.viewWidth = this.getMeasuredWidth();
    }
}

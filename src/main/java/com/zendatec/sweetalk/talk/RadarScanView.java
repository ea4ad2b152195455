/*
 * Paints one filled disk of radius 800 px with a sweep gradient centered in the view: clear for
 * most of the circle, fading to translucent white over the last stretch. The size from onMeasure
 * sets the center, and onDraw rebuilds the gradient each time.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class RadarScanView extends View {
    public int viewWidth;
    public int viewHeight;
    public Paint paint;

    public RadarScanView(Context context) {
        this(context, null);
    }

    public RadarScanView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarScanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaint();
    }

    public final void initPaint() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // Fill style, because the gradient shader is painted across a solid disk.
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Eleven transparent stops and one translucent white stop, evenly spaced because the
        // positions are null. The stops are 360/11, about 32.7 degrees, apart, so only the last
        // interval, from about 327 to 360 degrees, brightens toward the white.
        final int[] colors = new int[]{ 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x50FFFFFF };
        // A sweep gradient starts at the positive x axis and runs clockwise, so the bright edge
        // lies just above the horizontal line to the right of the center.
        SweepGradient sweepGradient = new SweepGradient(this.viewWidth / 2, this.viewHeight / 2, colors, null);
        this.paint.setShader(sweepGradient);
        // A new shader is built on every draw, so a changed size moves the gradient's center along
        // with the disk.
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, 800, this.paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewHeight = this.getMeasuredHeight();
        this.viewWidth = this.getMeasuredWidth();
    }
}

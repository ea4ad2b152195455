/*
 * Draws a ring progress indicator: a full white track, then a red arc whose sweep is progress over
 * maxProgress. Once progress reaches the maximum, both colours get zero alpha and nothing shows.
 * setProgress must run on the UI thread; setProgressNotInUiThread posts the redraw and can be
 * called from any thread.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public static final String TAG = "CircleProgressBar";

    public final int strokeWidth = 8;
    public final Context context;
    public final RectF arcRect;
    public final Paint paint;

    public int maxProgress = 100;
    public int progress = 0;

    public CircleProgressView(Context context) {
        super(context);
        this.context = context;
        arcRect = new RectF();
        paint = new Paint();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        arcRect = new RectF();
        paint = new Paint();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // circle width=height
        if (width != height) {
            // The ring uses the smaller side, so in a view that isn't square it sits in the
            // top-left square.
            int min = Math.min(width, height);
            width = min;
            height = min;
        }

        paint.setAntiAlias(true);

        if (progress < maxProgress) {
            paint.setColor(Color.rgb(255, 255, 255)); // set white color
        } else {
            paint.setColor(Color.argb(0, 255, 255, 255));
        }
        canvas.drawColor(Color.TRANSPARENT); // clear
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Insetting by half the stroke (4 px) keeps the 8 px stroke inside the view.
        arcRect.left = 0 + strokeWidth / 2;
        arcRect.top = 0 + strokeWidth / 2;
        arcRect.right = width - strokeWidth / 2;
        arcRect.bottom = height - strokeWidth / 2;

        canvas.drawArc(arcRect, -90, 360, false, paint);

        if (progress < maxProgress) {
            paint.setColor(Color.rgb(255, 124, 124)); // set red color
        } else {
            paint.setColor(Color.argb(0, 124, 124, 124));
        }

        // Starts at -90 degrees (the top) and sweeps clockwise; for example, progress 25 of 100
        // sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, (float) progress / maxProgress * 360, false, paint);
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
    }

    /**
     * call in UI thread
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}

/*
 * Freehand drawing surface: while a paint is set, each touch gesture builds a Path that is drawn
 * live and, when the finger lifts, is stored with its paint as a GraffitiStroke. onDraw paints all
 * stored strokes in order, then the stroke in progress. Until setPaintColor is called, or after
 * clearPaint, touches draw nothing, and undoStroke removes the newest stored stroke.
 */
package com.zendatec.sweetalk.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import model.GraffitiStroke;

public class GraffitiView extends View implements View.OnTouchListener
{
    private Paint paint;
    private Path path;

    /**
     * Width in pixels; it affects only paints created later by setPaintColor.
     */
    private int strokeWidth = 15;
    private List<GraffitiStroke> strokes;

    private GraffitiListener graffitiListener;

    public GraffitiView(Context context)
    {
        this(context, null);
    }

    public GraffitiView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GraffitiView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);

        strokes = new ArrayList<GraffitiStroke>();

        setOnTouchListener(this);
    }

    /**
     * After a gesture ends, path is the same object as the last stored stroke's path, so resetting
     * it also empties that stroke.
     */
    public void resetPath() {
        if (path != null) {
            path.reset();
            invalidate();
        }
    }

    public void clearStrokes() {
        if (strokes != null) {
            strokes.clear();
            invalidate();
        }
    }
    
    /**
     * Stops new drawing without touching stored strokes, which keep their own paint.
     */
    public void clearPaint() {
    	paint = null;
    }

    public boolean hasStrokes() {
        return strokes != null && strokes.size() > 0;
    }

    /**
     * Clearing path first stops the just-removed stroke, which may still share this Path, from
     * being redrawn by onDraw.
     */
    public void undoStroke() {
        path = null;

        if (strokes != null && strokes.size() > 0) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }

        for(int i=0; i<strokes.size(); i++) {
            canvas.drawPath(strokes.get(i).path, strokes.get(i).paint);
        }

        if (path != null && paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action is not masked, so multi-touch action codes match no case.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (paint != null) {
                    path = new Path();
                    path.moveTo(event.getX(), event.getY());

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (paint != null) {
                    path.lineTo(event.getX(), event.getY());

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (paint != null) {
                    // The stroke keeps the current Paint object; setPaintColor creates a new one,
                    // so earlier strokes keep their colour.
                    GraffitiStroke stroke = new GraffitiStroke();
                    stroke.paint = paint;
                    stroke.path = path;
                    strokes.add(stroke);

                    if (graffitiListener != null) {
                        graffitiListener.onStrokeAdded();
                    }

                    invalidate();
                }
                break;
        }

        return true;
    }

    public void setGraffitiListener(GraffitiListener graffitiListener) {
        this.graffitiListener = graffitiListener;
    }

    public void setPaintColor(int paintColor) {
        // A fresh Paint rather than changing the old one, because stored strokes hold the previous
        // object.
        this.paint = new Paint();
        this.paint.setStrokeWidth((float)strokeWidth);
        this.paint.setColor(paintColor);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPaintWitdh(int paintWitdh) {
        this.strokeWidth = paintWitdh;
    }

    public interface GraffitiListener {
        void onStrokeAdded();
    }
}

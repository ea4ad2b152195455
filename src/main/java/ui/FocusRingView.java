package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The focus ring CameraVideoActivity shows where the user taps: an outlined circle.
 */
public class FocusRingView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ring = new RectF();

    public FocusRingView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** The ring's box (left, top, width, height in px) and colour. */
    public void setRing(int left, int top, int width, int height, int color) {
        ring.set(left, top, left + width, top + height);
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(ring, paint);
    }
}

package com.alvotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A MaskImageView clipped to a circle (the default, for avatars) or to rounded corners.
 */
public class RoundedImageView extends MaskImageView {

    /** true: drawn as a circle (the default); false: rounded corners. */
    public boolean isCircle = true;
    public float cornerRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        cornerRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    /** true: circle; false: rounded rectangle. */
    public void setOval(boolean oval) {
        this.isCircle = oval;
        invalidate();
    }

    public void setImageUrl(String url, boolean progressive) {
        loadImage(url, null, progressive);
    }

    public void loadImage(String url, int width, int height) {
        loadUrlSized(url, width, height);
    }

    public void loadImage(String url, int width, int height, boolean progressive) {
        loadUrlSizedFlag(url, width, height, progressive);
    }

    /** Shows a local drawable instead of a URL (pending requests are dropped). */
    public void setImageResId(int resId) {
        cancelRequests();
        url = "";
        thumbUrl = "";
        placeholderShown = false;
        setImageResource(resId);
    }

    /** Drops the URL and any request and goes back to the placeholder. */
    public void clearImage() {
        cancelRequests();
        url = "";
        thumbUrl = "";
        clearBitmapRef();
        setPlaceholderShown(false);
        showPlaceholder();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            clip.reset();
            bounds.set(0, 0, w, h);
            if (isCircle) {
                clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            } else {
                clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            }
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}

/*
 * Lets the user frame part of a picture and cuts that part out at a set pixel size. One Matrix
 * maps bitmap pixels to view coordinates: setImage decodes the file and fitImage sets the matrix
 * so the picture just covers the frame. Pinch and drag gestures post changes onto that matrix, and
 * keepFrameCovered pulls it back after each one. clip runs the frame back through the inverse
 * matrix to find the source pixels. getFrameRect is worked out again on every use from the current
 * view size and outWidth/outHeight, so the overlay, the fitting and the cropping all use the same
 * frame.
 */
package com.alvotor.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Avatar cropper (common/CropImageActivity): shows a picture under a fixed clip frame whose
 * aspect is the requested output size; the picture can be dragged and pinched but always covers
 * the frame. clip() returns the part inside the frame, scaled to the requested size.
 */
public class ClipImageLayout extends RelativeLayout {
    /**
     * Shown with ScaleType.MATRIX, so the picture is placed only by the matrix below.
     */
    public final ImageView imageView;
    public final FrameView frameView;
    /**
     * The only placement state, mapping bitmap pixels to view coordinates; fitting, gestures and
     * clip all share it, and each change is pushed to imageView with setImageMatrix.
     */
    public final Matrix matrix = new Matrix();
    public Bitmap bitmap;
    /**
     * Output size from setImage; when either is 0 the frame is square and clip returns the cropped
     * pixels unscaled.
     */
    public int outWidth;
    public int outHeight;
    /**
     * 20 dp in pixels (60 px at density 3), used as the frame's inset on both axes, not only
     * horizontally.
     */
    public final int horizontalPadding;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        frameView = new FrameView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after imageView so the shade and outline draw over the picture.
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers still during a
                // pinch.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance scrolled since the last event (old position minus
                // new), so they are negated to move the picture with the finger.
                matrix.postTranslate(-dx, -dy);
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * Loads the picture at path (sampled down to at most 2048 px a side) and fits it so it
     * covers the clip frame. width and height are the size clip() returns; 0 keeps the frame's
     * own pixels and a square frame.
     */
    public void setImage(String path, int width, int height) {
        outWidth = width;
        outHeight = height;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: a 5000 x 3000 file tries 2 (2500),
        // then 4 (1250), and decodes at about 1250 x 750.
        while (longest / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
        // Before the first layout the view has no size to fit to; onLayout does the fitting once a
        // size is known.
        if (getWidth() > 0 && getHeight() > 0) {
            fitImage();
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refits whenever the size changes, which also drops any zoom or drag the user made.
        if (changed && bitmap != null) {
            fitImage();
        }
    }

    /** The clip frame inside this view: full width less the padding, aspect outWidth:outHeight. */
    public RectF getFrameRect() {
        // Before layout the bitmap's own size stands in for the view's size.
        float viewWidth = getWidth() > 0 ? getWidth() : (bitmap != null ? bitmap.getWidth() : 0);
        float viewHeight = getHeight() > 0 ? getHeight() : (bitmap != null ? bitmap.getHeight() : 0);
        float frameWidth = Math.max(1, viewWidth - 2 * horizontalPadding);
        float ratio = (outWidth > 0 && outHeight > 0) ? (float) outHeight / outWidth : 1f;
        float frameHeight = frameWidth * ratio;
        // A frame too tall for the view is fitted to the height instead, keeping its aspect.
        // Example: a 1080 x 1920 view with 60 px padding and output 300 x 400 gives width 960 and
        // height 1280. That is under 1800, so the frame stays 960 x 1280, at left 60 and top 320.
        if (frameHeight > viewHeight - 2 * horizontalPadding && viewHeight > 2 * horizontalPadding) {
            frameHeight = viewHeight - 2 * horizontalPadding;
            frameWidth = frameHeight / ratio;
        }
        float left = (viewWidth - frameWidth) / 2;
        float top = (viewHeight - frameHeight) / 2;
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    /** Scales the picture to just cover the frame and centres it on the frame. */
    public void fitImage() {
        if (bitmap == null) {
            return;
        }
        RectF frame = getFrameRect();
        // The larger of the two ratios makes the picture's shorter side match the frame. In that
        // frame, a 1250 x 750 picture scales by 1.707 to about 2133 x 1280 and is centred, so its
        // x starts near -527.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
        frameView.invalidate();
    }

    /** After a gesture: no smaller than the frame, and no gap between picture and frame edges. */
    public void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        RectF frame = getFrameRect();
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // Above 1 only when the picture has become narrower or shorter than the frame; scaling
        // about the frame centre makes it cover the frame again before the edges are checked.
        float minScale = Math.max(frame.width() / image.width(), frame.height() / image.height());
        if (minScale > 1f) {
            matrix.postScale(minScale, minScale, frame.centerX(), frame.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        float dx = 0, dy = 0;
        // After the scale step the picture is at least as wide as the frame, so at most one of the
        // two horizontal gaps can exist; the same holds vertically.
        if (image.left > frame.left) dx = frame.left - image.left;
        if (image.right < frame.right) dx = frame.right - image.right;
        if (image.top > frame.top) dy = frame.top - image.top;
        if (image.bottom < frame.bottom) dy = frame.bottom - image.bottom;
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Drag is fed only while no pinch is running, so a pinch does not also pan the picture.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Claims every event so the rest of each gesture keeps arriving here.
        return true;
    }

    /** The part of the picture inside the frame, scaled to width x height from setImage; null without a picture. */
    public Bitmap clip() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        RectF source = getFrameRect();
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return null;
        }
        // Takes the frame from view coordinates back into bitmap pixels; with the fit above, frame
        // left 60 maps to (60 + 527) / 1.707, about 344.
        inverse.mapRect(source);
        // Rounding can push an edge a pixel past the bitmap, so each edge is clamped to the
        // bitmap's bounds.
        int left = Math.max(0, Math.round(source.left));
        int top = Math.max(0, Math.round(source.top));
        int right = Math.min(bitmap.getWidth(), Math.round(source.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(source.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        Bitmap part = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        if (outWidth > 0 && outHeight > 0 && (part.getWidth() != outWidth || part.getHeight() != outHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(part, outWidth, outHeight, true);
            // The unscaled part is recycled only when a separate scaled copy replaces it.
            if (scaled != part) {
                part.recycle();
            }
            part = scaled;
        }
        return part;
    }

    /** Dims everything outside the clip frame and outlines the frame. */
    public class FrameView extends View {
        public final Paint shade = new Paint();
        public final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

        public FrameView(Context context) {
            super(context);
            shade.setColor(Color.argb(160, 0, 0, 0));
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // FrameView fills its parent, so the frame in the outer view's coordinates lines up
            // with this canvas.
            RectF frame = getFrameRect();
            Path path = new Path();
            // With even-odd fill, the frame rectangle inside the full rectangle becomes a hole, so
            // only the area outside the frame is shaded.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRect(frame, Path.Direction.CW);
            canvas.drawPath(path, shade);
            canvas.drawRect(frame, border);
        }
    }
}

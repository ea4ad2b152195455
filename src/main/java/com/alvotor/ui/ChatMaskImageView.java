/*
 * Image view that, given a nine-patch mask resource, shows its bitmap clipped to that mask's
 * shape. Only the two-argument constructor reads the mask, from the maskSrc attribute. Views built
 * with the other constructors keep a mask id of 0 and use MaskImageView's own applyBitmap.
 * setBitmap also goes through applyBitmap.
 */
package com.alvotor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.alvotor.R;

import loader.ImageLoadListener;

public class ChatMaskImageView extends MaskImageView {
    public int maskResId;

    public ChatMaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatMaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlvoTor, 0, 0);
        maskResId = a.getResourceId(R.styleable.AlvoTor_maskSrc, 0);
        a.recycle();
    }

    public ChatMaskImageView(Context context) {
        super(context);
    }

    @Override
    public void setBitmap(Bitmap bm) {
        applyBitmap(bm, false);
    }

    @Override
    public void applyBitmap(Bitmap bitmap, boolean isFromCache) {
        if (maskResId == 0) {
            super.applyBitmap(bitmap, isFromCache);
        } else {
            // The mask is decoded again for every bitmap applied.
            Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
            Bitmap newBitmap = composeMask(maskBitmap, bitmap);

            setImageBitmap(newBitmap);
            setBackgroundResource(0);
            // Stores the composed bitmap, clears placeholderShown, then tells loadListener, if one
            // is set, that loading finished.
            this.bitmap = newBitmap;
            placeholderShown = false;

            ImageLoadListener listener = loadListener;
            if (listener != null) {
                listener.onLoaded(this);
            }
        }
    }

    public Bitmap composeMask(Bitmap mask, Bitmap bitmap) {

        // Returns null for a missing or recycled bitmap or for a requested size that is not
        // positive, and that null is then set as the image.
        if (bitmap == null || bitmap.isRecycled() || requestWidth <= 0 || requestHeight <= 0) {
            return null;
        }

        Bitmap targetBitmap =
                Bitmap.createBitmap(requestWidth, requestHeight, Bitmap.Config.ARGB_4444);
        Canvas targetCanvas = new Canvas(targetBitmap);

        Paint paint = new Paint();
        Rect paintSize = new Rect(0, 0, requestWidth, requestHeight);
        Rect bmpSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        NinePatch patch = new NinePatch(mask, mask.getNinePatchChunk(), null);

        // The nine-patch is stretched to the full requested size. SRC_IN then keeps the picture's
        // pixels only where the mask is opaque, with the whole picture scaled into that size.
        patch.draw(targetCanvas, paintSize);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        targetCanvas.drawBitmap(bitmap, bmpSize, paintSize, paint);

        return targetBitmap;
    }
}

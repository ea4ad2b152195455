/*
 * Blurs a bitmap into a new, smaller bitmap, and can put the result on an ImageView. The chained
 * calls only store a radius and a source; blur then shrinks the source by SCALE and runs a
 * horizontal and a vertical box blur three times over its pixel array. It writes the pixels into a
 * new ARGB_8888 bitmap at the reduced size.
 */
package ss;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Blurs a bitmap and puts the result on an image view:
 * {@code BlurRequestBuilder.with(ctx).radius(15).from(bitmap).into(view)}. The blur is a box blur
 * run three times (close to a gaussian) on a copy scaled down by 4, so the source stays untouched.
 */
public class BlurRequestBuilder {

    /**
     * Divides both sides and the radius; for example, 400x300 becomes 100x75.
     */
    private static final int SCALE = 4;

    private final Context context;
    /**
     * A radius given in source pixels; the default of 10 becomes 2 after scaling.
     */
    private int radius = 10;
    private Bitmap source;

    private BlurRequestBuilder(Context context) {
        this.context = context;
    }

    public static BlurRequestBuilder with(Context context) {
        return new BlurRequestBuilder(context);
    }

    public BlurRequestBuilder radius(int radius) {
        // A negative radius becomes 0, which still blurs with the minimum radius of 1.
        this.radius = Math.max(0, radius);
        return this;
    }

    public BlurRequestBuilder from(Bitmap bitmap) {
        this.source = bitmap;
        return this;
    }

    /** Shows the blurred image; a missing or recycled source clears the view's image. */
    public void into(ImageView view) {
        if (view == null) {
            return;
        }
        if (source == null || source.isRecycled()) {
            view.setImageBitmap(null);
            return;
        }
        view.setImageBitmap(blur());
    }

    /**
     * The caller must set a source that is not recycled; into checks this before calling, a direct
     * call does not.
     */
    public Bitmap blur() {
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        // createScaledBitmap can return the source itself when the size does not change, which is
        // why the recycle below checks for it.
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        // For example, radius 15 gives 3, and any radius below 8 gives 1.
        int r = Math.max(1, radius / SCALE);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(px, w, h, r, true);
            boxBlur(px, w, h, r, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        if (small != source) {
            small.recycle();
        }
        return out;
    }

    /** One running-sum box blur over rows (horizontal) or columns. */
    private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Copies the line first, because px is overwritten in place while the window slides along
        // it.
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = px[horizontal ? l * w + i : i * w + l];
            }
            long a = 0, rr = 0, g = 0, b = 0;
            int count = 0;
            // Seeds the window from -r to r, clamping at the edges so border pixels repeat; count
            // is always 2r+1.
            for (int i = -r; i <= r; i++) {
                int c = line[Math.min(len - 1, Math.max(0, i))];
                a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                int idx = horizontal ? l * w + i : i * w + l;
                px[idx] = (int) (a / count) << 24 | (int) (rr / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                // Slides the window one step by dropping pixel i-r and adding pixel i+r+1, both
                // clamped to the line.
                int out = line[Math.max(0, i - r)];
                int in = line[Math.min(len - 1, i + r + 1)];
                a += (in >>> 24) - (out >>> 24);
                rr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}

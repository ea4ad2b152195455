package snow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

/**
 * One falling picture of SnowfallView. It starts above the view (below it when reversed) at a random
 * height, so the flakes come in one after another, falls once across the view with a sideways drift
 * of at most angleMax degrees, and is finished when it has left the far edge. Size, opacity and fall
 * speed are drawn at random from the given ranges.
 */
public class Flake {

    private static final Random RANDOM = new Random();

    public boolean finished = false;

    private final int parentWidth;
    private final int parentHeight;
    private final boolean reverse;
    private final boolean rotate;
    private final int alpha;
    private final int size;
    private final double speedX;
    private final double speedY;
    private final float spin;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private double x;
    private double y;
    private float angle;

    public Flake(int parentWidth, int parentHeight, Bitmap image, int alphaMin, int alphaMax, int angleMax,
                 int sizeMinPx, int sizeMaxPx, int speedMin, int speedMax, boolean reverse, boolean rotate) {
        this.parentWidth = Math.max(1, parentWidth);
        this.parentHeight = Math.max(1, parentHeight);
        this.reverse = reverse;
        this.rotate = rotate;
        this.alpha = between(alphaMin, alphaMax);
        this.size = Math.max(1, between(sizeMinPx, sizeMaxPx));
        double speed = Math.max(1, between(speedMin, speedMax));
        double drift = Math.toRadians((RANDOM.nextDouble() * 2 - 1) * angleMax);
        this.speedX = speed * Math.sin(drift);
        this.speedY = speed * Math.cos(drift);
        this.spin = rotate ? (RANDOM.nextFloat() * 2 - 1) * 4f : 0f;
        if (image != null) {
            int h = Math.max(1, image.getHeight() * size / Math.max(1, image.getWidth()));
            this.bitmap = Bitmap.createScaledBitmap(image, size, h, true);
        }
        this.x = RANDOM.nextInt(this.parentWidth);
        double start = size + RANDOM.nextInt(this.parentHeight);
        this.y = reverse ? this.parentHeight + start - size : -start;
        paint.setAlpha(alpha);
    }

    private static int between(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min + 1);
    }

    public void draw(Canvas canvas) {
        if (bitmap == null || finished) {
            return;
        }
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        if (rotate) {
            matrix.postRotate(angle);
        }
        matrix.postTranslate((float) x, (float) y);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /** One frame on: moves the flake; with fade it fades out over the last quarter of its way. */
    public void update(boolean fade) {
        x += speedX;
        y += reverse ? -speedY : speedY;
        angle += spin;
        if (x < -size) {
            x += parentWidth + size;
        } else if (x > parentWidth + size) {
            x -= parentWidth + size;
        }
        if (fade) {
            double travelled = reverse ? parentHeight - y : y;
            double left = 1.0 - Math.max(0.0, Math.min(1.0, travelled / parentHeight));
            paint.setAlpha((int) (alpha * Math.min(1.0, left * 4)));
        }
        if (reverse ? y < -size : y > parentHeight + size) {
            finished = true;
        }
    }

    /** Ends the flake where it is. */
    public void stop() {
        finished = true;
    }

    public void release() {
        finished = true;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}

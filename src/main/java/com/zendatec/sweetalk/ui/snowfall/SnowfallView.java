/*
 * Animates a set of Flake objects on a transparent surface layered above the window, then releases
 * them and tells a CloseListener once every flake reports finished. Settings live in public
 * fields, filled from defaults by the code constructor or from styled attributes by the XML
 * constructor; code callers change the fields and then call attach(). surfaceCreated builds
 * flakeCount flakes once at the current size and starts RenderLoop on its own thread, which
 * clears, draws and advances each unfinished flake every frame. surfaceDestroyed stops and joins
 * that thread, and the flakes list is shared between the render thread and the UI thread.
 */
package com.zendatec.sweetalk.ui.snowfall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.R;

import snow.Flake;

import java.util.ArrayList;

public class SnowfallView extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * Set by RenderLoop when it starts; surfaceDestroyed reads it to decide whether the loop or
     * the UI thread calls release().
     */
    public boolean running = false;
    public CloseListener closeListener;

    public interface CloseListener{
        void close();
    }

    /**
     * Size defaults are in dp and converted to pixels by both constructors; speed and the min/max
     * fall speeds are all passed through to each Flake.
     */
    public int  defaultFlakeCount = 30,
            defaultAlphaMin = 255,defaultAlphaMax = 255,
            defaultSpeed = 10,defaultMinSizeDp = 2,
            defaultMaxSizeDp = 8,
            defaultMinSpeed = 2,defaultMaxSpeed = 8;
    public boolean defaultReverse = false,defaultRotate = false,defaultFade = true;

    public SurfaceHolder surfaceHolder;
    public ArrayList<Flake> flakes = new ArrayList<>();

    public int flakeCount,alphaMin,alphaMax,speed,minSizePx,maxSizePx,minFallSpeed,maxFallSpeed;
    public boolean reverse,rotate,fade;
    public RenderLoop renderLoop = new RenderLoop();
    public Thread renderThread;
    /**
     * Written by the UI thread in surfaceDestroyed and by the render thread when all flakes
     * finish, and read in the loop condition; volatile makes each write visible to the other
     * thread. Nothing shown resets it to false.
     */
    public volatile boolean finished = false;

    public Bitmap snowBitmap;

    /**
     * Unlike the XML constructor, this one does not call setupHolder(), so attach() is required
     * before any surface callbacks arrive.
     */
    public SnowfallView(Context context) {
        super(context);
        flakeCount = defaultFlakeCount;
        alphaMin = defaultAlphaMin;
        alphaMax = defaultAlphaMax;
        speed = defaultSpeed;
        minSizePx = ScreenUtils.dpToPx(defaultMinSizeDp);
        maxSizePx = ScreenUtils.dpToPx(defaultMaxSizeDp);
        minFallSpeed = defaultMinSpeed;
        maxFallSpeed = defaultMaxSpeed;
        reverse = defaultReverse;
        rotate = defaultRotate;
        fade = defaultFade;
    }

    public SnowfallView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap at its intrinsic size; Bitmap.createBitmap
     * throws for a width or height of zero or less, so the drawable needs a real intrinsic size.
     */
    public Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnowfallView);

        // Each index is a position in the R.styleable.SnowfallView array; an unset attribute falls
        // back to the matching default.
        flakeCount = a.getInt(10, defaultFlakeCount);
        snowBitmap = toBitmap(a.getDrawable(3));
        alphaMin = a.getInt(1, defaultAlphaMin);
        alphaMax = a.getInt(0, defaultAlphaMax);
        speed = a.getInt(2, defaultSpeed);
        minSizePx = a.getDimensionPixelSize(5, ScreenUtils.dpToPx(defaultMinSizeDp));
        maxSizePx = a.getDimensionPixelSize(4, ScreenUtils.dpToPx(defaultMaxSizeDp));
        minFallSpeed = a.getInt(7, defaultMinSpeed);
        maxFallSpeed = a.getInt(6, defaultMaxSpeed);
        reverse = a.getBoolean(9, defaultReverse);
        rotate = a.getBoolean(8, defaultRotate);
        fade = a.getBoolean(11, defaultFade);

        // The TypedArray is recycled once every value has been read, since it must not be used
        // afterwards.
        a.recycle();
        setupHolder();
    }

    public final void setupHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Placing the surface on top with a TRANSPARENT format lets the cleared pixels of each
        // frame show the window content underneath.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // finished is never cleared once set, so a surface created again after destruction starts
        // nothing.
        if(finished){
            return;
        }
        // Flakes are built only while the list is empty, using the view's width and height at this
        // moment, so a recreated surface keeps the flakes it already has.
        if (flakes.size() == 0) {
            int w = getWidth();
            int h = getHeight();

            for (int i = 0; i < flakeCount; i++) {
                flakes.add(new Flake(w, h, snowBitmap, alphaMin, alphaMax, speed, minSizePx, maxSizePx, minFallSpeed, maxFallSpeed, reverse, rotate));
            }
        }
        // A Thread can be started only once; the isAlive check keeps a running render thread from
        // being started a second time.
        if (renderThread == null) {
            renderThread = new Thread(renderLoop);
        }

        if (!renderThread.isAlive()) {
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The loop exits at its next check of finished; interrupt and join make this callback wait
        // until the thread is done, so no canvas stays locked after the surface is gone. An
        // interrupt during join is ignored.
        finished = true;
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {

            }
        }
        // the render thread releases the flakes itself once it has started
        if(!running){
            release();
        }
    }
    /**
     * Stops each flake's resources, empties the list and notifies the listener. It can run on the
     * render thread, which is why the activity's listener posts its finish to the UI thread.
     */
    public final synchronized void release(){
        for (Flake flake : flakes) {
            flake.release();
        }
        flakes.clear();
        if(closeListener!=null){
            closeListener.close();
        }
    }

    /**
     * Registers this view as the holder callback with a transparent, on-top surface, which
     * code-created instances need before they can render.
     */
    public void attach(){
        setupHolder();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(changedView==this){
            if(visibility==View.GONE){
                try{
                    for (Flake flake : flakes) {
                        flake.stop();
                    }
                }catch (Exception e){

                }
            }
        }
    }

    public void setListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public class RenderLoop implements Runnable {
        @Override
        public void run() {
            // From here on the loop, not surfaceDestroyed, is responsible for the final release().
            running = true;
            while (!finished) {
                Canvas canvas = null;
                try {
                    // lockCanvas returns null while the surface is unavailable; the resulting
                    // exception is caught and the loop simply tries again on its next pass.
                    canvas = surfaceHolder.lockCanvas();
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // With 48 flakes the loop ends on the first frame where all 48 are finished;
                    // an empty list gives 0 == 0 and ends it on the first frame.
                    int finishedFlakes = 0;
                    for (Flake flake : flakes) {
                        // A flake is drawn in its current state and then advanced, so each update
                        // appears in the next frame; the fade flag is passed on every update.
                        if (!flake.finished) {
                            flake.draw(canvas);
                            flake.update(fade);
                        } else {
                            finishedFlakes++;
                        }
                    }

                    // stop once every flake has finished
                    if (finishedFlakes == flakes.size()) {
                        finished = true;
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        if (canvas != null) {
                            // Posting in finally releases the canvas even when drawing throws, so
                            // the next lockCanvas can succeed.
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    } catch (Exception e) {

                    }
                }
            }
            // Runs on the render thread once the loop ends, whether all flakes finished or the
            // surface was destroyed.
            release();
        }
    }
}

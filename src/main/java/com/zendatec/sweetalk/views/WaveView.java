/*
 * Draws expanding, fading circles around a set center point. start() adds a ripple and, when none
 * were active, begins a handler loop that every 50 ms grows each ripple, lowers its alpha, drops
 * faded ones and redraws. The loop stops on its own once the list empties, and clearRipples() ends
 * it at once. Each ripple takes its look from type and fillColor when it is added, so the setters
 * must run before start().
 */
package com.zendatec.sweetalk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.R;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WaveView extends View {
    public static final int TYPE_FILL = 0;
    public static final int TYPE_STROKE = 1;

    public boolean running = false;
    public final WaveHandler handler = new WaveHandler(this);
    public Context context;
    public float centerX;
    public float centerY;
    /**
     * Each tick adds waveMaxWidth / 40 pixels using integer division, so values below 40 leave
     * ripples at their start radius.
     */
    public int waveMaxWidth;
    /**
     * Oldest first; onDraw paints in this order, so newer ripples cover older ones.
     */
    public ArrayList<Ripple> ripples;
    public int type;
    /**
     * A color resource id resolved through ContextCompat.getColor when a fill ripple is created,
     * not a packed ARGB value.
     */
    public int fillColor;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ripples = new ArrayList<Ripple>();
    }

    public class Ripple {
        public Paint paint;
        public int radius;
    }

    /**
     * 画水波的handler，避免内存泄露
     */
    public static class WaveHandler extends Handler {
        public final WeakReference<WaveView> viewRef;

        public WaveHandler(WaveView view) {
            viewRef = new WeakReference<WaveView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference drops the message without rescheduling, which ends the loop.
            WaveView view = viewRef.get();
            if (view != null) {
                view.updateRipples();
                view.invalidate();
                // running is read after updateRipples, so the tick that empties the list is the
                // last one.
                if (view.running) {
                    view.handler.sendEmptyMessageDelayed(0, 50);
                }
            }
        }
    }

    public final void addRipple() {
        Ripple ripple = new Ripple();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (type == TYPE_FILL) {
            // Fill ripples start at radius 0 and alpha 200, fade over 40 ticks (about 2 s) and are
            // removed on the 41st.
            paint.setColor(ContextCompat.getColor(context, fillColor));
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(200);
        } else {
            paint.setColor(ContextCompat.getColor(context, R.color.WhiteColor));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            // Stroke ripples start at 90 dp with alpha 150 and fade over 30 ticks.
            ripple.radius = ScreenUtils.dpToPx(90f);
            paint.setAlpha(150);
        }

        ripple.paint = paint;
        ripples.add(ripple);
    }

    public void start() {
        // Only the first ripple starts the message chain; later calls join the running loop, so
        // one chain runs at a time.
        if (ripples.size() == 0) {
            addRipple();
            running = true;
            handler.sendEmptyMessage(0);
        } else {
            addRipple();
        }
    }

    public final void updateRipples() {
        Ripple ripple;
        int alpha;
        // Walks backwards so remove(index) does not shift ripples not yet visited.
        for (int index = ripples.size() - 1; index >= 0; index--) {
            ripple = ripples.get(index);
            // 透明度消耗完毕，移除
            alpha = ripple.paint.getAlpha();
            // A ripple that reached 0 stays for one invisible frame and is removed on the next
            // tick.
            if (alpha == 0) ripples.remove(index);
            else {
                // 透明度咱不断减少
                alpha -= 5;
                // Clamps at zero, so 3 - 5 = -2 is stored as 0 rather than a negative alpha.
                if (alpha < 5) alpha = 0;
                ripple.paint.setAlpha(alpha);
                ripple.radius += waveMaxWidth / 40;
            }
        }
        if (ripples.size() == 0) running = false;
    }

    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    // 清理掉所有的涟漪
    public void clearRipples() {
        if (ripples != null) {
            ripples.clear();
            // Any message already queued is dropped, so a later start begins a single new chain.
            running = false;
            handler.removeMessages(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 画出中心波浪
        super.onDraw(canvas);
        for (int nIndex = 0; nIndex < ripples.size(); nIndex++) {
            Ripple ripple = ripples.get(nIndex);
            canvas.drawCircle(centerX, centerY, ripple.radius, ripple.paint);
        }
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWaveMaxWidth(int waveMaxWidth) {
        this.waveMaxWidth = waveMaxWidth;
    }
}

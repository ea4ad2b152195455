package com.alvotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap asks the listener: onOpened when it is off, onClosed when it is on; the
 * listener then sets the state with toggle(boolean) (or leaves it, to refuse). Without a listener
 * a tap flips the switch itself. setOpened sets the state without asking anyone.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        /** The user wants the switch on. */
        void onOpened(SwitchView view);

        /** The user wants the switch off. */
        void onClosed(SwitchView view);
    }

    private boolean opened;
    private OnStateChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(null);
    }

    /** A click listener hears the tap after it has been handled (with no state listener, the switch has moved). */
    @Override
    public void setOnClickListener(final OnClickListener clickListener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    toggle(!opened);
                } else if (opened) {
                    listener.onClosed(SwitchView.this);
                } else {
                    listener.onOpened(SwitchView.this);
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    /** Moves the switch to this state (what a listener calls to accept the user's tap). */
    public void toggle(boolean opened) {
        setOpened(opened);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (32 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        rect.set(left, top, left + w, top + h);
        paint.setColor(opened ? Color.rgb(0x4c, 0xd9, 0x64) : Color.rgb(0xd8, 0xd8, 0xd8));
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        float r = h / 2 - 2;
        float cx = opened ? left + w - h / 2 : left + h / 2;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + h / 2, r, paint);
    }
}

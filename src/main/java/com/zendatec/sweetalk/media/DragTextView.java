/*
 * Text view that can be dragged within its parent and dropped on a small top-centre screen zone to
 * signal that it should be deleted. onTouch handles the gesture itself. A down event saves the raw
 * pointer position and starts dragging, and each move applies the raw delta, kept inside the
 * parent's bounds. An up event tests the drop zone and calls the listeners. Deleting is left to
 * the listener, since onDeleteView only reports the drop, and onViewPositionChanged always
 * receives a scale of 1.
 */
package com.zendatec.sweetalk.media;

import com.zendatec.sweetalk.activity.APP;

import app.util.ScreenUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.Nullable;

/**
 * 可拖动删除TextView
 */
public class DragTextView extends AppCompatTextView implements View.OnTouchListener {
    private static final int STATE_IDLE     = 0;
    private static final int STATE_DRAGGING = 1;

    private int state = STATE_IDLE;

    /**
     * Raw pointer position of the previous event; each move shifts the view by the difference from
     * it.
     */
    private int lastX = 0;
    private int lastY = 0;

    private DeleteViewListener listenner;   // 添加拖动删除监听对象
    private ViewPositionListener positionListener;  // 添加位置监听对象

    public interface DeleteViewListener {
        void onDragMove();      // 拖动中
        void onDragEnd();       // 拖动结束
        void onDeleteView(DragTextView view);
    }

    public interface ViewPositionListener {
        void onViewPositionChanged(DragTextView view, float scale);
    }

    public DragTextView(Context context) {
        this(context, null);
    }

    public DragTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * The view's centre, from its position in the parent plus half its size, must lie within 16 dp
     * either side of half the screen width and no more than 56 dp from the top. Example: with 3 px
     * per dp from dpToPx and a 1080-wide screen, the zone spans 492 to 588 across and 0 to 168
     * down.
     */
    private boolean isInDeleteArea(int x, int y, int w, int h) {
        int midPointH = x + (w / 2);
        int midPointV = y + (h / 2);

        if (midPointH >= APP.getInstance().getScreenWidth() / 2 - ScreenUtils.dpToPx(16.0F)
                && midPointH <= APP.getInstance().getScreenWidth() / 2 + ScreenUtils.dpToPx(16.0F)
                && midPointV >= 0
                && midPointV <= ScreenUtils.dpToPx(56.0F))
            return true;

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // After masking off the pointer index, multi-touch pointer actions fall through every
        // case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                state = STATE_DRAGGING;
                break;
            case MotionEvent.ACTION_UP:
                if (listenner != null) {
                    // onDragEnd is sent on each up event when a delete listener exists, after
                    // onDeleteView if the view was dropped in the zone.
                    if (isInDeleteArea(getLeft(), getTop(), getWidth(), getHeight()))
                        listenner.onDeleteView(this);
                    listenner.onDragEnd();
                }
                if (state == STATE_DRAGGING) {
                    if (positionListener != null) {
                        positionListener.onViewPositionChanged(this, 1.f);
                    }
                    state = STATE_IDLE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing moves unless a down event started the drag.
                if (state == STATE_DRAGGING) {
                    // 父View的尺寸
                    int width = 0;
                    int height = 0;
                    // A parent that is not a ViewGroup leaves both bounds at 0.
                    if (getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) getParent();
                        width = parent.getWidth();
                        height = parent.getHeight();
                    }
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    // 限制拖动范围(不能移出父View)
                    int left = v.getLeft() + dx;
                    int top = v.getTop() + dy;
                    int right = v.getRight() + dx;
                    int bottom = v.getBottom() + dy;

                    // Clamps keep the view's size: top -30, bottom 70 becomes top 0, bottom 100.
                    if (left < 0) {
                        right = right - left;
                        left = 0;
                    }
                    // Right and bottom overflow are checked last and pin that edge to the parent,
                    // rebuilding the other edge from the view's size.
                    if (right > width) {
                        left = width - v.getWidth();
                        right = width;
                    }
                    if (top < 0) {
                        bottom = bottom - top;
                        top = 0;
                    }
                    if (bottom > height) {
                        top = height - v.getHeight();
                        bottom = height;
                    }
                    // Positions the view directly, with no layout request.
                    v.layout(left, top, right, bottom);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    if (listenner != null) {
                        listenner.onDragMove();
                    }
                }
                break;
        }
        // Consuming every event keeps the whole gesture coming to this listener.
        return true;
    }

    public void setOnDeleteViewListenner(DeleteViewListener listenner) {
        this.listenner = listenner;
    }

    public void setOnViewPositionListenner(ViewPositionListener listenr) {
        this.positionListener = listenr;
    }
}

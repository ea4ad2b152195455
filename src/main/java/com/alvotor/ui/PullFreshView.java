/*
 * Implements pull-down refresh and pull-up load for a LinearLayout. It places the first three
 * children, used as header, content and footer rows, with direct layout() calls during touch
 * handling. dispatchTouchEvent drops downward moves (refresh enabled) or upward moves (load
 * enabled) that are more horizontal than vertical. onInterceptTouchEvent either scrolls the rows
 * itself or claims the gesture, depending on the canSlideUp/canSlideDown flags. onTouchEvent drags
 * the rows at half the finger distance and on release picks a target state through handleState,
 * whose settle methods fix positions, track state and notify RefreshListener. currentTop, state
 * and loadOffset are shared by all these paths, and the view needs an Activity context and at
 * least two children.
 */
package com.alvotor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.util.ScreenUtils;

import java.lang.reflect.Field;

public class PullFreshView extends LinearLayout {

    /**
     * Height of both the header and the footer rows, set to 50dp in onMeasure; it is 0 until the
     * first measure pass, so rows placed before then have zero height.
     */
    private int headerHeight;

    private View headerView;
    private View footerView;

    /**
     * Position of the previous move seen by onInterceptTouchEvent; offsets there are increments
     * from this point, not from the touch-down point.
     */
    private float lastY;
    private float lastX;
    //点击是的坐标属性
    private float downY;
    private float downX;

    private RefreshListener freshListener;
    private MoveHeaderListener moveHeaderListener;

    private Context context;
    //状态位的全局变量，用于表示当前状态
    private static final int STATE_REFRESHING = 200; //刷新中
    private static final int STATE_NORMAL = 300; //默认状态
    private static final int STATE_LOADING = 400; //加载更多

    //特殊情况的状态位
    private boolean canRefresh = true;// 默认就可以刷新
    private boolean canLoad = false;// 默认不支持加载更多
    private boolean canSlide = false;// 默认不可滑动
    private boolean canSlideDown = false;
    private boolean canSlideUp = true;

    private boolean pending = false;
    private boolean enabled = false;

    /**
     * Resting top of the content child (child 1). It starts at firstToTopDistance and is moved by
     * intercepted slides, but is clamped so it never exceeds firstToTopDistance. Entering a
     * refresh sets it to headerHeight + firstToTopDistance, and settleNormal resets it.
     */
    private int currentTop;

    private static int instanceCounter = 0;

    //head初始化时距顶部的距离
    private int firstToTopDistance =  ScreenUtils.dpToPx(152.0F);

    //下拉的距离的缓冲(触发刷新)
    private int loadTriggerOffset;

    //用于控制布局的状态
    private int state = PullFreshView.STATE_NORMAL;

    /**
     * Computed once in init from the display height, so it does not follow later size changes of
     * this view.
     */
    private int contentBottom;// mainContent 的底部
    /**
     * Width used for every child placement; taken from the display in init rather than from this
     * view's own bounds.
     */
    private int screenWidth;

    /**
     * 上拉加载时内容上移的距离
     */
    private int loadOffset = 0;

    /**
     * main content bottom 距离 屏幕的距离
     */
    private int bottomMargin = ScreenUtils.dpToPx(50.0F);

	/**
	 * Used for XML inflation; delegates with a default style of 0.
	 */
	public PullFreshView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public PullFreshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 初始化定义
        init(context, attrs, defStyle);
    }

    /**
     * Runs from the constructor after field initializers, so bottomMargin is already 50dp here.
     * The cast requires the view to be created with an Activity context; any other Context fails
     * with ClassCastException.
     */
    private void init(Context c, AttributeSet attrs, int defStyle) {
        context = c;

        loadTriggerOffset = ScreenUtils.dpToPx(40.0F); // 触发刷新的偏移量
        firstToTopDistance = ScreenUtils.dpToPx(152.0F);
        // Content starts at its resting position, firstToTopDistance below the top.
        currentTop = firstToTopDistance;

        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        // Example: a 1920px display with a 60px status bar and a 150px bottomMargin (50dp at
        // density 3) gives contentBottom = 1710.
        contentBottom = display.getHeight() - getStatusBarHeight() - bottomMargin;
        screenWidth = display.getWidth();

    }
    /**
     * 获取状态栏的高度
     */
    private int getStatusBarHeight() {
        // Stays 0 if the lookup fails, so contentBottom then subtracts only bottomMargin.
        int result = 0;
        // Reads the status bar resource id through reflection on an internal resources class; any
        // exception is printed and swallowed.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = getContext().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On touch-down records the start point. On a move, returns false without dispatching when the
     * drag points toward an enabled action but is more horizontal than vertical. Example: down at
     * (100,100), move to (160,120): dy = 20 > 0 and 20 - 60 = -40 < 0, so with canRefresh set the
     * move is not dispatched and is reported unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                break;
            //加入 向下滑动
            case MotionEvent.ACTION_MOVE:
                if (canRefresh) {
                    if ((ev.getY() - downY) > 0
                            && (Math.abs(ev.getY() - downY) - Math
                            .abs(ev.getX() - downX)) < 0) {
                        return false;
                    }
                }
                if (canLoad) {
                    if ((ev.getY() - downY) < 0
                            && (Math.abs(ev.getY() - downY) - Math
                            .abs(ev.getX() - downX)) < 0) {
                        return false;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 默认情况下是不拦截事件
     * 但是需要我们自己进行拦截当我们发现滑动的方向是向上滑动的时候
     * 需要拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touch-down is never intercepted, so children always receive it. Moves use offsetY, the
        // increment since the last recorded move. With both slide flags set, the rows follow the
        // finger here. With only canSlideUp, upward drags scroll here and downward ones are
        // claimed for refresh. With only canSlideDown, it is the reverse, for load.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                lastX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                int offsetY = (int) (event.getY() - lastY);
                // Free sliding: the rows move by the increment, and the event still reaches the
                // children because this path returns false.
                if (canSlideDown && canSlideUp) {
                    if (moveHeaderListener != null) {
                        moveHeaderListener.onMove(offsetY);
                    }
                    // 对边界进行判断
                    int offsetTop = currentTop + offsetY;
                    // The clamp keeps the content from going below its resting top. Example:
                    // currentTop 456 equal to firstToTopDistance and offsetY +30 gives 486,
                    // clamped to 456; offsetY -30 gives 426.
                    if (offsetTop > firstToTopDistance) {
                        offsetTop = firstToTopDistance;
                    }
                    getChildAt(0).layout(0, -headerHeight + offsetTop, screenWidth, offsetTop);
                    getChildAt(1).layout(0, offsetTop, screenWidth, contentBottom);
                    getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
                    // currentTop gets the same increment and clamp as offsetTop, so the next move
                    // starts from where the rows were just placed.
                    currentTop += offsetY;
                    if (currentTop > firstToTopDistance) {
                        currentTop = firstToTopDistance;
                    }
                } else if (canSlideUp && !canSlideDown) {
                    // Finger moving up: the rows scroll here unless a refresh is showing, in which
                    // case the gesture is claimed so onTouchEvent drags it.
                    if (event.getY() - lastY < 0) {
                        // 做滑动回去之前的处理
                        if (state == STATE_REFRESHING) {
                            // 如果正在刷新的话，那么就需要拦截这个事件了
                            return true;
                        }
                        if (moveHeaderListener != null) {
                            moveHeaderListener.onMove(offsetY);
                        }
                        // 对边界进行判断
                        int offsetTop = currentTop + offsetY;
                        if (offsetTop > firstToTopDistance) {
                            offsetTop = firstToTopDistance;
                        }
                        getChildAt(0).layout(0, -headerHeight + offsetTop, screenWidth, offsetTop);
                        getChildAt(1).layout(0, offsetTop, screenWidth, contentBottom);
                        getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
                        currentTop += offsetY;
                        if (currentTop > firstToTopDistance) {
                            currentTop = firstToTopDistance;
                        }
                    } else {
                        // Finger moving down or still: the gesture is claimed for pull-to-refresh
                        // when refresh is enabled and the finger actually moved down.
                        if (canRefresh && offsetY > 0) {
                            // 如果可以刷新 那就必须拦截事件
                            return true;
                        } else if (state == STATE_REFRESHING) {
                            if (offsetY < 0) {
                                return true;
                            }
                        }
                        // Returns before lastY and lastX are updated, so the next increment is
                        // measured from the last point at which the rows were moved.
                        return false;
                    }
                } else if (canSlideDown && !canSlideUp) {
                    // Finger moving up: the gesture is claimed for pull-up loading when loading is
                    // enabled; otherwise it is left to the children.
                    if (offsetY < 0) {
                        if (canLoad && offsetY < 0) {
                            // 如果可以加载 那就必须拦截事件
                            return true;
                        } else if (state == STATE_LOADING) {
                            if (offsetY > 0) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        // Finger moving down or still: a showing load is claimed for onTouchEvent.
                        // Otherwise the rows shift by this increment from currentTop, which is not
                        // updated here, so the shift does not accumulate across moves.
                        if (state == STATE_LOADING) {
                            return true;
                        }
                        if (moveHeaderListener != null) {
                            moveHeaderListener.onMove(offsetY);
                        }
                        getChildAt(0).layout(0, -headerHeight + currentTop + offsetY, screenWidth, currentTop + offsetY);
                        getChildAt(1).layout(0, currentTop + offsetY, screenWidth, contentBottom);
                        getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);

                    }
                }

                // Only moves that fall through every branch update the reference point.
                lastY = event.getY();
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // The release is reported once for each enabled slide direction; the up event
                // itself is never intercepted.
                if (canSlideUp && moveHeaderListener != null) {
                    moveHeaderListener.onRelease();
                }
                if (canSlideDown && moveHeaderListener != null) {
                    moveHeaderListener.onRelease();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Receives events that this view intercepted or that no child consumed. Moves drag all three
     * rows by half the finger distance from downY, measured from currentTop, and release decides
     * the next state. Returning true for down keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canRefresh && state != STATE_LOADING) {
                    // Pushing up an open refresh header follows the finger at half speed and stops
                    // once the half distance passes headerHeight. Example: headerHeight 150 and
                    // downY 800: at y 500 the shift is -150 and the rows move; at y 490 it is -155
                    // and the move is returned unhandled.
                    if (event.getY() - downY < 0 && state == STATE_REFRESHING) {
                        if((downY - event.getY()) * 0.5 > headerHeight) {
                            return false;
                        }
                        getChildAt(0).layout(0, (int)(-headerHeight + (event.getY() - downY) * 0.5) + currentTop, screenWidth, (int)((event.getY() - downY) * 0.5) + currentTop);
                        getChildAt(1).layout(0, (int)((event.getY() - downY) * 0.5) + currentTop, screenWidth, contentBottom + currentTop);
                        getChildAt(2).layout(0, contentBottom + (int)((event.getY() - downY) * 0.5) + currentTop, screenWidth, contentBottom + headerHeight + (int)((event.getY() - downY) * 0.5) + currentTop);

                        break;
                    }
                    // Pulling down shifts the rows by half the drag. Example: currentTop 456,
                    // headerHeight 150 and a 200px drag give header top -150 + 100 + 456 = 406 and
                    // content top 556.
                    if (event.getY() - downY >= 0) {
                        getChildAt(0).layout(0, (int)(-headerHeight + (event.getY() - downY) * 0.5) + currentTop, screenWidth, (int)((event.getY() - downY) * 0.5) + currentTop);
                        getChildAt(1).layout(0, (int)((event.getY() - downY) * 0.5) + currentTop, screenWidth, contentBottom + currentTop);
                        getChildAt(2).layout(0, contentBottom + (int)((event.getY() - downY) * 0.5) + currentTop, screenWidth, contentBottom + headerHeight + (int)((event.getY() - downY) * 0.5) + currentTop);
                        break;
                    }
                    // An upward drag while no refresh is showing is not handled in refresh mode.
                    return false;
                }
                // Load mode also subtracts loadOffset, which is headerHeight while loading, so a
                // drag starts from the position where the footer is shown.
                if (canLoad && state != STATE_REFRESHING) {
                    if (event.getY() - downY > 0 && state == STATE_LOADING) {
                        getChildAt(0).layout(0, -headerHeight + currentTop + (int)((event.getY() - downY) * 0.5) - loadOffset, screenWidth, (int)((event.getY() - downY) * 0.5) + currentTop - loadOffset);
                        getChildAt(1).layout(0, (int)((event.getY() - downY) * 0.5) + currentTop - loadOffset, screenWidth, contentBottom + (int)((event.getY() - downY) * 0.5) - loadOffset);
                        getChildAt(2).layout(0, contentBottom + (int)((event.getY() - downY) * 0.5) - loadOffset, screenWidth, contentBottom + headerHeight + (int)((event.getY() - downY) * 0.5) - loadOffset);
                        break;
                    }
                    // Pushing up makes the rows follow at half speed. Example: contentBottom 1710,
                    // loadOffset 0 and a 100px upward drag put the footer top at 1710 - 50 = 1660.
                    if (event.getY() - downY <= 0) {
                        getChildAt(0).layout(0, -headerHeight + currentTop + (int)((event.getY() - downY) * 0.5) - loadOffset, screenWidth, (int)((event.getY() - downY) * 0.5) - loadOffset + currentTop);
                        getChildAt(1).layout(0, (int)((event.getY() - downY) * 0.5) - loadOffset + currentTop, screenWidth, contentBottom + (int)((event.getY() - downY) * 0.5) - loadOffset);
                        getChildAt(2).layout(0, contentBottom + (int)((event.getY() - downY) * 0.5) - loadOffset, screenWidth, contentBottom + headerHeight + (int)((event.getY() - downY) * 0.5) - loadOffset);
                        break;
                    }
                }
                // Also reached when neither refresh nor load applies in the current state.
                return false;
            case MotionEvent.ACTION_UP:

                // A refresh starts only when the content child ends more than loadTriggerOffset
                // below its resting top. Example: firstToTopDistance 456 and loadTriggerOffset 120
                // need content Y above 576, a finger drag of more than 240px at half speed;
                // anything less snaps back through settleNormal.
                if (canRefresh) {
                    // 大于则 加载
                    if (getChildAt(1).getY() > (loadTriggerOffset + firstToTopDistance)) {
                        handleState(STATE_REFRESHING);
                    } else {
                        handleState(STATE_NORMAL);
                    }
                } else if (canLoad) {
                    // Any upward movement of the footer above contentBottom starts a load;
                    // otherwise the rows return to currentTop via resetPosition.
                    if (getChildAt(2).getY() < contentBottom) {
                        handleState(STATE_LOADING);
                    } else {
                        resetPosition();
                    }
                }
            default:
                break;
        }
        // Every event reaching here, including up, is reported consumed.
        return true;
    }


    /**
     * headerHeight is reassigned on every measure pass, and fewer than two children throws a
     * RuntimeException during measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        headerHeight = ScreenUtils.dpToPx(50.0F);

        // 子控件少于两个时抛出异常
        if (getChildCount() < 2) {
            throw new RuntimeException("max sub view is 2");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * After the normal LinearLayout pass, one-direction modes overwrite child positions. Up-only
     * always returns the rows to firstToTopDistance, discarding an open refresh header or a
     * scrolled offset; down-only places them at currentTop. With both flags or neither flag set,
     * LinearLayout's own positions remain.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (canSlideUp && !canSlideDown) {
            getChildAt(0).layout(0, -headerHeight + firstToTopDistance, screenWidth, firstToTopDistance + 0);
            getChildAt(1).layout(0, firstToTopDistance + 0, screenWidth, contentBottom);
            getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
        } else if (!canSlideUp && canSlideDown) {
            getChildAt(0).layout(0, -headerHeight + currentTop, screenWidth, currentTop + 0);
            getChildAt(1).layout(0, currentTop + 0, screenWidth, contentBottom);
            getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
        }
    }

    /**
     * 根据当前状态去处理header view 的展示
     * @param state 状态机
     */
    private void handleState(int state) {
        // Values other than the three state constants do nothing.
        switch (state) {
            case STATE_REFRESHING: // 下拉刷新
                settleRefreshing();
                break;
            case STATE_NORMAL: // 正常状态 （页面滑回）
                settleNormal();
                break;
            case STATE_LOADING: // 上拉加载
                settleLoading();
                break;
        }
    }

    /**
     * 默认正常轉態 滑動閉合
     *
     * 頁面回溯的处理
     * @see #handleState(int)
     */
    private void settleNormal() {
        // Also resets currentTop, so later drags and resetPosition start again from the resting
        // position.
        this.state = STATE_NORMAL;
        currentTop = firstToTopDistance;
        getChildAt(0).layout(0, -headerHeight + firstToTopDistance, screenWidth, firstToTopDistance + 0);
        getChildAt(1).layout(0, firstToTopDistance + 0, screenWidth, contentBottom);
        getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
    }

    /**
     * 下拉刷新处理
     * @see #handleState(int)
     *
     */
    private void settleRefreshing() {
        // The listener call, state change and currentTop update happen only on entry, and only
        // when a listener is set; without one the rows still move but state stays unchanged.
        // setRefreshing(true) sets state first, so that path only lays out the rows and neither
        // calls onRefresh nor moves currentTop.
        if (freshListener != null && this.state != STATE_REFRESHING) {
            // 通知监听器处理
            this.state = STATE_REFRESHING;
            currentTop = headerHeight + firstToTopDistance;
            freshListener.onRefresh();
        }

        // The header is fully visible starting at firstToTopDistance, and the content is pushed
        // down by headerHeight.
        getChildAt(0).layout(0, 0 + firstToTopDistance, screenWidth, headerHeight + firstToTopDistance);
        getChildAt(1).layout(0, headerHeight + firstToTopDistance, screenWidth, contentBottom);
        getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
    }

    /**
     * 上拉加载处理
     *
     * @see #handleState(int)
     *
     */
    private void settleLoading() {
        // Same entry rule as settleRefreshing: loadOffset and onLoad are set only on a first entry
        // with a listener, so setLoading(true) only lays out the rows. The rows are raised by
        // headerHeight from currentTop, leaving the footer between contentBottom - headerHeight
        // and contentBottom.
        if (freshListener != null && this.state != STATE_LOADING) {

            this.state = STATE_LOADING;
            loadOffset = headerHeight;
            // 通知监听器处理
            freshListener.onLoad();
        }

        getChildAt(0).layout(0, -headerHeight - headerHeight + currentTop, screenWidth, -headerHeight + currentTop);
        getChildAt(1).layout(0, -headerHeight + currentTop, screenWidth, contentBottom - headerHeight);
        getChildAt(2).layout(0, contentBottom - headerHeight, screenWidth, contentBottom + headerHeight - headerHeight);
    }

    /**
     * 重置位置
     */
    public void resetPosition() {
       // Clears the load offset and places the rows at currentTop, which may differ from
       // firstToTopDistance after intercepted scrolling or a refresh; currentTop itself is not
       // changed.
       loadOffset = 0;
       state = STATE_NORMAL;
       getChildAt(0).layout(0, -headerHeight + currentTop, screenWidth, currentTop + 0);
       getChildAt(1).layout(0, currentTop + 0, screenWidth, contentBottom);
       getChildAt(2).layout(0, contentBottom, screenWidth, contentBottom + headerHeight);
    }

    /**
     * Lets callers open or close the refresh header directly; closing also resets currentTop
     * through settleNormal.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            state = STATE_REFRESHING;
            settleRefreshing();
        } else {
            state = STATE_NORMAL;
            settleNormal();
        }
    }


    public void setIsCanFresh(boolean canFresh) {
        this.canRefresh = canFresh;
    }
    public void setIsCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    public void setHeaderView(View view) {
        this.headerView = view;
    }

    public void setFooterView(View view) {
        footerView = view;
    }

    public void setOnFreshListenner(RefreshListener listenner) {
        freshListener = listenner;
    }

    /**
     * Closing a load uses resetPosition, which keeps currentTop, unlike setRefreshing(false).
     */
    public void setLoading(boolean loading) {
        if (loading) {
            state = STATE_LOADING;
            settleLoading();
        } else {
            state = STATE_NORMAL;
            resetPosition();
        }
    }

    /**
     * Only stores the value; currentTop and the current layout pick it up at the next settleNormal
     * or layout pass.
     */
    public void setFirstToTopDistence(int distence) {
        firstToTopDistance = distence;
    }

    public void setIS_CAN_SLIDE(boolean is_can_slide) {
        this.canSlide = is_can_slide;
    }

    /**
     * The slide flags pick the branch in onInterceptTouchEvent and onLayout and are read on each
     * event, so a change applies from the next move.
     */
    public void setIS_CAN_SLIDE_DOWN(boolean is_can_slide_down) {
        canSlideDown = is_can_slide_down;
    }

    public void setIS_CAN_SLIDE_UP(boolean is_can_slide_up) {
        canSlideUp = is_can_slide_up;
    }

    public void setOnMoveHeaderListenner(MoveHeaderListener listenner) {
        moveHeaderListener = listenner;
    }


    /**
     * onMove gets the per-event pixel increment from the intercept path, not the total drag;
     * onRelease gets each touch-up seen there.
     */
    public interface MoveHeaderListener {

        void onRelease();

        void onMove(float offset);

    }

    /**
     * 定义了一个刷新的接口
     *
     */
    public interface RefreshListener {
        /**
         * Called when a release or settle first enters the refresh state with this listener set.
         */
        void onRefresh();
        /**
         * Called on first entry into the load state; setLoading(false) or resetPosition returns
         * the view to normal.
         */
        void onLoad();
    }
}

/*
 * Drives a four-state pull header from raw touch events and a load-more footer from scroll
 * callbacks. onTouchEvent records where a drag starts at the top of the list and grows the header
 * to half the finger travel. On release past triggerDistance it switches to REFRESHING and calls
 * the refresh listener. The internal scroll listener forwards to any listener given through
 * setOnScrollListener and calls onLastRowVisible when the last row shows; onLastRowVisible is
 * guarded by loadingMore and moreData. Both kinds of load end in onRefreshComplete, which resets
 * the header and the footer.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendatec.sweetalk.R;

import app.util.ScreenUtils;

/**
 * A ListView that reloads when pulled down from its top (a header shows "Pull to refresh",
 * "Release to refresh", "Refreshing…") and asks for the next page when its last row comes into
 * view (a footer shows "Loading…", or the no-more text once setIsMoreData(false)). The screen ends
 * either load with onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * Header states; REFRESHING is separate from the loadingMore flag, and isLoading checks both.
     */
    private static final int IDLE = 0;
    private static final int PULLING = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private final LinearLayout header;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final LinearLayout footer;
    private final TextView footerText;
    private final ProgressBar footerProgress;
    /**
     * Header height that arms the refresh; because the header grows by half the drag, it takes
     * twice this distance of finger travel.
     */
    private final int triggerDistance;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private OnLastItemVisibleListener lastItemVisibleListener;
    private AbsListView.OnScrollListener outerScrollListener;

    private int state = IDLE;
    private boolean loadingMore;
    private boolean moreData = true;
    private String noMoreText;
    /**
     * -1 means no drag start has been recorded.
     */
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        triggerDistance = ScreenUtils.dpToPx(60);
        int pad = ScreenUtils.dpToPx(12);

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        // No padding, so the header's height comes entirely from setHeaderHeight.
        header.setPadding(0, 0, 0, 0);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        headerText = new TextView(context);
        headerText.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
        headerText.setPadding(pad, 0, pad, 0);
        header.addView(headerProgress);
        header.addView(headerText);
        setHeaderHeight(0);
        // Not selectable, so the header row takes no clicks.
        addHeaderView(header, null, false);

        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, pad, 0, pad);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footerText.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
        footerText.setPadding(pad, 0, pad, 0);
        footer.addView(footerProgress);
        footer.addView(footerText);
        // Hidden until a page load starts or the no-more text is shown.
        footer.setVisibility(View.GONE);
        addFooterView(footer, null, false);
        noMoreText = context.getString(R.string.show_all_content);

        // Registered on super because the override below only stores the caller's listener; this
        // internal one forwards to it.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (outerScrollListener != null) {
                    outerScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (outerScrollListener != null) {
                    outerScrollListener.onScroll(view, first, visible, total);
                }
                // total counts the header and footer rows; past them there are real rows.
                if (total > 2 && first + visible >= total && state != REFRESHING) {
                    // Fires on every scroll callback while the last row shows. For example,
                    // header, 3 rows and footer give total 5; with first 0 and visible 5, 5 >= 5
                    // fires. loadingMore keeps this to one load at a time.
                    onLastRowVisible();
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        this.lastItemVisibleListener = listener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // Stored rather than registered, so the internal listener stays in place and forwards to
        // it.
        this.outerScrollListener = listener;
    }

    /** Text shown in the footer once there is nothing more to load. */
    public void setNoMoreText(int resId) {
        this.noMoreText = getContext().getString(resId);
        // If the footer already shows the no-more state, the new text appears at once.
        if (!moreData) {
            showNoMore();
        }
    }

    /** false: the last page was loaded, so no further page is asked for. */
    public void setIsMoreData(boolean moreData) {
        this.moreData = moreData;
        if (moreData) {
            // Hidden now; the next time the bottom is reached it shows again with the loading
            // text.
            footer.setVisibility(View.GONE);
        } else {
            showNoMore();
        }
    }

    public boolean isLoading() {
        return state == REFRESHING || loadingMore;
    }

    /** Shows the refreshing header; the caller loads (a pull released far enough also asks the listener to reload). */
    public void showRefreshing() {
        // Only changes the header; unlike a released pull, it does not call the refresh listener.
        setState(REFRESHING);
    }

    /** Ends a reload or a next-page load. */
    public void onRefreshComplete() {
        // Cleared first, so the next time the bottom is reached another page can load.
        loadingMore = false;
        setState(IDLE);
        if (moreData) {
            footer.setVisibility(View.GONE);
        } else {
            showNoMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts as a pull only when the header row (position 0) is the first
                // visible row.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while refreshing, so the header stays at triggerDistance.
                if (state == REFRESHING) {
                    break;
                }
                // A drag that began lower down picks up its start point once the list scrolls back
                // to the top.
                if (downY < 0 && getFirstVisiblePosition() == 0) {
                    downY = ev.getY();
                }
                if (downY >= 0) {
                    // Halved for resistance: a 150 px finger travel gives a 75 px header.
                    int pulled = (int) ((ev.getY() - downY) / 2);
                    if (pulled > 0) {
                        setHeaderHeight(pulled);
                        setState(pulled >= triggerDistance ? RELEASE_TO_REFRESH : PULLING);
                        // Consuming the move keeps the list from scrolling while the header grows.
                        return true;
                    } else if (state != IDLE) {
                        // Dragging back above the start point collapses the header.
                        setState(IDLE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (state == RELEASE_TO_REFRESH) {
                    // The header is shown before the listener runs, so a refresh the listener ends
                    // at once is not overwritten.
                    showRefreshing();
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULLING) {
                    // A short pull released before the trigger simply collapses.
                    setState(IDLE);
                }
                break;
            default:
                break;
        }
        // Every event still reaches ListView for scrolling and clicks, except the pull moves
        // consumed above.
        return super.onTouchEvent(ev);
    }

    private void onLastRowVisible() {
        if (lastItemVisibleListener != null) {
            // Called every time, whatever moreData or loadingMore say.
            lastItemVisibleListener.onLastItemVisible();
        }
        if (loadMoreListener != null && moreData && !loadingMore) {
            // Set before onLoadMore, so an onRefreshComplete called from inside the listener is
            // not undone.
            loadingMore = true;
            footer.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerText.setText(R.string.loading);
            loadMoreListener.onLoadMore();
        }
    }

    private void showNoMore() {
        footer.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
        footerText.setText(noMoreText);
    }

    private void setState(int newState) {
        // The state is stored before the header changes, so later touch handling sees it.
        state = newState;
        switch (newState) {
            case PULLING:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.ptr_pull_to_refresh);
                break;
            case RELEASE_TO_REFRESH:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.ptr_release_to_refresh);
                break;
            case REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                headerText.setText(R.string.ptr_refreshing);
                // Held at the trigger height while loading.
                setHeaderHeight(triggerDistance);
                break;
            default:
                // IDLE collapses the header; its text stays, but the header is hidden.
                setHeaderHeight(0);
                break;
        }
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                Math.max(height, 1));
        header.setLayoutParams(lp);
        header.setVisibility(height > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}

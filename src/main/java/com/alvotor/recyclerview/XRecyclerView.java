/*
 * Wraps the caller's adapter so that one footer row always follows its items, and runs a load-more
 * cycle through the loading and noMore flags and the footer's state. When scrolling stops,
 * checkLoadMore calls onLoadMore once the last visible position reaches the final data row or the
 * footer. loading then blocks further calls until refreshComplete or setNoMore clears it. refresh
 * resets noMore and calls onRefresh under the same guard. A single footer view serves as the
 * footer row, and with a GridLayoutManager that row spans every column.
 */
package com.alvotor.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a load-more footer: scrolling to the last row asks the LoadingListener for
 * the next page until setNoMore(true); the footer then shows the text of setFootViewText.
 * refreshComplete() ends a load (refresh or next page).
 */
public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Negative so that it stays apart from the view types of the inner adapter, as long as that
     * adapter never returns this value itself.
     */
    private static final int TYPE_FOOTER = -10001;

    /**
     * One view for the life of the list. The wrapper detaches it from its old parent whenever a
     * new footer holder is created.
     */
    private final LoadingMoreFooter footer;
    private LoadingListener loadingListener;
    /**
     * Set when a load is requested and cleared by refreshComplete or setNoMore. While it is true,
     * neither refresh nor checkLoadMore calls the listener.
     */
    private boolean loading;
    private boolean noMore;
    private WrapAdapter wrapAdapter;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new LoadingMoreFooter(context);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The check runs only when scrolling settles, not on every scroll frame, so one
                // fling asks for at most one page.
                if (newState == SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }
        });
    }

    public void setFootViewText(String text) {
        footer.setNoMoreHint(text);
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public void refreshComplete() {
        loading = false;
        // Clearing loading lets the next idle scroll ask again. If setNoMore(true) came first, the
        // footer goes to the no-more hint instead of idle.
        footer.setState(noMore ? LoadingMoreFooter.STATE_NO_MORE : LoadingMoreFooter.STATE_IDLE);
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loading = false;
        footer.setState(noMore ? LoadingMoreFooter.STATE_NO_MORE : LoadingMoreFooter.STATE_IDLE);
    }

    /** Pull-to-refresh entry: asks the listener to reload from the first page. */
    public void refresh() {
        if (loadingListener != null && !loading) {
            loading = true;
            // A refresh reloads from the start, so an earlier end of list must no longer block
            // onLoadMore.
            noMore = false;
            loadingListener.onRefresh();
        }
    }

    private void checkLoadMore() {
        if (loadingListener == null || loading || noMore || wrapAdapter == null) {
            return;
        }
        LayoutManager lm = getLayoutManager();
        int last = -1;
        // Only LinearLayoutManager and its subclass GridLayoutManager report a position here. Any
        // other manager leaves last at -1, and no page is ever requested.
        if (lm instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        // The item count includes the footer. With 10 data rows the count is 11, so a load starts
        // once position 9 (the last data row) or 10 (the footer) is visible. The count > 1 test
        // skips an empty list, whose only row is the footer.
        if (last >= 0 && last >= wrapAdapter.getItemCount() - 2 && wrapAdapter.getItemCount() > 1) {
            loading = true;
            footer.setState(LoadingMoreFooter.STATE_LOADING);
            loadingListener.onLoadMore();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The footer is appended after all data rows, so each data row keeps the same position in
        // the wrapper as in the inner adapter.
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // wrapAdapter is read when the lookup runs, not when it is installed, so
                    // setAdapter may come before or after setLayoutManager.
                    return wrapAdapter != null && wrapAdapter.isFooter(position) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    private final class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // A move is passed on as a full data change, not as a moved range.
                    notifyDataSetChanged();
                }
            });
        }

        boolean isFooter(int position) {
            // The footer's position is the inner count, one past the last data row. With 0 data
            // rows it is position 0.
            return position == inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? TYPE_FOOTER : inner.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                // A view can have only one parent, so the shared footer is detached before a new
                // holder wraps it.
                if (footer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                return new ViewHolder(footer) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer holder is not bound. Its content changes only through setState and
            // setNoMoreHint.
            if (!isFooter(position)) {
                inner.onBindViewHolder(holder, position);
            }
        }
    }
}

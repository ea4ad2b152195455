/*
 * Extends HeaderGridView with pull-down-to-refresh and scroll-to-bottom load-more. An inflated
 * header is hidden by giving its container a negative top margin equal to its height; onTouchEvent
 * changes that margin while the first row is visible. Releasing past refreshThreshold moves the
 * state machine to REFRESHING, which calls the refresh listener. Click, long-click and scroll
 * listeners from callers are stored and called through private forwarders registered on the
 * superclass. The single state field also gates load-more and clicks, so callers must end each
 * refresh or load with onRefreshComplete or onLoadMoreComplete.
 */
package com.alvotor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvotor.R;
import com.alvotor.adapter.LoadControlAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshGridView extends HeaderGridView {
	
	/**
	 * It is static, so the last measured header height is shared by every instance of this class.
	 */
	private static int headerHeight;
	private static enum State {
		PULL_TO_REFRESH ,RELEASE_TO_REFRESH ,REFRESHING
	}
	public static interface OnRefreshListener {
		public void onRefresh();
	}
	public static interface OnLoadMoreListener {
		public void onLoadMore();
	}
	
	private SimpleDateFormat	dateFormat		= new SimpleDateFormat("dd/MM HH:mm");
	private OnRefreshListener	refreshListener;
	private OnLoadMoreListener	loadMoreListener;
	private LinearLayout	headerView;
	private RelativeLayout	headerContainer;
	private TextView	titleText;
	private TextView	lastUpdatedText;
	private ImageView	arrowImage;
	private ProgressBar	progressSpinner;
	private State		state;
	private boolean		showLastUpdated;
	/**
	 * -1 means no refresh has started yet, and the last-updated label stays hidden until then.
	 */
	private long		lastUpdateTime = -1;
	
	private String		pullLabel;
	private String		releaseLabel;
	private String		refreshingLabel;
	private String		lastUpdatedFormat;
	
	private float	lastTouchY;
	/**
	 * This is the header container's current top margin: -headerHeight when hidden, 0 when fully
	 * shown, and above 0 when pulled further.
	 */
	private int		headerOffset;
	private boolean	scrollbarWasEnabled;
	private boolean	scrollHandled;
	
	private AdapterView.OnItemClickListener		itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private AbsListView.OnScrollListener		scrollListener;
	
	private final int threshold			= 5;
	/**
	 * With 0, releasing once the header is fully shown (offset 0 or more) starts a refresh.
	 */
	private int		  refreshThreshold	= 0;// 触发的边界高度
	
	private LinearLayout    footerContainer;
	private LinearLayout	footer;
	private boolean  		loadMoreEnabled = true;
	private String 			endLabel		= "";
		
	private TextView		endText;
	private boolean			isAtBottom;
	private boolean			skipNextAnimation;
	private ValueAnimator	animator;
	boolean					isAnimating;
	private boolean			blockWhileRefreshing;// 为true时刷新中屏蔽触摸和加载更多
	private float			touchDownY;
	
	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This text replaces the spinner footer once load-more is disabled.
		endLabel = context.getResources().getString(R.string.show_all_content);
		initViews();
	}
	
	public PullToRefreshGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		endLabel = context.getResources().getString(R.string.show_all_content);
		initViews();
	}
	
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// Not passed to super; ItemClickForwarder calls this listener after filtering the event.
		itemClickListener = listener;
	}
	
	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}
	
	private void initViews() {
		LayoutInflater inflater;
		/**初始化头部刷新布局*/
		setVerticalFadingEdgeEnabled(false);
		inflater		= LayoutInflater.from(getContext());
		headerView		= (LinearLayout)inflater.inflate(R.layout.pull_header, null);
		headerContainer	= (RelativeLayout)headerView.findViewById(R.id.ptr_id_header);
		titleText		= (TextView)headerContainer.findViewById(R.id.ptr_id_text);
		lastUpdatedText	= (TextView)headerContainer.findViewById(R.id.ptr_id_last_updated);
		arrowImage		= (ImageView)headerContainer.findViewById(R.id.ptr_id_image);
		progressSpinner	= (ProgressBar)headerContainer.findViewById(R.id.ptr_id_spinner);
		pullLabel		= getContext().getString(R.string.ptr_pull_to_refresh);
		releaseLabel	= getContext().getString(R.string.ptr_release_to_refresh);
		refreshingLabel	= getContext().getString(R.string.ptr_refreshing);
		
		arrowImage.setVisibility(View.GONE);
		progressSpinner.setVisibility(View.GONE);
		addHeaderView(headerView);
		/**初始化底部加载更多的布局*/

        footerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pull_up_loading, null);
        footer = (LinearLayout)footerContainer.findViewById(R.id.pull_footer);
        endText = (TextView)footerContainer.findViewById(R.id.load_end);
        addFooterView(footerContainer);
        // INVISIBLE keeps the footer's space while hiding the spinner, so showing it on load-more
        // does not shift the layout.
        footer.setVisibility(View.INVISIBLE);

		setState(State.PULL_TO_REFRESH);
		scrollbarWasEnabled	= isVerticalScrollBarEnabled();
		// The header height is only known after layout, so this listener reads it and then
		// collapses the header.
		headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());
		
		// The superclass gets the forwarders, while the public setters above only record the
		// caller's listeners.
		super.setOnItemClickListener(new ItemClickForwarder());
		super.setOnItemLongClickListener(new ItemLongClickForwarder());
		super.setOnScrollListener(new ScrollForwarder());
	}
	
	private void setHeaderOffset(int offset) {
		headerOffset									= offset;
		// The header moves by its top margin, so the layout shifts rather than the grid scrolling.
		MarginLayoutParams layoutParams	= (MarginLayoutParams)headerContainer.getLayoutParams();
		layoutParams.setMargins(0, Math.round(offset), 0, 0);
		headerContainer.setLayoutParams(layoutParams);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every event, so the grid neither scrolls nor starts a new pull.
		if (blockWhileRefreshing && state == State.REFRESHING) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// lastTouchY is -1 when the gesture began with the first row off screen, or after
				// an item click, and then the release is ignored here.
				if (lastTouchY != -1 && getFirstVisiblePosition() == 0) {
					// A release at or past the threshold promotes PULL_TO_REFRESH to
					// RELEASE_TO_REFRESH; the else branch returns it to PULL_TO_REFRESH when the
					// header is back above offset 0.
					if (state == State.PULL_TO_REFRESH && headerOffset >= refreshThreshold) {
						setState(State.RELEASE_TO_REFRESH);
						
					} else if (state == State.RELEASE_TO_REFRESH && headerOffset < 0) {
						setState(State.PULL_TO_REFRESH);
					}
					// PULL_TO_REFRESH slides the header away, and RELEASE_TO_REFRESH enters
					// REFRESHING and slides it to 0. With no refresh listener, setState falls back
					// to PULL_TO_REFRESH, so the slide targets -headerHeight instead. A REFRESHING
					// state left from load-more matches neither case.
					switch (state) {
						case PULL_TO_REFRESH:
							resetHeader();
							break;
						case RELEASE_TO_REFRESH:
							setState(State.REFRESHING);
							animateHeaderToPosition();
							break;
					}
				}
				break;
				
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					// Only gestures that start with the first row visible can move the header.
					lastTouchY = event.getY();
				} else {
					lastTouchY = -1;
				}
				touchDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastTouchY != -1 && getFirstVisiblePosition() == 0 &&
						Math.abs(touchDownY - event.getY()) > 5 ) {
					float currentY = event.getY();
					float dy = currentY - lastTouchY;
					if (dy > 0) {
						// A downward drag is damped, so 17 px of finger travel moves the header 10
						// px; an upward drag is applied in full.
						dy = dy / 1.7f;
					}
					lastTouchY = currentY;
					// The offset is clamped at fully hidden: with height 100 and offset -90, a
					// drag of -30 gives max(-120, -100) = -100.
					int newHeaderOffset = Math.max(Math.round(dy + headerOffset), -headerContainer.getHeight());
					if (newHeaderOffset != headerOffset && state != State.REFRESHING) {
						setHeaderOffset(newHeaderOffset);
						// Consuming the move stops the grid from scrolling while the header
						// follows the finger. Once the offset no longer changes, for example when
						// the header is hidden and the drag continues upward, the event falls
						// through and the grid scrolls.
						return true;
					}
				}
				break;
		}
		return super.onTouchEvent(event);
	}
	
	private void animateHeaderToPosition() {
		// This is a one-shot flag; the call it skips also clears it.
		if (skipNextAnimation) {
			skipNextAnimation = false;
			return;
		}
		// A running slide is cancelled so the new animator starts from the current margin without
		// two animators competing.
		if (isAnimating && animator != null) 
			animator.cancel();
		isAnimating = true;
		MarginLayoutParams lp = (MarginLayoutParams)headerContainer.getLayoutParams();
		// The slide starts from the current top margin and ends at 0 while REFRESHING, otherwise
		// at -headerHeight. For example, releasing at 40 with height 100 animates 40 to 0 over 200
		// ms.
		animator = ValueAnimator.ofInt(lp.topMargin, state != State.REFRESHING ? -headerHeight : 0);
		animator.setDuration(200);
		animator.addListener(new HeaderAnimatorListener(this));
		animator.addUpdateListener(new HeaderAnimatorUpdateListener(this));
		animator.start();
	}
	
	private void resetHeader() {
		// With the first row scrolled away the header is off screen, so it is hidden at once
		// without animation.
		if (getFirstVisiblePosition() > 0) {
			setHeaderOffset(-headerContainer.getHeight());
			setState(State.PULL_TO_REFRESH);
			return;
		}
		animateHeaderToPosition();
	}
	
	private void showRefreshing() {
		progressSpinner.setVisibility(View.VISIBLE);
		arrowImage.setVisibility(View.INVISIBLE);
		titleText.setText(refreshingLabel);
		// Each pull refresh re-enables load-more, which hides the end-of-content label and
		// reserves the footer space again.
		this.setLoadMoreEnabled(true);
	}
	
	private void setState(State newState) {
		state = newState;
		switch (state) {
			case PULL_TO_REFRESH:
				progressSpinner.setVisibility(View.INVISIBLE);
				arrowImage.setVisibility(View.VISIBLE);
				titleText.setText(pullLabel);
				// The label appears only when the option is on and a refresh has already recorded
				// a time.
				if (showLastUpdated && lastUpdateTime != -1) {
					lastUpdatedText.setVisibility(View.VISIBLE);
					lastUpdatedText.setText(String.format(lastUpdatedFormat,dateFormat.format(new Date(lastUpdateTime))));
				}
				break;
				
			case RELEASE_TO_REFRESH:
				progressSpinner.setVisibility(View.INVISIBLE);
				arrowImage.setVisibility(View.VISIBLE);
				titleText.setText(releaseLabel);
				break;
				
			case REFRESHING:
				showRefreshing();
				// The time is recorded before the listener runs, so it marks when this refresh
				// began.
				lastUpdateTime = System.currentTimeMillis();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				} else {
					// With no listener nothing was started, so the state drops straight back to
					// PULL_TO_REFRESH.
					setState(State.PULL_TO_REFRESH);
				}
				break;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// 首次滚动时将header收起到初始位置
		if (!scrollHandled) {
			if (headerHeight > 0 && state != State.REFRESHING && !isAnimating) {
				setHeaderOffset(-headerHeight);
			}
			scrollHandled = true;
		}
	}
	
	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = headerContainer.getHeight();
			if (initialHeaderHeight > 0) {
				// The height is stored in the shared static field that animateHeaderToPosition and
				// onScrollChanged use as the hidden offset.
				headerHeight = initialHeaderHeight;
				/**设置header起始高度*/
				if (headerHeight > 0 && state != State.REFRESHING && !isAnimating) {
					setHeaderOffset(-headerHeight);
					requestLayout();
				}
			}
			// The listener removes itself, picking the method by API level because
			// removeOnGlobalLayoutListener exists only from API 16.
			if(Build.VERSION.SDK_INT < 16) {
			    getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		}
		
	}
	
	private class ItemClickForwarder implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			scrollHandled = false;
			lastTouchY = -1;
			// A click is passed on only in PULL_TO_REFRESH, so nothing is delivered during a
			// refresh or load-more. The position is shifted by the header count, so with one
			// header, position 1 arrives as 0; the position + 1 test excludes the last adapter
			// position.
			if (itemClickListener != null && state == State.PULL_TO_REFRESH && 
			    (position - getHeaderViewCount()) >= 0 && (position + 1) < parent.getAdapter().getCount()) {
				itemClickListener.onItemClick(parent, view, position - getHeaderViewCount(), id);
			}
		}
	}
	
	private class ItemLongClickForwarder implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			scrollHandled 	= false;
			lastTouchY 		= -1;
			if (itemLongClickListener != null && state == State.PULL_TO_REFRESH && 
				(position - getHeaderViewCount()) >= 0 && (position + getHeaderViewCount()) < parent.getAdapter().getCount()) {
				return itemLongClickListener.onItemLongClick(parent, view, position - getHeaderViewCount(), id);
			}
			return false;
		}
	}
	
	/**
	 * 滚动监听接口
	 */
	private class ScrollForwarder implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (loadMoreListener != null) {
				// The bottom is reached one item early: 10 visible items from position 40 of 51
				// gives 40 + 10 = 50 >= 51 - 1, which is true.
				isAtBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			}
			if (scrollListener != null) { 
				scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			LoadControlAdapter wrappedAdapter = null;
			// Both casts assume the adapter is a HeaderViewListAdapter wrapping a
			// LoadControlAdapter; any other adapter throws ClassCastException here.
			wrappedAdapter = (LoadControlAdapter)((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
			switch (scrollState) {
				// The adapter is marked busy only during a fling; idle and touch scrolling clear
				// the flag.
				case OnScrollListener.SCROLL_STATE_FLING:
					if (wrappedAdapter != null)
						wrappedAdapter.setBusy(true);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (wrappedAdapter != null)
						wrappedAdapter.setBusy(false);
					//异步加载图片
					int begin	= getFirstVisiblePosition();
					int end		= getLastVisiblePosition();
					for (int i = begin; i <= end; ++i) {
						// getChildAt counts from the first visible position, hence i - begin.
						View itemView = getChildAt(i - begin);
						Object tag    = itemView.getTag();
						if (tag != null) {
							Class<?> itemViewHolderClass    = tag.getClass();
							Field[] fields	                = itemViewHolderClass.getDeclaredFields();
							String className				= "";
							for (int j = 0; j < fields.length; ++j) {
								className    	= fields[j].getType().getName();
								if (className.equals("com.alvotor.ui.MaskImageView"))
								{
									fields[j].setAccessible(true);
									try {
										MaskImageView imageView	= (MaskImageView) fields[j].get(tag);
										if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
											imageView.loadImage();
										}
									} catch (IllegalAccessException e	) {
									} catch (IllegalArgumentException e) {
									}	    		
								}
								else if (className.equals("com.alvotor.ui.RoundedImageView")) {
									fields[j].setAccessible(true);
									try {
										RoundedImageView imageView	= (RoundedImageView) fields[j].get(tag);
										if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
											imageView.loadImage();
										}
									} catch (IllegalAccessException e	) {
									} catch (IllegalArgumentException e) {
									}	    		
								}
							}
						}
					}
    			break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (wrappedAdapter != null)
					wrappedAdapter.setBusy(false);
				break;			
		}
		//滑动到最底部
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Load-more fires on idle when either the early isAtBottom flag is set or the last
			// adapter position is visible.
			if (loadMoreListener != null && (isAtBottom || view.getLastVisiblePosition() == view.getCount() - 1)) {
				if (blockWhileRefreshing && state == State.REFRESHING) {
					return;
				}
				if (loadMoreEnabled) {
					if (state != State.REFRESHING) {
						footer.setVisibility(View.VISIBLE);
						loadMoreListener.onLoadMore();
						// REFRESHING is reused to block another load-more and any clicks until
						// onLoadMoreComplete. It is assigned directly rather than through
						// setState, so the refresh listener is not called.
						state		= State.REFRESHING;
					}
				}
			}
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

		
	}
	
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// ScrollForwarder calls this listener after its own handling, for both scroll callbacks.
		scrollListener = listener;
	}

	/**
	 * Ends a pull refresh: returns the header to its hidden position and accepts pulls and clicks again.
	 */
	public void onRefreshComplete() {
		setState(State.PULL_TO_REFRESH);
		resetHeader();
	}

	/**
	 * Ends a load-more: hides the spinner footer and accepts load-more, pulls and clicks again.
	 */
	public void onLoadMoreComplete() {
		// If load-more was disabled in the meantime, the footer stays GONE and the end label keeps
		// showing.
		if (loadMoreEnabled) {
			footer.setVisibility(View.INVISIBLE);
		}
		// Returning to PULL_TO_REFRESH lifts the block on clicks, pulls and further load-more.
		setState(State.PULL_TO_REFRESH);
	}

    public void setLoadMoreEnabled(boolean enabled) {
    	loadMoreEnabled		= enabled;
    	// Disabling swaps the spinner footer for the end-of-content label, and enabling hides the
    	// label and reserves the footer space again.
    	if (!enabled) {
    		if (endText != null) {
    			endText.setText(endLabel);
        		endText.setVisibility(View.VISIBLE);
    			footer.setVisibility(View.GONE);
        	}   
    	} else {
    		endText.setVisibility(View.GONE);
    		footer.setVisibility(View.INVISIBLE);
    	}
    }
}

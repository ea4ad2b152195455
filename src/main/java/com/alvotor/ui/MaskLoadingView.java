/*
 * Shows a full-size placeholder in one of two states: a spinner with a loading message, or a retry
 * icon with an error message. The public loading flag records which state is showing, so each text
 * setter only refreshes the label when its state is the current one. showLoading arms a 30-second
 * timeout task on the view's Handler, and showError cancels it. The constructor creates the
 * timeout task and the click listener before init, because init attaches that listener and ends by
 * entering the loading state.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvotor.R;
import com.alvotor.listener.LoadRetryListener;

/**
 * 加载的背景界面。提示界面加载情况。
 */
public class MaskLoadingView extends LinearLayout{
	/**错误的提示*/
	private String		errorText	= "网络异常，点击屏幕重新加载";
	/**loading的提示*/
	private String 		loadingText	= "给力加载中";
	/**
	 * This is true from showLoading until showError; it is public, so other code can read or
	 * change it directly.
	 */
	public boolean		loading		= true;
	private ImageView	imageView;
	private TextView	textView;
	private ProgressBar	progressBar;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the view.
	 */
	private Handler		handler		= new Handler();
	private Runnable	timeoutRunnable;
	LoadRetryListener	retryListener;	// 重新加载调用更新的数据接口
	
	private OnClickListener clickListener;
	
	public MaskLoadingView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.timeoutRunnable	= new LoadTimeoutTask(this);
		this.clickListener		= new RetryClickListener(this);
		init(context);
	}
	
	public void setRetryListener(LoadRetryListener retryListener) {
		this.retryListener	= retryListener;
	}
	
	/**
	 * load被调用。设置loader为可见。启动计时器。加载超时30s钟
	 */
	public void showLoading() {
		loading		= true;
		imageView.setVisibility(View.GONE);
		textView.setText(loadingText);
		progressBar.setVisibility(View.VISIBLE);
		// Removing first leaves at most one pending timeout, so repeated calls restart the 30000
		// ms count from the latest call.
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 30000);
	}
	
	/**
	 * 显示错误界面。重新加载图标。停止计时任务
	 */
	public void showError() {
		loading		= false;
		imageView.setVisibility(View.VISIBLE);
		textView.setText(errorText);
		progressBar.setVisibility(View.GONE);
		// Cancelling here keeps the timeout task from running after the error state is already
		// shown.
		handler.removeCallbacks(timeoutRunnable);
	}
	
	public void setErrorText(int stringRes) {
		errorText	= this.getResources().getString(stringRes);
		// Only the message currently on screen is replaced; otherwise the new text is just stored
		// until showError runs.
		if (!loading) {
			textView.setText(errorText);
		}
	}
	
	public void setLoadingText(int stringRes) {
		loadingText	= this.getResources().getString(stringRes);
		// The same rule as setErrorText, applied to the loading state.
		if (loading) {
			textView.setText(loadingText);
		}
	}
	
	
	public void setImageRes(int resId) {
		this.imageView.setImageResource(resId);
	}
	
	/**
	 * 初始化
	 */
	private void init(Context context) {
		// Tapping anywhere on the placeholder triggers the retry listener created in the
		// constructor.
		this.setOnClickListener(this.clickListener);
		LayoutParams params	= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(VERTICAL);
		this.setLayoutParams(params);
		
		imageView = new ImageView(context);
		params	= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setVisibility(View.GONE);
		// The icon gets the same listener, because a clickable child would otherwise take taps
		// away from the parent.
		imageView.setOnClickListener(this.clickListener);
		
		textView = new TextView(context);
		textView.setTextColor(Color.rgb(102,102,102));
		params	= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The 20 here is raw pixels, not dp.
		params.setMargins(0, 20, 0, 0);
		textView.setLayoutParams(params);
		textView.setText(loadingText);
		
		progressBar	= new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(this.getResources().getDrawable(R.anim.progress_rorate_loading));
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(params);
		
		this.addView(imageView);
		this.addView(progressBar);
		this.addView(textView);
		// The view starts in the loading state, so the 30-second timeout is already running once
		// construction ends.
		this.showLoading();
		this.requestLayout();
	}
}

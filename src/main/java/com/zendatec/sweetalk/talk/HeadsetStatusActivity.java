/*
 * Shows a panel that guides the user through separating a pair of headsets, driven by intent
 * extras and by HeadsetEvent posts on the default EventBus. The panel slides in at creation.
 * Cancel, close, the second-stage split button and a type 3 event all stop the spinner and slide
 * the panel out, which finishes the activity when the slide ends. The split button's tag holds the
 * stage: 0 posts a request and starts an endless spinner, 1 posts a confirmation and closes. The
 * progress bar's tag records whether the self-rescheduling updater is running, and only
 * startProgress and stopProgress change it.
 */
package com.zendatec.sweetalk.talk;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.views.RoundProgressBar;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import t5.HeadsetEvent;
import userprofile.PacketType;
import androidx.core.content.ContextCompat;

/**
 * 展示耳机的状态
 * @ClassName HeadsetStatusActivity
 */
public class HeadsetStatusActivity extends BaseActivity{
	
	/**
	 * 耳机位置
	 */
	private int headsetPosition = 0;
	/**
	 * 耳机的状态
	 */
	private int headsetStatus = 0;
	
	/**
	 * Used only to schedule progressUpdater on the main thread; it holds the activity through a
	 * WeakReference.
	 */
	private ActivityHandler handler = new ActivityHandler(this);
	
	/**
	 * 圆圈进度条
	 */
	private RoundProgressBar progressBar;
	/**
	 * 拆分按钮
	 */
	private ASWButton splitButton;
	/**
	 * 菜单的布局
	 */
	private View menuLayout;
	/**
	 * 右边耳机
	 */
	private View rightHeadsetLayout;
	/**
	 * 左耳机
	 */
	private View leftHeadsetLayout;
	/**
	 * 关闭图标
	 */
	private ASWImageView closeImage;
	/**
	 * 右耳机图标
	 */
	private ASWImageView rightHeadsetImage;
	/**
	 * 左耳机图标
	 */
	private ASWImageView leftHeadsetImage;
	/**
	 * 右耳机文本
	 */
	private ASWTextView rightHeadsetText;
	/**
	 * 左耳机文本
	 */
	private ASWTextView leftHeadsetText;
	/**
	 * 状态文本
	 */
	private ASWTextView statusText;
	/**
	 * 取消文本
	 */
	private ASWTextView cancelText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is closed at once instead of being rebuilt, so the panel only runs
		// from a fresh launch with its intent extras.
		if(savedInstanceState != null){
			HeadsetStatusActivity.this.finish();
			return;
		}
		
		//将图标以及字体默认为白色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = getWindow().getDecorView();
			int systemColorUiVisibility = decorView.getSystemUiVisibility();
			// Clearing the light-status-bar flag keeps the status bar icons light against the dark
			// bar color set below.
			int lightStatusBarUiVisibility = systemColorUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decorView.setSystemUiVisibility(lightStatusBarUiVisibility);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.pop_bg_dark));
		}
		setContentView(R.layout.activity_headset_status);
		// Both extras default to 0, which showHeadsetStatus treats as neither known status, so the
		// layout stays as inflated.
		headsetPosition = getIntent().getIntExtra("position", 0);
		headsetStatus = getIntent().getIntExtra("status", 0);
		
		progressBar =  findViewById(R.id.roundProgressBar); 
		progressBar.setCricleColor(Color.parseColor("#FFFFFF"));// 设置进度圈颜色
		progressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.TextColor));// 设置进度条颜色
		progressBar.setMax(1000);
		progressBar.setRoundWidth(2);
		// Tag 0 means the updater is not scheduled; startProgress reads it to avoid scheduling it
		// twice.
		progressBar.setTag(0);
		
		splitButton = findViewById(R.id.splitBtn);
		// Tag 0 is the first stage; showHeadsetStatus switches it to 1 once a single headset
		// remains.
		splitButton.setTag(0);
		menuLayout = findViewById(R.id.menuLL);
		closeImage = findViewById(R.id.closeIV);
		leftHeadsetText = findViewById(R.id.leftHeadsetTV);
		leftHeadsetImage = findViewById(R.id.leftHeadsetIV);
		rightHeadsetText = findViewById(R.id.rightHeadsetTV);
		rightHeadsetImage = findViewById(R.id.rightHeadsetIV);
		rightHeadsetLayout = findViewById(R.id.rightHeadsetLL);
		leftHeadsetLayout = findViewById(R.id.leftHeadsetLL);
		statusText = findViewById(R.id.statusTV);
		cancelText = findViewById(R.id.cancelTV);
		
		closeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close icon reuses the cancel handler, so both exits post the same packet and
				// slide out the same way.
				cancelText.performClick();
			}
		});
		
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopProgress();
				EventBus.getDefault().post(new PacketType(161, 1));
				slideOut();
			}
		});
		
		splitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stage 1 confirms and closes; stage 0 sends the split request and waits for a
				// HeadsetEvent.
				if((Integer)splitButton.getTag() == 1){
					stopProgress();
					EventBus.getDefault().post(new PacketType(166, 1));
					slideOut();
				}else{
					// These stay hidden until a HeadsetEvent redraws the panel through
					// showHeadsetStatus.
					splitButton.setVisibility(View.INVISIBLE);
					cancelText.setVisibility(View.INVISIBLE);
					startProgress();
					EventBus.getDefault().post(new PacketType(162, 1));
				}
			}
		});
		
		// The guard prevents a second registration, which EventBus rejects with an exception.
		if(!EventBus.getDefault().isRegistered(this)){
		    EventBus.getDefault().register(this);
		}
		
		showHeadsetStatus(headsetStatus, headsetPosition);
		// The panel starts one of its own heights below its resting place and slides up to rest.
		animateSlide(1, 0);
	}
	
	private void slideOut() {
		animateSlide(0, 1);
	}

	@Override
	public void onDestroy() {
		// Removing the updater first keeps it from touching the progress bar after teardown.
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
		// This packet is posted on every destroy, including the restored-instance path that
		// finishes early.
		EventBus.getDefault().post(new PacketType(165, 1));
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 显示耳机的状态
	 * @param headsetStatus 耳机状态
	 * @param headsetPosition 耳机位置
	 */
	private void showHeadsetStatus(int headsetStatus, int headsetPosition) {
		// Every redraw stops the spinner first, so any status update ends a pending split request.
		stopProgress();
		if(headsetStatus == 2){
			statusText.setText(R.string.separate_two_headsets);
			splitButton.setVisibility(View.VISIBLE);
			cancelText.setVisibility(View.VISIBLE);
			leftHeadsetLayout.setVisibility(View.VISIBLE);
			rightHeadsetLayout.setVisibility(View.VISIBLE);
		}else if(headsetStatus == 1){
			// For example, status 1 with position 1 hides the left layout and tells the user to
			// hand over the right headset.
			if(headsetPosition == 1){
				leftHeadsetLayout.setVisibility(View.GONE);
				statusText.setText(R.string.give_right_headset_to_other);
			}else if(headsetPosition ==2){
				rightHeadsetLayout.setVisibility(View.GONE);
				statusText.setText(R.string.give_left_headset_to_other);
			}
			cancelText.setVisibility(View.GONE);
			splitButton.setTag(1);
			splitButton.setText(R.string.i_know);
			splitButton.setVisibility(View.VISIBLE);
		}
	}

	public static class ActivityHandler extends Handler{
		 private final WeakReference<HeadsetStatusActivity> activityRef;

		 public ActivityHandler(HeadsetStatusActivity activity) {
			 activityRef = new WeakReference<HeadsetStatusActivity>(activity);
		 }
		 
		 @Override
         public void handleMessage(Message msg) {

         }
    }
	
	/**
	 * 开始进度条
	 */
	private void startProgress(){
		progressBar.setVisibility(View.VISIBLE);
		// The bar is still shown, but a running updater is not restarted or reset.
		if((Integer)progressBar.getTag() == 1){
			return;
		}
		progressBar.setTag(1);
		progressBar.setProgress(0);
		handler.removeCallbacks(progressUpdater);
		// Removing before posting keeps only one updater chain alive; the first tick comes after
		// 10 ms.
		handler.postDelayed(progressUpdater,10);  
	}
	
	/**
	 * 停止进度条
	 */
	private void stopProgress(){
		progressBar.setProgress(0);
		handler.removeCallbacks(progressUpdater);
		progressBar.setTag(0);
		progressBar.setVisibility(View.GONE);
	}
	
	private Runnable progressUpdater=new Runnable() {  
	    @Override  
	    public void run() {  
	        //每次调用该方法进度就+10  
	    	int progress = progressBar.getProgress();
	        // With a max of 1000 the bar fills in 100 ticks; at 1000 the next value 1010 exceeds
	        // the max and wraps to 0, so the spin never ends on its own.
	        progress += 10;
	        if(progress > progressBar.getMax()){  
	        	progress = 0;  
	        }  
	       
	        progressBar.setProgress(progress);
	        //每10毫秒自动调用该方法  
	        handler.postDelayed(progressUpdater,10);  
	    }  
	};  
	
	/**
	 * Y values are fractions of the menu's own height, so 1 means one full panel height below its
	 * layout position.
	 */
	private void animateSlide(float fromYValue, final float toYValue) {
        TranslateAnimation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, fromYValue,
                TranslateAnimation.RELATIVE_TO_SELF, toYValue);
        slide.setDuration(150);
        slide.setRepeatCount(0);
        // Filling after keeps the panel at its end position, so a slid-out panel does not flash
        // back before finishing.
        slide.setFillAfter(true);
        slide.setRepeatMode(Animation.REVERSE);
        slide.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a slide-out (end value 1) finishes the activity; the slide-in ends at 0 and
                // leaves it open.
                if (toYValue > 0) {
                	HeadsetStatusActivity.this.finish();
                	HeadsetStatusActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
        menuLayout.startAnimation(slide);
    }
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void headsetEventBus(HeadsetEvent event){
		if(event == null){
			return;
		}else if(event.type == 1){
			showHeadsetStatus(1,event.position);
		}else if(event.type == 2){
			showHeadsetStatus(2,event.position);
		}else if(event.type == 3){
			stopProgress();
			slideOut();
		}
	}
	
	/**
	 * Back is disabled, so the panel closes only through its buttons or a type 3 event.
	 */
	@Override
	public void onBackPressed() {
		//当用户按返回键的时候，不做任何事情。
	}
	
}

/*
 * Hosts a video player page: a pager with swiping turned off holds one PlayVideoFragment,
 * configured from the launching intent. initViews must run before initPager, because initPager
 * fills the pager that initViews looks up. An OrientationEventListener turns device tilt into a
 * requested screen orientation while system auto-rotate is on, and a PacketType event with minor
 * 188 switches it on or off. Back first returns a landscape screen to portrait. Only from portrait
 * does it release the shared player and close the page with a fade.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.util.ScreenUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWViewPager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import userprofile.PacketType;

import org.greenrobot.eventbus.ThreadMode;

import app.valrara.PlayVideoFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import adapter.TabPagerAdapter;

public class ValraRaListActivity extends SlideActivity {
	
	public LinearLayout headerLayout;

	public ArrayList<String> titles = new ArrayList<String>();

	public ArrayList<Fragment> fragments = new ArrayList<Fragment> ();

	public ASWViewPager viewPager;
	public TabPagerAdapter pagerAdapter;

	/**
	 * Index of the shown page. It is -1 until initPager selects page 0, and onResume checks it
	 * before forwarding.
	 */
	public int selectedIndex = -1;

	public PlayVideoFragment videoFragment;

	private void initPager () {
		// Clears both lists first, so calling initPager again does not add a second video page.
		this.fragments.clear();
		this.titles.clear();
		
		Intent intent = getIntent();

		Bundle bundle=intent.getBundleExtra("data");
		ArrayList<StoryInfo> entityArrayList = null;
		if(bundle != null){
			entityArrayList=bundle.getParcelableArrayList("data");
		}

        videoFragment = new PlayVideoFragment ();

        Bundle args = new Bundle ();
        // The StoryInfo list is passed on only when present. page defaults to 1, start_index to 0
        // and is_load_more to false, and category_id is always "0".
        if (entityArrayList != null) {
            args.putParcelableArrayList("data", entityArrayList);
        }
        args.putBoolean("is_load_more", intent.getBooleanExtra("is_load_more", false));
        args.putInt("page", intent.getIntExtra("page", 1));

		args.putInt("start_index", intent.getIntExtra("start_index", 0));

		args.putString("info_key", intent.getStringExtra("info_key"));

		args.putString("category_id", "0");
		videoFragment.setArguments(args);
		
		
		fragments.add (videoFragment);
		titles.add ("video");

        // With swiping disabled and a single page, page 0 is the only page the user sees.
        viewPager.setSwipeEnabled(false);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		
		selectedIndex = 0;
		viewPager.setCurrentItem (0);
	}
	
	@Override
	public void onBackAction() {

        // In landscape, back only requests portrait and keeps the screen open; a second back from
        // portrait closes it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

		// The shared player is paused, detached and released before finishing, so it does not
		// keep playing after the page closes.
		APP.getInstance().getVideoPlayer().pause();
		APP.getInstance().getVideoPlayer().setListener(null);
		APP.getInstance().getVideoPlayer().release();
		finish();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}
	}

	@Override
	public boolean isSlideBackEnabled() {
		return false;
	}

	
	public boolean isSlideOutEnabled() {
		return false;
	}
	
	public void initViews () {

        orientationListener = new OrientationEventListener(this, 1) {

            @Override
            public void onOrientationChanged(int orientation) {

                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                if (!ScreenUtils.isAutoRotateEnabled(ValraRaListActivity.this)) {
                    return;
                }

                int rotation = -1;

                // Sensor degrees are sorted into bands with gaps between them. 0–20 or 340 and up
                // gives 0, 70–110 gives 90 and 250–290 gives 270, while 160–200 is ignored. A
                // reading such as 45 matches no band, keeps rotation at -1 and changes nothing, so
                // the screen holds its orientation between bands.
                if ((orientation >= 0 && orientation <= 20) || orientation >= 340) {
                    // portrait
                    rotation = 0;
                } else if (orientation >= 70 && orientation <= 110) {
                    // reverse landscape
                    rotation = 90;
                } else if (orientation >= 160 && orientation <= 200) {
                    // upside down: ignored
                    return;
                } else if (orientation >= 250 && orientation <= 290) {
                    // landscape
                    rotation = 270;
                }

                // lastOrientation starts at 0, so portrait readings change nothing until another
                // orientation has been applied.
                if (rotation >= 0 && rotation != lastOrientation) { // 避免多次改动屏幕方向

                    lastOrientation = rotation;

                    if(rotation == 90){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }else if(rotation == 180){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }else if(rotation == 270){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }else{
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        };

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				onBackAction ();
			}
		});
		
		headerLayout = (LinearLayout) findViewById(R.id.headerLL);
		RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
		// Places the header below the status bar, falling back to 28dp when the reported status
		// bar height is 0.
		headerParams.topMargin = ScreenUtils.getStatusBarHeightCompat(this);
		if (headerParams.topMargin == 0) {
			headerParams.topMargin = ScreenUtils.dpToPx(28);
		}
		headerLayout.setLayoutParams(headerParams);
		
		viewPager = (ASWViewPager) findViewById(R.id.viewPager);
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
	    super.onCreate (savedInstanceState);

		// These fades pair with the overridePendingTransition call in onBackAction, which is used
		// only below Android 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 及以上通过 overrideActivityTransition 设置转场动画
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
	    
	    setContentView(R.layout.activity_moment_video_list);
        initViews();
		initPager();
		
		// The guard avoids registering the same subscriber twice; onDestroy unregisters it.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}

    /**
     * Created in initViews but not enabled there. In this class it starts delivering readings only
     * after an event with minor 188 enables it.
     */
    public OrientationEventListener orientationListener;

    public int lastOrientation = 0;



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType t) {
		if (t == null)
			return;

		if (t.minor == 188) {
			// 根据事件重新开启或关闭方向监听
			if (orientationListener != null && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				if (orientationListener.canDetectOrientation()){
					orientationListener.enable();
				}else {
					orientationListener.disable();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
        // Stops sensor readings before the activity is destroyed.
        if (orientationListener != null) {
            orientationListener.disable();
        }
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the activity's resume directly to the video fragment when it is the selected
		// page, which holds once initPager has run.
		if (selectedIndex == 0 && videoFragment != null) {
			videoFragment.onResume();
		}
	}
}

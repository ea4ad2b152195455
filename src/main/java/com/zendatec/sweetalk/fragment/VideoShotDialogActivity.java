/*
 * A dialog-style screen that tints the status bar and waits for a tap on clickTV. The tap marks
 * pendingResult and finishes. onDestroy then posts PacketType(148, 1) on the EventBus, but only
 * when that tap happened; closing with back posts nothing.
 */
package com.zendatec.sweetalk.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;

import userprofile.PacketType;

public class VideoShotDialogActivity extends BaseActivity {

	private int pendingResult = -1;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance finishes immediately, so a recreated screen can never post the
		// event.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final View decorView = getWindow().getDecorView();
			int visibility = decorView.getSystemUiVisibility();
			// Clearing the light-status-bar flag makes the icons draw light over the NavMenuColor
			// tint set below.
			visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decorView.setSystemUiVisibility(visibility);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(VideoShotDialogActivity.this, R.color.NavMenuColor));
		}

		setContentView(R.layout.activity_video_shot_dialog);

		findViewById(R.id.clickTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingResult = 1;
				finish();
				overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// -1 means the button was never tapped. Any other value triggers the post.
		if (pendingResult != -1) {
			org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(148, 1));
		}
	}
}

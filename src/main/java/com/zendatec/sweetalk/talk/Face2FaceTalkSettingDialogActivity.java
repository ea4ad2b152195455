/*
 * Shows a bottom menu sheet for a face-to-face talk. It slides up when opened and slides down
 * before it finishes. It reads an int "code" from the intent, and each menu choice posts a
 * PacketType on the default EventBus carrying that code and a choice number, but only when code is
 * positive. The two switches show and set the voice mode held by APP.getCurrentActivity: mode 1
 * opens the noise switch and mode 2 opens the compatibility switch. Every way of dismissing the
 * sheet goes through slideOutDialog, and that animation's end finishes the activity.
 */
package com.zendatec.sweetalk.talk;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import userprofile.PacketType;

public class Face2FaceTalkSettingDialogActivity extends BaseActivity {

	private View introduceLayout;
	private View buyServiceLayout;
	private View menuLayout;
	private View rootLayout;
	/**
	 * This key is copied into every posted PacketType. When the extra is missing it defaults to 0,
	 * and 0 suppresses every post.
	 */
	private int code;
	private SwitchView noiseSwitch;
	private SwitchView compatibilitySwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once instead of rebuilding the menu.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		// Clearing the light-status-bar flag keeps the status bar icons light over the dark
		// pop_bg_dark color set below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().getDecorView()
					.setSystemUiVisibility(
							getWindow().getDecorView().getSystemUiVisibility()
									& ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(
					androidx.core.content.ContextCompat.getColor(this,R.color.pop_bg_dark));
		}
		setContentView(R.layout.activity_face2_face_talk_setting_dialog);
		code = getIntent().getIntExtra("code", 0);
		rootLayout = findViewById(R.id.rootRL);
		introduceLayout = findViewById(R.id.introduceLL);
		buyServiceLayout = findViewById(R.id.buyServiceLL);
		menuLayout = findViewById(R.id.menuLL);
		noiseSwitch = (SwitchView) findViewById(R.id.noiseSwitchView);
		compatibilitySwitch = (SwitchView) findViewById(R.id.compatibilitySwitchView);
		View buyServiceLL = findViewById(R.id.buyLL);
		TextView cancel = (ASWTextView) findViewById(R.id.cancelTV);
		int common = APP.getCurrentActivity.getVoiceMode();
		// Any mode other than 1 or 2 is shown as 2; for example, 0 opens the compatibility switch.
		// The stored mode itself is not rewritten here.
		if (common != 1 && common != 2) {
			common = 2;
		}
		if (common == 2)
			compatibilitySwitch.setOpened(true);
		if (common == 1)
			noiseSwitch.setOpened(true);

		buyServiceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideOutDialog();
				if (code > 0) {
					org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(code, 4));
				}
			}
		});
		noiseSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This runs after the switch has already toggled. If it is now on, it stores mode
				// 1, closes the other switch and posts choice 1. If it is now off, it only reopens
				// the compatibility switch, so this handler never leaves both switches off.
				if (noiseSwitch.isOpened()) {
					APP.getCurrentActivity.setVoiceMode(1);
					compatibilitySwitch.setOpened(false);
					if (code > 0)
						org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(code, 1));
				} else {
					compatibilitySwitch.setOpened(true);
				}
			}
		});
		compatibilitySwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This mirrors the noise handler with mode 2 and choice 2. Turning it off reopens
				// the noise switch instead.
				if (compatibilitySwitch.isOpened()) {
					APP.getCurrentActivity.setVoiceMode(2);
					noiseSwitch.setOpened(false);
					if (code > 0)
						org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(code, 2));
				} else {
					noiseSwitch.setOpened(true);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideOutDialog();
			}
		});

		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				slideOutDialog();
			}
		});
		buyServiceLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideOutDialog();
				if (code > 0) {
					org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(code, 0));
				}
			}
		});

		introduceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideOutDialog();
				if (code > 0) {
					org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(code, 3));
				}
			}
		});
		// 上滑进入
		animateTranslation(1.0f, 0.0f, 150);
	}

	private void slideOutDialog() {
		// 下滑
		animateTranslation(0.0f, 1.0f, 150);
	}

	/**
	 * Back slides the menu out instead of closing the screen at once.
	 */
	@Override
	public void onBackPressed() {
		slideOutDialog();
	}

	/**
	 * Moves menuLayout vertically in units of its own height: 1.0 is one full height below its
	 * place and 0.0 is its place. fillAfter holds the end position, so the sheet does not snap
	 * back while the activity finishes.
	 */
	private void animateTranslation(final float fromYDelta, final float toYDelta, int time) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, fromYDelta,
				Animation.RELATIVE_TO_SELF, toYDelta);
		animation.setDuration(time);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only an outward slide finishes the activity (slideOutDialog goes from 0.0 to
				// 1.0). The entry slide goes from 1.0 to 0.0, ends at 0, and leaves the dialog
				// open.
				if (toYDelta > 0) {
					Face2FaceTalkSettingDialogActivity.this.finish();
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		});
		menuLayout.startAnimation(animation);
	}
}

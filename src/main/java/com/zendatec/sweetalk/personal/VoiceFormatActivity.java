/*
 * Lets the user choose the voice format with one switch. onCreate binds views, attaches listeners,
 * then sets the switch from the current audio format. Switch changes go to VoiceSwitchListener,
 * and updateVoiceFormat submits the chosen format with VoiceFormatCallback.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

public class VoiceFormatActivity extends SlideActivity implements View.OnClickListener {

	private SwitchView voiceSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_format);
		APP.addActivity(this);

		bindViews();
		setListeners();
		initSwitchState();
	}

	public void bindViews() {
		voiceSwitch = (SwitchView) findViewById(R.id.voice_btn);
		((TextView) findViewById(R.id.middleTextView))
				.setText(R.string.voice_format);
	}

	public void setListeners() {
		findViewById(R.id.backImageView).setOnClickListener(this);
		voiceSwitch.setOnStateChangedListener(new VoiceSwitchListener(this));

	}

	/**
	 * Case is ignored: "wav" turns the switch on and "amr" turns it off. Any other value leaves
	 * the layout default, and a null format throws.
	 */
	public void initSwitchState() {
		String format = APP.getCurrentActivity.getAudioFormat();
		if (format.equalsIgnoreCase("wav")) {
			voiceSwitch.setOpened(true);
		} else if (format.equalsIgnoreCase("amr")) {
			voiceSwitch.setOpened(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other ids do nothing.
		switch (v.getId()) {
		case R.id.backImageView:
			finish();
			break;
		}

	}

	/**
	 * Nothing local changes here; the outcome is left to VoiceFormatCallback.
	 */
	final void updateVoiceFormat(String voiceFormat) {
		VoiceFormatRequest request = new VoiceFormatRequest(voiceFormat);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0),
				new VoiceFormatCallback(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}
}

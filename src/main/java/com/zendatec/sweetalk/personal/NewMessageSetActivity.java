/*
 * A settings screen for new-message, call and translation notifications, each stored through
 * APP.getCurrentActivity. refreshSwitches is the one place that derives the shown state from those
 * preferences. onResume and every switch listener call it, so changes made in system settings also
 * show up. The new-message switch counts as on only when the system also allows the app's
 * notifications; turning it on while they are blocked offers to open system settings. Tapping a
 * row opens the system notification settings for its category, except the chat row, which opens
 * ChatNotificationSettingActivity.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.popup.DialogBuilder;
import app.util.NotificationHelper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

public class NewMessageSetActivity extends SlideActivity implements View.OnClickListener {			
	public LinearLayout detailLayout;	//下面的详情布局
	//消息
	public LinearLayout callMsgLayout;	//语音通知
	public LinearLayout newMsgLayout;	//新消息
	public LinearLayout chatMsgLayout;	//聊天消息

	/**
	 * Divider rows shown and hidden along with their sections.
	 */
	public LinearLayout callMsgLineLayout;
	public LinearLayout newMsgLineLayout;

	//翻译音通知
	public LinearLayout translationMsgLayout;
	public LinearLayout translationMsgLineLayout;

	public SwitchView callMsgSwitch;
	public SwitchView newMsgSwitch;
	public SwitchView translationMsgSwitch;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_new_message_alert_setting);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					return windowInsets;
				});
		initViews();
		bindListeners();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a change made in system settings while away is picked up.
		refreshSwitches();
	}

	public void refreshSwitches() {
		// The preference is combined with the system setting, e.g. preference on but notifications
		// blocked by the system gives newMsg false and a closed switch.
		boolean newMsg = APP.getCurrentActivity.isNewMsgNotice();
		if (newMsg) {
			newMsg = NotificationHelper.areNotificationsEnabled(this);
		}

		// The layout fields below are used without checks, so initViews must have run before this
		// method.
		if (newMsgSwitch != null) {
			if (newMsg) {
				newMsgSwitch.setOpened(true);
			} else {
				newMsgSwitch.setOpened(false);
			}
		}

		boolean call = APP.getCurrentActivity.isCallMsgNotice();
		if (callMsgSwitch != null) {
			if (call) {
				callMsgSwitch.setOpened(true);
			} else {
				callMsgSwitch.setOpened(false);
			}
		}

		boolean translation = APP.getCurrentActivity.isTranslationMsgNotice();
		if (translationMsgSwitch != null) {
			if (translation) {
				translationMsgSwitch.setOpened(true);
			} else {
				translationMsgSwitch.setOpened(false);
			}
		}

		// The new-message rows, including the chat settings row, are shown only while the combined
		// new-message state is on.
		if (newMsg) {
			newMsgLineLayout.setVisibility(View.VISIBLE);
			newMsgLayout.setVisibility(View.VISIBLE);
			chatMsgLayout.setVisibility(View.VISIBLE);
		} else {
			newMsgLineLayout.setVisibility(View.GONE);
			newMsgLayout.setVisibility(View.GONE);
			chatMsgLayout.setVisibility(View.GONE);
		}

		if (translation) {
			translationMsgLayout.setVisibility(View.VISIBLE);
			translationMsgLineLayout.setVisibility(View.VISIBLE);
		} else {
			translationMsgLayout.setVisibility(View.GONE);
			translationMsgLineLayout.setVisibility(View.GONE);
		}

		// The whole detail section hides when neither new messages nor translations are on; the
		// call setting has no effect on it.
		if (!(translation || newMsg)) {
			detailLayout.setVisibility(View.GONE);			
		} else {
			detailLayout.setVisibility(View.VISIBLE);
		}
	}

	public void bindListeners() {
		findViewById(R.id.backImageView).setOnClickListener(this);

		// Each string picks the notification category whose system settings page is opened.
		translationMsgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationHelper.openNotificationSettings(
						NewMessageSetActivity.this,
						"sweetalk_translation_message");
			}
		});

		newMsgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationHelper.openNotificationSettings(
						NewMessageSetActivity.this,
						"sweetalk_message");
			}
		});

		callMsgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationHelper.openNotificationSettings(
						NewMessageSetActivity.this,
						"sweetalk_call");
			}
		});

		chatMsgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewMessageSetActivity.this, ChatNotificationSettingActivity.class);
				startActivity(intent);
			}
		});


		newMsgSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void onOpened(SwitchView v) {
				// The listener sets the switch state itself, then stores the preference and the
				// static flag in notification.NotificationHelper before refreshing.
				v.toggle(true);
				APP.getCurrentActivity.setNewMsgNotice(true);
				notification.NotificationHelper.notificationsEnabled = true;
				refreshSwitches();

				// When the system blocks the app's notifications, the refresh above already shows
				// the switch closed; the dialog then offers system settings, or on cancel closes
				// the switch and refreshes again.
				if (!NotificationHelper.areNotificationsEnabled(
						NewMessageSetActivity.this)) {
					DialogBuilder.getInstance().show(
							NewMessageSetActivity.this,
							null,
							getString(R.string.system_turned_off_message_notification),
							getString(R.string.cancel),
							0,
							getString(R.string.ok),
							0,
							new DialogBuilder.DialogListener() {
								@Override
								public void onClick(int buttonIndex) {
									if (buttonIndex == 1) {
										NotificationHelper.openNotificationSettings(
												NewMessageSetActivity.this,
												null);
									} else {
										newMsgSwitch.setOpened(false);
										refreshSwitches();
									}
								}
							});
				}
			}

			@Override
			public void onClosed(SwitchView v) {
				// Turning off clears both the preference and the static flag.
				v.toggle(false);
				APP.getCurrentActivity.setNewMsgNotice(false);
				notification.NotificationHelper.notificationsEnabled = false;
				refreshSwitches();
			}
		});
		
		callMsgSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			
			@Override
			public void onOpened(SwitchView v) {
				// The call and translation switches only store their preference and never check
				// the system setting.
				v.toggle(true);
				APP.getCurrentActivity.setCallMsgNotice(true);
				refreshSwitches();
			}
			
			@Override
			public void onClosed(SwitchView v) {
				v.toggle(false);
				APP.getCurrentActivity.setCallMsgNotice(false);
				refreshSwitches();
			}
		});

		translationMsgSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void onOpened(SwitchView v) {
				v.toggle(true);
				APP.getCurrentActivity.setTranslationMsgNotice(true);
				refreshSwitches();
			}

			@Override
			public void onClosed(SwitchView v) {
				v.toggle(false);
				APP.getCurrentActivity.setTranslationMsgNotice(false);
				refreshSwitches();
			}
		});
	}


	
	/**
	 * Must run before bindListeners and refreshSwitches, which use these fields.
	 */
	public void initViews() {
		detailLayout = (LinearLayout) findViewById(R.id.detailLL);
		translationMsgLayout = (LinearLayout) findViewById(R.id.translationMsgLL);
		translationMsgLineLayout = (LinearLayout) findViewById(R.id.translationMsgLineLL);
		translationMsgSwitch = (SwitchView) findViewById(R.id.translationMsgNoticeBtn);

		callMsgLineLayout = (LinearLayout) findViewById(R.id.callMsgLineLL);
		newMsgLineLayout = (LinearLayout) findViewById(R.id.newMsgLineLL);
		chatMsgLayout = (LinearLayout) findViewById(R.id.chatMsgLL);
		callMsgLayout = (LinearLayout) findViewById(R.id.callMsgLL);
		newMsgLayout = (LinearLayout) findViewById(R.id.newMsgLL);
		callMsgSwitch = (SwitchView) findViewById(R.id.callMsgNoticeBtn);
		newMsgSwitch = (SwitchView) findViewById(R.id.newMsgNoticeBtn);
		
		ASWTextView titleTv = (ASWTextView) findViewById(R.id.middleTextView);
		titleTv.setText(R.string.new_message_set);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backImageView) {
			this.finish();
		} 
	}
}

/*
 * Second step of binding a phone. It sends a verification code to the number passed from
 * BindPhoneActivity, automatically once on open, and lets the user resend after a 60-second
 * countdown. When the server asks for an image security code, it opens ImageSecurityCodeActivity
 * and resends once the answer arrives as a type-18 StringEvent. A typed code is checked with
 * CheckMobileRequest; on success BindPhonePwdActivity is launched. RESULT_OK from that screen is
 * passed back up before this one closes.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.login.ImageSecurityCodeActivity;

import toast.ToastUtils;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;

import userprofile.StringEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.api.request.SendRegisterCodeRequest;

import app.moments2.CheckMobileRequest;

/**
 * 绑定手机时输入验证码界面
 */
public class BindPhoneCodeActivity extends SlideActivity {

	public String mobilePhone;
	public String countryCode;
	public String countryId;
	public ASWButton sendButton;
	public ASWButton completeButton;
	public ASWEditText inviteCodeEditText;
	public ASWTextView inviteCodeTextView;
	public String secondsText;
	/**
	 * Stays null until a type-18 StringEvent supplies it, and is sent with every later code
	 * request.
	 */
	public String captchaCode;
	public ActivityResultLauncher<Intent> resultLauncher;

	/**
	 * Counts 60 s in 1 s ticks. The label uses integer seconds, e.g. 59000 ms left shows "59"
	 * followed by secondsText. Started only after a successful send; onFinish re-enables the
	 * button with the resend label.
	 */
	public CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			sendButton.setText(millisUntilFinished / 1000 + secondsText);
		}

		@Override
		public void onFinish() {
			updateSendButton(true);
		}
	};

	/**
	 * Holds the activity weakly so a queued message does not keep a closed screen alive. Only what
	 * == 0 is handled, and it hides the loading indicator.
	 */
	public static class WeakHandler extends Handler {
		public final WeakReference<BindPhoneCodeActivity> activityRef;

		public WeakHandler(BindPhoneCodeActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BindPhoneCodeActivity activity = activityRef.get();
			if (activity != null && msg.what == 0) {
				activity.hideLoading();
			}
		}
	}

	public WeakHandler handler = new WeakHandler(this);

	/**
	 * 发送验证码
	 */
	private void sendVerificationCode() {
		// The "bind" argument and captchaCode travel with each send; captchaCode is null until the
		// image check has supplied one.
		SendRegisterCodeRequest request = new SendRegisterCodeRequest(countryCode, mobilePhone, captchaCode, countryId, "bind");
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0),
				new RequestCallback() {
					@Override
					public void onSuccess(Object target, ApiResponse response, boolean isCache, String raw) {
						if (target instanceof BindPhoneCodeActivity) {
							BindPhoneCodeActivity activity = (BindPhoneCodeActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							// Loading is hidden twice here, once directly and once again when the
							// handler message is processed.
							activity.handler.sendEmptyMessage(0);
							activity.hideLoading();
							SendRegisterCodeRequest sendRegisterCodeRequest = (SendRegisterCodeRequest) response;
							if (sendRegisterCodeRequest != null && sendRegisterCodeRequest.code == ApiResponse.CODE_SUCCESS) {
								activity.countDownTimer.start();
								activity.updateSendButton(false);
							} else if (sendRegisterCodeRequest != null && 2006 == sendRegisterCodeRequest.code) {
								activity.updateSendButton(true);
								Intent intent = new Intent(activity, ImageSecurityCodeActivity.class);
								intent.putExtra("code", 18);
								intent.putExtra("mobile_phone", mobilePhone);
								activity.startActivity(intent);
							} else {
								activity.updateSendButton(true);
							}
						}
					}

					@Override
					public void onProgress(Object target, long total, long current, String url) {

					}

					@Override
					public void onFailure(Object target, boolean fromCache, String msg, String url) {
						if (target instanceof BindPhoneCodeActivity) {
							BindPhoneCodeActivity activity = (BindPhoneCodeActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							activity.hideLoading();
							activity.updateSendButton(true);
							ToastUtils.show(activity, msg);
						}
					}
				});
	}

	/**
	 * Sends the code currently in the field. The callback reads the field again for the extra, so
	 * it passes whatever the field holds when the reply arrives.
	 */
	private void verifyCode() {
		showLoading(getString(R.string.loading));
		CheckMobileRequest request = new CheckMobileRequest(countryCode, mobilePhone, inviteCodeEditText.getText().toString());
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0),
				new RequestCallback() {
					@Override
					public void onSuccess(Object target, ApiResponse response, boolean isCache, String raw) {
						if (target instanceof BindPhoneCodeActivity) {
							BindPhoneCodeActivity activity = (BindPhoneCodeActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							// Complete is re-enabled before the result is checked, so the user can
							// retry on a rejected code. It stays off if the field is empty.
							activity.updateCompleteButton(true);
							activity.hideLoading();
							CheckMobileRequest checkMobileRequest = (CheckMobileRequest) response;
							if (checkMobileRequest != null && checkMobileRequest.code == ApiResponse.CODE_SUCCESS) {
								Intent intent = new Intent(activity, BindPhonePwdActivity.class);
								intent.putExtra("mobilePhone", mobilePhone);
								intent.putExtra("country_code", countryCode);
								intent.putExtra("country_id", countryId);
								intent.putExtra("code", inviteCodeEditText.getText().toString());
								activity.resultLauncher.launch(intent);
							} else {
								if (checkMobileRequest != null) {
									ToastUtils.show(activity, checkMobileRequest.dialog);
								}
							}
						}
					}

					@Override
					public void onProgress(Object target, long total, long current, String url) {
					}

					@Override
					public void onFailure(Object target, boolean fromCache, String msg, String url) {
						if (target instanceof BindPhoneCodeActivity) {
							BindPhoneCodeActivity activity = (BindPhoneCodeActivity) target;
							if (activity.isActivityDestroyed()) {
								return;
							}
							activity.hideLoading();
							activity.updateCompleteButton(true);
							ToastUtils.show(activity, msg);
						}
					}
				});
	}

	private static WindowInsetsCompat applyCodeInsetPadding(View v, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		return insets;
	}

	/**
	 * Forwards RESULT_OK to BindPhoneActivity, whose launcher then posts the bound number and
	 * closes. Other results keep this screen open.
	 */
	private void onPasswordResult(ActivityResult result) {
		if (result.getResultCode() != RESULT_OK) {
			return;
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone_code);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, insets) -> applyCodeInsetPadding(v, insets));
		resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::onPasswordResult);
		sendButton = (ASWButton) findViewById(R.id.sendButtom);
		completeButton = (ASWButton) findViewById(R.id.completeBtn);
		inviteCodeEditText = (ASWEditText) findViewById(R.id.inviteCodeEditText);
		inviteCodeTextView = (ASWTextView) findViewById(R.id.inviteCodeTV);

		inviteCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER); // 输入框显示数字键盘

		((ASWTextView) (findViewById(R.id.middleTextView))).setText(R.string.captcha);

		// The extras come from BindPhoneActivity; mobilePhone already includes the country code
		// prefix and is shown as-is.
		if (getIntent() != null) {
			mobilePhone = getIntent().getStringExtra("mobilePhone");
			countryCode = getIntent().getStringExtra("country_code");
			countryId = getIntent().getStringExtra("country_id");
			if (mobilePhone != null) {
				inviteCodeTextView.setText(mobilePhone);
			}
		}

		this.secondsText = this.getResources().getString(R.string.second);

		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once to block repeat taps while a request runs. The callbacks or the
				// timer turn it back on.
				sendButton.setEnabled(false);
				showLoading(getString(R.string.loading));
				sendVerificationCode();
			}
		});
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(inviteCodeEditText.getText().toString())) {
					return;
				}
				verifyCode();
			}
		});
		inviteCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Called on every edit, so the button follows whether the field is empty.
				updateCompleteButton(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The first code is sent automatically by simulating a tap, which also shows loading.
		// Complete then starts disabled.
		sendButton.performClick();
		updateCompleteButton(false);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Cancelling stops onTick and onFinish from updating buttons after the screen is gone.
		countDownTimer.cancel();
		if (completeButton != null) {
			completeButton.setBackgroundResource(0);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus is requested each time the window regains focus, including on return from the
		// image security screen.
		if (hasFocus) {
			if (inviteCodeEditText != null) {
				inviteCodeEditText.setFocusable(true);
				inviteCodeEditText.setFocusableInTouchMode(true);
				inviteCodeEditText.requestFocus();
			}
		}
	}

	/**
	 * true enables the button and sets the resend label. false only disables it and leaves the
	 * label to the countdown.
	 */
	private void updateSendButton(boolean textMonitor) {
		sendButton.setEnabled(textMonitor);
		if (textMonitor) {
			sendButton.setText(R.string.resend_captcha);
		}
	}

	private void updateCompleteButton(boolean textMonitor) {
		if (TextUtils.isEmpty(inviteCodeEditText.getText())) {
			textMonitor = false;
		}
		completeButton.setEnabled(textMonitor);
	}

	/**
	 * 获取图形安全码的返回值
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void stringEventBus(StringEvent stringEvent) {
		// Events with empty values are ignored. Type 18 stores the captcha, repeats the send
		// through the button's click path, and disables Complete again.
		if (stringEvent != null && !TextUtils.isEmpty(stringEvent.value)) {
			switch (stringEvent.type) {
				case 18://绑定手机号码
					captchaCode = stringEvent.value;
					sendButton.performClick();
					updateCompleteButton(false);
					break;
				default:
					break;
			}
		}
	}
}

/*
 * Runs a face-to-face translation screen. After microphone (and, below API 33, storage)
 * permissions, it loads speech settings from the server, checks VIP or trial state, and on Start
 * gains audio focus and starts an O2OTranslation session. Translator callbacks arrive off the main
 * thread and are moved onto it with runOnUiThread or ConversationHandler messages; partial results
 * paint the two panes gray, and final results become TranslationItems in pendingMessages. That
 * list is a playback queue: the head's audio or a network tip plays, and each completion or
 * failure removes it and posts message 2. Exit runs stopTranslation, then message 4, then
 * onTranslationReleased.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.config.ApiUrls;

import app.callback.RequestCallback;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.O2OTranslation;
import com.alvotor.translation.O2OTranslationListener;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.zendatec.sweetalk.personal.NewMessageSetActivity;
import com.zendatec.sweetalk.service.SyncTranslationNotificationService;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;
import com.zendatec.sweetalk.views.RoundProgressBar;
import com.zendatec.sweetalk.widget.MenuEntity;

import app.db.ChatDao;

import app.popup.DialogBuilder;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

import app.country.LocaleResources;

import menu.MenuSheet;

import model.TranslationItem;

import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.chat.ConversationTranslationVipRequest;
import app.chat.FreeTrialConversationRequest;
import app.chat.SpeechConfigRequest;

import app.api.ShareConversationTranslationVipRequest;

import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.NotificationHelper;

/**
 * All state lives in fields shared by the UI listeners, the translator callbacks and
 * ConversationHandler. Anything that touches views or the queue runs on the main thread, which is
 * why background callbacks post before acting.
 */
public class ConversationTalkActivity extends BaseActivity {
	/**
	 * True from the moment playAudioFile or playRawResource hands data to the player until
	 * releaseMediaPlayer or a failed start clears it; in quiet mode the translator's isPlaying
	 * callback returns this value.
	 */
	public boolean mediaPlaying = false;

	/**
	 * Shows the mm:ss call timer written by timerRunnable; it is visible only in quiet mode.
	 */
	public ASWTextView callTimeText;

	/**
	 * Fills colors, a fresh lower-case UUID session id and the language pair. An empty source
	 * falls back to the device locale and an empty target to the source, so with nothing stored
	 * and an English locale both become en and Start shows the same-language dialog. Both codes
	 * are normalized before setFromLang and setToLang write the fields and views, so initViews
	 * must already have run.
	 */
	private void initData() {
		grayColor = ContextCompat.getColor(this, R.color.GrayColor);
		textColor = ContextCompat.getColor(this, R.color.TextColor);
		normalColor = ContextCompat.getColor(this, R.color.NormalColor);
		sessionId = UUID.randomUUID().toString().toLowerCase();
		toLangCode = APP.getCurrentActivity.getToLang();
		fromLangCode = APP.getCurrentActivity.getFromLang();
		String locale = LocaleResources.getCurrentLocale();
		if (TextUtils.isEmpty(fromLangCode))
			fromLangCode = locale;
		if (TextUtils.isEmpty(toLangCode))
			toLangCode = fromLangCode;
		fromLangCode = LocaleResources.normalizeLocale(fromLangCode);
		toLangCode = LocaleResources.normalizeLocale(toLangCode);
		setFromLang(fromLangCode);
		setToLang(toLangCode);
	}

	/**
	 * Binds every view field; it must run before initListeners and initData, which use these
	 * fields without null checks.
	 */
	private void initViews() {
		micIcon = findViewById(R.id.micIV);
		micBgView = findViewById(R.id.micBgIV);
		micLayout = findViewById(R.id.micLL);

		quietEnvironmentText = findViewById(R.id.quietEnvironmentTV);
		// quietMode starts true, so the quiet tab starts selected.
		quietEnvironmentText.setSelected(true);
		noisyEnvironmentText = findViewById(R.id.noisyEnvironmentTV);
		micLoadingIcon = findViewById(R.id.micLoadingIV);
		trialTimeBuyText = findViewById(R.id.trialTimeBuyTV);
		fromLangTranslatingText = findViewById(R.id.fromLangTranslatingTV);
		fromLangSelectIcon = findViewById(R.id.fromLangSelectIV);
		toLangSelectIcon = findViewById(R.id.toLangSelectIV);

		// Tints mutated copies of the two arrow drawables so the tint does not spread to other
		// views sharing the same drawable state; an IllegalArgumentException is swallowed and the
		// arrows keep their original color.
		try {
			int defaultColor = ContextCompat.getColor(this, R.color.TextColor);
			Drawable fromD = fromLangSelectIcon.getDrawable();
			if (fromD != null)
				DrawableCompat.setTint(
						DrawableCompat.wrap(fromD.mutate()), defaultColor);
			Drawable toD = toLangSelectIcon.getDrawable();
			if (toD != null)
				DrawableCompat.setTint(
						DrawableCompat.wrap(toD.mutate()), defaultColor);
		} catch (IllegalArgumentException e) {
		}

		saveSuccessLayout = findViewById(R.id.saveSuccessLL);
		saveSuccessButton = findViewById(R.id.saveSuccessBtn);
		savingLayout = findViewById(R.id.savingLL);
		deleteSuccessLayout = findViewById(R.id.deleteSuccessLL);
		deleteSuccessButton = findViewById(R.id.deleteSuccessBtn);
		deleteLayout = findViewById(R.id.deleteLL);
		deleteButton = findViewById(R.id.deleteBtn);
		saveButton = findViewById(R.id.saveBtn);
		exitLayout = findViewById(R.id.exitLL);
		submitExitButton = findViewById(R.id.submitExitBtn);
		cancelExitButton = findViewById(R.id.cancelExitBtn);
		freeTrialLayout = findViewById(R.id.freeTrialLL);
		freeTrialContentText = findViewById(R.id.freeTrialContentTV);
		freeTrialButton = findViewById(R.id.freeTrialBtn);

		speakerLayout = findViewById(R.id.speakerRL);
		speakerIcon = findViewById(R.id.speakerIV);
		speakerText = findViewById(R.id.speakerTV);
		vipButton = findViewById(R.id.vipBtn);
		startButton = findViewById(R.id.startBtn);
		loadingLayout = findViewById(R.id.loadingLL);
		langLayout = findViewById(R.id.langLL);
		connectLangLayout = findViewById(R.id.connectLangLL);
		callTimeText = findViewById(R.id.callTimeTV);
		backImageView = findViewById(R.id.backImageView);
		rightImageView = findViewById(R.id.rightImageView);
		middleTextView = findViewById(R.id.middleTextView);

		speakFromLangText = findViewById(R.id.speakFromLangTV);
		speakToLangText = findViewById(R.id.speakToLangTV);

		progressBar = findViewById(R.id.roundProgressBar);
		progressBar
				.setCricleColor(ContextCompat.getColor(this, R.color.LineDarkColor));
		progressBar
				.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
		progressBar.setAnimateDuration(1500);
		progressBar.setRoundWidth(ScreenUtils.dpToPx(1.0F));
		// The tag doubles as a running flag for the looping progress animation, 0 stopped and 1
		// running; startProgress, progressRunnable and stopProgress cast it to int, so it must
		// hold an Integer before any of them run.
		progressBar.setTag(0);

		exchangeIcon = findViewById(R.id.exchangeIV);
		translationScroll = findViewById(R.id.translationSV);
		resultScroll = findViewById(R.id.resultSV);
		resultText = findViewById(R.id.resultTV);
		translationText = findViewById(R.id.translationTV);
		hangupLayout = findViewById(R.id.hangupRL);
		hangupLayout.setSelected(false);

		connectView = findViewById(R.id.connectView);
		disconnectView = findViewById(R.id.disconnectView);

		fromLangLayout = findViewById(R.id.fromLangLL);
		toLangLayout = findViewById(R.id.toLangLL);

		fromLangIcon = findViewById(R.id.fromLangIV);
		meAvatarView = findViewById(R.id.meAvatarIV);
		meAvatarView.setImageUrl(ApiUrls.getAvatarUrl(APP
				.getInstance().getAvatar()));
		toLangIcon = findViewById(R.id.toLangIV);
		fromLangText = findViewById(R.id.fromLangTV);
		toLangText = findViewById(R.id.toLangTV);
	}

	/**
	 * Wires every control. Most exit paths, including hang-up, dialogs and onBackAction, go
	 * through backImageView.performClick, so the exit checks live in one place.
	 */
	private void initListeners() {
		// hold to talk
		micLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press-and-hold talk button for noisy mode. A new press is ignored while
				// micSessionActive is still true from the previous press, because releaseRunnable
				// clears it only handPauseSeconds after the finger lifts; with the default 1.5
				// that is 1500 ms.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// down event
					if (micSessionActive) {
						return true;
					} else {
						micBgView.setVisibility(View.VISIBLE);
					}

					micSessionActive = true;
					pressingMic = true;
					fromLangTranslatingText
							.setText(R.string.listening);
					fromLangTranslatingText.setVisibility(View.VISIBLE);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						| event.getAction() == MotionEvent.ACTION_UP) {
					// up event
					if (!pressingMic) {
						// An up or cancel without an accepted press only clears the spinner.
						hideMicLoading();
						return true;
					} else {
						showMicLoading();
					}

					pressingMic = false;
					micBgView.setVisibility(View.GONE);
					fromLangTranslatingText.setText("");

					resetMicScale();
					// Restarting releaseRunnable means only the last lift counts: the session ends
					// handPauseSeconds later, 1.5 giving 1500 ms.
					handler.removeCallbacks(releaseRunnable);
					handler.postDelayed(releaseRunnable,
							(long) (handPauseSeconds * 1000.0));
					// Message 1 starts the queue if idle; in noisy mode addTranslation only queues
					// while the finger is down, so results gathered during the press start playing
					// here.
					handler.removeMessages(1);
					handler.sendEmptyMessage(1);
				}
				return true;
			}
		});

		// Switching to quiet mode shows the call timer and slides the mic button down by 80 dp
		// over 250 ms, then hides it. It is hidden on both end and cancel so an interrupted
		// animation cannot leave it visible. A tap on the already active tab does nothing.
		quietEnvironmentText.setOnClickListener(v -> {
			if (quietMode)
				return;
			quietMode = true;
			callTimeText.setVisibility(View.VISIBLE);
			quietEnvironmentText.setSelected(true);
			noisyEnvironmentText.setSelected(false);

			quietEnvironmentText.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));
			noisyEnvironmentText.setTextColor(ContextCompat.getColor(this, R.color.BlackColor));

			RelativeLayout.LayoutParams micLayoutParams = (RelativeLayout.LayoutParams) micLayout
					.getLayoutParams();
			// Each frame writes the new top margin into the view's own layout params object and
			// requests layout, so no setLayoutParams call is needed.
			ValueAnimator valueAnimator = ValueAnimator.ofInt(0, ScreenUtils.dpToPx(80.0F));
			valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			valueAnimator
					.addUpdateListener(animation -> {
						micLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
						micLayout.requestLayout();
					});
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(@NonNull Animator animation) {
				}

				@Override
				public void onAnimationEnd(@NonNull Animator animation) {
					micLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(@NonNull Animator animation) {
					micLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(@NonNull Animator animation) {
				}
			});
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(250);
			animatorSet.playTogether(valueAnimator);
			animatorSet.start();
		});
		// Switching to noisy mode hides the timer, clears the status text, makes the mic button
		// visible first and slides it back from 80 dp to 0 so the press-and-hold control can be
		// used.
		noisyEnvironmentText.setOnClickListener(v -> {
			if (!quietMode)
				return;
			quietMode = false;
			callTimeText.setVisibility(View.INVISIBLE);
			quietEnvironmentText.setSelected(false);
			noisyEnvironmentText.setSelected(true);

			quietEnvironmentText.setTextColor(ContextCompat.getColor(this, R.color.BlackColor));
			noisyEnvironmentText.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));

			fromLangTranslatingText.setText("");
			micLayout.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams micLayoutParams = (RelativeLayout.LayoutParams) micLayout
					.getLayoutParams();
			ValueAnimator valueAnimator = ValueAnimator.ofInt(ScreenUtils.dpToPx(80.0F), 0);
			valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			valueAnimator
					.addUpdateListener(animation -> {
						micLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
						micLayout.requestLayout();
					});

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(250);
			animatorSet.playTogether(valueAnimator);
			animatorSet.start();
		});
		trialTimeBuyText.setOnClickListener(view -> openVipPage());

		exchangeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping languagesSwapped changes how showConversationItem and translating fill
				// the panes later; the texts already on screen are exchanged now so both panes
				// match the new order at once.
				languagesSwapped = !languagesSwapped;
				String result = resultText.getText().toString();
				String translation = translationText.getText().toString();
				resultText.setText(translation);
				translationText.setText(result);
			}
		});
		saveSuccessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves after a save. Below API 34 the fade is set per call; from API 34 onCreate
				// registers it once with overrideActivityTransition.
				finish();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		});

		cancelExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While exiting, the confirmation cannot be dismissed, since stopTranslation is
				// already running.
				if (exiting)
					return;
				exitLayout.setVisibility(View.GONE);
			}
		});
		submitExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (exiting)
					return;
				// Confirmed exit: exiting makes the queue and media callbacks stop reacting, the
				// translator is stopped, and the session started in startTranslation is ended with
				// the same sessionId and the same 3 passed there.
				exiting = true;
				stopTranslation();
				APP.getInstance().endSession(sessionId, 3);
			}
		});

		deleteSuccessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discarding only swaps panels: the header returns and the delete-success panel
				// appears, whose button finishes the activity.
				backImageView.setVisibility(View.VISIBLE);
				rightImageView.setVisibility(View.VISIBLE);
				middleTextView.setVisibility(View.VISIBLE);
				connectLangLayout.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				deleteSuccessLayout.setVisibility(View.VISIBLE);
			}
		});
		saveButton.setOnClickListener(new SendClickListener(this));

		freeTrialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share title, description and a customer-specific URL go into a bundle under
				// "data", and the bundle itself goes into the intent under the same key for
				// ShareVIPActivity.
				ShareDataEntity shareData = new ShareDataEntity();
				shareData.title = getString(R.string.share_app_title);
				shareData.description = getString(R.string.share_app_introduction);
				shareData.url = ApiUrls.getShareUrl(
						APP.getInstance().getCustId());
				Intent intent = new Intent();
				intent.setClass(ConversationTalkActivity.this,
						ShareVIPActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("data", shareData);
				intent.putExtra("data", bundle);
				startActivity(intent);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		});

		speakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state means speech output is off. Turning it off tells the
				// translator to disable TTS, stops current audio and drops the queue head;
				// playNext and tts keep discarding audio entries while it stays selected.
				if (speakerLayout.isSelected()) {
					speakerLayout.setSelected(false);
					speakerIcon.setSelected(false);
					speakerText.setText(R.string.turn_on_speaker);
					if (translator != null)
						translator.SetIsDisableTTS(false);
				} else {
					speakerLayout.setSelected(true);
					speakerIcon.setSelected(true);
					speakerText.setText(R.string.turn_off_speaker);
					if (translator != null)
						translator.SetIsDisableTTS(true);
					releaseMediaPlayer();
					finishCurrentAndPlayNext();
				}
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start is refused when both codes match ignoring case, e.g. en and EN. Otherwise
				// the button stays disabled until startTranslation fails or finishes its first
				// connection, so repeated taps are ignored meanwhile.
				if (fromLangCode.equalsIgnoreCase(toLangCode)) {
					showSameLanguageDialog();
				} else {
					startButton.setEnabled(false);
					requestAudioFocus();
				}
			}
		});
		vipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVipPage();
			}
		});
		rightImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a one-item menu; the 211 passed to MenuSheet.show is the same value
				// intEventBus matches to open TranslationRecordActivity.
				ArrayList<MenuEntity> menuList = new ArrayList<>();
				MenuEntity menuItem1 = new MenuEntity();
				menuItem1.textColor = ContextCompat.getColor(ConversationTalkActivity.this, R.color.TextColor);
				menuItem1.text = getString(R.string.translation_record);
				menuList.add(menuItem1);
				MenuSheet.show(ConversationTalkActivity.this, 211, menuList);
			}
		});
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible save-success panel finishes through its button; during an exit nothing
				// happens; once connected the exit confirmation appears instead of leaving; before
				// connecting it exits at once through stopTranslation, which leads to message 4
				// and onTranslationReleased.
				if (saveSuccessLayout.getVisibility() == View.VISIBLE) {
					saveSuccessButton.performClick();
					return;
				}

				if (exiting)
					return;
				if (connectView != null
						&& connectView.getVisibility() == View.VISIBLE) {
					exitLayout.setVisibility(View.VISIBLE);
					return;
				}

				exiting = true;
				stopTranslation();
			}
		});
		// Hang-up reuses the back logic, so both share the same exit checks.
		hangupLayout.setOnClickListener(view -> backImageView.performClick());

		fromLangLayout.setOnClickListener(view -> {
			// Opens the language picker with code 4001 for the source side; dictionaryEventBus
			// treats 4002, used below for the target side, as target and any other type as source.
			Intent intent = new Intent(ConversationTalkActivity.this, TranslationLanguageActivity.class);
			intent.putExtra("code", 4001);
			intent.putExtra("is_all_enable", true);
			startActivity(intent);
		});
		toLangLayout.setOnClickListener(view -> {
			Intent intent = new Intent(ConversationTalkActivity.this, TranslationLanguageActivity.class);
			intent.putExtra("code", 4002);
			intent.putExtra("is_all_enable", true);
			startActivity(intent);
		});
	}

	/**
	 * Handles a ProtocolVersion event. Only when the server offered a trial (trialState above 0)
	 * does it show loading and claim the share reward with up to 3 attempts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void shareEventBus(ProtocolVersion event) {
		if (event == null)
			return;
		if (trialState > 0) {
			showLoading(getString(R.string.loading));
			requestShareReward(3);
		}
	}

	/**
	 * Any MessageEvent ends the conversation by pressing the confirmed-exit button, which both
	 * stops the translator and ends the session.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void accountDisableEventBus(MessageEvent event) {
		if (event == null)
			return;
		if (submitExitButton != null)
			submitExitButton.performClick();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void dictionaryEventBus(ProfileItem itemEvent) {
		// Applies a picked language: empty codes are ignored, the code is stored app-wide and
		// shown here. The destroyed check keeps a late event away from released views.
		if (itemEvent != null && !isActivityDestroyed()) {
			String code = itemEvent.name;
			if (TextUtils.isEmpty(code))
				return;
			if (itemEvent.type == 4002) {
				APP.getCurrentActivity.setToLang(code);
				setToLang(code);
			} else {
				APP.getCurrentActivity.setFromLang(code);
				setFromLang(code);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType intEvent) {
		if (intEvent == null)
			return;

		if (intEvent.minor == 210) {

		} else if (intEvent.minor == 205) {
			checkPermissions();
		} else if (intEvent.minor == 211) {
			if (intEvent.major == 0) {
				Intent intent = new Intent(this, TranslationRecordActivity.class);
				intent.putExtra("type_id", 1);
				startActivity(intent);
			}
		} else if (intEvent.minor == 184) {
			// 184 is the vip_event_code openVipPage passes to WebViewActivity. With major 1 the
			// trial counter is zeroed and VIP is cached 600 s ahead, so checkVip skips the server
			// for ten minutes; if the trial panel was up while the countdown showed, translation
			// resumes through requestAudioFocus.
			if (intEvent.major == 1) {
				remainingTrialSeconds = 0;
				APP.pendingState = 1;
				APP.getCurrentActivity.setVipCheckTime(ScreenUtils.getCurrentTimeSeconds() + 600);
				APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
				showLanguageSelect();
				if (freeTrialLayout != null
						&& freeTrialLayout.getVisibility() == View.VISIBLE) {
					freeTrialLayout.setVisibility(View.GONE);
					if (trialTimeBuyText != null && trialTimeBuyText.getVisibility() == View.VISIBLE) {
						requestAudioFocus();
					}
				}

				if (trialTimeBuyText != null && trialTimeBuyText.getVisibility() == View.VISIBLE) {
					hideTrialTime();
				}
			}
		} else if (intEvent.minor == 154) {
			// Major 1 cancels a pending disconnect tip and restarts its 5-second throttle; any
			// other major schedules the tip 3 s later, so a reconnect within that window plays
			// nothing.
			if (intEvent.major == 1) {
				cancelNetworkDisconnectTip();
			} else {
				scheduleNetworkDisconnectTip();
			}
		}
	}

	/**
	 * Keeps audio routing in step with a Bluetooth headset. A headset connection only starts SCO;
	 * routing moves to Bluetooth when the SCO update reports connected, and back to the
	 * speakerphone when SCO drops or the headset disconnects. bluetoothScoOn mirrors the SCO link
	 * for the volume keys and the isPlaying answer.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
					bluetoothScoOn = true;
					audioManager.setBluetoothScoOn(true);
					audioManager.setSpeakerphoneOn(false);
				} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState) {
					bluetoothScoOn = false;
					// The speaker is restored only if SCO routing was on, so a disconnected update
					// while already on the speaker changes nothing.
					if (audioManager.isBluetoothScoOn()) {
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(true);
					}
				}
			} else if (action.equalsIgnoreCase(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothHeadset.STATE_DISCONNECTED:
						bluetoothScoOn = false;
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						audioManager.setSpeakerphoneOn(true);
						break;
					case BluetoothHeadset.STATE_CONNECTED:
						audioManager.startBluetoothSco();
						break;
				}
			}
		}
	}

	/**
	 * Random per-screen id from initData, passed to startSession and endSession.
	 */
	public String sessionId;
	public MediaPlayer mediaPlayer;

	public String fromLangCode;
	public String toLangCode;
	public int grayColor;
	public int textColor;
	public int normalColor;
	public RoundedImageView meAvatarView;
	public ASWButton vipButton;
	public ASWButton startButton;
	public ASWButton freeTrialButton;
	public View loadingLayout;
	public View langLayout;
	public View fromLangLayout, toLangLayout;
	public MaskImageView fromLangIcon, toLangIcon;
	public ASWTextView fromLangText, toLangText;
	public View connectLangLayout;
	/**
	 * isFree value from the server; above 0 it enables the free-trial button and the share reward
	 * request.
	 */
	public int trialState = 0;
	public ChatDao chatRecordStore = new ChatDao();

	public ImageView micIcon;
	public RoundedImageView micBgView;
	public View micLayout;
	public View freeTrialLayout;
	public View saveSuccessLayout;
	public View saveSuccessButton;
	public View savingLayout;
	public View deleteSuccessLayout;
	public View deleteSuccessButton;
	public View deleteLayout;
	public View deleteButton;
	public View saveButton;
	public View exitLayout;
	public View submitExitButton;
	public View cancelExitButton;
	public ASWTextView freeTrialContentText;

	public ASWTextView quietEnvironmentText;
	public ASWTextView noisyEnvironmentText;
	public ASWTextView trialTimeBuyText;
	public ASWImageView rightImageView;
	public ASWImageView backImageView;
	public ASWTextView middleTextView;
	public ASWTextView speakFromLangText;
	public ASWTextView speakToLangText;
	public RoundProgressBar progressBar;

	/**
	 * Every final result in arrival order; playback does not remove from it, so it keeps the whole
	 * conversation and is handed out through getAllMessages.
	 */
	public ArrayList<TranslationItem> allMessages = new ArrayList<>();
	/**
	 * Lazily built maps from language prefix to tip sound resource, keyed "network_disconnect" and
	 * "network_unstable".
	 */
	public HashMap<String, HashMap<String, Integer>> ttsCodeCache = new HashMap<>();
	public ASWImageView exchangeIcon;
	public ScrollView translationScroll;
	public ScrollView resultScroll;

	public boolean debugMode = false;
	public boolean useBluetooth = true;
	public boolean bluetoothScoOn = false;
	public boolean languagesSwapped = false;

	public boolean audioFocusLost = false;
	public boolean pendingPermissionReturn = false;
	public boolean pendingSettingsReturn = false;
	public boolean audioFocusDelayed = false;
	/**
	 * Playback queue. The head is the item playing or waiting for its audio; audioPath is a file
	 * path, a one-character tip token ("1" unstable, "3" disconnect), or still unset until tts
	 * supplies it.
	 */
	public ArrayList<TranslationItem> pendingMessages = new ArrayList<>();
	/**
	 * True while the queue is being worked; message 1 starts it only when false, and playNext or
	 * message 2 clears it when nothing can play.
	 */
	public boolean processingQueue = false;
	/**
	 * Set on exit or destroy; playNext, tts and the media callbacks stop acting, and
	 * onTranslationReleased finishes the exit only when it is set.
	 */
	public boolean exiting = false;
	/**
	 * True between a successful start and the translator's stop or release; playNext plays nothing
	 * while false.
	 */
	public boolean recognizing = false;
	public ImageView micLoadingIcon;
	/**
	 * Only the first successful start switches to the connected layout and starts the session.
	 */
	public boolean firstConnect = true;

	/**
	 * Server-tuned values, defaulted here and overwritten in loadSettings before
	 * configureTranslator copies them into the translator.
	 */
	public int networkTimeoutSeconds = 5;
	public int networkTimeoutVolume = 50;
	public int ttsNetworkTimeout = 10;
	public int ttsCompanyIndex = 0;

	public O2OTranslation translator;

	public AudioManager audioManager;

	@TargetApi(Build.VERSION_CODES.O)
	public AudioFocusRequest audioFocusRequest;

	public ASWTextView resultText;
	public ASWTextView translationText;

	public RelativeLayout hangupLayout;
	public View connectView;
	public View disconnectView;

	public ImageView fromLangSelectIcon;
	public ImageView toLangSelectIcon;

	public ASWTextView fromLangTranslatingText;

	public ASWTextView speakerText;
	public ASWImageView speakerIcon;
	public RelativeLayout speakerLayout;
	/**
	 * Speech keys, region, endpoint and proxy, filled by loadSettings and passed to Init and
	 * SetProxy in startTranslation.
	 */
	public String gregionKey, regionKey, region, serviceEndpoint;
	public String proxyServer, proxyUser, proxyPassword;
	public int proxyPort;

	/**
	 * Latest partial texts per side; translating compares their lengths to choose which
	 * translation to show, and speech clears them when the queue is empty.
	 */
	public String sourceRecognizedText, sourceTranslatedText;
	public String targetRecognizedText, targetTranslatedText;

	/**
	 * Seconds stamp of the last tip played or cancelled; the tip runnables stay silent within 5 s
	 * of it.
	 */
	public int lastNetworkTipTime = 0;

	public int maxVolume = 60;
	public int minVolume = 40;
	public int stopVolume = 50;

	/**
	 * Seconds and volume thresholds; configureTranslator converts seconds to milliseconds, e.g.
	 * 1.5 to 1500.
	 */
	public double pauseSeconds = 1.5;
	public double handPauseSeconds = 1.5;
	public double recognizingSeconds = 1.5;
	public double pauseMaxSeconds = 1.5;
	public double confidence = 0.5;
	public int gainVolumeFactor = 0;
	public double minConfidence = 0.6;
	public double likePercent = 0.8;

	/**
	 * Enables early text returns in the translator; when false the tts callback is ignored.
	 */
	public boolean firstReturnTextEnabled = true;

	public String freeTrialTitle;
	/**
	 * Trial seconds left; timerRunnable counts it down while above 0.
	 */
	public int remainingTrialSeconds = 0;
	/**
	 * Quiet mode listens continuously; noisy mode uses the press-and-hold button.
	 */
	public boolean quietMode = true;
	/**
	 * Spans from an accepted mic press to releaseRunnable and blocks new presses meanwhile.
	 */
	public boolean micSessionActive = false;
	/**
	 * True only while the finger is on the mic button.
	 */
	public boolean pressingMic = false;

	/**
	 * Millisecond stamp limiting volume updates to one per 100 ms.
	 */
	public long lastVolumeTime = 0L;

	public MsgReceiver msgReceiver;
	public ActivityResultLauncher<Intent> resultLauncher;

	/**
	 * Background task handle shared through the static accessors; onDestroy cancels it if still
	 * running.
	 */
	public Future<?> cacheFuture = null;

	/**
	 * Starts the spinner and fetches speech config for "conversation". On success it stops
	 * playback, copies every server value into the fields, pushes them into the translator if one
	 * exists, then runs checkVip, which either shows the language picker or queries VIP state. The
	 * activity comes back as o and a destroyed one drops the reply.
	 */
	public void loadSettings() {
		startProgress();
		SpeechConfigRequest request = new SpeechConfigRequest("", "",
				"conversation");
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(
				ConversationTalkActivity.this, request)
				.setPriority(0),
				new RequestCallback() {

					@Override
					public void onSuccess(Object o, ApiResponse apiResponse, boolean b,
							String s) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							SpeechConfigRequest settingsRequest = (SpeechConfigRequest) apiResponse;
							if (settingsRequest != null
									&& settingsRequest.code == ApiResponse.CODE_SUCCESS) {
								stopPlayback();

								activity.region = settingsRequest.region;
								activity.gregionKey = settingsRequest.gregionKey;
								activity.regionKey = settingsRequest.regionKey;
								activity.proxyServer = settingsRequest.proxyServer;
								activity.proxyUser = settingsRequest.proxyUser;
								activity.proxyPassword = settingsRequest.proxyPwd;
								activity.proxyPort = settingsRequest.proxyPort;
								activity.serviceEndpoint = settingsRequest.location;
								activity.confidence = settingsRequest.confidence;
								activity.gainVolumeFactor = settingsRequest.gainFactor;
								activity.minConfidence = settingsRequest.minConfidence;
								activity.likePercent = settingsRequest.likePercent;

								activity.maxVolume = settingsRequest.maxVolume;
								activity.minVolume = settingsRequest.minVolume;
								activity.stopVolume = settingsRequest.stopVolume;

								activity.recognizingSeconds = settingsRequest.recognizingSecond;
								activity.pauseSeconds = settingsRequest.pauseSecond;
								activity.handPauseSeconds = settingsRequest.handPauseSecond;
								activity.pauseMaxSeconds = settingsRequest.pauseMaxSecond;

								activity.ttsNetworkTimeout = settingsRequest.ttsTimeout;
								activity.ttsCompanyIndex = settingsRequest.ttsIndex;
								activity.networkTimeoutSeconds = settingsRequest.speechTimeout;
								activity.networkTimeoutVolume = settingsRequest.speechTimeoutVolume;

								// A no-op before the first Start, because the translator is
								// created lazily in initTranslator, which configures it again
								// then.
								activity.configureTranslator();
								checkVip();
							} else {
								// Codes 2007 and 2001 stop here. Any other reply, and every
								// failure, reloads after 3 s with no retry limit while the activity
								// is alive; onDestroy removes a pending reload with the handler's
								// other callbacks.
								if (settingsRequest != null
										&& (settingsRequest.code == ApiResponse.CODE_ERROR_MESSAGE
										|| settingsRequest.code == ApiResponse.CODE_DIALOG)) {

								} else {
									activity.handler.postDelayed(() -> activity.loadSettings(), 3000);
								}
							}
						}
					}

					@Override
					public void onProgress(Object o, long l, long l1, String s) {

					}

					@Override
					public void onFailure(Object o, boolean b, String s, String s1) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							activity.handler.postDelayed(() -> activity.loadSettings(), 3000);
						}
					}
				});
	}

	/**
	 * Views come first, then listeners and data, which both read the view fields. The result
	 * launcher is registered here because activity-result registration must happen before the
	 * activity starts. checkPermissions then drives the rest: permissions, settings, VIP check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 34 the open and close fades are registered once here; older versions call
		// overridePendingTransition at each start or finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN,
					R.anim.fade_out, 0);
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0,
					R.anim.fade_in);
		}

		setContentView(R.layout.activity_face2_face_talk2);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, windowInsets) -> applyWindowInsets(v, windowInsets));

		// Global flag; onDestroy sets it back to true.
		APP.isForeground = false;

		resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::onSettingsResult);
		initViews();
		initListeners();

		initData();

		// The guard avoids a second registration, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		checkPermissions();
	}

	/**
	 * Resumes after a trip to settings: the permission flag re-runs checkPermissions, the
	 * notification flag retries the sync service, and a translator stopped by focus loss starts
	 * again. Each flag is cleared before acting, so it runs once even though onSettingsResult can
	 * also see pendingPermissionReturn.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// back from the app permission settings
		if (pendingPermissionReturn) {
			pendingPermissionReturn = false;
			checkPermissions();
		}
		// back from the notification settings
		if (pendingSettingsReturn) {
			pendingSettingsReturn = false;
			startSyncNotificationService();
		}
		if (!recognizing && translator != null && audioFocusLost) {
			startTranslation();
		}
	}

	/**
	 * Pads the root by the system bar insets and returns the insets unconsumed so children still
	 * receive them.
	 */
	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
		Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
		return windowInsets;
	}

	/**
	 * Result of the app-details settings screen; whichever of this and onResume runs first clears
	 * the flag and re-checks, so each return checks once.
	 */
	private void onSettingsResult(ActivityResult result) {
		if (pendingPermissionReturn) {
			pendingPermissionReturn = false;
			checkPermissions();
		}
	}

	/**
	 * Stores the code and refreshes the source name and flag; it does not normalize, so picked
	 * codes from dictionaryEventBus are used as given.
	 */
	public void setFromLang(String language) {
		fromLangCode = language;
		fromLangText.setText(LocaleResources.getLocaleNameRes(language));
		fromLangIcon.setImageResource(LocaleResources.getFlagResByLocale(language));
	}

	public void setToLang(String language) {
		toLangCode = language;
		toLangText.setText(LocaleResources.getLocaleNameRes(language));
		toLangIcon.setImageResource(LocaleResources.getFlagResByLocale(language));
	}

	/**
	 * Routes the base activity's back action through the on-screen back button's exit logic.
	 */
	@Override
	public void onBackAction() {
		if (backImageView != null)
			backImageView.performClick();
	}

	/**
	 * Tears down in order: playback and the background future, audio routing back to normal, the
	 * sync service via ACTION_STOP_SERVICE, global flags, focus, requests under requestTag, the
	 * translator, every queued handler callback and message (settings reloads, timers, tips), the
	 * receiver and the event bus. exiting is set before the translator closes so late media and
	 * tts callbacks are ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
		if (cacheFuture != null && !cacheFuture.isDone()) {
			cacheFuture.cancel(true);
		}

		if (audioManager != null) {
			if (audioManager.isBluetoothScoOn()) {
				audioManager.setBluetoothScoOn(false);
			}
			audioManager.stopBluetoothSco();
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		Intent stopIntent = new Intent(ConversationTalkActivity.this,
				SyncTranslationNotificationService.class);
		stopIntent.setAction("ACTION_STOP_SERVICE");
		startService(stopIntent);

		APP.inCallScreen = false;
		APP.isForeground = true;

		exiting = true;
		abandonAudioFocus();

		RequestManager.getInstance().cancelTarget(requestTag);
		if (translator != null)
			translator.Close();

		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		// stopTranslation may already have unregistered the receiver and nulled the field;
		// unregistering twice would throw.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}

		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys adjust the stream in use: the Bluetooth SCO stream while bluetoothScoOn,
		// otherwise the voice-call stream, with the system volume UI, and the event is consumed.
		// Other keys, or any key before audioManager exists, get the default handling.
		AudioManager manager = audioManager;
		if (manager == null) {
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
				return super.onKeyDown(keyCode, event);
			}
			if (bluetoothScoOn) {
				manager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			} else {
				manager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			}
			return true;
		}
		if (bluetoothScoOn) {
			manager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else {
			manager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// checkPermissions runs again only when every requested permission was granted, moving on
		// to the next missing permission or to loading settings. An empty result, a shorter grant
		// array or any denial opens the denied dialog for that request code.
		if (permissions.length != 0 && grantResults.length >= permissions.length) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					showPermissionDeniedDialog(requestCode);
					return;
				}
			}
			checkPermissions();
			return;
		}
		showPermissionDeniedDialog(requestCode);
	}

	/**
	 * Each variant offers Settings, which sets pendingPermissionReturn and opens the app details
	 * page through resultLauncher, or Cancel, which exits through the back button. Other request
	 * codes show nothing.
	 */
	private void showPermissionDeniedDialog(int requestCode) {
		if (requestCode == ScreenUtils.REQUEST_CODE_RECORD_AUDIO) {
			String content = getString(R.string.apply_microphone_permission_content);
			DialogBuilder.getInstance().show(
					this,
					getString(R.string.apply_microphone_permission),
					content,
					getString(R.string.cancel), 0,
					getString(R.string.setting),
					0,
					new DialogBuilder.DialogListener() {
						@Override
						public void onClick(int which) {
							if (which == 1) {
								pendingPermissionReturn = true;
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								resultLauncher.launch(intent);
							} else {
								backImageView.performClick();
							}
						}
					});
		} else if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) {
			String content = getString(R.string.apply_storage_permission_content);
			DialogBuilder.getInstance().show(
					this,
					getString(R.string.apply_storage_permission),
					content,
					getString(R.string.cancel), 0,
					getString(R.string.setting),
					0,
					new DialogBuilder.DialogListener() {
						@Override
						public void onClick(int which) {
							if (which == 1) {
								pendingPermissionReturn = true;
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								resultLauncher.launch(intent);
							} else {
								backImageView.performClick();
							}
						}
					});
		}
	}

	/**
	 * Puts flags and names on the two connected-screen labels. setCompoundDrawables draws nothing
	 * without bounds, so each flag gets an explicit 20 by 16 dp box; a missing drawable leaves the
	 * label's previous one.
	 */
	public final void updateLanguageLabels() {
		Drawable fromLangDrawable = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(fromLangCode));
		if (fromLangDrawable != null) {
			fromLangDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20.0F),
					ScreenUtils.dpToPx(16.0F));
			speakFromLangText.setCompoundDrawables(fromLangDrawable, null,
					null, null);
		}
		speakFromLangText.setText(LocaleResources.getLocaleNameRes(fromLangCode));
		Drawable toLangDrawable = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(toLangCode));
		if (toLangDrawable != null) {
			toLangDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20.0F),
					ScreenUtils.dpToPx(16.0F));
			speakToLangText.setCompoundDrawables(toLangDrawable, null, null,
					null);
		}
		speakToLangText.setText(LocaleResources.getLocaleNameRes(toLangCode));
	}

	/**
	 * Setup entry point, re-run after each grant or return from settings; the audio manager and
	 * receiver setup are guarded, so repeats are harmless. The first microphone request shows an
	 * explanation and stores that it did; later ones go straight to the system prompt. Each
	 * missing permission returns early, and only with all granted do the sync service and
	 * loadSettings start.
	 */
	private void checkPermissions() {
		initAudioManager();
		registerBluetoothReceiver();
		int sdkVersion = Build.VERSION.SDK_INT;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (!APP.setCurrentActivity.isRequestAudioPermission()) {
				DialogBuilder.getInstance().show(
						ConversationTalkActivity.this,
						getString(R.string.apply_microphone_permission),
						getString(R.string.apply_microphone_permission_content),
						getString(R.string.cancel), 0,
						getString(R.string.continues),
						0,
						new DialogBuilder.DialogListener() {
							@Override
							public void onClick(int which) {
								if (which == 1) {
									APP.setCurrentActivity.setRequestAudioPermission(true);

									ActivityCompat.requestPermissions(
											ConversationTalkActivity.this,
											new String[]{Manifest.permission.RECORD_AUDIO},
											ScreenUtils.REQUEST_CODE_RECORD_AUDIO);
								} else {
									backImageView.performClick();
								}
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.RECORD_AUDIO},
						ScreenUtils.REQUEST_CODE_RECORD_AUDIO);
			}
			return;
		}

		// Storage is asked for only below API 33, with the same explain-once pattern.
		if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (!APP.setCurrentActivity.isRequestStoragePermission()) {
					DialogBuilder.getInstance().show(
							ConversationTalkActivity.this,
							getString(R.string.apply_storage_permission),
							getString(R.string.apply_storage_permission_content),
							getString(R.string.cancel), 0,
							getString(R.string.continues),
							0,
							new DialogBuilder.DialogListener() {
								@Override
								public void onClick(int which) {
									if (which == 1) {
										APP.setCurrentActivity.setRequestStoragePermission(true);
										ActivityCompat.requestPermissions(
												ConversationTalkActivity.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
														Manifest.permission.READ_EXTERNAL_STORAGE},
												ScreenUtils.REQUEST_CODE_STORAGE);
									} else {
										backImageView.performClick();
									}
								}
							});
				} else {
					ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
							ScreenUtils.REQUEST_CODE_STORAGE);
				}
				return;
			}
		}

		startSyncNotificationService();

		loadSettings();
	}

	/**
	 * Starts the foreground sync service only when the setting is on, notifications are allowed
	 * and the "sweetalk_translation_message" channel is enabled; otherwise it returns silently.
	 */
	private void startSyncNotificationService() {
		if (!APP.getCurrentActivity.isSyncTranslationOn())
			return;
		if (!NotificationHelper.areNotificationsEnabled(this)
				|| !NotificationHelper.isChannelEnabled(this, "sweetalk_translation_message"))
			return;

		Intent intent = new Intent(ConversationTalkActivity.this,
				SyncTranslationNotificationService.class);
		intent.putExtra("call_type", 7);
		startForegroundService(intent);
	}

	/**
	 * Offers the message settings; pendingSettingsReturn makes onResume retry the service on
	 * return.
	 */
	private void showSyncNotificationOffDialog() {
		String msg = getString(R.string.synchronize_translation_off_translation_not_work);

		DialogBuilder.getInstance().show(
				ConversationTalkActivity.this,
				null,
				msg,
				getString(R.string.cancel), 0,
				getString(R.string.setting),
				0,
				new DialogBuilder.DialogListener() {
					@Override
					public void onClick(int which) {
						if (which == 1) {
							pendingSettingsReturn = true;
							Intent intent = new Intent(
									ConversationTalkActivity.this,
									NewMessageSetActivity.class);
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Asks for voice-communication focus, with the listener run on handler, the main thread.
	 * Granted starts translation at once; failed re-enables Start and shows a dialog whose button
	 * exits; delayed only records audioFocusDelayed and waits for the listener. Without an audio
	 * manager it only re-enables Start.
	 */
	private void requestAudioFocus() {
		if (audioManager == null) {
			startButton.setEnabled(true);
			return;
		}

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
				.build();
		audioFocusRequest = new AudioFocusRequest.Builder(
				AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(false)
				.setWillPauseWhenDucked(false)
				.setOnAudioFocusChangeListener(audioFocusListener, handler)
				.build();
		int res = audioManager.requestAudioFocus(audioFocusRequest);
		if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			audioFocusDelayed = false;
			startButton.setEnabled(true);
			DialogBuilder.getInstance().show(
					ConversationTalkActivity.this,
					null,
					getString(R.string.microphone_cannot_translation),
					null,
					0,
					getString(R.string.confirm),
					0,
					new DialogBuilder.DialogListener() {
						@Override
						public void onClick(int which) {
							backImageView.performClick();
						}
					});
		} else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocusDelayed = false;
			audioFocusLost = false;
			startTranslation();
		} else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
			audioFocusDelayed = true;
		}
	}

	/**
	 * Gain starts translation; loss or transient loss stops the translator without exiting and
	 * marks audioFocusLost, which onResume uses to restart. Other changes, such as ducking, are
	 * ignored.
	 */
	public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocusLost = false;
				if (audioFocusDelayed) {
					audioFocusDelayed = false;
				}
				startTranslation();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
					| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (translator != null) {
					translator.Stop(false);
				}
				audioFocusLost = true;
			}
		}
	};

	/**
	 * Ticks counted by timerRunnable; startTimer does not reset it, so the display continues
	 * across restarts.
	 */
	public int elapsedSeconds;

	/**
	 * On code 2000 it stores trial seconds, title and isFree. A VIP caches expire and check times
	 * 600 s ahead so checkVip skips the server meanwhile; otherwise the state itself, 0 or -1, is
	 * stored, which is always past and forces a query next time. VIP or remaining trial opens the
	 * language picker, else the trial panel. Codes 2007 and 2001 stop; any other reply or failure
	 * asks again at once, with no delay or limit.
	 */
	public void loadVipState() {
		ConversationTranslationVipRequest request = new ConversationTranslationVipRequest();
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(
				ConversationTalkActivity.this, request)
				.setPriority(0),
				new RequestCallback() {

					@Override
					public void onSuccess(Object o, ApiResponse apiResponse, boolean b,
							String s) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							ConversationTranslationVipRequest vipRequest = (ConversationTranslationVipRequest) apiResponse;
							if (vipRequest != null
									&& vipRequest.code == 2000) {
								int vipState = vipRequest.isVip;
								// Negative states collapse to -1, keeping the stored value below
								// any current time.
								if (vipState < 0) {
									vipState = -1;
								}
								remainingTrialSeconds = vipRequest.trialTime;
								freeTrialTitle = vipRequest.freeTitle;
								trialState = vipRequest.isFree;
								if (vipState > 0) {
									APP.getCurrentActivity.setVipExpireTime(
											ScreenUtils.getCurrentTimeSeconds() + 60 * 10);
									APP.getCurrentActivity.setVipCheckTime(
											ScreenUtils.getCurrentTimeSeconds() + 60 * 10);
								} else {
									APP.getCurrentActivity.setVipExpireTime(vipState);
									APP.getCurrentActivity.setVipCheckTime(vipState);
								}
								if (vipState > 0) {
									activity.showLanguageSelect();
								} else if (remainingTrialSeconds > 0) {
									activity.showLanguageSelect();
								} else {
									activity.showFreeTrial(vipState);
								}
							} else {
								if (vipRequest != null
										&& (vipRequest.code == 2007
										|| vipRequest.code == 2001)) {

								} else {
									activity.loadVipState();
								}
							}
						}
					}

					@Override
					public void onProgress(Object o, long l, long l1, String s) {

					}

					@Override
					public void onFailure(Object o, boolean b, String s, String s1) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							activity.loadVipState();
						}
					}
				});
	}

	/**
	 * Ticks each second on handler. It shows elapsed time, e.g. 75 s as "01:15"; while trial
	 * seconds remain it counts them down, reports 10 s of use whenever the remainder is a multiple
	 * of 10, and shows the countdown below one hour. Reaching 0 with the countdown visible ends
	 * the trial and stops rescheduling; otherwise it posts itself again.
	 */
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds++;
			int m = elapsedSeconds / 60;
			int s = elapsedSeconds % 60;
			StringBuilder builder = new StringBuilder();
			builder.append(String.format(Locale.US, "%02d", m))
					.append(":")
					.append(String.format(Locale.US, "%02d", s));
			callTimeText.setText(builder.toString());
			if (remainingTrialSeconds > 0) {
				remainingTrialSeconds--;
				// Example: going from 3601 to 3600 reports usage but does not show the countdown
				// yet, since 3600 is not below 3600; at 3599 it appears.
				if (remainingTrialSeconds % 10 == 0) {
					reportTrialUsage(3, 10);
				}
				if (remainingTrialSeconds < 60 * 60) {
					showTrialTime();
				}

				if (remainingTrialSeconds <= 0 && trialTimeBuyText.getVisibility() == View.VISIBLE) {
					onTrialExpired();
				} else {
					handler.postDelayed(timerRunnable, 1000);
				}
			} else {
				handler.postDelayed(timerRunnable, 1000);
			}
		}
	};

	private void stopTimer() {
		handler.removeCallbacks(timerRunnable);
	}

	private void startTimer() {
		// Removing first leaves a single pending tick, since both startTranslation and the
		// translator's start callback call this.
		stopTimer();
		handler.postDelayed(timerRunnable, 1000);
	}

	public Object lock = new Object();

	/**
	 * Claims the share reward with retryCount attempts counting down; at 0 the spinner hides and
	 * it gives up. Success refreshes the trial fields, opens the language picker and, if the trial
	 * panel was up with the countdown visible, hides it and resumes translation through
	 * requestAudioFocus. Codes 2007 and 2001 stop without retry. It is sent with submitUrl rather
	 * than submitTarget(requestTag, ...).
	 */
	private void requestShareReward(int retryCount) {
		if (retryCount <= 0) {
			hideLoading();
			return;
		}
		ShareConversationTranslationVipRequest request = new ShareConversationTranslationVipRequest();
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(
				ConversationTalkActivity.this, request)
				.setPriority(0),
				new RequestCallback() {
					@Override
					public void onSuccess(Object o, ApiResponse apiResponse, boolean b,
								  String s) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							ShareConversationTranslationVipRequest shareRequest = (ShareConversationTranslationVipRequest) apiResponse;
							if (shareRequest != null
									&& shareRequest.code == 2000) {
								hideLoading();
								remainingTrialSeconds = shareRequest.trialTime;
								freeTrialTitle = shareRequest.freeTitle;
								trialState = shareRequest.isFree;
								showLanguageSelect();
								if (freeTrialLayout != null
										&& freeTrialLayout.getVisibility() == View.VISIBLE) {
									freeTrialLayout.setVisibility(View.GONE);
									if (trialTimeBuyText != null
											&& trialTimeBuyText.getVisibility() == View.VISIBLE) {
										requestAudioFocus();
									}
								}
								if (trialTimeBuyText != null
										&& trialTimeBuyText.getVisibility() == View.VISIBLE) {
									hideTrialTime();
								}
							} else {
								if (shareRequest != null
										&& (shareRequest.code == 2007
										|| shareRequest.code == 2001)) {
									hideLoading();
								} else {
									activity.requestShareReward(retryCount - 1);
								}
							}
						}
					}

					@Override
					public void onProgress(Object o, long l, long l1, String s) {

					}

					@Override
					public void onFailure(Object o, boolean b, String s, String s1) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							activity.requestShareReward(retryCount - 1);
						}
					}
				});
	}

	/**
	 * Reports seconds of trial use, trying up to retryCount times on failure or an unexpected
	 * code; 2000, 2007 and 2001 end it. timerRunnable passes 3 and 10, so one report makes at most
	 * three requests.
	 */
	private void reportTrialUsage(int retryCount, int seconds) {
		if (retryCount <= 0)
			return;
		FreeTrialConversationRequest request = new FreeTrialConversationRequest(seconds);
		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(
				ConversationTalkActivity.this, request)
				.setPriority(0),
				new RequestCallback() {
					@Override
					public void onSuccess(Object o, ApiResponse apiResponse, boolean b,
								  String s) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							FreeTrialConversationRequest freeTrialRequest = (FreeTrialConversationRequest) apiResponse;
							if (freeTrialRequest != null
									&& freeTrialRequest.code == 2000) {

							} else {
								if (freeTrialRequest != null
										&& (freeTrialRequest.code == 2007
										|| freeTrialRequest.code == 2001)) {

								} else {
									activity.reportTrialUsage(retryCount - 1, seconds);
								}
							}
						}
					}

					@Override
					public void onProgress(Object o, long l, long l1, String s) {

					}

					@Override
					public void onFailure(Object o, boolean b, String s, String s1) {
						if (o instanceof ConversationTalkActivity) {
							ConversationTalkActivity activity = (ConversationTalkActivity) o;
							if (activity.isActivityDestroyed())
								return;
							activity.reportTrialUsage(retryCount - 1, seconds);
						}
					}
				});
	}

	/**
	 * True when any output is Bluetooth A2DP or SCO; initAudioManager uses it to choose SCO or the
	 * speakerphone, and audioManager must already be set.
	 */
	private boolean hasBluetoothDevice() {
		AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		if (audioDevices == null) {
			return false;
		}
		for (AudioDeviceInfo deviceInfo : audioDevices) {
			int type = deviceInfo.getType();
			if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
					|| type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Main-thread dispatcher for the queue and translator results; the no-argument constructor
	 * binds it to the looper of the thread building the activity. It holds the activity weakly so
	 * a pending message cannot keep a finished one alive. Codes: 1 starts an idle queue, 2
	 * advances it, 4 reports the translator released, 5 carries a final TranslationItem.
	 */
	public static class ConversationHandler extends Handler {
		public final WeakReference<ConversationTalkActivity> activityRef;

		public ConversationHandler(ConversationTalkActivity activity) {
			super();
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			ConversationTalkActivity activity = activityRef.get();
			if (activity == null)
				return;
			if (msg.what == 1) {
				// start playing the queue if idle
				if (!activity.processingQueue) {
					activity.processingQueue = true;
					activity.playNext();
				}
			} else if (msg.what == 2) {
				// continue with the next queued item
				if (activity.pendingMessages.size() > 0) {
					activity.playNext();
				} else {
					activity.processingQueue = false;
				}
			} else if (msg.what == 4) {
				activity.onTranslationReleased();
			} else if (msg.what == 5) {
				// Message 5 comes from the translation callback. A result with both texts is added
				// with direction 2 when its language is the current source, else 0; an empty half
				// instead schedules noResultRunnable in 2 s, which clears the panes if nothing is
				// queued.
				TranslationItem item = (TranslationItem) msg.obj;
				if (item == null)
					return;
				activity.cancelNetworkUnstableTip();
				if (item.isMe) {
					if (!TextUtils.isEmpty(item.content) && !TextUtils.isEmpty(item.translation)) {
						if (item.fromLang.equalsIgnoreCase(activity.fromLangCode)) {
							activity.addTranslation(item.isMe, item.content, item.translation, item.fromLang,
									item.toLang, item.audioPath, item.id, 2);
						} else {
							activity.addTranslation(item.isMe, item.content, item.translation, item.fromLang,
									item.toLang, item.audioPath, item.id, 0);
						}
					} else {
						activity.handler.removeCallbacks(activity.noResultRunnable);
						activity.handler.postDelayed(activity.noResultRunnable, 2000L);
					}
				}
			}
		}
	}

	public ConversationHandler handler = new ConversationHandler(this);
	/**
	 * Restarts the progress animation every animateDuration ms (1500) while the tag is 1;
	 * stopProgress sets 0 and the next run ends the loop.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if ((int) progressBar.getTag() == 0) {
				return;
			}
			progressBar.setProgress(0);
			progressBar.setProgress(1);
			handler.postDelayed(progressRunnable,
					progressBar.getAnimateDuration());
		}
	};
	/**
	 * Runs handPauseSeconds after a mic release: hides the spinner and ends the session so a new
	 * press is accepted.
	 */
	public Runnable releaseRunnable = new Runnable() {
		@Override
		public void run() {
			hideMicLoading();
			if (!micSessionActive) {
				return;
			}
			micSessionActive = false;
		}
	};
	public Runnable noResultRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingMessages.size() == 0) {
				setResultText("", false);
				setTranslationText("", false);
			}
		}
	};

	/**
	 * Queues the disconnect token "3" at most once per 5 s, only into an empty queue and only
	 * while speech output is on, then advances the queue. Example: last tip at 100 s and now 104
	 * s, nothing happens; at 106 s it queues.
	 */
	public Runnable networkDisconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (ScreenUtils.getCurrentTimeSeconds() - lastNetworkTipTime > 5) {
				lastNetworkTipTime = ScreenUtils.getCurrentTimeSeconds();
				if (pendingMessages.size() == 0 && !speakerLayout.isSelected()) {
					TranslationItem item = new TranslationItem();
					item.audioPath = "3";
					pendingMessages.add(item);
					handler.removeMessages(2);
					handler.sendEmptyMessage(2);
				}
			}
		}
	};
	/**
	 * Same throttle and conditions with token "1"; postNetworkUnstableTip runs it at once on
	 * translator network or service errors.
	 */
	public Runnable networkUnstableRunnable = new Runnable() {
		@Override
		public void run() {
			if (ScreenUtils.getCurrentTimeSeconds() - lastNetworkTipTime > 5) {
				lastNetworkTipTime = ScreenUtils.getCurrentTimeSeconds();
				if (pendingMessages.size() == 0 && !speakerLayout.isSelected()) {
					TranslationItem item = new TranslationItem();
					item.audioPath = "1";
					pendingMessages.add(item);
					handler.removeMessages(2);
					handler.sendEmptyMessage(2);
				}
			}
		}
	};

	/**
	 * Plays the head when not exiting, the mic is not held and recognition runs; otherwise it
	 * clears processingQueue so message 1 can restart. Tip tokens play a raw resource in the
	 * source language; other one-character tokens are dropped. With speech output off the head is
	 * discarded. If the head's file is not ready it returns with processingQueue still true, and
	 * tts plays it when the path arrives.
	 */
	private void playNext() {
		if (!exiting && !pressingMic
				&& pendingMessages.size() != 0
				&& recognizing) {
			String path = pendingMessages.get(0).audioPath;
			// single character entries are network tips, not audio files
			if (path != null && path.length() == 1) {
				if (path.equalsIgnoreCase("1")) {
					playRawResource(getNetworkUnstableRes(fromLangCode));
				} else if (path.equalsIgnoreCase("3")) {
					playRawResource(getNetworkDisconnectRes(fromLangCode));
				} else {
					pendingMessages.remove(0);
					handler.removeMessages(2);
					handler.sendEmptyMessage(2);
				}
			} else {
				if (speakerLayout.isSelected()) {
					finishCurrentAndPlayNext();
					return;
				}
				if (!FileUtils2.isNonEmptyFile(path)) {
					return;
				}
				playAudioFile(path);
			}
			return;
		}
		processingQueue = false;
	}

	private void showSameLanguageDialog() {
		// Only informs; its button closes it with no further action.
		DialogBuilder.getInstance().show(ConversationTalkActivity.this, null,
				getString(R.string.cannot_speak_same_language), null, 0,
				getString(R.string.i_know), 0,
				new DialogBuilder.DialogListener() {
					@Override
					public void onClick(int which) {
					}
				});
	}

	/**
	 * Joins every queued item into the two pane texts, space-separated. Direction 0 puts the
	 * translation first and the recognized text second; any other direction the reverse. Example:
	 * items (2, "hi"/"hola") and (0, "bien"/"fine") give "hi fine" and "hola bien".
	 */
	public final String[] buildConversationTexts() {
		String resultStr = "";
		String translationStr = "";
		for (TranslationItem item : pendingMessages) {
			if (!TextUtils.isEmpty(resultStr))
				resultStr += " ";
			if (!TextUtils.isEmpty(translationStr))
				translationStr += " ";

			if (item.direction == 0) {
				resultStr += item.translation;
				translationStr += item.content;
			} else {
				resultStr += item.content;
				translationStr += item.translation;
			}
		}

		String[] result = new String[]{
				resultStr,
				translationStr
		};
		return result;
	}

	/**
	 * Shows a new final item after the queued history in normal colors. Without swap the first
	 * string feeds the result pane; with languagesSwapped the two strings and the item's halves
	 * are exchanged. An empty first string means no history, so only the item is shown.
	 */
	private void showConversationItem(TranslationItem item) {
		String[] strArray = buildConversationTexts();
		if (languagesSwapped) {
			if (item.direction == 0) {
				if (!TextUtils.isEmpty(strArray[0])) {
					setResultText(strArray[1] + " " + item.content, false);
					setTranslationText(strArray[0] + " " + item.translation, false);
				} else {
					setResultText(item.content, false);
					setTranslationText(item.translation, false);
				}
			} else {
				if (!TextUtils.isEmpty(strArray[0])) {
					setResultText(strArray[1] + " " + item.translation, false);
					setTranslationText(strArray[0] + " " + item.content, false);
				} else {
					setResultText(item.translation, false);
					setTranslationText(item.content, false);
				}
			}
		} else {
			if (item.direction == 0) {
				if (!TextUtils.isEmpty(strArray[0])) {
					setResultText(strArray[0] + " " + item.translation, false);
					setTranslationText(strArray[1] + " " + item.content, false);
				} else {
					setResultText(item.translation, false);
					setTranslationText(item.content, false);
				}
			} else {
				if (!TextUtils.isEmpty(strArray[0])) {
					setResultText(strArray[0] + " " + item.content, false);
					setTranslationText(strArray[1] + " " + item.translation, false);
				} else {
					setResultText(item.content, false);
					setTranslationText(item.translation, false);
				}
			}
		}
	}

	public final void addTranslation(boolean isMe, String message, String translation, String language,
					String targetLanguage, String filePath, long originalMessageId,
					int messageType) {
		// Trims the recognized text, records a copy in allMessages, renders it with the queue,
		// then enqueues it. Rendering must come before the add, or buildConversationTexts would
		// include the item twice. Message 1 kicks playback in quiet mode or when the mic is not
		// held; in noisy mode while pressed, the release does it.
		message = message.trim();

		TranslationItem historyItem = new TranslationItem();
		historyItem.content = message;
		historyItem.translation = translation;
		historyItem.fromLang = language;
		historyItem.toLang = targetLanguage;
		historyItem.direction = messageType;
		allMessages.add(historyItem);

		TranslationItem item = new TranslationItem();
		item.id = originalMessageId;
		item.isMe = isMe;
		item.audioPath = filePath;
		item.translation = translation;
		item.content = message;
		item.direction = messageType;
		item.fromLang = language;
		item.toLang = targetLanguage;

		showConversationItem(item);

		pendingMessages.add(item);
		if (quietMode || !pressingMic) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs the unstable tip right away, replacing any pending one.
	 */
	private void postNetworkUnstableTip() {
		handler.removeCallbacks(networkUnstableRunnable);
		handler.post(networkUnstableRunnable);
	}

	/**
	 * Delays the disconnect tip 3 s; a reconnect event within that time cancels it.
	 */
	private void scheduleNetworkDisconnectTip() {
		handler.removeCallbacks(networkDisconnectRunnable);
		handler.postDelayed(networkDisconnectRunnable, 3000);
	}

	/**
	 * Creates the translator once, but re-initializes it with normalized codes and the server keys
	 * on every call, so a language change applies on the next start. A failed Start shows a notice
	 * and re-enables Start. The first success switches to the connected layout, kicks the queue
	 * and starts the session with sessionId; later calls, e.g. after focus loss, only restart
	 * recognition and the timer.
	 */
	private void startTranslation() {
		initTranslator();

		translator.Init(LocaleResources.normalizeLocale(fromLangCode),
				LocaleResources.normalizeLocale(toLangCode),
				gregionKey, regionKey, region, serviceEndpoint,
				false);

		translator.SetProxy(proxyServer, proxyPort, proxyUser, proxyPassword);
		if (!translator.Start()) {
			DialogBuilder.getInstance().show(
					ConversationTalkActivity.this,
					null,
					getString(R.string.microphone_cannot_translation),
					null,
					0,
					getString(R.string.confirm),
					0,
					new DialogBuilder.DialogListener() {
						@Override
						public void onClick(int which) {
						}
					});
			startButton.setEnabled(true);
			return;
		}
		startTimer();
		recognizing = true;

		if (firstConnect) {
			firstConnect = false;
			disconnectView.setVisibility(View.GONE);
			backImageView.setVisibility(View.GONE);
			rightImageView.setVisibility(View.GONE);
			middleTextView.setVisibility(View.GONE);
			connectView.setVisibility(View.VISIBLE);
			connectLangLayout.setVisibility(View.VISIBLE);

			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
			updateLanguageLabels();
			APP.getInstance().startSession("0", sessionId, "", 3);

			startButton.setEnabled(true);
		}
	}

	/**
	 * Both cancels also stamp lastNetworkTipTime, so another tip within 5 s is suppressed.
	 */
	private void cancelNetworkDisconnectTip() {
		lastNetworkTipTime = ScreenUtils.getCurrentTimeSeconds();
		handler.removeCallbacks(networkDisconnectRunnable);
	}

	private void cancelNetworkUnstableTip() {
		lastNetworkTipTime = ScreenUtils.getCurrentTimeSeconds();
		handler.removeCallbacks(networkUnstableRunnable);
	}

	/**
	 * Builds the translator and its listener once. Most callbacks move to the main thread with
	 * runOnUiThread before touching views or the queue; translation instead posts message 5.
	 */
	private void initTranslator() {
		if (translator == null) {
			translator = new O2OTranslation(getApplicationContext(), new O2OTranslationListener() {

				@Override
				public void recordFile(String fileName) {

				}

				@Override
				public boolean isPlaying() {
					// False while exiting or on Bluetooth SCO; in quiet mode whether audio is
					// playing, in noisy mode whether no mic session is active.
					if (!exiting && !bluetoothScoOn) {
						if (quietMode)
							return mediaPlaying;
						return !micSessionActive;
					}
					return false;
				}

				@Override
				public void speechEnd() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (quietMode) {
								fromLangTranslatingText
										.setText(R.string.listening);
								fromLangTranslatingText.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				@Override
				public void networkTimeout() {
					postNetworkUnstableTip();
				}

				@Override
				public void networkError() {
					postNetworkUnstableTip();
				}

				@Override
				public void start() {
					// Recognition has restarted: flag, timer and queue resume.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recognizing = true;
							startTimer();
							handler.removeMessages(1);
							handler.sendEmptyMessage(1);
						}
					});
				}

				@Override
				public void notClear(double score) {

				}

				@Override
				public void speech(double rl) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With nothing queued a new utterance starts with empty panes and
							// cleared partial texts, so the length comparisons in translating
							// start fresh.
							if (pendingMessages.size() == 0) {
								setResultText("", false);
								setTranslationText("", false);
								targetRecognizedText = "";
								sourceRecognizedText = "";
								sourceTranslatedText = "";
								targetTranslatedText = "";
							}

							// display translating message
							if (quietMode) {
								fromLangTranslatingText
										.setText(R.string.translating);
								fromLangTranslatingText
										.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				@Override
				public void serviceError() {
					postNetworkUnstableTip();
				}

				@Override
				public void tts(String text, long id) {
					// Delivers the audio file for result id. The path is stored on the matching
					// queued item but plays at once only if that item is the head; otherwise
					// playNext picks it up later. Speech output off discards the head, and a held
					// mic in noisy mode pauses the queue until release.
					if (!firstReturnTextEnabled)
						return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isActivityDestroyed())
								return;
							if (exiting
									|| pendingMessages.size() == 0
									|| !recognizing)
								return;
							cancelNetworkUnstableTip();

							// find item
							for (TranslationItem item : pendingMessages) {
								if (id == item.id) {
									item.audioPath = text;
									break;
								}
							}
							TranslationItem firstItem = pendingMessages.get(0);
							if (id != firstItem.id) {
								return;
							}

							if (speakerLayout.isSelected()) {
								// speaker turned off
								finishCurrentAndPlayNext();
								return;
							}
							if (!quietMode && pressingMic) {
								processingQueue = false;
								return;
							}
							playAudioFile(text);
						}
					});
				}

				@Override
				public void volume(double score) {
					// Drops updates closer than 100 ms apart before leaving the callback thread.
					if (ScreenUtils.getCurrentTimeMillis()
							- lastVolumeTime < 100L) {
						return;
					}
					lastVolumeTime = ScreenUtils.getCurrentTimeMillis();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Noisy mode pulses the mic; quiet mode shows listening again when
							// idle and the status is hidden.
							if (!quietMode) {
								animateMicVolume(score);
							}
							if (!mediaPlaying && quietMode
									&& fromLangTranslatingText
									.getVisibility() != View.VISIBLE) {
								fromLangTranslatingText
										.setText(R.string.listening);
								fromLangTranslatingText
										.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				@Override
				public void translation(long id, String recognizedText,
										String translatedText, String language,
										String nativeLanguage, double rl, String filePath) {
					// Final result, built on the callback thread and handed over as message 5 so
					// the queue is only touched on the main thread; direction is 2 for the current
					// source language, otherwise 0.
					TranslationItem item = new TranslationItem();
					item.id = id;
					item.audioPath = filePath;
					item.translation = translatedText;
					item.content = recognizedText;
					item.fromLang = language;
					item.toLang = nativeLanguage;
					item.direction = language.equalsIgnoreCase(fromLangCode) ? 2 : 0;
					item.isMe = true;
					Message msg = handler.obtainMessage();
					msg.obj = item;
					msg.what = 5;
					handler.sendMessage(msg);
				}

				@Override
				public void translating(String recognizedText, String translatedText,
										String language, String nativeLanguage, double rl) {
					// Partial results, shown gray. Quiet mode ignores them while audio is queued
					// and starts from blank history; noisy mode prefixes the queued history. Each
					// side's recognized text fills its own pane, and a side's translation fills
					// the other pane only when longer than that pane's recognized text, e.g. a
					// 12-character source translation replaces an 8-character target transcript
					// but not a 15-character one.
					if (TextUtils.isEmpty(recognizedText) || TextUtils.isEmpty(translatedText))
						return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelNetworkUnstableTip();
							String translationHistory;
							String resultHistory;
							if (quietMode) {
								if (pendingMessages.size() > 0) {
									return;
								}
								translationHistory = "";
								resultHistory = "";
							} else {
								String[] strArray = buildConversationTexts();
								resultHistory = strArray[0];
								translationHistory = strArray[1];
							}

							// A partial result means speech is heard, so a pending clear from an
							// empty final result is cancelled.
							handler.removeCallbacks(noResultRunnable);

							if (language.equalsIgnoreCase(fromLangCode)) {
								sourceRecognizedText = recognizedText;
								sourceTranslatedText = translatedText;
								if (languagesSwapped) {
									if (TextUtils.isEmpty(targetRecognizedText)
											|| sourceTranslatedText.length() > targetRecognizedText.length()) {
										if (TextUtils.isEmpty(translationHistory)) {
											setResultText(translatedText, true);
										} else {
											setResultText(translationHistory + " " + translatedText, true);
										}
									}
									if (TextUtils.isEmpty(resultHistory)) {
										setTranslationText(recognizedText, true);
									} else {
										setTranslationText(resultHistory + " " + recognizedText, true);
									}
								} else {
									if (TextUtils.isEmpty(resultHistory)) {
										setResultText(recognizedText, true);
									} else {
										setResultText(resultHistory + " " + recognizedText, true);
									}
									if (TextUtils.isEmpty(targetRecognizedText)
											|| sourceTranslatedText.length() > targetRecognizedText.length()) {
										if (TextUtils.isEmpty(translationHistory)) {
											setTranslationText(translatedText, true);
										} else {
											setTranslationText(translationHistory + " " + translatedText, true);
										}
									}
								}
							} else {
								targetRecognizedText = recognizedText;
								targetTranslatedText = translatedText;
								if (languagesSwapped) {
									if (TextUtils.isEmpty(translationHistory)) {
										setResultText(recognizedText, true);
									} else {
										setResultText(translationHistory + " " + recognizedText, true);
									}
									if (TextUtils.isEmpty(sourceRecognizedText)
											|| targetTranslatedText.length() > sourceRecognizedText.length()) {
										if (TextUtils.isEmpty(resultHistory)) {
											setTranslationText(translatedText, true);
										} else {
											setTranslationText(resultHistory + " " + translatedText, true);
										}
									}
								} else {
									if (TextUtils.isEmpty(sourceRecognizedText)
											|| targetTranslatedText.length() > sourceRecognizedText.length()) {
										if (TextUtils.isEmpty(resultHistory)) {
											setResultText(translatedText, true);
										} else {
											setResultText(resultHistory + " " + translatedText, true);
										}
									}
									if (TextUtils.isEmpty(translationHistory)) {
										setTranslationText(recognizedText, true);
									} else {
										setTranslationText(translationHistory + " " + recognizedText, true);
									}
								}
							}
						}
					});
				}

				@Override
				public void release() {
					// The translator has shut down: flag and timer reset on the main thread, and
					// message 4 lets onTranslationReleased finish an exit.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recognizing = false;
							stopTimer();
						}
					});
					handler.sendEmptyMessage(4);
				}

				@Override
				public void stop() {
					// Only resets state; unlike release it sends no message 4.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recognizing = false;
							stopTimer();
						}
					});
				}

			});
			configureTranslator();
		}
	}

	/**
	 * Pushes every tuned value into the translator, converting seconds to milliseconds, e.g.
	 * pauseSeconds 1.5 to 1500. It runs from initTranslator and again after settings load, so the
	 * latest server values apply; a null translator makes it a no-op.
	 */
	private void configureTranslator() {
		O2OTranslation currentTranslator = translator;
		if (currentTranslator != null) {
			currentTranslator.UseMicrosoftService(true);
			translator.SetDebug(debugMode);
			translator.SetIsFastReturn(true);
			translator.SetIsFirstReturnText(firstReturnTextEnabled);
			translator.OpenDualChannel();
			translator.SetOpenTranslating(true);
			translator.SetIsDispalyVolume(false);
			translator.SetSpeechNetworkTimeout(networkTimeoutSeconds);
			translator.SetSpeechNetworkTimeoutVolume(networkTimeoutVolume);
			translator.SetRecognitingMillis((int) (recognizingSeconds * 1000.0));
			translator.SetSpeakPauseMillis((int) (pauseSeconds * 1000.0));
			translator.SetSpeakPauseMaxMillis((int) (pauseMaxSeconds * 1000.0));
			translator.SetMinVolume(minVolume);
			translator.SetMaxVolume(maxVolume);
			translator.SetStopVolume(stopVolume);
			translator.SetConfidence(confidence);
			translator.SetLikePercent(likePercent);
			translator.SetGainVolumeFactor(gainVolumeFactor);
			translator.SetTTSCompanyIndex(ttsCompanyIndex);
			translator.SetTTSNetworkSlowTimeout(ttsNetworkTimeout);
			translator.SetCachePath(APP.getInstance().getTranslationCacheDir().getAbsolutePath());
		}
	}

	/**
	 * Restores the mic icon and stops the spinner on frame 0 so the next start begins at the first
	 * frame.
	 */
	public final void hideMicLoading() {
		micIcon.setImageResource(R.drawable.ic_msg_record_asr_select);
		micLoadingIcon.setVisibility(View.GONE);

		if (micLoadingIcon.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) micLoadingIcon
					.getBackground();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			}
		}
	}

	public final void resetMicScale() {
		micBgView.setScaleX(1.0F);
		micBgView.setScaleY(1.0F);
	}

	/**
	 * Pulses the mic background to 1.4 plus volume/50 over 100 ms, e.g. volume 30 gives 2.0; only
	 * while the button is held.
	 */
	public final void animateMicVolume(double volume) {
		if (!pressingMic)
			return;
		float scaleValue = (float) (volume / 50.0) + 1.4F;
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(micBgView, "scaleX",
				micBgView.getScaleX(), scaleValue);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(micBgView, "scaleY",
				micBgView.getScaleY(), scaleValue);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(scaleX, scaleY);
		animatorSet.setDuration(100);
		animatorSet.start();
	}

	/**
	 * Installs the white spinner animation once as the background, then starts it if not already
	 * running.
	 */
	public final void showMicLoading() {
		micIcon.setImageResource(R.drawable.ic_accept_cellphone_loading);
		micLoadingIcon.setVisibility(View.VISIBLE);

		if (!(micLoadingIcon.getBackground() instanceof AnimationDrawable)) {
			micLoadingIcon
					.setBackgroundResource(R.drawable.loading_white);
		}

		AnimationDrawable animationDrawable = (AnimationDrawable) micLoadingIcon
				.getBackground();
		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}
	}

	/**
	 * Skips when the tag already marks the animation running, so repeated loadSettings retries do
	 * not stack loops.
	 */
	private void startProgress() {
		if ((int) progressBar.getTag() == 1) {
			return;
		}
		progressBar.setTag(1);
		progressBar.setProgress(0);
		progressBar.setProgress(1);
		handler.removeCallbacks(progressRunnable);
		handler.postDelayed(progressRunnable, progressBar.getAnimateDuration());
	}

	/**
	 * A true flag paints grayColor for partial text, false paints normalColor; the scroll is
	 * posted so it runs after the new text is laid out.
	 */
	private void setResultText(String text, boolean isGreenColor) {
		if (isGreenColor) {
			resultText.setTextColor(grayColor);
		} else {
			resultText.setTextColor(normalColor);
		}

		resultText.setText(text);

		resultScroll.post(new Runnable() {
			public void run() {
				resultScroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Same as setResultText, but final text uses textColor.
	 */
	private void setTranslationText(String text, boolean isGreenColor) {
		if (isGreenColor) {
			translationText.setTextColor(grayColor);
		} else {
			translationText.setTextColor(textColor);
		}

		translationText.setText(text);

		translationScroll.post(new Runnable() {
			public void run() {
				translationScroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * A cached VIP expire time still in the future shows the language picker without a request;
	 * otherwise the server is asked.
	 */
	private void checkVip() {
		if (APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils
				.getCurrentTimeSeconds()) {
			showLanguageSelect();
		} else {
			loadVipState();
		}
	}

	private void showLanguageSelect() {
		stopProgress();

		loadingLayout.setVisibility(View.GONE);
		langLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops timer and audio, stops the translator (passing whether exiting), unregisters the
	 * Bluetooth receiver and gives up focus. When exiting with no translator, no release callback
	 * will come, so message 4 is sent here to finish the exit.
	 */
	private void stopTranslation() {
		stopTimer();
		stopPlayback();
		O2OTranslation currentTranslator = translator;
		if (currentTranslator != null) {
			currentTranslator.Stop(exiting);
		}
		MsgReceiver receiver = msgReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			msgReceiver = null;
		}
		abandonAudioFocus();
		audioFocusLost = false;
		recognizing = false;
		if (exiting && translator == null) {
			handler.sendEmptyMessage(4);
		}
	}

	private void openVipPage() {
		Intent intent = new Intent(this, WebViewActivity.class);
		// Opens the VIP page with vip_event_code 184, the value intEventBus handles.
		intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
		intent.putExtra("is_buy_vip", true);
		intent.putExtra("vip_event_code", 184);
		startActivity(intent);
	}

	/**
	 * Finishes an exit. If the connected view never appeared there is nothing to keep, so the
	 * delete-success button finishes the activity; otherwise the exit prompt gives way to the
	 * delete and save panel.
	 */
	private void onTranslationReleased() {
		if (exiting) {
			stopTimer();
			APP.inCallScreen = false;
			if (connectView.getVisibility() != View.VISIBLE) {
				deleteSuccessButton.performClick();
				return;
			}
			exitLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the disconnect tip by the part before the first hyphen, lower-cased: "pt-BR" gives pt
	 * and "ZH-cn" gives zh. Empty codes and languages outside the twenty mapped fall back to
	 * English. The map is built once into ttsCodeCache.
	 */
	private int getNetworkDisconnectRes(String language) {
		if (TextUtils.isEmpty(language)) {
			return R.raw.network_disconnect_en;
		}
		language = language.split("-")[0].toLowerCase();
		if (!ttsCodeCache
				.containsKey("network_disconnect")) {
			HashMap<String, Integer> map = new HashMap<>();
			map.put("zh", R.raw.network_disconnect_zh);
			map.put("en", R.raw.network_disconnect_en);
			map.put("fr", R.raw.network_disconnect_fr);
			map.put("de", R.raw.network_disconnect_de);
			map.put("it", R.raw.network_disconnect_it);
			map.put("ja", R.raw.network_disconnect_ja);
			map.put("ko", R.raw.network_disconnect_ko);
			map.put("pt", R.raw.network_disconnect_pt);
			map.put("ru", R.raw.network_disconnect_ru);
			map.put("es", R.raw.network_disconnect_es);
			map.put("da", R.raw.network_disconnect_da);
			map.put("vi", R.raw.network_disconnect_vi);
			map.put("th", R.raw.network_disconnect_th);
			map.put("ar", R.raw.network_disconnect_ar);
			map.put("fi", R.raw.network_disconnect_fi);
			map.put("nb", R.raw.network_disconnect_nb);
			map.put("sv", R.raw.network_disconnect_sv);
			map.put("pl", R.raw.network_disconnect_pl);
			map.put("hi", R.raw.network_disconnect_hi);
			map.put("nl", R.raw.network_disconnect_nl);

			ttsCodeCache
					.put("network_disconnect",
							map);

		}
		if (ttsCodeCache.get(
				"network_disconnect")
				.containsKey(language)) {
			return ttsCodeCache
					.get("network_disconnect")
					.get(language);
		} else {
			return R.raw.network_disconnect_en;
		}
	}

	/**
	 * Same lookup as getNetworkDisconnectRes, for the unstable tip.
	 */
	private int getNetworkUnstableRes(String language) {
		if (TextUtils.isEmpty(language)) {
			return R.raw.network_unstable_en;
		}
		language = language.split("-")[0].toLowerCase();
		if (!ttsCodeCache
				.containsKey("network_unstable")) {
			HashMap<String, Integer> map = new HashMap<>();
			map.put("zh", R.raw.network_unstable_zh);
			map.put("en", R.raw.network_unstable_en);
			map.put("fr", R.raw.network_unstable_fr);
			map.put("de", R.raw.network_unstable_de);
			map.put("it", R.raw.network_unstable_it);
			map.put("ja", R.raw.network_unstable_ja);
			map.put("ko", R.raw.network_unstable_ko);
			map.put("pt", R.raw.network_unstable_pt);
			map.put("ru", R.raw.network_unstable_ru);
			map.put("es", R.raw.network_unstable_es);
			map.put("da", R.raw.network_unstable_da);
			map.put("vi", R.raw.network_unstable_vi);
			map.put("th", R.raw.network_unstable_th);
			map.put("ar", R.raw.network_unstable_ar);
			map.put("fi", R.raw.network_unstable_fi);
			map.put("nb", R.raw.network_unstable_nb);
			map.put("sv", R.raw.network_unstable_sv);
			map.put("pl", R.raw.network_unstable_pl);
			map.put("hi", R.raw.network_unstable_hi);
			map.put("nl", R.raw.network_unstable_nl);

			ttsCodeCache
					.put("network_unstable",
							map);

		}
		if (ttsCodeCache.get(
				"network_unstable")
				.containsKey(language)) {
			return ttsCodeCache
					.get("network_unstable")
					.get(language);
		} else {
			return R.raw.network_unstable_en;
		}
	}

	private void hideTrialTime() {
		trialTimeBuyText.setVisibility(View.GONE);
	}

	/**
	 * Runs once: sets communication mode, then starts Bluetooth SCO when a Bluetooth output
	 * exists, otherwise turns on the speakerphone; MsgReceiver completes the SCO switch when the
	 * link comes up.
	 */
	private void initAudioManager() {
		if (audioManager != null) {
			return;
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if (useBluetooth && hasBluetoothDevice()) {
			audioManager.startBluetoothSco();
		} else {
			audioManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Registers once while useBluetooth is true; from API 33 an export flag must be given, here
	 * exported.
	 */
	private void registerBluetoothReceiver() {
		if (msgReceiver == null && useBluetooth) {
			msgReceiver = new MsgReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED); // headset connection state
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED); // SCO audio state
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(msgReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(msgReceiver, filter);
			}
		}
	}

	/**
	 * Abandons only a request that was actually built in requestAudioFocus.
	 */
	private void abandonAudioFocus() {
		AudioManager manager = audioManager;
		if (manager == null) {
			return;
		}

		AudioFocusRequest request = audioFocusRequest;
		if (request != null) {
			manager.abandonAudioFocusRequest(request);
		}
	}

	/**
	 * Also marks the queue idle so message 1 can restart it.
	 */
	private void stopPlayback() {
		releaseMediaPlayer();
		processingQueue = false;
	}

	private void stopProgress() {
		progressBar.setTag(0);
	}

	/**
	 * Any failure in setDataSource, prepare or start releases the player and advances the queue,
	 * so one bad file cannot stall it; success leaves the rest to the completion listener, which
	 * releases the player, so each play starts from a new one.
	 */
	private void playAudioFile(String path) {
		initMediaPlayer();
		if (mediaPlayer != null) {
			mediaPlaying = true;
			fromLangTranslatingText.setVisibility(View.INVISIBLE);
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
				return;
			} catch (Exception e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		mediaPlaying = false;
		finishCurrentAndPlayNext();
	}

	/**
	 * Same flow for a raw resource; the descriptor is closed once setDataSource has returned.
	 */
	private void playRawResource(int rawId) {
		initMediaPlayer();
		if (mediaPlayer != null) {
			mediaPlaying = true;
			fromLangTranslatingText.setVisibility(View.INVISIBLE);
			try {
				AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(rawId);
				try {
					mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				} finally {
					assetFileDescriptor.close();
				}
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
				return;
			} catch (Exception e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		mediaPlaying = false;
		finishCurrentAndPlayNext();
	}

	/**
	 * Creates the player with voice-communication attributes so it follows the call routing.
	 * Completion and error release it and advance the queue unless exiting; returning true from
	 * onError keeps the completion listener from also firing.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
					.build();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioAttributes(audioAttributes);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if (exiting)
						return;
					releaseMediaPlayer();
					finishCurrentAndPlayNext();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int error, int status) {
					if (exiting)
						return false;

					releaseMediaPlayer();
					finishCurrentAndPlayNext();
					return true;
				}
			});
		}
	}

	/**
	 * Stops, resets and releases, ignoring any exception; mediaPlaying is cleared either way.
	 */
	private void releaseMediaPlayer() {
		try {
			MediaPlayer player = mediaPlayer;
			if (player != null) {
				player.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}
		mediaPlaying = false;
	}

	public void saveChatRecord(long messageId, String content, String translatedContent,
			String fromLangCode, String toLangCode) {
		// Stores one message as JSON under messageId; translation and to_lang are added only when
		// a translation exists.
		JsonBuilder json = new JsonBuilder();
		try {
			json.putString("content", content);
			json.putString("from_lang", fromLangCode);

			if (!TextUtils.isEmpty(translatedContent)) {
				json.putString("translation", translatedContent);
				json.putString("to_lang", toLangCode);

			}
		} catch (JSONException e) {
		}
		chatRecordStore.saveTranslationMsg(messageId, json.toString());
	}

	/**
	 * Shows the trial panel with nine feature lines. The free-trial button appears only for a
	 * non-VIP with trialState above 0, labelled with the server title or a default.
	 */
	private void showFreeTrial(int vipState) {
		stopProgress();
		freeTrialLayout.setVisibility(View.VISIBLE);

		String leftAction = getString(R.string.video_translation);
		String leftContent = getString(R.string.call_translation);
		String middleAction = getString(R.string.text_speech_translation);
		String middleContent = getString(R.string.dialogue_translation);
		String rightAction = getString(R.string.smart_camera_translation);
		String rightContent = getString(R.string.headphone_translation);
		String langSupport = getString(R.string.support_languages);
		String langContent = getString(R.string.translation_accurate_fast);
		String moreContent = getString(R.string.unlimited_translation);

		freeTrialContentText.setText(leftAction + "\n" + leftContent + "\n"
				+ middleAction + "\n" + middleContent + "\n" + rightAction
				+ "\n" + rightContent + "\n" + langSupport + "\n" + langContent
				+ "\n" + moreContent);

		if (vipState <= 0 && trialState > 0) {
			if (TextUtils.isEmpty(freeTrialTitle)) {
				freeTrialTitle = getString(R.string.free_trial);
			}
			freeTrialButton.setText(freeTrialTitle);
			freeTrialButton.setVisibility(View.VISIBLE);
		} else {
			freeTrialButton.setVisibility(View.GONE);
		}
	}

	private void onTrialExpired() {
		// Ends a trial mid-call: stops translation, restores the header and shows the trial panel
		// as non-VIP.
		stopTranslation();

		fromLangTranslatingText.setText("");

		backImageView.setVisibility(View.VISIBLE);
		rightImageView.setVisibility(View.VISIBLE);
		middleTextView.setVisibility(View.VISIBLE);
		connectLangLayout.setVisibility(View.GONE);

		showFreeTrial(0);
	}

	/**
	 * Formats remaining trial seconds as zero-padded mm:ss, e.g. 125 gives "02:05" and 3599 gives
	 * "59:59".
	 */
	private void updateTrialTimeText() {
		int m = remainingTrialSeconds / 60;
		int s = remainingTrialSeconds - m * 60;
		String mText = "";
		if (m < 10) {
			mText += "0" + m + ":";
		} else {
			mText += m + ":";
		}
		String sText = "";
		if (s < 10) {
			sText = mText + "0" + s;
		} else {
			sText = mText + s;
		}
		trialTimeBuyText.setText(sText);
	}

	private void showTrialTime() {
		if (trialTimeBuyText.getVisibility() != View.VISIBLE) {
			trialTimeBuyText.setVisibility(View.VISIBLE);
		}
		updateTrialTimeText();
	}

	/**
	 * Removes the queue head and deletes its audio file only for paths longer than 2 characters,
	 * so tip tokens such as "1" never reach deleteFile; message 2 is posted in every case to
	 * continue.
	 */
	private void finishCurrentAndPlayNext() {
		if (pendingMessages.size() > 0) {
			String audioPath = pendingMessages.get(0).audioPath;
			if (audioPath != null && (audioPath.length() > 2)) {
				FileUtils2.deleteFile(audioPath);
			}
			pendingMessages.remove(0);
		}
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
	}

    // accessors for the save listener and its runnables
    static ArrayList<TranslationItem> getAllMessages(ConversationTalkActivity a) { return a.allMessages; }
    static ASWImageView getBackImageView(ConversationTalkActivity a) { return a.backImageView; }
    static Future<?> getCacheFuture(ConversationTalkActivity a) { return a.cacheFuture; }
    static ChatDao getChatRecordStore(ConversationTalkActivity a) { return a.chatRecordStore; }
    static View getConnectView(ConversationTalkActivity a) { return a.connectView; }
    static View getDeleteLayout(ConversationTalkActivity a) { return a.deleteLayout; }
    static String getFromLangCode(ConversationTalkActivity a) { return a.fromLangCode; }
    static ASWTextView getMiddleTextView(ConversationTalkActivity a) { return a.middleTextView; }
    static ASWImageView getRightImageView(ConversationTalkActivity a) { return a.rightImageView; }
    static View getSaveSuccessLayout(ConversationTalkActivity a) { return a.saveSuccessLayout; }
    static View getSavingLayout(ConversationTalkActivity a) { return a.savingLayout; }
    static String getToLangCode(ConversationTalkActivity a) { return a.toLangCode; }
    /**
     * Stores the future and returns it; onDestroy cancels it if unfinished.
     */
    static Future<?> setCacheFuture(ConversationTalkActivity a, Future<?> v) { a.cacheFuture = v; return v; }
}

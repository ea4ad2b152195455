/*
 * Runs live two-way speech translation for one conversation, through the phone microphone and
 * speaker or through a connected Bluetooth headset. Setup is a chain of steps: onCreate calls
 * checkPermissions, which leads to startDetectDevice and checkBluetoothDevice. The first connected
 * headset is sent to checkDevice, and the server's answer flows through checkVip or checkVipStatus
 * into onDeviceReady. The start button then calls requestAudioFocus, which reaches
 * startTranslation directly, or through AUDIO_FOCUS messages and ScoReceiver in headset mode. Each
 * recognized sentence goes through addTranslation into ttsQueue and requestTts, then into
 * playQueue as an audio file, and MainHandler messages advance both queues. The isRecording,
 * isDeviceSupported and isExiting flags gate both queues, and every callback returns to the main
 * thread before it touches them.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;

import app.callback.RequestCallback;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.Face2FaceTranslation;
import com.alvotor.translation.Face2FaceTranslationListener;
import com.alvotor.translation.O2OTranslation;
import com.alvotor.translation.O2OTranslationListener;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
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

import app.popup.DialogBuilder;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

import app.country.LocaleResources;

import menu.MenuSheet;

import model.TranslationItem;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.db.ChatDao;

import app.chat.SpeechConfigRequest;
import app.chat.FreeTrialConversationRequest;
import app.chat.ChatAdapter;
import app.chat.ChatMessage;
import app.chat.ConversationTranslationVipRequest;

import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.NotificationHelper;
import app.util.TextUtil;

import app.api.ShareConversationTranslationVipRequest;

/**
 * Nearly all state is held in public mutable fields, which are read and written on the main thread
 * by handler messages, broadcast receivers, request callbacks and listener callbacks. The static
 * accessors at the end expose some of these fields to the save listener.
 */
public class RadioTalkActivity extends BaseActivity {

	/**
	 * Dispatches the message ids used by the activity. A WeakReference lets a message still in the
	 * queue after onDestroy reach a collected activity and be dropped, instead of keeping the
	 * activity reachable.
	 */
	public static class MainHandler extends Handler {
		public final WeakReference<RadioTalkActivity> activityRef;

		public MainHandler(RadioTalkActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity has been garbage-collected, so any late message is ignored.
			RadioTalkActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// The receiver is registered before startBluetoothSco, so the SCO state broadcasts
			// that follow the start request reach it. ScoReceiver re-sends this message one second
			// after a link drop.
			if (msg.what == AUDIO_FOCUS) {
				activity.registerScoReceiver();

				activity.audioManager.startBluetoothSco();
			} else if (msg.what == MSG_ID_RECORDER) {
				if (activity.ttsQueue.size() > 0) {
					activity.requestNextTts();
				} else {
					activity.isTtsRunning = false;
				}

				if (!activity.isPlayRunning) {
					activity.isPlayRunning = true;

					activity.playNext();
				}
			} else if (msg.what == MSG_ID_TTS) {
				if (activity.playQueue.size() > 0) {
					activity.playNext();
				} else {
					activity.isPlayRunning = false;
				}
			} else if (msg.what == RECOVERY_SERVICE_MSG_ID) {
				activity.onServiceReleased();
			}
		}
	}

	/**
	 * Follows the Bluetooth SCO audio link. On a drop it routes audio back to the speaker and
	 * resets the waiting screen if translation has not started yet. Unless audio focus was lost,
	 * it also stops the recognizer and retries SCO after one second through AUDIO_FOCUS. Once the
	 * link connects, audio is routed to SCO and translation starts.
	 */
	public class ScoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// A default of -1 means a missing extra matches neither the disconnected state nor
				// the connected state, so nothing is done.
				int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

				if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == audioState) {
					if (audioManager.isBluetoothScoOn()) {
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(true);
					}

					// connectState is still 1 only before the first successful startTranslation,
					// so a drop at this point puts back the detection screen with the loading
					// ring.
					if (connectState == 1 && loadingTextView != null) {
						stopTimer();

						startLoading();

						bluetoothButton.setVisibility(View.INVISIBLE);

						loadingTextView.setText(R.string.ai_recognition_progress);
						disconnectView.setVisibility(View.VISIBLE);
						connectView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.VISIBLE);
						langLayout.setVisibility(View.GONE);

						backImageView.setVisibility(View.VISIBLE);
						rightImageView.setVisibility(View.VISIBLE);
						middleTextView.setVisibility(View.VISIBLE);
						connectLangLayout.setVisibility(View.GONE);
					}

					// While another app holds audio focus, the link is not retried; the focus
					// listener resumes translation when focus returns.
					if (!isFocusLost) {
						stopPlay();

						if (o2oTranslation != null) {
							o2oTranslation.Stop(isExiting);
						}

						handler.removeMessages(AUDIO_FOCUS);

						/*
						 * static final int SCO_AUDIO_STATE_DISCONNECTED = 0; static
						 * final int SCO_AUDIO_STATE_CONNECTED = 1; static final int
						 * SCO_AUDIO_STATE_CONNECTING = 2; static final int
						 * SCO_AUDIO_STATE_ERROR = -1;
						 */
						if (previousState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
							// Counts drops that come straight from CONNECTING, meaning a failed
							// connect attempt. On the sixth such drop (count 6) the counter resets
							// to 0, playback stops and the no-device screen is shown, with no
							// further retry.
							scoRetryCount++;
							if (scoRetryCount >= 6) {
								scoRetryCount = 0;
								stopPlay();
								showNoDevice();
								return;
							} else {
								handler.sendEmptyMessageDelayed(AUDIO_FOCUS, 1000);
							}
						} else {
							// A drop from an established link is retried after one second without
							// counting toward the limit.
							handler.sendEmptyMessageDelayed(AUDIO_FOCUS, 1000);
						}
					}
				}
				// Removing a pending retry keeps a delayed AUDIO_FOCUS message from restarting SCO
				// after the link is already up.
				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == audioState) {
					handler.removeMessages(AUDIO_FOCUS);

					audioManager.setBluetoothScoOn(true);
					audioManager.setSpeakerphoneOn(false);

					// In headset mode startTranslation skips the gain and microphone-source setup,
					// so the recognizer keeps its own audio source.
					startTranslation();
				}
			}

		}
	}

	/**
	 * Follows the Bluetooth adapter power state and the headset-profile connection state. A newly
	 * connected headset is checked again through checkBluetoothDevice, which ends in checkDevice.
	 * A disconnect clears device support, stops SCO polling and playback, and shows the no-device
	 * screen.
	 */
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// UI即时更新
			if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A default of -1 means a missing extra never equals STATE_OFF.
				int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (bluetoothState == BluetoothAdapter.STATE_OFF) {
					// 系统蓝牙已关闭
					showNoDevice();
				}

			} else if (action.equalsIgnoreCase(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// STATE_DISCONNECTED 0 STATE_CONNECTING 1 STATE_CONNECTED 2
				// STATE_DISCONNECTING 3
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

				// Replaces any no-device text with the progress text before detection runs again.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					loadingTextView.setText(R.string.ai_recognition_progress);

					// 检测可用的通讯设备
					checkBluetoothDevice();
				} else if (state == BluetoothProfile.STATE_DISCONNECTED
						|| state == BluetoothProfile.STATE_DISCONNECTING) {
					// With this flag false, playNext and requestNextTts end their chains, and the
					// network alert runnables stop queueing prompts.
					isDeviceSupported = false;
					handler.removeCallbacks(scoCheckRunnable);

					if (o2oTranslation != null) {
						// In same-language mode the flag that is now false is passed to
						// EnableHeadphoneMonitor, matching what startTranslation set from the same
						// flag.
						if (fromLanguage.equalsIgnoreCase(toLanguage)) {
							o2oTranslation.EnableHeadphoneMonitor(isDeviceSupported);
						}
					}

					stopPlay();
					showNoDevice();
					// Only headset mode has SCO routing to undo; speaker output is restored so any
					// later sound is heard on the phone, and the settings button lets the user
					// pair again.
					if (isHeadsetTranslation) {
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						audioManager.setSpeakerphoneOn(true);

						bluetoothButton.setVisibility(View.VISIBLE);
						loadingTextView.setText(R.string.connect_car_bluetooth_device);
					}
				}
			}
		}

	}

	/**
	 * Registered in onCreate. The result reaches onSettingsResult, which reruns the permission
	 * checks once the app details screen closes.
	 */
	public ActivityResultLauncher<Intent> settingsLauncher;
	public boolean isPlayingSound = false;
	/**
	 * Set from server responses. A value above 0 shows the free-trial button in showFreeTrial and
	 * lets shareEventBus ask the server for share-based VIP time.
	 */
	public int isFree = 0;
	public boolean isHeadsetTranslation = false;

	public String callId;
	public long lastVolumeTime = 0L;
	public boolean isExiting = false;

	public AudioManager audioManager;

	/**
	 * Used in place of gainVolumeFactor when both languages match in phone mode.
	 */
	public int sameLanguageGainFactor = 10;

	/**
	 * Set only when the focus request returns DELAYED; cleared when focus is granted, gained or
	 * refused.
	 */
	public boolean isFocusDelayed = false;
	public int scoRetryCount = 0; // SCO重连的次数
	public int gainVolumeFactor = 0;
	/**
	 * 1 until the first successful startTranslation, then 2. With 2, onDeviceReady requests audio
	 * focus at once instead of showing the language picker, and startTranslation skips the
	 * first-start label setup.
	 */
	public int connectState = 1;
	public ChatDao recordStore = new ChatDao();
	public boolean isRecording = false;
	/**
	 * Every final result in arrival order, with both sides of the conversation; it is kept for
	 * saving and is separate from ttsQueue.
	 */
	public ArrayList<TranslationItem> translationItems = new ArrayList<TranslationItem>();

	public ASWTextView fromLangTextView, // 我的语言
			toLangTextView, // 对方语言
			speakFromLangTextView, // 说话者语言
			speakToLangTextView; // 说话对方语言
	public ASWTextView loadingTextView; // 连接提示语
	public String toLanguage;
	public String fromLanguage;
	public MaskImageView fromLangImageView;
	public MaskImageView toLangImageView;
	public ASWTextView translatingTextView;
	public ASWImageView backImageView, rightImageView;
	public ASWTextView middleTextView;

	@TargetApi(Build.VERSION_CODES.O)
	public AudioFocusRequest audioFocusRequest;
	public RoundProgressBar roundProgressBar;

	public RecyclerView resultRecyclerView;
	public ASWLinearLayoutManager layoutManager;
	public ChatAdapter resultAdapter;
	public MediaPlayer mediaPlayer;
	public HashMap<String, HashMap<String, Integer>> soundResources = new HashMap<String, HashMap<String, Integer>>();
	public boolean isDebug = false; // 显示测试数据
	/**
	 * Message ids for MainHandler. AUDIO_FOCUS starts SCO, MSG_ID_RECORDER advances the TTS queue,
	 * MSG_ID_TTS advances playback, and RECOVERY_SERVICE_MSG_ID finishes an exit.
	 */
	private static final int MSG_ID_RECORDER = 1, MSG_ID_TTS = 2, AUDIO_FOCUS = 99, RECOVERY_SERVICE_MSG_ID = 4;
	/**
	 * Default recognizer tuning. checkDevice overwrites these fields from the server, and
	 * configO2OTranslation passes them on.
	 */
	public int speechNetworkTimeout = 5;

	public int speechNetworkTimeoutVolume = 50;

	public String secretKey;
	public String region;
	public String ttsToken;
	public String languageRegion;
	public String proxyHost, proxyUser, proxyPassword;
	public int proxyPort;
	public BluetoothAdapter bluetoothAdapter;
	public String deviceAddress, deviceName;

	/**
	 * Set just before the app details screen opens. Whichever of onResume and onSettingsResult
	 * runs first clears it and reruns checkPermissions, so the checks run once per trip to
	 * settings.
	 */
	public boolean waitingPermissionSettings = false;
	public ScoReceiver scoReceiver; // 蓝牙监听
	public MsgReceiver msgReceiver; // 蓝牙状态变化监听
	public ASWButton startButton; // 翻译按钮
	public ASWButton vipButton; // VIP按钮
	public ASWButton bluetoothButton;

	public ASWButton viewDeviceButton;

	public boolean isDeviceSupported = false;
	public boolean isDetecting = false;
	public boolean isOriginalSoundMode = false;

	public int trialSeconds = 0;
	public ASWTextView callTimeTextView, trialTimeBuyTextView, callAlertTextView, lockTextView;

	/**
	 * Translated texts waiting for speech synthesis. The head item is the one being requested and
	 * stays in the queue until onTtsSuccess removes it, so a failure makes the same text be
	 * requested again.
	 */
	public ArrayList<TranslationItem> ttsQueue = new ArrayList<TranslationItem>();
	// 待播放队列："1"、"3"为提示音，其他为音频文件路径
	public ArrayList<String> playQueue = new ArrayList<String>();
	/**
	 * Each flag marks a running chain: the TTS chain is started by addTranslation, the playback
	 * chain by MSG_ID_RECORDER. Each flag is cleared when its chain finds nothing more to do.
	 */
	public boolean isTtsRunning = false, isPlayRunning = false;
	public int ttsMode = 0;
	/**
	 * lastAlertTime is in seconds and records the last prompt or cancel; the alert runnables stay
	 * silent until more than 5 s have passed. ttsFailState toggles between 0 and 1 on consecutive
	 * TTS failures.
	 */
	public int lastAlertTime = 0, ttsFailState = 0;

	/**
	 * Server-tunable recognizer thresholds. The seconds values are converted to milliseconds in
	 * configO2OTranslation, for example 1.5 becomes 1500.
	 */
	public int maxVolume = 60, minVolume = 40, stopVolume = 50;
	public double recognitingSeconds = 1.5, speakPauseSeconds = 1.0, speakPauseMaxSeconds = 3.0, confidence = 0.5,
			similarity = 0.6, likePercent = 0.8;

	public Object requestToken = new Object();
	public RelativeLayout hangupLayout;
	public Face2FaceTranslation face2FaceTranslation;
	/**
	 * Stored through setTtsFuture; onDestroy cancels it with interruption if it has not finished.
	 */
	public Future<?> ttsFuture = null;

	public ASWTextView freeTrialContentTextView, titleTextView;
	public ASWButton freeTrialButton;
	public View saveSuccessLayout,
			saveSuccessButton,
			savingLayout,
			deleteSuccessLayout,
			deleteSuccessButton,
			deleteLayout,
			deleteButton,
			saveButton,
			exitLayout,
			exitTextView,
			submitExitButton,
			cancelExitButton,
			freeTrialLayout,
			fromLangLayout,
			toLangLayout,
			connectView,
			disconnectView,
			loadingLayout,
			langLayout,
			connectLangLayout;

	/**
	 * Restarts the ring animation once per animation period (1500 ms, set in initViews) while the
	 * tag is 1. stopLoading sets the tag to 0, and the loop ends at its next run without
	 * rescheduling.
	 */
	public Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// The tag must hold an Integer; initViews sets it to 0 before any run.
			if ((Integer) roundProgressBar.getTag() == 0) {// 不准开始

				return;
			}

			// Setting 0 and then 1 restarts the ring's sweep from the beginning.
			roundProgressBar.setProgress(0);
			roundProgressBar.setProgress(1);

			handler.postDelayed(progressRunnable, roundProgressBar.getAnimateDuration());
		}
	};

	/**
	 * Polls once a second until a Bluetooth SCO output device appears in AudioManager's output
	 * list. It then re-applies the headphone monitor for same-language mode and sends
	 * MSG_ID_RECORDER so TTS and playback resume. checkDevice posts it when a device reconnects
	 * during translation, and a headset disconnect removes it.
	 */
	public Runnable scoCheckRunnable = new Runnable() {

		@Override
		public void run() {
			if (isBluetoothScoAvailable()) {
				if (o2oTranslation != null && fromLanguage.equalsIgnoreCase(toLanguage)) {
					o2oTranslation.EnableHeadphoneMonitor(isDeviceSupported);
				}

				handler.removeMessages(MSG_ID_RECORDER);
				handler.sendEmptyMessage(MSG_ID_RECORDER);
			} else {
				handler.postDelayed(scoCheckRunnable, 1000);
			}
		}
	};

	/**
	 * Posted 3 s after a disconnect event, so cancelDisconnectAlert can remove it if the network
	 * returns sooner. Rate limit example: if lastAlertTime is 100, a run at 105 does nothing (5 is
	 * not above 5) and a run at 106 plays the prompt.
	 */
	public Runnable disconnectAlertRunnable = new Runnable() {

		@Override
		public void run() {
			if ((ScreenUtils.getCurrentTimeSeconds() - lastAlertTime) > 5) {
				lastAlertTime = ScreenUtils.getCurrentTimeSeconds();

				// The prompt is queued only when nothing else waits to play, so it never sits
				// behind translated speech, and only for a supported device.
				if (playQueue.size() == 0 && isDeviceSupported) {
					playQueue.add("3"); // 报错音

					handler.removeMessages(MSG_ID_TTS);
					handler.sendEmptyMessage(MSG_ID_TTS);
				}
			}
		}
	};

	/**
	 * The same rate limit and queue rule as the disconnect alert, but alertNetworkUnstable posts
	 * it without delay and it queues the unstable-network prompt token.
	 */
	public Runnable unstableAlertRunnable = new Runnable() {

		@Override
		public void run() {
			if ((ScreenUtils.getCurrentTimeSeconds() - lastAlertTime) > 5) {
				lastAlertTime = ScreenUtils.getCurrentTimeSeconds();

				if (playQueue.size() == 0 && isDeviceSupported) {
					playQueue.add("1"); // 网络不稳定

					handler.removeMessages(MSG_ID_TTS);
					handler.sendEmptyMessage(MSG_ID_TTS);
				}
			}
		}
	};

	public MainHandler handler = new MainHandler(this);

	/**
	 * Registered through the focus request with handler, so it runs on the main thread. A gain
	 * resumes translation: through AUDIO_FOCUS, and so a new SCO start, in headset mode, or
	 * directly in phone mode. A full or transient loss stops the recognizer without the exit flag
	 * and marks focus as lost. Other changes, such as a duck-allowed transient loss, are ignored.
	 */
	public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				isFocusLost = false;

				if (isFocusDelayed) {
					isFocusDelayed = false;
				}

				if (isHeadsetTranslation) {
					handler.removeMessages(AUDIO_FOCUS);
					handler.sendEmptyMessage(AUDIO_FOCUS);
				} else {
					startTranslation();
				}
			} else {
				// Stop(false) is a pause, not an exit, so the recognizer can be started again when
				// focus returns.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (o2oTranslation != null) {
						o2oTranslation.Stop(false);
					}

					isFocusLost = true;
				}
			}
		}
	};

	/**
	 * Read by ScoReceiver, which skips SCO retries while it is set, and by onResume, which
	 * restarts phone-mode translation when it is set.
	 */
	public boolean isFocusLost = false;

	/**
	 * Reached when the settings screen returns; it reruns the checks only if this activity
	 * launched that screen.
	 */
	private void onSettingsResult(ActivityResult activityResult) {
		if (waitingPermissionSettings) {
			waitingPermissionSettings = false;
			checkPermissions();
		}
	}

	/**
	 * 计时器 秒
	 */
	public int callSeconds = 0;
	public O2OTranslation o2oTranslation;
	/**
	 * Seconds; checkDevice replaces it with the server value and passes it to
	 * face2FaceTranslation.
	 */
	public int ttsNetworkTimeout = 10;
	/**
	 * Set when the notification settings screen opens; onResume clears it and tries to start the
	 * notification service again.
	 */
	public boolean waitingNotificationSettings = false;

	/**
	 * Pads the root view by the system bar insets so content stays clear of the status and
	 * navigation bars. Returning the insets unchanged does not consume them.
	 */
	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
		Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

		view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

		return windowInsetsCompat;
	}

	public String freeTrialTitle; // 免费试用标题

	/**
	 * Shows the VIP offer screen and stops the loading ring. A positive freeTime hides the
	 * free-trial button. Otherwise the button appears only when the server set isFree above 0,
	 * titled with the server text or the default string.
	 */
	private void showFreeTrial(int freeTime) {
		stopLoading();

		freeTrialLayout.setVisibility(View.VISIBLE);

		String videoTranslation = getString(R.string.video_translation);
		String callTranslation = getString(R.string.call_translation);
		String textSpeechTranslation = getString(R.string.text_speech_translation);
		String dialogueTranslation = getString(R.string.dialogue_translation);
		String carTranslation = getString(R.string.car_translation);
		String cameraTranslation = getString(R.string.smart_camera_translation);
		String listenRealTime = getString(R.string.listen_real_time);
		String earphoneTranslation = getString(R.string.headphone_translation);
		String supportLanguages = getString(R.string.support_languages);
		String accurateFast = getString(R.string.translation_accurate_fast);
		String unlimited = getString(R.string.unlimited_translation);

		// Joins the feature names into one newline-separated list.
		freeTrialContentTextView.setText(videoTranslation + "\n" + callTranslation + "\n" + textSpeechTranslation + "\n" + dialogueTranslation + "\n" + carTranslation + "\n"
				+ cameraTranslation + "\n" + listenRealTime + "\n" + earphoneTranslation + "\n" + supportLanguages + "\n" + accurateFast + "\n"
				+ unlimited);

		if (freeTime > 0) {
			freeTrialButton.setVisibility(View.GONE);
		} else {
			if (isFree > 0) {
				if (TextUtils.isEmpty(freeTrialTitle)) {
					freeTrialTitle = getString(R.string.free_trial);
				}

				freeTrialButton.setText(freeTrialTitle);
				freeTrialButton.setVisibility(View.VISIBLE);
			} else {
				freeTrialButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a foreground service (call_type 5) only when three gates pass: the in-app notice
	 * setting, app notifications overall, and the named notification channel. Any closed gate
	 * returns without a message. onDestroy stops the service with ACTION_STOP_SERVICE.
	 */
	private void startNotificationService() {
		if (!APP.getCurrentActivity.isNewMsgNotice()) {
			return;
		}
		boolean isNotificationEnabled = NotificationHelper.areNotificationsEnabled(this);
		if (isNotificationEnabled) { // 推送打开
			if (!NotificationHelper.isChannelEnabled(this, "sweetalk_translation_message")) { // 单个消息通道关闭
				return;
			}
		} else {
			return;
		}

		Intent startService = new Intent(this, SyncTranslationNotificationService.class);
		startService.putExtra("call_type", 5);
		startForegroundService(startService);
	}

	/**
	 * Button index 1 opens the in-app message settings and sets a flag, so onResume retries the
	 * service start on return; the cancel button does nothing.
	 */
	private void showNotificationSettingDialog() {
		String message = getString(R.string.synchronize_translation_off_translation_not_work);
		DialogBuilder.getInstance().show(this, null, message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
			@Override
			public void onClick(int paramInt) {
				switch (paramInt) {
					case 1:
						waitingNotificationSettings = true;
						Intent localIntent = new Intent(RadioTalkActivity.this, NewMessageSetActivity.class);
						startActivity(localIntent);
				}
			}
		});
	}

	/**
	 * Runs when the trial timer reaches zero while the trial label is visible. It stops
	 * translation, receivers and focus, restores the normal header, and shows the offer with
	 * freeTime 0.
	 */
	private void endFreeTrial() {
		stopTranslation();

		translatingTextView.setText("");

		connectLangLayout.setVisibility(View.GONE);
		backImageView.setVisibility(View.VISIBLE);
		middleTextView.setVisibility(View.VISIBLE);
		rightImageView.setVisibility(View.VISIBLE);

		showFreeTrial(0);
	}

	/**
	 * Formats trialSeconds as mm:ss. For example, 125 seconds gives 2 minutes and 5 seconds, shown
	 * as "02:05". Minutes are not capped, so 6000 seconds shows "100:00".
	 */
	private void updateTrialTime() {
		int iSeconds = trialSeconds;
		int iMinutes = iSeconds / 60;
		iSeconds = iSeconds - iMinutes * 60;

		String strMins = "";
		StringBuilder builder = new StringBuilder();

		if (iMinutes < 10) {
			builder.append(strMins).append("0").append(iMinutes).append(":");
		} else {
			builder.append(strMins).append(iMinutes).append(":");
		}

		if (iSeconds < 10) {
			builder.append(strMins).append("0").append(iSeconds);
		} else {
			builder.append(strMins).append(iSeconds);
		}

		trialTimeBuyTextView.setText(builder.toString());
	}

	private void showTrialTime() {
		if (trialTimeBuyTextView.getVisibility() != View.VISIBLE) {
			trialTimeBuyTextView.setVisibility(View.VISIBLE);
		}

		updateTrialTime();
	}

	/**
	 * isDetecting blocks overlapping detection runs. It is cleared when no device is found, in
	 * showNoDevice, in stopTranslation, and when the trial screen resets.
	 */
	private void startDetectDevice() { // 开始检测音频设备
		if (isDetecting) {
			return;
		}

		// 等待连接
		isDetecting = true;

		bluetoothButton.setVisibility(View.INVISIBLE);

		viewDeviceButton.setVisibility(View.INVISIBLE);

		loadingTextView.setText(R.string.ai_recognition_progress);

		startLoading();

		registerMsgReceiver();

		checkBluetoothDevice();

	}

	/**
	 * Tag 1 means the ring is already animating, so a second call returns at once and only one
	 * progressRunnable chain exists.
	 */
	private void startLoading() { // 加载圈圈
		if ((Integer) (roundProgressBar.getTag()) == 1) {// 不准开始

			return;
		}

		roundProgressBar.setTag(1);

		roundProgressBar.setProgress(0);
		roundProgressBar.setProgress(1);

		// Any queued run is removed before posting, so restarting never leaves two chains.
		handler.removeCallbacks(progressRunnable);// 停止刷新

		handler.postDelayed(progressRunnable, roundProgressBar.getAnimateDuration());

	}

	/**
	 * Calling stopTimer first keeps repeated starts from making the clock tick twice per second;
	 * the first tick comes after one second.
	 */
	private void startTimer() {

		stopTimer();

		handler.postDelayed(timerRunnable, 1000);
	}

	/**
	 * Asks for exclusive audio focus with attributes that fit the mode: voice-call speech for a
	 * headset, music for the speaker. Granted focus starts SCO in headset mode, or translation in
	 * phone mode. Refused focus shows a dialog whose button leaves through the back-button logic.
	 * The start button, disabled by its click, is re-enabled on each path that does not start
	 * translation.
	 */
	private void requestAudioFocus() {
		if (audioManager == null) {
			startButton.setEnabled(true);

			return;
		}

		AudioAttributes audioAttributes;

		// These attributes match the ones initMediaPlayer uses, so recording and playback share
		// one stream type per mode.
		if (isHeadsetTranslation) {
			audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
		} else {
			audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
		}

		// The handler argument makes focus changes arrive on the main thread, where the flags and
		// views they change are used.
		audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(audioFocusChangeListener, handler).build();

		int focusResult = audioManager.requestAudioFocus(audioFocusRequest);

		// The dialog's only button runs the back-button logic, which exits or asks for
		// confirmation.
		if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			isFocusDelayed = false;

			startButton.setEnabled(true);

			String strMsg = getString(R.string.microphone_cannot_translation);

			DialogBuilder.getInstance().show(RadioTalkActivity.this, null, strMsg, null, 0, getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {

				@Override
				public void onClick(int btnIndex) {
					backImageView.performClick();

				}
			});
		} else if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { // 1，成功获取立刻播放

			// In headset mode, translation waits for SCO: AUDIO_FOCUS starts it, and ScoReceiver
			// calls startTranslation once the link is up.
			isFocusDelayed = false;
			isFocusLost = false;

			if (isHeadsetTranslation) {
				handler.removeMessages(AUDIO_FOCUS);
				handler.sendEmptyMessage(AUDIO_FOCUS);
			} else {
				startTranslation();
			}
		} else if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {

			// Nothing else happens here; the focus listener's gain branch continues the start.
			isFocusDelayed = true;
		}
	}

	/**
	 * Creates or reuses the recognizer, sets its gain and source in phone mode, initializes it
	 * with both languages and the server credentials, and starts it. If the start fails, a dialog
	 * appears, the start button is re-enabled, and no state changes. On success the timer runs,
	 * the view switches to the conversation layout, and on the first start the speaker labels are
	 * filled and a session is opened.
	 */
	private void startTranslation() {
		handler.removeMessages(AUDIO_FOCUS);

		initO2OTranslation();

		// Same-language phone mode uses the stronger default gain and the headphone monitor. Mixed
		// languages use the server gain and the plain microphone source.
		if (!isHeadsetTranslation) {
			if (fromLanguage.equalsIgnoreCase(toLanguage)) {
				o2oTranslation.SetGainVolumeFactor(sameLanguageGainFactor);

				o2oTranslation.EnableHeadphoneMonitor(isDeviceSupported);
			} else {
				o2oTranslation.SetGainVolumeFactor(gainVolumeFactor);

				o2oTranslation.SetAudioSource(MediaRecorder.AudioSource.MIC);
			}
		}

		// toLanguage is passed before fromLanguage, and both are normalized again here even though
		// initLanguage already did it.
		o2oTranslation.Init(LocaleResources.normalizeLocale(toLanguage), (LocaleResources.normalizeLocale(fromLanguage)), region, secretKey, ttsToken, languageRegion, true);

		o2oTranslation.SetProxy(proxyHost, proxyPort, proxyUser, proxyPassword);

		// Start's return value is the only success signal checked; later failures arrive through
		// the listener callbacks.
		boolean isSuccess = o2oTranslation.Start();

		if (!isSuccess) {
			String strMsg = getString(R.string.microphone_cannot_translation);

			DialogBuilder.getInstance().show(RadioTalkActivity.this, null, strMsg, null, 0, getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {

				@Override
				public void onClick(int btnIndex) {

				}
			});

			startButton.setEnabled(true);

			return;
		}

		startTimer(); // 启动时间

		isRecording = true;

		// 翻译布局
		disconnectView.setVisibility(View.GONE);
		// Original sound mode keeps the header and hides the language strip, since there is no
		// second language to show.
		if (!isOriginalSoundMode) {
			connectLangLayout.setVisibility(View.VISIBLE);
			backImageView.setVisibility(View.GONE);
			middleTextView.setVisibility(View.GONE);
		}
		rightImageView.setVisibility(View.GONE);
		connectView.setVisibility(View.VISIBLE);

		// Runs only on the first start, so later restarts after focus regain or SCO reconnect
		// neither open a new session nor reset the labels. callId stays the same for the whole
		// activity.
		if (connectState == 1) {

			Drawable d = ContextCompat.getDrawable(RadioTalkActivity.this, LocaleResources.getFlagResByLocale(fromLanguage));
			if (d != null) {
				d.setBounds(0, 0, ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(16));
				speakFromLangTextView.setCompoundDrawables(d, null, null, null);
			}
			speakFromLangTextView.setText(LocaleResources.getLocaleNameRes(fromLanguage));

			d = ContextCompat.getDrawable(RadioTalkActivity.this, LocaleResources.getFlagResByLocale(toLanguage));
			if (d != null) {
				d.setBounds(0, 0, ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(16));
				speakToLangTextView.setCompoundDrawables(d, null, null, null);
			}

			speakToLangTextView.setText(LocaleResources.getLocaleNameRes(toLanguage));

			APP.getInstance().startSession("0", callId, "", 3);

			startButton.setEnabled(true);
		}

		// Every later start skips the block above, and onDeviceReady goes straight to
		// requestAudioFocus.
		connectState = 2;
	}

	/**
	 * Only clears the tag; progressRunnable sees 0 on its next run and stops rescheduling itself.
	 */
	private void stopLoading() { // 停止加载条
		roundProgressBar.setTag(0);
	}

	/**
	 * Delays the prompt by 3 s so a short network drop that recovers in time makes no sound.
	 */
	private void alertNetworkDisconnect() { // 出错提示
		handler.removeCallbacks(disconnectAlertRunnable);

		handler.postDelayed(disconnectAlertRunnable, 3000);
	}

	/**
	 * Stops, resets and releases the player, with any exception from these calls ignored.
	 * isPlayingSound is cleared in every case, so the volume callback may show the listening label
	 * again.
	 */
	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}

		isPlayingSound = false;
	}

	/**
	 * Re-posting after a removal keeps at most one pending run.
	 */
	private void alertNetworkUnstable() {
		handler.removeCallbacks(unstableAlertRunnable);

		handler.post(unstableAlertRunnable);
	}

	private void stopTimer() { // 停止计时器
		handler.removeCallbacks(timerRunnable);
	}

	/**
	 * Also counts as an alert for the 5 s window. Example: a cancel at t=200 silences prompts
	 * until t=206, since 205-200 is not above 5.
	 */
	private void cancelDisconnectAlert() {
		lastAlertTime = ScreenUtils.getCurrentTimeSeconds();

		handler.removeCallbacks(disconnectAlertRunnable);
	}

	/**
	 * May be called off the main thread, so its work is posted to the UI thread. The failed item
	 * stays at the head of ttsQueue, and MSG_ID_RECORDER requests it again.
	 */
	public final void onTtsFail() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isActivityDestroyed()) {
					return;
				}

				// Alternates between 0 and 1: the first failure in a row is silent, the second
				// plays the unstable alert and resets to 0. onTtsSuccess also resets it to 0.
				if (ttsFailState == 0) {
					ttsFailState = 1;
				} else {
					ttsFailState = 0;

					alertNetworkUnstable();
				}

				// Removing before sending keeps only one MSG_ID_RECORDER in the queue.
				handler.removeMessages(MSG_ID_RECORDER);
				handler.sendEmptyMessage(MSG_ID_RECORDER);
			}
		});
	}

	private void cancelUnstableAlert() {
		lastAlertTime = ScreenUtils.getCurrentTimeSeconds();

		handler.removeCallbacks(unstableAlertRunnable);
	}

	/**
	 * Writes the audio bytes to a cache file named by the current millisecond on the caller's
	 * thread, then queues the file and removes the item on the UI thread. An empty or missing file
	 * is not queued, but the item is still removed, so a text with unusable audio is skipped
	 * rather than retried.
	 */
	public final void onTtsSuccess(final TranslationItem trans, byte[] data) {
		// 写入文件
		final String savePath = new File(APP.getInstance().getCachePath(), ScreenUtils.getCurrentTimeMillis() + ".mp3")
				.getAbsolutePath();
		// The .mp3 name is only a suffix; playFile hands the path to MediaPlayer as it is.
		FileUtils2.writeBytes(savePath, data);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isActivityDestroyed()) {
					return;
				}

				ttsFailState = 0;

				cancelUnstableAlert();

				if (savePath != null) {
					if (FileUtils2.isNonEmptyFile(savePath)) {
						playQueue.add(savePath);// 入队列
					}
				}

				// Removing the finished item lets MSG_ID_RECORDER move on to the next text and
				// start playback if it is idle.
				ttsQueue.remove(trans);// 删除
				handler.removeMessages(MSG_ID_RECORDER);
				handler.sendEmptyMessage(MSG_ID_RECORDER);
			}
		});
	}

	/**
	 * Resets to the waiting screen, then asks the Bluetooth adapter for a headset-profile proxy;
	 * the answer arrives later in onServiceConnected. With a connected device, its address and
	 * name go to checkDevice. With none, or with no adapter or Bluetooth off, it shows the
	 * no-device screen with the settings and device-info buttons.
	 */
	private void checkBluetoothDevice() {
		lockTextView.setVisibility(View.INVISIBLE);

		loadingTextView.setText(R.string.ai_recognition_progress);

		bluetoothButton.setVisibility(View.INVISIBLE);

		viewDeviceButton.setVisibility(View.INVISIBLE);

		startLoading();

		// The system service can be null on devices without Bluetooth; bluetoothAdapter then keeps
		// any earlier value and the check below decides.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceDisconnected(int profile) {

				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					// Only the headset profile was requested, so this check only guards the cast
					// to BluetoothHeadset.
					if (profile == BluetoothProfile.HEADSET) {
						BluetoothHeadset bh = (BluetoothHeadset) proxy;
						List<BluetoothDevice> devices = proxy.getConnectedDevices();

						if (devices != null && devices.size() > 0) {
							// Only the first connected device is used, so with two headsets
							// connected the choice depends on the order the list returns.
							BluetoothDevice bluetoothDevice = devices.iterator().next();// 第一个
							deviceAddress = bluetoothDevice.getAddress();
							deviceName = bluetoothDevice.getName();

							// A null name becomes an empty string, so the device request always
							// gets a string.
							if (deviceName == null) {
								deviceName = "";
							}

							// The proxy is closed once the address and name have been read;
							// nothing later uses bh.
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bh);

							if (!TextUtils.isEmpty(deviceAddress)) {
								checkDevice(deviceAddress, deviceName);
							} else {
								releasePlayer();

								showNoDevice();
							}
						} else {
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bh);

							stopTimer();

							stopLoading();

							isDetecting = false;

							bluetoothButton.setVisibility(View.VISIBLE);

							String channelId = APP.channelName;

							// The device-info button stays hidden when the channel name is null or
							// is the single channel named here.
							if (channelId != null && !channelId.equalsIgnoreCase("YingYongBao")) { // 应用宝渠道不显示设备入口
								viewDeviceButton.setVisibility(View.VISIBLE);
							}

							lockTextView.setVisibility(View.INVISIBLE);

							loadingTextView.setText(R.string.no_available_translation_device);

							if (isHeadsetTranslation) {
								disconnectView.setVisibility(View.VISIBLE);
								connectView.setVisibility(View.GONE);
								loadingLayout.setVisibility(View.VISIBLE);
								langLayout.setVisibility(View.GONE);

								backImageView.setVisibility(View.VISIBLE);
								rightImageView.setVisibility(View.VISIBLE);
								middleTextView.setVisibility(View.VISIBLE);
								connectLangLayout.setVisibility(View.GONE);
							}
						}
					}
				}
			}, BluetoothProfile.HEADSET);
		} else {
			// The same no-device screen as the empty-list branch, reached at once when the adapter
			// is missing or turned off.
			isDetecting = false;

			stopTimer();

			stopLoading();

			bluetoothButton.setVisibility(View.VISIBLE);

			String channelId = APP.channelName;

			if (channelId != null && !channelId.equalsIgnoreCase("YingYongBao")) { // 应用宝渠道不显示设备入口
				viewDeviceButton.setVisibility(View.VISIBLE);
			}

			lockTextView.setVisibility(View.INVISIBLE);

			loadingTextView.setText(R.string.no_available_translation_device);

			if (isHeadsetTranslation) {
				disconnectView.setVisibility(View.VISIBLE);
				connectView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				langLayout.setVisibility(View.GONE);

				backImageView.setVisibility(View.VISIBLE);
				rightImageView.setVisibility(View.VISIBLE);
				middleTextView.setVisibility(View.VISIBLE);
				connectLangLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The query string is appended to the base VIP URL as it is. vip_event_code 194 is the same
	 * number intEventBus tests as a minor value.
	 */
	private void openVip() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
		intent.putExtra("is_buy_vip", true);
		intent.putExtra("vip_event_code", 194);
		startActivity(intent);
	}

	/**
	 * Returns true at the first output device of type TYPE_BLUETOOTH_SCO. audioManager must
	 * already be set, which initFace2FaceTranslation does at the start of checkPermissions.
	 */
	private boolean isBluetoothScoAvailable() {
		AudioDeviceInfo[] info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		if (info == null) {
			return false;
		}

		boolean result = false;

		for (AudioDeviceInfo audioDevice : info) {
			if (audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
				result = true;

				break;
			}
		}

		return result;
	}

	/**
	 * Walks the permissions in a fixed order: microphone, then storage below API 33, then
	 * Bluetooth (SCAN and CONNECT on API 31 and up, ADMIN below), then the notification service,
	 * then device detection. A missing permission stops the walk; the permission result callback
	 * or a return from settings starts it again from the top. The first time, an explanation
	 * dialog is shown and a stored flag is set; after that the system prompt appears directly.
	 */
	private void checkPermissions() { // 检查权限
		// Both calls return early once done, so running this method again and again does not
		// create a second translator or receiver.
		initFace2FaceTranslation();

		registerMsgReceiver();

		int sdkInt = Build.VERSION.SDK_INT;

		// Cancel in any explanation dialog leaves through the back-button logic, since translation
		// cannot run without this permission.
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)) {
			String applyPermissionMsg = getString(R.string.apply_microphone_permission_content);
			String applyPermissionTitle = getString(R.string.apply_microphone_permission);

			if (APP.setCurrentActivity.isRequestAudioPermission()) {
				ActivityCompat.requestPermissions(RadioTalkActivity.this,
						new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.REQUEST_CODE_MICROPHONE);
			} else {
				DialogBuilder.getInstance().show(this, applyPermissionTitle,
						applyPermissionMsg, getString(R.string.cancel),
						0, getString(R.string.continues),
						0, new DialogBuilder.DialogListener() {

							@Override
							public void onClick(int btnIndex) {
								if (btnIndex == 1) {
									APP.setCurrentActivity.setRequestAudioPermission(true);

									ActivityCompat.requestPermissions(RadioTalkActivity.this,
											new String[]{Manifest.permission.RECORD_AUDIO},
											ScreenUtils.REQUEST_CODE_MICROPHONE);
								} else {
									backImageView.performClick();
								}
							}
						});
			}

			return;
		}

		// External storage permissions are requested only below API 33.
		if (sdkInt < Build.VERSION_CODES.TIRAMISU && ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
				|| (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)))) { // 没有存储权限

			String applyPermissionMsg = getString(R.string.apply_storage_permission_content);
			String applyPermissionTitle = getString(R.string.apply_storage_permission);

			if (APP.setCurrentActivity.isRequestStoragePermission()) {
				ActivityCompat.requestPermissions(RadioTalkActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE},
						ScreenUtils.REQUEST_CODE_STORAGE);
			} else {
				DialogBuilder.getInstance().show(this, applyPermissionTitle,
						applyPermissionMsg, getString(R.string.cancel)
						, 0, getString(R.string.continues),
						0, new DialogBuilder.DialogListener() {

							@Override
							public void onClick(int btnIndex) {
								switch (btnIndex) {
									case 1:
										APP.setCurrentActivity.setRequestStoragePermission(true);

										ActivityCompat.requestPermissions(RadioTalkActivity.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
														Manifest.permission.READ_EXTERNAL_STORAGE},
												ScreenUtils.REQUEST_CODE_STORAGE);
										break;
									default:
										backImageView.performClick();
										break;
								}
							}
						});
			}

			return;
		}

		// From API 31 both Bluetooth runtime permissions are needed to read connected devices and
		// their names.
		if (sdkInt >= Build.VERSION_CODES.S) {
			if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_SCAN))
					|| (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_CONNECT))) { // 没有蓝牙权限

				String applyPermissionMsg = getString(R.string.apply_bluetooth_permission_content);
				String applyPermissionTitle = getString(R.string.apply_bluetooth_permission);

				if (APP.setCurrentActivity.isRequestBluetoothConnectPermission()) {
					ActivityCompat.requestPermissions(RadioTalkActivity.this,
							new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
							ScreenUtils.REQUEST_CODE_BLUETOOTH);
				} else {
					DialogBuilder.getInstance().show(this, applyPermissionTitle,
							applyPermissionMsg, getString(R.string.cancel),
							0, getString(R.string.continues),
							0, new DialogBuilder.DialogListener() {

								@Override
								public void onClick(int btnIndex) {
									switch (btnIndex) {
										case 1:
											APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);

											ActivityCompat.requestPermissions(RadioTalkActivity.this,
													new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
													ScreenUtils.REQUEST_CODE_BLUETOOTH);
											break;
										default:
											backImageView.performClick();
											break;
									}
								}
							});
				}
				return;
			}
		} else if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.BLUETOOTH_ADMIN)) {
			// 没有蓝牙权限

			String applyPermissionMsg = getString(R.string.apply_bluetooth_permission_content);
			String applyPermissionTitle = getString(R.string.apply_bluetooth_permission);

			// Below API 31 only BLUETOOTH_ADMIN is checked; the same stored flag decides between
			// the prompt and the explanation dialog.
			if (APP.setCurrentActivity.isRequestBluetoothConnectPermission()) {
				ActivityCompat.requestPermissions(RadioTalkActivity.this,
						new String[]{Manifest.permission.BLUETOOTH_ADMIN},
						ScreenUtils.REQUEST_CODE_BLUETOOTH);
			} else {
				DialogBuilder.getInstance().show(this, applyPermissionTitle,
						applyPermissionMsg, getString(R.string.cancel),
						0, getString(R.string.continues),
						0, new DialogBuilder.DialogListener() {

							@Override
							public void onClick(int btnIndex) {
								switch (btnIndex) {
									case 1:
										APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);

										ActivityCompat.requestPermissions(RadioTalkActivity.this,
												new String[]{Manifest.permission.BLUETOOTH_ADMIN},
												ScreenUtils.REQUEST_CODE_BLUETOOTH);
										break;
									default:
										backImageView.performClick();
										break;
								}
							}
						});
			}
			return;
		}

		// Reached only with every needed permission granted.
		startNotificationService();

		startDetectDevice();
	}

	/**
	 * Decides whether a supported device may translate. An unsupported device shows the no-device
	 * screen. Otherwise the stored VIP expiry is compared with the current time in seconds: expiry
	 * 1000 at time 999 goes straight to onDeviceReady, while an expiry of 0 or -1 always asks the
	 * server.
	 */
	private void checkVip() {

		if (!isDeviceSupported) {
			releasePlayer();

			showNoDevice();

			return;
		}

		// checkVipStatus stores now + 600 here after a positive answer, so a VIP result is reused
		// for 10 minutes before the server is asked again.
		int end = APP.getCurrentActivity.getVipExpireTime();
		int currentTime = ScreenUtils.getCurrentTimeSeconds();

		if (end >= currentTime) { // VIP校验
			onDeviceReady();
		} else {
			checkVipStatus();
		}
	}

	/**
	 * Stops the timer, playback and recognizer, unregisters both receivers, releases audio focus,
	 * and clears the session flags. If the exit starts before a recognizer was ever created,
	 * RECOVERY_SERVICE_MSG_ID is sent here; otherwise onServiceReleased relies on the recognizer's
	 * release callback sending it.
	 */
	private void stopTranslation() {
		stopTimer();

		stopPlay();

		if (o2oTranslation != null) {
			o2oTranslation.Stop(isExiting);
		}

		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}

		if (scoReceiver != null) {
			unregisterReceiver(scoReceiver);
			scoReceiver = null;
		}

		// Focus is released after the recognizer stops, so the focus listener's loss branch does
		// not act on a session being torn down.
		abandonAudioFocus();

		isFocusLost = false;
		isRecording = false;

		isDetecting = false;

		// Without a recognizer no release callback will arrive, so the exit path is finished here.
		if (isExiting && o2oTranslation == null) {
			handler.sendEmptyMessage(RECOVERY_SERVICE_MSG_ID);
		}
	}

	/**
	 * Acts only during an exit. If the conversation view is showing and this is not original sound
	 * mode, it shows the keep-or-delete prompt; otherwise it finishes through deleteSuccessButton.
	 */
	private void onServiceReleased() {

		if (isExiting) {
			stopTimer();

			APP.inCallScreen = false;

			// connectView still shows the translating state because showNoDevice and
			// stopTranslation leave it alone while isExiting is set.
			if (connectView.getVisibility() == View.VISIBLE && !isOriginalSoundMode) { // 翻译中且不是同音模式才提示
				exitLayout.setVisibility(View.GONE);

				deleteLayout.setVisibility(View.VISIBLE);
			} else {
				deleteSuccessButton.performClick();
			}
		}
	}

	/**
	 * Shared no-device screen. In headset mode it also stops the recognizer, releases focus,
	 * unregisters the SCO receiver and clears the recording and focus flags. In phone mode only
	 * the screen and flags change, so a running recognizer keeps going.
	 */
	private void showNoDevice() {
		isDetecting = false;

		isPlayRunning = false;

		lockTextView.setVisibility(View.INVISIBLE);

		loadingTextView.setText(R.string.no_available_translation_device);

		bluetoothButton.setVisibility(View.VISIBLE);

		String channelId = APP.channelName;

		if (channelId != null && !channelId.equalsIgnoreCase("YingYongBao")) { // 应用宝渠道不显示设备入口
			viewDeviceButton.setVisibility(View.VISIBLE);
		}

		stopLoading();

		// Only headset mode depends on the Bluetooth device for audio, so only it tears
		// translation down here.
		if (isHeadsetTranslation) {
			if (loadingTextView != null) {
				stopTimer();

				// During an exit the layout is left as it is, so onServiceReleased still sees
				// whether translation was showing.
				if (!isExiting) {
					disconnectView.setVisibility(View.VISIBLE);
					connectView.setVisibility(View.GONE);

					loadingLayout.setVisibility(View.VISIBLE);
					langLayout.setVisibility(View.GONE);

					backImageView.setVisibility(View.VISIBLE);
					rightImageView.setVisibility(View.VISIBLE);
					middleTextView.setVisibility(View.VISIBLE);
					connectLangLayout.setVisibility(View.GONE);
				}
			}

			if (o2oTranslation != null) {
				o2oTranslation.Stop(isExiting);
			}

			abandonAudioFocus();

			if (scoReceiver != null) {
				unregisterReceiver(scoReceiver);

				scoReceiver = null;
			}

			isRecording = false;

			isFocusLost = false;
		}
	}

	/**
	 * Reports trial use to the server, with maxCount as the number of attempts left. A failure or
	 * any code other than 2000 tries again with one fewer, so 3 allows at most three requests. The
	 * request is tied to requestTag, and onDestroy cancels it through cancelTarget.
	 */
	private void reportFreeTrial(final int maxCount, final int clearType) {
		if (maxCount <= 0) {
			return;
		}

		FreeTrialConversationRequest request = new FreeTrialConversationRequest(clearType); // 免费试用

		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), //
				new RequestCallback() {

					@Override
					public void onSuccess(Object requestTarget, ApiResponse response, boolean fromCache, String hash) {
						// The callback receives the object the request was submitted for; anything
						// other than this activity type, or a destroyed activity, ends the
						// retries.
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						ApiResponse result = (FreeTrialConversationRequest) response;

						if (result != null && result.code == 2000) {
							return;
						} else {
							target.reportFreeTrial(maxCount - 1, clearType); // 最大重试n次
						}
					}

					@Override
					public void onProgress(Object requestTarget, long bytesRead, long contentLength, String hash) {

					}

					@Override
					public void onFailure(Object requestTarget, boolean fromCache, String hash, String errorMsg) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						} else {
							target.reportFreeTrial(maxCount - 1, clearType); // 最大重试n次
						}

					}
				});
	}

	/**
	 * Picks the disconnect prompt for the primary subtag of a language tag. For example, "pt-BR"
	 * becomes "pt" and "ZH" becomes "zh". An empty tag or a subtag not in the table falls back to
	 * English. The table is built on first use and cached in soundResources.
	 */
	private int getDisconnectSound(String languageKey) {
		if (TextUtils.isEmpty(languageKey)) {
			return R.raw.network_disconnect_en;
		}

		String[] array = languageKey.split("-");

		languageKey = array[0].toLowerCase();

		// The table is built once per activity; later calls only look up the key.
		if (!soundResources.containsKey("network_disconnect")) {
			HashMap<String, Integer> dict = new HashMap<String, Integer>();
			dict.put("zh", R.raw.network_disconnect_zh);
			dict.put("en", R.raw.network_disconnect_en);
			dict.put("fr", R.raw.network_disconnect_fr);
			dict.put("de", R.raw.network_disconnect_de);
			dict.put("it", R.raw.network_disconnect_it);
			dict.put("ja", R.raw.network_disconnect_ja);
			dict.put("ko", R.raw.network_disconnect_ko);
			dict.put("pt", R.raw.network_disconnect_pt);
			dict.put("ru", R.raw.network_disconnect_ru);
			dict.put("es", R.raw.network_disconnect_es);
			dict.put("da", R.raw.network_disconnect_da);
			dict.put("vi", R.raw.network_disconnect_vi);
			dict.put("th", R.raw.network_disconnect_th);
			dict.put("ar", R.raw.network_disconnect_ar);
			dict.put("fi", R.raw.network_disconnect_fi); // 芬兰
			dict.put("nb", R.raw.network_disconnect_nb); // 挪威
			dict.put("sv", R.raw.network_disconnect_sv); // 瑞典
			dict.put("pl", R.raw.network_disconnect_pl); // 波兰
			dict.put("hi", R.raw.network_disconnect_hi); // 印地
			dict.put("nl", R.raw.network_disconnect_nl); // 荷语

			soundResources.put("network_disconnect", dict);
		}

		if (soundResources.get("network_disconnect").containsKey(languageKey)) {
			return soundResources.get("network_disconnect").get(languageKey);
		} else {
			return R.raw.network_disconnect_en;
		}
	}

	/**
	 * Same lookup as getDisconnectSound, with its own cached table for the unstable-network
	 * prompt.
	 */
	private int getUnstableSound(String languageKey) {
		if (TextUtils.isEmpty(languageKey)) {
			return R.raw.network_unstable_en;
		}

		String[] array = languageKey.split("-");

		languageKey = array[0].toLowerCase();

		if (!soundResources.containsKey("network_unstable")) {
			HashMap<String, Integer> dict = new HashMap<String, Integer>();
			dict.put("zh", R.raw.network_unstable_zh);
			dict.put("en", R.raw.network_unstable_en);
			dict.put("fr", R.raw.network_unstable_fr);
			dict.put("de", R.raw.network_unstable_de);
			dict.put("it", R.raw.network_unstable_it);
			dict.put("ja", R.raw.network_unstable_ja);
			dict.put("ko", R.raw.network_unstable_ko);
			dict.put("pt", R.raw.network_unstable_pt);
			dict.put("ru", R.raw.network_unstable_ru);
			dict.put("es", R.raw.network_unstable_es);
			dict.put("da", R.raw.network_unstable_da);
			dict.put("vi", R.raw.network_unstable_vi);
			dict.put("th", R.raw.network_unstable_th);
			dict.put("ar", R.raw.network_unstable_ar);
			dict.put("fi", R.raw.network_unstable_fi); // 芬兰
			dict.put("nb", R.raw.network_unstable_nb); // 挪威
			dict.put("sv", R.raw.network_unstable_sv); // 瑞典
			dict.put("pl", R.raw.network_unstable_pl); // 波兰
			dict.put("hi", R.raw.network_unstable_hi); // 印地
			dict.put("nl", R.raw.network_unstable_nl); // 荷语

			soundResources.put("network_unstable", dict);
		}

		if (soundResources.get("network_unstable").containsKey(languageKey)) {
			return soundResources.get("network_unstable").get(languageKey);
		} else {
			return R.raw.network_unstable_en;
		}
	}

	private void hideTrialTime() {
		trialTimeBuyTextView.setVisibility(View.GONE);
	}

	/**
	 * Runs once, from the first checkPermissions. It obtains audioManager, which the focus, SCO,
	 * key and playback code depend on, and creates the TTS client with the current debug and
	 * timeout values.
	 */
	private void initFace2FaceTranslation() {
		if (face2FaceTranslation != null) {
			return;
		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Communication mode is used for headset SCO audio; onDestroy puts the mode back to
		// MODE_NORMAL.
		if (isHeadsetTranslation) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}

		face2FaceTranslation = new Face2FaceTranslation(this);
		face2FaceTranslation.SetDebug(isDebug);
		face2FaceTranslation.SetTTSNetworkTimeout(ttsNetworkTimeout);
	}

	/**
	 * Sets the title for the mode, creates a fresh callId for the session, and loads the saved
	 * languages. A missing source language falls back to the system locale and a missing target
	 * language falls back to the source, so on a first run both match and the start button shows
	 * the same-language dialog, except in original sound mode.
	 */
	private void initLanguage() {
		if (isHeadsetTranslation) {
			titleTextView.setText(R.string.translation_mode_smart_device);
		} else if (!isOriginalSoundMode) {
			titleTextView.setText(R.string.translation_mode_phone);
		}

		// A random id per activity, used for startSession and endSession.
		callId = UUID.randomUUID().toString().toLowerCase();

		toLanguage = APP.getCurrentActivity.getToLang();
		fromLanguage = APP.getCurrentActivity.getFromLang();

		String systemLanguage = LocaleResources.getCurrentLocale();

		if (TextUtils.isEmpty(fromLanguage)) {
			fromLanguage = systemLanguage;
		}

		if (TextUtils.isEmpty(toLanguage)) {
			toLanguage = fromLanguage;
		}

		fromLanguage = LocaleResources.normalizeLocale(fromLanguage);
		toLanguage = LocaleResources.normalizeLocale(toLanguage);

		setFromLanguage(fromLanguage);
		setToLanguage(toLanguage);
	}

	/**
	 * Wires every click handler. The back image is the single exit path: hang-up, system back,
	 * cancel in a permission dialog and the focus-failure dialog all go through its logic.
	 */
	private void initListeners() {
		trialTimeBuyTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openVip();
			}

		});

		bluetoothButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These flags start the system Bluetooth settings as a separate task, so the user
				// can pair a headset and return.
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		viewDeviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RadioTalkActivity.this, WebViewActivity.class);
				intent.putExtra("url", ApiUrls.getHeadsetDetailUrl());
				startActivity(intent);
			}
		});

		saveSuccessButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}

		});

		// Once an exit has begun the confirm dialog cannot be dismissed, so the exit runs to
		// completion.
		cancelExitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExiting) {
					return;
				}

				exitLayout.setVisibility(View.GONE);
			}

		});

		// isExiting is set before stopTranslation, so player callbacks, playNext and
		// requestNextTts stop at once and the recognizer is stopped for exit.
		submitExitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExiting) {
					return;
				}

				isExiting = true;

				stopTranslation();

				APP.getInstance().endSession(callId, 3);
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

		// Clears the conversation header and shows the delete-success screen, whose button
		// finishes the activity.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backImageView.setVisibility(View.VISIBLE);
				rightImageView.setVisibility(View.VISIBLE);
				middleTextView.setVisibility(View.VISIBLE);
				connectLangLayout.setVisibility(View.GONE);

				deleteLayout.setVisibility(View.GONE);
				deleteSuccessLayout.setVisibility(View.VISIBLE);
			}

		});

		// Saving is done by TranslateClickListener, which reads this activity's views and records
		// through the static accessors below.
		saveButton.setOnClickListener(new TranslateClickListener(this));

		rightImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<MenuEntity> actions = new ArrayList<MenuEntity>();
				MenuEntity actionView = new MenuEntity();
				actionView.textColor = ContextCompat.getColor(RadioTalkActivity.this, R.color.TextColor);
				actionView.text = getString(R.string.translation_record);
				actions.add(actionView);

				// Menu id 220 is the same number intEventBus tests; a minor value of 220 with
				// major 0 opens the record list.
				MenuSheet.show(RadioTalkActivity.this, 220, actions);
			}
		});

		freeTrialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDataEntity item = new ShareDataEntity();
				item.title = getString(R.string.share_app_title);
				item.description = getString(R.string.share_app_introduction);
				item.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());

				Intent intent = new Intent();
				intent.setClass(RadioTalkActivity.this, ShareVIPActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("data", item);
				intent.putExtra("data", bundle);
				startActivity(intent);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
				}
			}
		});

		// Outside original sound mode, identical languages are refused with a dialog before any
		// audio work.
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isOriginalSoundMode) {// 不是同音模式

					if (fromLanguage.equalsIgnoreCase(toLanguage)) {
						showSameLanguageDialog();

						return;
					}
				}

				// Disabled until startTranslation succeeds or one of the failure paths in
				// requestAudioFocus or startTranslation re-enables it, so double taps cannot start
				// two sessions.
				startButton.setEnabled(false);

				requestAudioFocus();
			}

		});

		vipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openVip();
			}

		});

		// Checks in order: a visible save-success screen finishes at once; an exit already in
		// progress is ignored; a visible conversation asks for confirmation first; otherwise the
		// exit starts. When no recognizer was created, stopTranslation then sends the recovery
		// message, and onServiceReleased finishes the activity.
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (saveSuccessLayout.getVisibility() == View.VISIBLE) {
					saveSuccessButton.performClick();

					return;
				}

				if (isExiting) {
					return;
				}

				if (connectView != null) {
					if (connectView.getVisibility() == View.VISIBLE) {
						exitLayout.setVisibility(View.VISIBLE);
						return;
					}
				}

				isExiting = true;
				stopTranslation();
			}
		});

		hangupLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backImageView.performClick();
			}
		});

		fromLangLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(RadioTalkActivity.this, TranslationLanguageActivity.class);
				// Picker codes come back as ProfileItem.type in dictionaryEventBus: 4002 sets the
				// other side, anything else sets the user's side.
				intent.putExtra("code", 4001);
				intent.putExtra("is_all_enable", true);
				startActivity(intent);
			}
		});

		toLangLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RadioTalkActivity.this, TranslationLanguageActivity.class);
				intent.putExtra("code", 4002);
				intent.putExtra("is_all_enable", true);
				startActivity(intent);
			}
		});

	}

	/**
	 * Creates the player once, with audio attributes that match requestAudioFocus for the mode.
	 * The completion and error listeners both release the player, drop the queue head, and send
	 * MSG_ID_TTS to play the next entry.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			if (isHeadsetTranslation) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();

				mediaPlayer = new MediaPlayer();

				mediaPlayer.setAudioAttributes(audioAttributes);
			} else {
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build();

				mediaPlayer = new MediaPlayer();

				mediaPlayer.setAudioAttributes(audioAttributes);
			}

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// After an exit starts, nothing is removed from the queue and the chain is not
					// continued.
					if (isExiting) {
						return;
					}

					releasePlayer();

					if (playQueue.size() > 0) {
						// Entries of one character are prompt tokens and have no file to delete;
						// longer entries are TTS files, which are deleted after use.
						if (playQueue.get(0).length() > 1) {
							FileUtils2.deleteFile(playQueue.get(0));
						}
						playQueue.remove(0);
					}

					handler.removeMessages(MSG_ID_TTS);
					handler.sendEmptyMessage(MSG_ID_TTS);
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled; returning false during an exit
					// lets MediaPlayer also call the completion listener, which returns at once
					// for the same reason.
					if (isExiting) {
						return false;
					}

					// 重置状态
					releasePlayer();

					if (playQueue.size() > 0) {
						if (playQueue.get(0).length() > 1) {
							FileUtils2.deleteFile(playQueue.get(0));
						}
						playQueue.remove(0);
					}

					handler.removeMessages(MSG_ID_TTS);
					handler.sendEmptyMessage(MSG_ID_TTS);

					return true;
				}
			});
		}
	}

	/**
	 * Creates the receiver only when none is registered, so repeated detection runs do not
	 * register it twice. RECEIVER_EXPORTED is passed on API 33 and up, where the three-argument
	 * form exists.
	 */
	private void registerMsgReceiver() {
		if (msgReceiver == null) {
			msgReceiver = new MsgReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(msgReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(msgReceiver, filter);
			}
		}
	}

	private void registerScoReceiver() {
		if (scoReceiver == null) {
			scoReceiver = new ScoReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(scoReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(scoReceiver, filter);
			}
		}
	}

	/**
	 * Creates the recognizer once, with the application context, and applies the current tuning
	 * right away. Its callbacks can arrive off the main thread, so each one that touches views or
	 * queues posts its work through runOnUiThread.
	 */
	private void initO2OTranslation() {
		if (o2oTranslation == null) {
			o2oTranslation = new O2OTranslation(getApplicationContext(), new O2OTranslationListener() {
				@Override
				public void volume(final double db) {
					// Volume updates are throttled to one per 100 ms. For example, calls at 0, 50
					// and 120 ms: the first and third are handled. lastVolumeTime starts at 0, so
					// the very first call always passes.
					if (ScreenUtils.getCurrentTimeMillis() - lastVolumeTime < 100) {
						return;
					}

					lastVolumeTime = ScreenUtils.getCurrentTimeMillis();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 当前没有播放
							if (!isPlayingSound && translatingTextView.getVisibility() != View.VISIBLE) {
								// Only shown when no sound is playing and the label is hidden, so
								// it neither covers the translating text nor appears during
								// playback.
								translatingTextView.setText(R.string.listening);
								translatingTextView.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				@Override
				public void translation(final long createdTime, final String sourceText, final String translatedText, final String from,
					final String targetLanguage, final double confidence, final String audioPath) {

					// Results with an empty source or translation are dropped before they reach
					// the list or the TTS queue.
					if (TextUtils.isEmpty(sourceText) || TextUtils.isEmpty(translatedText)) {
						return;
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isActivityDestroyed()) {
								return;
							}

							// A final result means the network answered, so a pending
							// unstable-network prompt is removed.
							cancelUnstableAlert();

							// A result in the user's own language is stored as type 2 (own side);
							// anything else is stored as type 0 (other side).
							if (from.equalsIgnoreCase(fromLanguage)) { // 我的说话

								addTranslation(sourceText, translatedText, from, targetLanguage, 2);
							} else { // 外国人说话
								addTranslation(sourceText, translatedText, from, targetLanguage, 0);
							}


						}
					});
				}

				@Override
				public void translating(String sourceText, String translatedText, String sourceLanguage,
					String targetLanguage, double confidence) {
				}

				@Override
				public void speech(double db) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							translatingTextView.setText(R.string.translating);
							translatingTextView.setVisibility(View.VISIBLE);
						}
					});
				}

				// Sending MSG_ID_RECORDER after a restart resumes any TTS and playback left
				// waiting in the queues.
				@Override
				public void start() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isRecording = true;
							startTimer();
							handler.removeMessages(MSG_ID_RECORDER);
							handler.sendEmptyMessage(MSG_ID_RECORDER);
						}
					});

				}

				@Override
				public void speechEnd() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							translatingTextView.setText(R.string.listening);
							translatingTextView.setVisibility(View.VISIBLE);
						}
					});
				}

				@Override
				public void stop() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isRecording = false;

							stopTimer();
						}
					});
				}

				// The recovery message is sent through handler from the callback's thread, so
				// onServiceReleased runs on the main thread after the flags are updated.
				@Override
				public void release() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							isRecording = false;

							stopTimer();
						}
					});

					handler.sendEmptyMessage(RECOVERY_SERVICE_MSG_ID);
				}

				@Override
				public void recordFile(String path) {

				}

				@Override
				public void tts(String path, long size) {
				}

				@Override
				public void notClear(double value) {

				}

				// Network errors, service errors and timeouts all share the rate-limited
				// unstable-network prompt.
				@Override
				public void networkError() {
					alertNetworkUnstable();
				}

				@Override
				public void serviceError() {
					alertNetworkUnstable();
				}

				@Override
				public void networkTimeout() {
					alertNetworkUnstable();
				}

				// Always reports that nothing is playing, whatever the activity's own player is
				// doing.
				@Override
				public boolean isPlaying() {
					return false;
				}
			});

			// Applies the current field values so the new recognizer uses the defaults, or server
			// values if checkDevice already ran.
			configO2OTranslation();
		}
	}

	/**
	 * Looks up every view and sets up the loading ring and result list. The ring's tag is set to
	 * Integer 0 here because startLoading and progressRunnable cast it and would fail on null.
	 */
	private void initViews() {
		trialTimeBuyTextView = (ASWTextView) findViewById(R.id.trialTimeBuyTV);

		titleTextView = findViewById(R.id.titleTV);

		lockTextView = findViewById(R.id.lockTV);

		loadingTextView = findViewById(R.id.loadingTV);

		translatingTextView = findViewById(R.id.fromLangTranslatingTV);

		saveSuccessLayout = findViewById(R.id.saveSuccessLL);
		saveSuccessButton = findViewById(R.id.saveSuccessBtn);
		savingLayout = findViewById(R.id.savingLL);

		deleteSuccessLayout = findViewById(R.id.deleteSuccessLL);
		deleteSuccessButton = findViewById(R.id.deleteSuccessBtn);
		deleteLayout = findViewById(R.id.deleteLL);
		deleteButton = findViewById(R.id.deleteBtn);
		saveButton = findViewById(R.id.saveBtn);

		exitTextView = findViewById(R.id.exitTV);
		exitLayout = findViewById(R.id.exitLL);
		submitExitButton = findViewById(R.id.submitExitBtn);
		cancelExitButton = findViewById(R.id.cancelExitBtn);

		freeTrialLayout = (View) findViewById(R.id.freeTrialLL);
		freeTrialContentTextView = (ASWTextView) findViewById(R.id.freeTrialContentTV);

		freeTrialButton = (ASWButton) findViewById(R.id.freeTrialBtn);

		vipButton = (ASWButton) findViewById(R.id.vipBtn);

		bluetoothButton = findViewById(R.id.bluetoothBtn);

		viewDeviceButton = findViewById(R.id.viewDeviceBtn);

		startButton = findViewById(R.id.startBtn);
		loadingLayout = findViewById(R.id.loadingLL);

		langLayout = findViewById(R.id.langLL);

		connectLangLayout = findViewById(R.id.connectLangLL);
		callTimeTextView = findViewById(R.id.callTimeTV);
		callAlertTextView = findViewById(R.id.callAlertTV);

		backImageView = findViewById(R.id.backImageView);

		rightImageView = findViewById(R.id.rightImageView);

		middleTextView = findViewById(R.id.middleTextView);

		speakFromLangTextView = findViewById(R.id.speakFromLangTV);
		speakToLangTextView = findViewById(R.id.speakToLangTV);

		roundProgressBar = findViewById(R.id.roundProgressBar);
		// The 1500 ms animation length is also the period of progressRunnable.
		roundProgressBar.setCricleColor(Color.parseColor("#20FFFFFF"));
		roundProgressBar.setCricleProgressColor(ContextCompat.getColor(RadioTalkActivity.this, R.color.NormalColor));
		roundProgressBar.setAnimateDuration(1500);
		roundProgressBar.setRoundWidth(ScreenUtils.dpToPx(1));
		roundProgressBar.setTag(0);

		resultRecyclerView = findViewById(R.id.contentResultRV);
		layoutManager = new ASWLinearLayoutManager(this);
		layoutManager.setOrientation(ASWLinearLayoutManager.VERTICAL);
		resultRecyclerView.setLayoutManager(layoutManager);
		resultAdapter = new ChatAdapter(this);
		resultRecyclerView.setAdapter(resultAdapter);

		hangupLayout = findViewById(R.id.hangupRL);
		hangupLayout.setSelected(false);
		hangupLayout.setTag(0);

		connectView = findViewById(R.id.connectView);
		connectView.setTag(0);
		disconnectView = findViewById(R.id.disconnectView);

		fromLangLayout = findViewById(R.id.fromLangLL);

		toLangLayout = findViewById(R.id.toLangLL);

		fromLangImageView = findViewById(R.id.fromLangIV);
		toLangImageView = findViewById(R.id.toLangIV);

		fromLangTextView = findViewById(R.id.fromLangTV);
		toLangTextView = findViewById(R.id.toLangTV);
	}

	/**
	 * Shown after a permission is denied. The settings button opens this app's details screen
	 * through settingsLauncher and sets the waiting flag so the checks run again on return; cancel
	 * leaves through the back-button logic. Unknown request codes show nothing.
	 */
	private void showPermissionSettingDialog(int requestCode) {
		if (requestCode == ScreenUtils.REQUEST_CODE_MICROPHONE) { // 麦克风
			final String applyPermissionMsg = getString(R.string.apply_microphone_permission_content);

			DialogBuilder.getInstance().show(this, getString(R.string.apply_microphone_permission), applyPermissionMsg, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {

				@Override
				public void onClick(int btnIndex) {
					if (btnIndex == 1) {
						// Set before launching, so onResume or onSettingsResult can tell this trip
						// to settings apart from other resumes.
						waitingPermissionSettings = true;

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						settingsLauncher.launch(intent);
					} else {
						backImageView.performClick();
					}
				}
			});
		} else if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) { // 存储
			final String applyPermissionMsg = getString(R.string.apply_storage_permission_content);

			DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), applyPermissionMsg, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {

				@Override
				public void onClick(int btnIndex) {
					if (btnIndex == 1) {
						waitingPermissionSettings = true;

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						settingsLauncher.launch(intent);
					} else {
						backImageView.performClick();
					}
				}
			});
		} else if (requestCode == ScreenUtils.REQUEST_CODE_BLUETOOTH) { // 蓝牙
			final String applyPermissionMsg = getString(R.string.apply_bluetooth_permission_content);

			DialogBuilder.getInstance().show(this, getString(R.string.apply_bluetooth_permission), applyPermissionMsg, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {

				@Override
				public void onClick(int btnIndex) {
					if (btnIndex == 1) {
						waitingPermissionSettings = true;

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						settingsLauncher.launch(intent);
					} else {
						backImageView.performClick();
					}
				}
			});
		}
	}

	/**
	 * Plays a raw resource prompt with a synchronous prepare. On success it returns and the
	 * completion listener continues the chain. On any exception it releases the player, drops the
	 * queue head and sends MSG_ID_TTS, so one bad entry never stalls the queue.
	 */
	private void playRawSound(int resultId) {
		initMediaPlayer();

		if (mediaPlayer != null) {
			isPlayingSound = true;

			translatingTextView.setVisibility(View.INVISIBLE);

			try {
				// The descriptor is closed after setDataSource, which has already taken the offset
				// and length it needs.
				AssetFileDescriptor afd = getResources().openRawResourceFd(resultId);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.setLooping(false);

				mediaPlayer.prepare();
				mediaPlayer.start();

				return;
			} catch (Exception ex) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		isPlayingSound = false;

		// Only entries longer than two characters are deleted as files; the prompt tokens are one
		// character long.
		if (playQueue.size() > 0) {
			if (playQueue.get(0).length() > 2) {
				FileUtils2.deleteFile(playQueue.get(0));
			}
			playQueue.remove(0);
		}

		handler.removeMessages(MSG_ID_TTS);
		handler.sendEmptyMessage(MSG_ID_TTS);
	}

	/**
	 * Same flow as playRawSound, for a TTS file path given to MediaPlayer.
	 */
	private void playFile(String path) {
		initMediaPlayer();

		if (mediaPlayer != null) {
			isPlayingSound = true;

			translatingTextView.setVisibility(View.INVISIBLE);

			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.setLooping(false);

				mediaPlayer.prepare();
				mediaPlayer.start();

				return;
			} catch (Exception ex) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		isPlayingSound = false;

		if (playQueue.size() > 0) {
			if (playQueue.get(0).length() > 2) {
				FileUtils2.deleteFile(playQueue.get(0));
			}
			playQueue.remove(0);
		}

		handler.removeMessages(MSG_ID_TTS);
		handler.sendEmptyMessage(MSG_ID_TTS);
	}

	/**
	 * Plays the head of playQueue without removing it; the completion, error or skip paths remove
	 * it afterwards. An exit, an empty queue, a stopped recognizer or an unsupported device ends
	 * the chain and clears isPlayRunning, so the next MSG_ID_RECORDER can start it again.
	 */
	private void playNext() {
		if (isExiting || playQueue.size() == 0 || !isRecording || !isDeviceSupported) {
			isPlayRunning = false;

			return;
		}

		String path = playQueue.get(0);

		// "1" plays the unstable prompt and "3" plays the disconnect prompt, both in the user's
		// language; any other one-character entry is dropped.
		if (path.length() == 1) { // 单个数字为提示音
			if (path.equalsIgnoreCase("1")) {
				playRawSound(getUnstableSound(fromLanguage));
			} else if (path.equalsIgnoreCase("3")) {
				playRawSound(getDisconnectSound(fromLanguage));
			} else {
				playQueue.remove(0);

				handler.removeMessages(MSG_ID_TTS);
				handler.sendEmptyMessage(MSG_ID_TTS);
			}
		} else {
			// A file that is missing or empty is skipped without trying MediaPlayer.
			if (FileUtils2.isNonEmptyFile(path)) {
				playFile(path);
			} else {
				playQueue.remove(0);

				handler.removeMessages(MSG_ID_TTS);
				handler.sendEmptyMessage(MSG_ID_TTS);
			}
		}
	}

	/**
	 * Stops only the current sound; playQueue keeps its entries, which are played when the chain
	 * starts again.
	 */
	private void stopPlay() {
		releasePlayer();

		isPlayRunning = false;
	}

	/**
	 * Only a request built by requestAudioFocus can be abandoned; before the first request nothing
	 * happens.
	 */
	private void abandonAudioFocus() {
		if (audioManager == null) {
			return;
		} else if (audioFocusRequest != null) {
			audioManager.abandonAudioFocusRequest(audioFocusRequest);
		}
	}

	/**
	 * Pushes the current tuning fields into the recognizer. It runs when the recognizer is created
	 * and again after checkDevice loads server values while translation is not showing.
	 */
	private void configO2OTranslation() {
		O2OTranslation translation = o2oTranslation;

		if (translation != null) {
			translation.UseMicrosoftService(true);

			translation.SetDebug(isDebug);

			translation.SetIsDispalyVolume(false);

			translation.SetSpeechNetworkTimeout(speechNetworkTimeout);
			translation.SetSpeechNetworkTimeoutVolume(speechNetworkTimeoutVolume);

			// The (int) cast truncates: 1.5 s becomes 1500 ms and 0.0015 s becomes 1 ms.
			translation.SetRecognitingMillis((int) (recognitingSeconds * 1000));
			translation.SetSpeakPauseMillis((int) (speakPauseSeconds * 1000));
			translation.SetSpeakPauseMaxMillis((int) (speakPauseMaxSeconds * 1000));

			// Volume thresholds are passed unchanged from the server or the defaults (40, 60, 50).
			translation.SetMinVolume(minVolume);
			translation.SetMaxVolume(maxVolume);
			translation.SetStopVolume(stopVolume);

			translation.SetConfidence(confidence);
			translation.SetLikePercent(likePercent);
			translation.SetGainVolumeFactor(gainVolumeFactor);
		}
	}

	/**
	 * The dialog only informs; its button has no action, and the user changes a language with the
	 * pickers.
	 */
	private void showSameLanguageDialog() {
		String strMsg = getString(R.string.cannot_speak_same_language);

		DialogBuilder.getInstance().show(RadioTalkActivity.this, null, strMsg, null, 0, getString(R.string.i_know), 0, new DialogBuilder.DialogListener() {

			@Override
			public void onClick(int btnIndex) {


			}

		});
	}

	@Override
	public boolean isSlideBackEnabled() {
		return false;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	public final boolean isLocked() {
		return false;
	}

	/**
	 * Builds a JSON object with content and from_lang, and adds translation and to_lang only when
	 * a translation exists, then stores it under msgId. A JSONException is ignored, so whatever
	 * keys were already added are still saved.
	 */
	public void saveRecord(long msgId, String content, String translation, String from_lang, String to_lang) {
		JsonBuilder builder = new JsonBuilder();

		try {
			builder.put("content", content);
			builder.put("from_lang", from_lang);

			if (!TextUtils.isEmpty(translation)) {
				builder.put("translation", translation);
				builder.put("to_lang", to_lang);
			}
		} catch (JSONException ignored) {

		}

		String matchText = builder.toString();

		recordStore.saveTranslationMsg(msgId, matchText);
	}

	/**
	 * Updates the field and the picker's name and flag but does not store the choice;
	 * dictionaryEventBus stores it before calling this.
	 */
	public void setFromLanguage(String rightLangCode) {
		fromLanguage = rightLangCode;
		fromLangTextView.setText(LocaleResources.getLocaleNameRes(fromLanguage));
		fromLangImageView.setImageResource(LocaleResources.getFlagResByLocale(fromLanguage));
	}

	public void setToLanguage(String leftLangCode) {
		toLanguage = leftLangCode;
		toLangTextView.setText(LocaleResources.getLocaleNameRes(toLanguage));
		toLangImageView.setImageResource(LocaleResources.getFlagResByLocale(toLanguage));
	}

	/**
	 * Ends detection and moves toward translating. After a first start (connectState 2) it
	 * requests audio focus at once to resume. In original sound mode it copies the source language
	 * to the target and presses start. Otherwise it shows the language picker and waits for the
	 * user.
	 */
	private void onDeviceReady() {
		stopLoading();

		loadingLayout.setVisibility(View.GONE);

		if (connectState == 2) {
			requestAudioFocus();
		} else {
			// Copying the language first means the start button's same-language check passes,
			// since that check is skipped in this mode anyway.
			if (isOriginalSoundMode) {
				toLanguage = fromLanguage;
				startButton.performClick();
			} else {
				langLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * maxCount is the number of attempts left. Codes 2007 and 2001 end without a retry; a failure
	 * or any other non-2000 code uses one attempt. hideLoading() runs on every ending path.
	 */
	private void requestShareVip(final int maxCount) {
		if (maxCount <= 0) {
			hideLoading();

			return;
		}

		ShareConversationTranslationVipRequest request = new ShareConversationTranslationVipRequest(); // share

		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), //
				new RequestCallback() {

					@Override
					public void onSuccess(Object requestTarget, ApiResponse response, boolean fromCache, String hash) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						ShareConversationTranslationVipRequest result = (ShareConversationTranslationVipRequest) response;

						// A 2000 answer refreshes the trial fields. If the offer screen is open it
						// closes it and either restarts detection, when a trial countdown was
						// showing, or continues to onDeviceReady.
						if (result != null && result.code == 2000) {
							hideLoading();

							trialSeconds = result.trialTime;

							freeTrialTitle = result.freeTitle;

							isFree = result.isFree;

							if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
								freeTrialLayout.setVisibility(View.GONE);

								// A visible trial label means a trial session had been cut off, so
								// the whole detection screen is rebuilt before startDetectDevice
								// runs again.
								if (trialTimeBuyTextView != null && trialTimeBuyTextView.getVisibility() == View.VISIBLE) {// 免费试用

									isDetecting = false;

									disconnectView.setVisibility(View.VISIBLE);
									connectView.setVisibility(View.GONE);
									loadingLayout.setVisibility(View.VISIBLE);
									langLayout.setVisibility(View.GONE);

									backImageView.setVisibility(View.VISIBLE);
									rightImageView.setVisibility(View.VISIBLE);
									middleTextView.setVisibility(View.VISIBLE);
									connectLangLayout.setVisibility(View.GONE);

									startDetectDevice();
								} else {
									onDeviceReady();
								}
							}

							// After a share grant the trial countdown is no longer shown.
							if (trialTimeBuyTextView != null && trialTimeBuyTextView.getVisibility() == View.VISIBLE) {
								hideTrialTime();
							}
						} else {
							if (result != null && (result.code == 2007 || result.code == 2001)) {
								hideLoading();
							} else {
								target.requestShareVip(maxCount - 1); // 最大重试n次
							}
						}
					}

					@Override
					public void onProgress(Object requestTarget, long bytesRead, long contentLength, String hash) {

					}

					@Override
					public void onFailure(Object requestTarget, boolean fromCache, String hash, String errorMsg) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						} else {
							target.requestShareVip(maxCount - 1); // 最大重试n次
						}

					}
				});
	}

	/**
	 * Records one final result, shows it as a chat bubble, and scrolls to the newest entry. Type 0
	 * is drawn as the other side and any other type as the user's. In phone mode the translation
	 * is queued for speech in the target language, and the TTS chain starts if it is idle.
	 */
	public final void addTranslation(String content, String translation, String fromLang, String toLang, int type) {
		// Only the source text is trimmed; the translation is stored and spoken as it arrived.
		String text = content.trim();

		TranslationItem item = new TranslationItem();
		item.content = text;
		item.translation = translation;
		item.fromLang = fromLang;
		item.toLang = toLang;
		item.direction = type;
		translationItems.add(item);

		if (type == 0) {
			ChatMessage resultItem = new ChatMessage();
			resultItem.content = text;
			resultItem.translation = translation;
			resultItem.isTranslated = true;
			resultItem.isMe = false;
			resultAdapter.upsertMessage(resultItem);
		} else {
			ChatMessage resultItem = new ChatMessage();
			resultItem.content = text;
			resultItem.translation = translation;
			resultItem.isTranslated = true;
			resultItem.isMe = true;
			resultAdapter.upsertMessage(resultItem);
		}

		// getItemCount() - 1 is the newest row, assuming upsertMessage added a row rather than
		// updating an old one.
		layoutManager.scrollToPosition(resultAdapter.getItemCount() - 1);

		// Headset mode does not queue anything for TTS.
		if (!isHeadsetTranslation) {
			TranslationItem ttsItem = new TranslationItem();
			ttsItem.content = translation;
			ttsItem.toLang = toLang;
			ttsQueue.add(ttsItem);

			if (!isTtsRunning) {
				isTtsRunning = true;
				requestNextTts();
			}
		}
	}

	/**
	 * Sends the head of ttsQueue for synthesis without removing it; onTtsSuccess removes it. When
	 * exiting, stopped, unsupported or out of items, it marks the TTS chain idle and clears any
	 * pending unstable prompt.
	 */
	public final void requestNextTts() {
		if (!isExiting && ttsQueue.size() != 0 && isRecording && isDeviceSupported) {
			TranslationItem item = ttsQueue.get(0);

			if (ttsFailState == ttsMode) {
				requestTts(item);
			} else {
				requestTts(item);
			}

			return;
		}

		// An idle chain starts again only when addTranslation sees isTtsRunning false.
		isTtsRunning = false;

		cancelUnstableAlert();
	}

	/**
	 * Asks face2FaceTranslation to synthesize item.content in item.toLang, with 2 passed as the
	 * first argument. The listener routes the result to onTtsSuccess or onTtsFail.
	 */
	public final void requestTts(final TranslationItem item) {
		if (item == null) {
			return;
		}

		String text = item.content;

		face2FaceTranslation.GetMicrosoftTTS(2, text, item.toLang, new Face2FaceTranslationListener() {

			@Override
			public void fail() {
				onTtsFail();
			}

			@Override
			public void success(byte[] data) {
				onTtsSuccess(item, data);
			}
		});
	}

	/**
	 * Retries after 3 s, without limit, until the server answers 2000 or the activity is destroyed;
	 * onDestroy removes a pending retry with the rest of handler's callbacks. The address is sent
	 * encoded.
	 */
	public void checkDevice(final String address, final String name) {
		startLoading();

		// The address is encoded with TextUtil.encodeCode before it is sent, together with the
		// device name and the fixed source string "radio".
		SpeechConfigRequest request = new SpeechConfigRequest(TextUtil.encodeCode(address), name, "radio");

		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), //
				new RequestCallback() {

					@Override
					public void onSuccess(Object requestTarget, ApiResponse response, boolean fromCache, String raw) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						SpeechConfigRequest result = (SpeechConfigRequest) response;

						// Only code 2000 carries a usable configuration; every other answer and
						// every failure schedules the retry below.
						if (result != null && result.code == 2000) {
							stopPlay();

							// The fields pair under different names: ttsToken comes from
							// result.region, region from gregionKey, and secretKey from regionKey.
							// Changing one side alone changes what Init and SetTTSConfig receive.
							target.isDeviceSupported = result.isSelf;
							target.ttsToken = result.region;
							target.region = result.gregionKey;
							target.secretKey = result.regionKey;
							target.proxyHost = result.proxyServer;
							target.proxyUser = result.proxyUser;
							target.proxyPassword = result.proxyPwd;
							target.proxyPort = result.proxyPort;
							target.languageRegion = result.location;
							target.confidence = result.confidence;
							target.gainVolumeFactor = result.gainFactor;
							target.similarity = result.minConfidence;
							target.likePercent = result.likePercent;
							target.maxVolume = result.maxVolume;
							target.minVolume = result.minVolume;
							target.stopVolume = result.stopVolume;
							target.recognitingSeconds = result.recognizingSecond;
							target.speakPauseSeconds = result.pauseSecond;
							target.speakPauseMaxSeconds = result.pauseMaxSecond;
							target.ttsNetworkTimeout = result.ttsTimeout;
							target.ttsMode = result.ttsIndex;
							target.speechNetworkTimeout = result.speechTimeout;
							target.speechNetworkTimeoutVolume = result.speechTimeoutVolume;

							// Before translation shows, the server values are applied, access is
							// checked, and the TTS client is set up. During translation, a
							// returning device only restarts SCO polling, or shows a notice when
							// the server marks it unsupported.
							if (target.connectView.getVisibility() != View.VISIBLE) {
								target.configO2OTranslation();

								target.checkVip();

								if (target.face2FaceTranslation != null) {
									target.face2FaceTranslation.SetTTSNetworkTimeout(target.ttsNetworkTimeout);

									// These are this activity's own fields, the same object as
									// target, so they hold the values just copied.
									target.face2FaceTranslation.SetTTSConfig(region, secretKey, ttsToken, languageRegion);
								}

								if (target.isDeviceSupported) {
									target.lockTextView.setVisibility(View.GONE);
								} else {
									target.lockTextView.setVisibility(View.VISIBLE);
								}
							} else if (target.isDeviceSupported) {
								// Polling starts one second later and sends MSG_ID_RECORDER once
								// SCO output is listed.
								target.handler.postDelayed(target.scoCheckRunnable, 1000);

								target.callAlertTextView.setText("");
							} else {
								target.callAlertTextView.setText(R.string.only_supports_smart_devices);
							}

							return;
						}

						// The retry runs through handler, so onDestroy's
						// removeCallbacksAndMessages also drops a retry that is still waiting.
						target.handler.postDelayed(() -> target.checkDevice(address, name), 3000);
					}

					@Override
					public void onProgress(Object requestTarget, long total, long current, String url) {

					}

					@Override
					public void onFailure(Object requestTarget, boolean fromCache, String msg, String url) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						target.handler.postDelayed(() -> target.checkDevice(address, name), 3000);
					}
				});
	}

	/**
	 * Original sound mode needs no VIP and goes straight on. Otherwise the server's answer is
	 * cached and decides the next screen: VIP or remaining trial time continues to onDeviceReady,
	 * and anything else shows the offer. A null answer or a failure asks again at once, with no
	 * limit, until the activity is destroyed.
	 */
	public void checkVipStatus() {
		if (isOriginalSoundMode) {
			onDeviceReady();

			return;
		}

		ConversationTranslationVipRequest request = new ConversationTranslationVipRequest();

		RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), //
				new RequestCallback() {

					@Override
					public void onSuccess(Object requestTarget, ApiResponse response, boolean fromCache, String hash) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						ConversationTranslationVipRequest result = (ConversationTranslationVipRequest) response;

						if (result != null) {
							// Any negative status is clamped to -1 before it is stored as the
							// expiry.
							int vipStatus = result.isVip;

							if (vipStatus < 0) {
								vipStatus = -1;
							}

							trialSeconds = result.trialTime;
							freeTrialTitle = result.freeTitle;
							isFree = result.isFree;

							// A positive answer is cached as an expiry 600 seconds ahead; a status
							// of 0 or -1 is stored as is and is always below the current time, so
							// checkVip asks the server again next time.
							if (vipStatus > 0) {
								APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
								APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 600);
							} else {
								APP.getCurrentActivity.setVipExpireTime(vipStatus);
								APP.getCurrentActivity.setTrialEndTime(vipStatus);
							}

							// Trial seconds above 0 also allow translation; timerRunnable then
							// counts them down and ends the session at zero.
							if (vipStatus > 0) {
								target.onDeviceReady();
							} else if (trialSeconds > 0) {
								target.onDeviceReady();
							} else {
								target.showFreeTrial(vipStatus);
							}

							return;
						}

						// A null result retries at once, without delay.
						target.checkVipStatus();
					}

					@Override
					public void onProgress(Object requestTarget, long bytesRead, long contentLength, String hash) {

					}

					@Override
					public void onFailure(Object requestTarget, boolean fromCache, String hash, String errorMsg) {
						if (!(requestTarget instanceof RadioTalkActivity)) {
							return;
						}

						RadioTalkActivity target = (RadioTalkActivity) requestTarget;

						if (target.isActivityDestroyed()) {
							return;
						}

						target.checkVipStatus();
					}
				});
	}

	/**
	 * Ticks once a second while translating. It shows the elapsed time as mm:ss (75 seconds is
	 * shown as "01:15") and counts down any trial time. Reaching zero with the trial label visible
	 * ends the session and stops rescheduling.
	 */
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			callSeconds++;

			// callSeconds is never reset, so a session that stops and starts again continues from
			// the previous count.
			String time = String.format(Locale.US, "%02d", (callSeconds / 60)) + ":" + String.format(Locale.US, "%02d", callSeconds % 60);

			callTimeTextView.setText(time);

			if (trialSeconds > 0) {
				trialSeconds--;

				// Reports after each 10 remaining seconds, for example when 21 drops to 20, with
				// up to 3 attempts per report.
				if (trialSeconds % 10 == 0) {
					reportFreeTrial(3, 10);
				}

				// The countdown label appears only when less than an hour is left.
				if (trialSeconds < 3600) {
					showTrialTime();
				}

				// At zero with the label hidden, the timer keeps running and trialSeconds stays 0,
				// so no more reports are sent.
				if (trialSeconds <= 0) {
					if (trialTimeBuyTextView.getVisibility() == View.VISIBLE) { // 免费结束
						endFreeTrial();

						return;
					}
				}
			}

			// Rescheduling from inside the run keeps one tick per second until stopTimer removes
			// it.
			handler.postDelayed(timerRunnable, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 34 the fade transitions are set here; on older versions the finish paths call
		// overridePendingTransition instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overrideActivityTransition(
					OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0
			);
			overrideActivityTransition(
					OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in
			);
		}

		setContentView(R.layout.activity_radio_talk);

		// Applies system bar padding to the root view on each insets pass.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.mainView), (v,
			insets) -> applyWindowInsets(v, insets));

		// The launcher is registered during onCreate, which ActivityResult registration needs
		// before the activity is started.
		settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));

		// Cleared here and set back to true in onDestroy.
		APP.isForeground = false;

		// Both mode flags are read before the init calls, because initLanguage, requestAudioFocus
		// and initMediaPlayer branch on them.
		isOriginalSoundMode = getIntent().getBooleanExtra("is_original_sound_mode", false); // 同音翻译
		isHeadsetTranslation = getIntent().getBooleanExtra("is_headset_translation", false); // 耳机翻译

		initViews();

		initListeners();

		initLanguage();

		if (isOriginalSoundMode) {
			exitTextView.setVisibility(View.GONE);
		}

		// The check keeps a re-created activity from registering twice for the three subscriber
		// methods below.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Starts the whole setup chain; everything after this point is driven by callbacks.
		checkPermissions();
	}

	/**
	 * Tears everything down: playback, any TTS task, both receivers, SCO and speaker routing, the
	 * audio mode, the notification service, focus, pending requests, the recognizer and every
	 * handler message. isExiting is set so any callback that is still running returns early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releasing the player first stops sound before the routing below changes.
		stopPlay();

		if (ttsFuture != null && !ttsFuture.isDone()) {
			ttsFuture.cancel(true);
		}

		if (scoReceiver != null) {
			unregisterReceiver(scoReceiver);
		}

		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}

		// Undoes the communication mode and SCO routing set for headset mode; these calls also run
		// in phone mode and only reset the defaults.
		if (audioManager != null) {
			if (audioManager.isBluetoothScoOn()) {
				audioManager.setBluetoothScoOn(false);
			}

			audioManager.stopBluetoothSco();

			audioManager.setSpeakerphoneOn(false);

			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		// The service is told to stop by action, not with stopService.
		Intent stopService = new Intent(this, SyncTranslationNotificationService.class);
		stopService.setAction("ACTION_STOP_SERVICE");
		startService(stopService);

		APP.inCallScreen = false;

		APP.isForeground = true;

		isExiting = true;

		abandonAudioFocus();

		// Cancels the requests tied to requestTag, which are checkDevice, checkVipStatus and
		// reportFreeTrial.
		RequestManager.getInstance().cancelTarget(requestTag);

		if (o2oTranslation != null) {
			o2oTranslation.Close();
		}

		// Removes every pending runnable and message, including the checkDevice retry, the alerts,
		// the timer and SCO polling.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Volume keys change the SCO stream in headset mode and the music stream otherwise, with the
	 * system volume panel shown; the event is consumed. Before audioManager exists, the keys
	 * behave normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (audioManager == null) {
			return super.onKeyDown(keyCode, event);
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (isHeadsetTranslation) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				}

				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (isHeadsetTranslation) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				}

				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty permissions array means the request was interrupted, so the settings dialog is
		// offered just as for a denial.
		if (permissions.length == 0) {
			showPermissionSettingDialog(requestCode);
		} else if (grantResults.length < permissions.length) {
			showPermissionSettingDialog(requestCode);
		} else {
			for (int i = 0; i < permissions.length; i++) {
				// 0 is PackageManager.PERMISSION_GRANTED; any other result sends the user toward
				// settings.
				if (grantResults[i] != 0) {
					showPermissionSettingDialog(requestCode);

					return;
				}
			}

			// All granted, so the walk goes on to the next missing permission or to detection.
			checkPermissions();
		}
	}

	/**
	 * Reruns checks after a trip to settings and retries the notification service. In phone mode
	 * it restarts translation when focus was lost and the recognizer is idle; in headset mode it
	 * only clears the lost flag, because focus regain restarts SCO.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (waitingPermissionSettings) {
			waitingPermissionSettings = false;
			checkPermissions();
		}

		if (waitingNotificationSettings) {
			waitingNotificationSettings = false;

			startNotificationService();
		}

		if (isHeadsetTranslation) {
			if (isFocusLost) {
				isFocusLost = false;
			}
		} else {
			// o2oTranslation must already exist, so this never starts a first session; it only
			// resumes one paused by a focus loss.
			if (!isRecording && o2oTranslation != null && isFocusLost) {
				startTranslation();
			}
		}

	}

	/**
	 * System back uses the same confirm-or-exit logic as the on-screen back image.
	 */
	@Override
	public void onBackAction() {
		if (backImageView != null) {
			backImageView.performClick();
		}
	}

	/**
	 * Receives the language picker's choice. Type 4002 sets the other side's language; any other
	 * type sets the user's. The choice is stored before the view is updated, and an empty name is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void dictionaryEventBus(ProfileItem item) {
		if (item == null) {
			return;
		}

		if (isActivityDestroyed()) {
			return;
		}

		String lang = item.name;

		if (TextUtils.isEmpty(lang)) {
			return;
		}

		if (item.type == 4002) { // 对方语言
			APP.getCurrentActivity.setToLang(lang);

			setToLanguage(lang);
		} else { // 我的语言
			APP.getCurrentActivity.setFromLang(lang);

			setFromLanguage(lang);
		}
	}

	/**
	 * Reacts by minor value: 210 is ignored; 205 reruns permission checks; 220 with major 0 opens
	 * the record list; 194 with major 1 grants 10 minutes of access and resumes like a share
	 * grant; 154 with major 1 cancels the disconnect alert and resumes queues, and any other major
	 * schedules that alert.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType event) {
		if (event == null) {
			return;
		}

		if (event.minor == 210) {
			return;
		} else if (event.minor == 205) {
			// Rerunning the whole chain re-detects the device once every permission is in place.
			checkPermissions();
		} else if (event.minor == 220) {
			if (event.major == 0) {
				Intent intent = new Intent(this, TranslationRecordActivity.class);
				intent.putExtra("type_id", 2);
				startActivity(intent);
			}
		}
		else if (event.minor == 194) {
			// Caches the expiry 600 seconds ahead so checkVip passes locally, and clears trial
			// time so the countdown stops.
			if (event.major == 1) {
				trialSeconds = 0;
				APP.pendingState = 1;

				APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 600);
				APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);

				if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
					freeTrialLayout.setVisibility(View.GONE);

					if (trialTimeBuyTextView != null && trialTimeBuyTextView.getVisibility() == View.VISIBLE) {
						// 免费试用

						isDetecting = false;

						disconnectView.setVisibility(View.VISIBLE);
						connectView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.VISIBLE);
						langLayout.setVisibility(View.GONE);

						backImageView.setVisibility(View.VISIBLE);
						rightImageView.setVisibility(View.VISIBLE);
						middleTextView.setVisibility(View.VISIBLE);
						connectLangLayout.setVisibility(View.GONE);

						startDetectDevice();
					} else {
						onDeviceReady();
					}
				}

				if (trialTimeBuyTextView != null && trialTimeBuyTextView.getVisibility() == View.VISIBLE) {
					hideTrialTime();
				}
			}
		} else if (event.minor == 154) {
			// The network is back: the pending prompt is removed and the TTS and playback chains
			// are resumed.
			if (event.major == 1) {
				cancelDisconnectAlert();

				handler.removeMessages(MSG_ID_RECORDER);
				handler.sendEmptyMessage(MSG_ID_RECORDER);
			} else {
				// The prompt plays only if this event is not followed by a major-1 event within 3
				// s.
				alertNetworkDisconnect();
			}
		}
	}

	/**
	 * Reacts to a share event only when the server set isFree above 0, showing loading while up to
	 * 3 share-VIP attempts run.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void shareEventBus(ProtocolVersion event) {
		if (event == null) {
			return;
		}

		if (isFree > 0) {
			showLoading(getString(R.string.loading));

			requestShareVip(3);
		}
	}

    // accessors for the save listener and its runnables
    static ASWImageView getBackImageView(RadioTalkActivity a) { return a.backImageView; }
    static View getConnectLangLayout(RadioTalkActivity a) { return a.connectLangLayout; }
    static View getDeleteLayout(RadioTalkActivity a) { return a.deleteLayout; }
    static String getFromLang(RadioTalkActivity a) { return a.fromLanguage; }
    static ASWTextView getMiddleTextView(RadioTalkActivity a) { return a.middleTextView; }
    /**
     * Returns translationItems, the full list of results, not ttsQueue.
     */
    static ArrayList<TranslationItem> getPendingTtsItems(RadioTalkActivity a) { return a.translationItems; }
    static ASWImageView getRightImageView(RadioTalkActivity a) { return a.rightImageView; }
    static View getSaveSuccessLayout(RadioTalkActivity a) { return a.saveSuccessLayout; }
    static View getSavingLayout(RadioTalkActivity a) { return a.savingLayout; }
    static String getToLang(RadioTalkActivity a) { return a.toLanguage; }
    static ChatDao getTranslationLogger(RadioTalkActivity a) { return a.recordStore; }
    /**
     * Stores the task so onDestroy can cancel it, and returns the same value.
     */
    static Future<?> setTtsFuture(RadioTalkActivity a, Future<?> v) { a.ttsFuture = v; return v; }
}

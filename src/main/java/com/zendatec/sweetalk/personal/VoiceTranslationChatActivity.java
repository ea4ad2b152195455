/*
 * Runs push-to-talk voice translation between two languages. onCreate reads the speech key, the
 * region and the proxy settings from APP.getCurrentActivity and resolves the two languages. It
 * builds a VoiceTranslation whose callbacks update the screen, then starts a permission chain that
 * ends in startTranslation binding the playback taps. Two buttons share one touch listener that
 * tracks state in their view tags, and `direction` records which button started a session so text
 * and tips land on the right side. Synthesized speech is written to tmp2.mp3 in the cache folder
 * and played through the shared AudioPlayer, while the start and stop cues use a private
 * MediaPlayer.
 */
package com.zendatec.sweetalk.personal;

import app.util.FileUtils2;
import app.util.ScreenUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.translation.VoiceTranslation;
import com.alvotor.translation.VoiceTranslationListener;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.audio.PlayerListener;

import app.video.AudioPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.country.LocaleResources;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.PacketType;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.popup.DialogBuilder;

import java.io.File;

public class VoiceTranslationChatActivity extends BaseActivity {

	private ASWImageView translationIV;
	private View contentView;
	private ASWTextView audioTransTipTV, audioTransToTipTV;
	private ASWTextView translationTV, repeatFromLangTV, contentTV,
			repeatToLangTV;
	private ASWButton audioTransBtn, audioTransToBtn;
	private ASWImageView translationOpenIV;

	/**
	 * Set only when the denial dialog opens the system settings page. onActivityResult re-runs the
	 * permission chain only while this is true.
	 */
	private boolean settingsPending = false;

	private VoiceTranslation voiceTranslation;

	private String fromLang;
	private String toLang;
	private String apiKey;
	private String apiSecret;
	private String proxyHost;
	private String proxyUser;
	private String proxyPassword;
	private int proxyPort;
	private AudioManager audioManager;

	/**
	 * 0 before any press, 1 after audioTransBtn started a session (fromLang to toLang), 2 after
	 * audioTransToBtn did (toLang to fromLang). In state 0, resetButtons takes its else branch.
	 */
	private int direction = 0;
	/**
	 * Set once the activity begins closing. Most translation callbacks test it so that events
	 * arriving after Close are dropped.
	 */
	private boolean closing = false;

	private MediaPlayer mediaPlayer;

	public Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_voice_translation_chat);
		View backView = findViewById(R.id.backImageView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});
		// The region is kept in apiSecret and the key in apiKey, and both are passed to every
		// Start call.
		apiSecret = APP.getCurrentActivity.speechRegion;
		apiKey =  APP.getCurrentActivity.speechKey;
		proxyPassword = APP.getCurrentActivity.proxyPassword;
		proxyHost = APP.getCurrentActivity.proxyHost;
		proxyUser = APP.getCurrentActivity.proxyUser;
		proxyPort = APP.getCurrentActivity.proxyPort;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The speakerphone and the transient audio focus taken here are both undone in onDestroy.
		audioManager.setSpeakerphoneOn(true);
		setAudioMute(true);

		findViews();

		fromLang = APP.getCurrentActivity.getFromLang();
		toLang = APP.getCurrentActivity.getToLang();

		// An empty source falls back to the device locale and an empty target to "zh-CN". Both are
		// then normalized before the labels and any Start call use them.
		if (TextUtils.isEmpty(fromLang)) {
			fromLang = LocaleResources.getCurrentLocale();
		}
		if (TextUtils.isEmpty(toLang)) {
			toLang = "zh-CN";
		}

		fromLang = LocaleResources.normalizeLocale(fromLang);
		toLang = LocaleResources.normalizeLocale(toLang);

		updateLanguageLabels();

		// Guards against a second registration, which EventBus would reject.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		APP.getInstance().checkFeatureUsage("", "translator", 3);

		// Every callback except audio is moved to the UI thread with runOnUiThread. audio writes
		// its file on whatever thread the library calls it from.
		voiceTranslation = new VoiceTranslation(getApplicationContext(),
				new VoiceTranslationListener() {

					@Override
					public void translation(final String content,
											final String translation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showTranslation(content, translation);
							}
						});
					}

					@Override
					public void translating(final String content,
											final String translation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showTranslating(content, translation);
							}
						});
					}

					@Override
					public void stop() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onStop();
							}
						});
					}

					@Override
					public void start() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onStart();
							}
						});
					}

					@Override
					public void speakStop() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onSpeakStop();
							}
						});
					}

					@Override
					public void audio(byte[] data) {
						// Each delivery replaces tmp2.mp3: the old file is deleted first and a new
						// one is written only when the array is non-empty, so an empty array
						// leaves no file behind.
						File file = new File(APP.getInstance().getCacheFolder(), "tmp2.mp3");
						FileUtils2.deleteFile(file);
						if (data.length > 0) {
							FileUtils2.writeBytes(file, data);
						}
					}

					@Override
					public void audioComplete() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onAudioDone();
							}
						});
					}

					private void onSpeakStop() {
						if (!VoiceTranslationChatActivity.this.isActivityDestroyed()
								&& !closing // 如果退出了页面
								) {
							File file = new File(APP.getInstance().getCacheFolder(), "tmp2.mp3");
							// The stop cue plays only when no synthesized audio file exists.
							if (!FileUtils2.exists(file)) {
								playSoundResource(R.raw.stop_listen);
							}
						}
					}

					private void onStop() {
						if (!VoiceTranslationChatActivity.this.isActivityDestroyed()
								&& !closing // 如果退出了页面
								) {
							resetButtons();
						}
					}

					private void onStart() {
						if (!VoiceTranslationChatActivity.this.isActivityDestroyed()
								&& !closing // 如果退出了页面
								) {
							playSoundResource(R.raw.start_listen);
							// The "talk now" tip goes under the button that started the session.
							if (direction == 1) {
								audioTransTipTV
										.setText(R.string.you_can_talk_now);
							} else {
								audioTransToTipTV
										.setText(R.string.you_can_talk_now);
							}
							contentTV.setText("");
							translationTV.setText("");

                            // 如果上一次音频未播放结束，立刻清除它
                            File file = new File(APP.getInstance().getCacheFolder(), "tmp2.mp3");
                            FileUtils2.deleteFile(file);

							// For one second after start the pressed button stays at tag 2, so
							// further presses are ignored. After that a tag still at 2 becomes 1,
							// so the next press stops recording. A press at 0.5 s does nothing,
							// and a press at 1.5 s stops.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (direction == 1) {
										if ((int) audioTransBtn.getTag() == 2) {
											audioTransBtn.setTag(1);
										}
									} else {
										if ((int) audioTransToBtn.getTag() == 2) {
											audioTransToBtn.setTag(1);
										}
									}
								}
							}, 1000);
						}
					}

					private void onAudioDone() {
						// Simulates a tap on translationIV, which plays tmp2.mp3 only if
						// startTranslation has bound the click listeners and playback is switched
						// on.
						translationIV.performClick();
						resetButtons();
					}

					private void showTranslation(final String content,
												 final String translation) {
						if (!VoiceTranslationChatActivity.this.isActivityDestroyed()
								&& !closing // 如果退出了页面
								) {
							// In direction 2 the spoken text is in toLang, so it goes to
							// translationTV and its translation to contentTV. contentTV therefore
							// always holds fromLang text.
							if (direction == 1) {
								contentTV.setText(content);
								translationTV.setText(translation);
							} else {
								contentTV.setText(translation);
								translationTV.setText(content);
							}
						}
					}

					private void showTranslating(final String content,
												 final String translation) {
						if (!VoiceTranslationChatActivity.this.isActivityDestroyed()
								&& !closing // 如果退出了页面
								) {
							if (direction == 1) {
								contentTV.setText(content);
								translationTV.setText(translation);
							} else {
								contentTV.setText(translation);
								translationTV.setText(content);
							}
						}
					}
				});
		voiceTranslation.SetMinVolume(50);
		voiceTranslation.SetIsVoice(true);
		voiceTranslation.SetProxy(this.proxyHost, this.proxyPort, this.proxyUser,
				this.proxyPassword);
		requestPermissions();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType intEvent){
		if (intEvent == null) {
			return;
		}
		if (intEvent.minor == 184 && intEvent.major == 1) {
			APP.featureLimited = false;
		}
	}

	/**
	 * Checks permissions one step at a time. The microphone is requested first, on API 23 and up
	 * only. Storage is requested next, and once both storage permissions are held startTranslation
	 * runs. Each fully granted result calls this method again, which moves the chain to the next
	 * step.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO},
					ScreenUtils.REQUEST_RECORD_AUDIO);
			return;
		}
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startTranslation();
			return;
		}
		ActivityCompat.requestPermissions(this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
				ScreenUtils.REQUEST_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean hasPermissionDismiss = false;// 有权限没有通过
		// A single denied entry counts as a denial. An empty result array, as from a cancelled
		// request, counts as granted and restarts the chain.
		for (int i = 0, len = permissions.length; i < len; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				hasPermissionDismiss = true;
				break;
			}
		}
		if (!hasPermissionDismiss) {
			requestPermissions();
		} else {
			handlePermissionDenied(requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ScreenUtils.REQUEST_APP_SETTINGS) {
			// Only a return from the settings page that this activity opened re-checks the
			// permissions.
			if (settingsPending) {
				settingsPending = false;
				requestPermissions();
			}
		}
	}

	private void handlePermissionDenied(int requestCode) {
		if (this.isActivityDestroyed()) {
			return;
		}
		// When the app is in the background no dialog is shown and the activity simply closes.
		if (!APP.isForeground) {
			finish();
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
			return;
		}
		String context = null;
		if (requestCode == ScreenUtils.REQUEST_RECORD_AUDIO) {
			context = getString(R.string.access_microphone_content);
		} else if (requestCode == ScreenUtils.REQUEST_STORAGE) {
			context = getString(R.string.use_storage_tip);
		}
		// Request codes other than microphone and storage show nothing and leave the activity
		// open.
		if (context == null)
			return;
		DialogBuilder.getInstance().show(this, null, context,
				getString(R.string.cancel), 0, getString(R.string.setting), 0,
				new DialogBuilder.DialogListener() {

					@Override
					public void onClick(int whichButton) {
						// Button 1 opens this app's details page in the system settings. Any other
						// button closes the activity.
						if (whichButton == 1) {
							// 打开Application Details界面，通过包名显示本应用的详细系统信息
							settingsPending = true;
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package",
									getPackageName(), null));
							startActivityForResult(intent,
									ScreenUtils.REQUEST_APP_SETTINGS);
						} else {
							finish();
						}
					}
				});
	}

	public void findViews() {
		translationIV = (ASWImageView) findViewById(R.id.translationIV);
		translationOpenIV = (ASWImageView) findViewById(R.id.translationOpenIV);
		// Tag 1 means translated speech is played aloud and tag 0 means it is muted. Playback
		// starts switched on.
		translationOpenIV.setTag(1);
		contentView = findViewById(R.id.contentView);
		audioTransTipTV = (ASWTextView) findViewById(R.id.audioTransTipTV);
		audioTransToTipTV = (ASWTextView) findViewById(R.id.audioTransToTipTV);
		translationTV = (ASWTextView) findViewById(R.id.translationTV);
		translationTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		translationTV.setLongClickable(false);
		contentTV = (ASWTextView) findViewById(R.id.contentTV);
		contentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		contentTV.setLongClickable(false);
		audioTransBtn = (ASWButton) findViewById(R.id.audioTransBtn);

		// Both buttons start idle at tag 0, which the touch listener reads as an int.
		audioTransBtn.setTag(0);
		audioTransBtn.setOnTouchListener(buttonTouchListener);

		audioTransToBtn = (ASWButton) findViewById(R.id.audioTransToBtn);
		audioTransToBtn.setTag(0);
		audioTransToBtn.setOnTouchListener(buttonTouchListener);

		repeatFromLangTV = (ASWTextView) findViewById(R.id.repeatFromLangTV);

		repeatToLangTV = (ASWTextView) findViewById(R.id.repeatToLangTV);
	}

	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the cue player on first use. Completion and errors both stop and reset it, so it can
	 * be reused by playSoundResource.
	 */
	private void ensurePlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener((mp) -> onPlayerComplete(mp));
			mediaPlayer.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
		}
	}

	/**
	 * Called only from startTranslation, so these taps do nothing until the permissions are
	 * granted.
	 */
	public void bindClickListeners() {
		View.OnClickListener clickListener = (v) -> toggleTranslationOpen(v);
		translationOpenIV.setOnClickListener(clickListener);
		translationIV.setOnClickListener((v) -> playTranslatedAudio(v));
	}

	// 切换译文语音播放开关
	private void toggleTranslationOpen(View v) {
		if (isActivityDestroyed()) {
			return;
		}
		if ((int) translationOpenIV.getTag() == 0) {
			translationOpenIV.setTag(1);
			translationOpenIV.setImageResource(R.drawable.ic_play_open);
		} else {
			stopAnimation();
			stopPlayback();
			translationOpenIV.setTag(0);
			translationOpenIV.setImageResource(R.drawable.ic_play_close);
		}
	}

	private void playTranslatedAudio(View v) {
		if (isActivityDestroyed()) {
			return;
		}
		// Nothing plays while playback is switched off or when no synthesized file exists.
		if ((int) translationOpenIV.getTag() == 0) {
			return;
		}
		File file = new File(APP.getInstance().getCacheFolder(), "tmp2.mp3");
		if (FileUtils2.exists(file)) {
			playFile(file.getAbsolutePath());
		}
	}

	public void playFile(String path) {
		// Any playback already running is released first. The animation is stopped later by the
		// listener that startTranslation registers on AudioPlayer.
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().release();
		}
		startAnimation();
		AudioPlayer.getInstance().play(getApplicationContext(), path);
	}

	public void startAnimation() {
		// The animation drawable is installed on first use and reused after that.
		if (!(translationIV.getBackground() instanceof AnimationDrawable)) {
			translationIV
					.setBackgroundResource(R.drawable.ic_translation_animation);
		}
		AnimationDrawable animationDrawable = (AnimationDrawable) translationIV
				.getBackground();
		animationDrawable.start();
		translationIV.setVisibility(View.VISIBLE);
	}

	public void stopAnimation() {
		if (!(translationIV.getBackground() instanceof AnimationDrawable)) {
			return;
		}
		AnimationDrawable animationDrawable = (AnimationDrawable) translationIV
				.getBackground();
		animationDrawable.stop();
		// Rewinds to the first frame so a stopped animation shows its resting image.
		animationDrawable.selectDrawable(0);
	}

	public void setAudioMute(boolean bMute) {
		// true requests transient music focus and false abandons it; both calls pass no focus
		// listener.
		AudioManager audioManager = this.audioManager;
		if (audioManager == null)
			return;
		if (bMute) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		} else {
			audioManager.abandonAudioFocus(null);
		}
	}

	private void onPlayerComplete(MediaPlayer mp) {
		stopPlayback();
	}

	private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
		stopPlayback();
		// Returning false lets MediaPlayer also call the completion listener, so stopPlayback can
		// run twice for a single error.
		return false;
	}

	private void onBackClick(View v) {
		closeActivity();
	}

	private void closeActivity() {
		// closing is set before Close, so callbacks triggered by Close are ignored.
		closing = true;
		if (voiceTranslation != null)
			voiceTranslation.Close();
		finish();
		this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
	}

	private void startTranslation() {
		bindClickListeners();

        AudioPlayer.getInstance().setListener(new PlayerListener() {
            @Override
            public void onComplete() {
                stopAnimation();
            }

            @Override
            public void onError(String s) {
                stopAnimation();
            }

            @Override
            public void onProgress(int i, int i1) {
            }
        });
	}

	private void playSoundResource(int rId) {
		ensurePlayer();
		if (mediaPlayer == null)
			return;

		AssetFileDescriptor afd = this.getResources().openRawResourceFd(rId);
		try {
			// reset puts a reused player back into the idle state that setDataSource requires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.setLooping(false);

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				afd.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void updateLanguageLabels() {
		repeatFromLangTV.setText(getResources().getString(
				LocaleResources.getLocaleNameRes(fromLang)));
		repeatToLangTV.setText(getResources()
				.getString(LocaleResources.getLocaleNameRes(toLang)));
	}

	private void stopPlayback() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		} catch (Exception e) {
		}
	}

	private void resetButtons() {
		// Restores the idle tip on the side that last spoke, re-enables both buttons and returns
		// both tags to 0.
		if (direction == 1) {
			audioTransTipTV.setText(R.string.press_micphone);
		} else {
			audioTransToTipTV.setText(R.string.press_micphone);
		}
		audioTransToBtn.setSelected(false);
		audioTransBtn.setSelected(false);
		audioTransBtn.setEnabled(true);
		audioTransToBtn.setEnabled(true);
		audioTransBtn.setTag(0);
		audioTransToBtn.setTag(0);
	}

	private void showTranslatingState() {
		// Stop ends recording. The "translating" tip stays until the library's stop callback calls
		// resetButtons.
		if (voiceTranslation != null)
			voiceTranslation.Stop();
		if (direction == 1) {
			audioTransTipTV.setText(R.string.translating);
		} else {
			audioTransToTipTV.setText(R.string.translating);
		}
	}

	public View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// Only ACTION_DOWN acts, and every event is consumed. Tag 2 ignores the press, tag 1
			// disables the button and stops recording, and tag 0 starts a new session.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按钮标记: 0 空闲, 2 正在启动, 1 录音中可停止
				int tag = (int) v.getTag();
				if (tag == 2) {
					return true;
				} else if (tag == 1) {
					v.setEnabled(false);
					showTranslatingState();
					return true;
				}

				v.setTag(2);

				// When the feature is limited the dialog is shown, both buttons go back to idle
				// and no session starts.
				if (APP.featureLimited) {
					APP.getInstance().showFeatureLimitDialog(
							VoiceTranslationChatActivity.this,
							"translator");
					resetButtons();
					return true;
				}

				v.setSelected(true);

				if (v == audioTransBtn) {
					audioTransToBtn.setEnabled(false);
					direction = 1;
				} else if (v == audioTransToBtn) {
					audioTransBtn.setEnabled(false);
					direction = 2;
				}

				// Direction 2 swaps the language pair, so the second button's speaker talks in
				// toLang.
				if (direction == 2) {
					audioTransToTipTV.setText("");
					voiceTranslation.Start(LocaleResources.normalizeLocale(toLang),
							LocaleResources.normalizeLocale(fromLang), "", apiKey, apiSecret);
				} else {
					audioTransTipTV.setText("");
					voiceTranslation.Start(LocaleResources.normalizeLocale(fromLang),
							LocaleResources.normalizeLocale(toLang), "", apiKey, apiSecret);
				}
			}
			return true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Close is skipped when closeActivity has already called it.
		if (!closing) {
			closing = true;
			if (voiceTranslation != null)
				voiceTranslation.Close();
		}
		// Releases both players, restores normal audio routing and focus, clears the animation
		// background and deletes the cached speech file.
		releasePlayer();
		AudioPlayer.getInstance().release();
		AudioPlayer.getInstance().setListener(null);
		if (audioManager != null ) {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		setAudioMute(false);
		if (translationIV != null) {
			translationIV.setBackground(null);
		}

        // 清空音频缓存文件
        File file = new File(APP.getInstance().getCacheFolder(), "tmp2.mp3");
        FileUtils2.deleteFile(file);
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

}

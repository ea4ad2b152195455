/*
 * Runs a push-to-talk speech translation screen. Two record buttons start a VoiceTranslation
 * session in opposite language directions, and its listener callbacks are posted to the UI thread
 * to show recognized and translated text, play cue sounds and replay synthesized audio. Translated
 * audio passes through a cached tmp.mp3 file: the audio callback writes it, the completion
 * callback plays it through AudioPlayer, and a new start or onDestroy deletes it. Each record
 * button keeps its state in its view tag, and the closing flag silences late callbacks. The chat,
 * language and playback click listeners are attached only after the microphone and storage checks
 * pass, and language choices come back from DictionaryActivity over EventBus.
 */
package com.zendatec.sweetalk.personal;

import app.util.ScreenUtils;

import android.Manifest;
import android.app.Activity;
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

import app.util.FileUtils2;
import app.audio.PlayerListener;
import app.video.AudioPlayer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.country.LocaleResources;
import androidx.core.app.ActivityCompat;
import userprofile.ProfileItem;
import userprofile.PacketType;
import androidx.core.content.ContextCompat;
import app.popup.DialogBuilder;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;

public class VoiceTranslatorActivity extends BaseActivity {

    private ASWTextView fromLangTV;
    private ASWTextView toLangTV;
    private ASWTextView audioTipTextView;
    private ASWTextView contentTextView;
    private ASWTextView translationTextView;

    private ASWButton audioTransButton;
    private ASWButton audioTransToButton;

    private ASWImageView translationImageView;
    private ASWImageView translationOpenImageView;

    private VoiceTranslation trans;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private String region;
    private String subscriptionKey;
    private String fromLang;
    private String toLang;
    private View chatView;
    private View contentView;

    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Set only when the user leaves for the system app settings from the permission dialog, so
     * onActivityResult re-checks permissions once and ignores other returns with that request
     * code.
     */
    private boolean awaitingSettingsResult = false;
    /**
     * Which record button started the current session: 0 before any press, 1 for audioTransButton,
     * 2 for audioTransToButton. It picks the language order passed to Start and which button
     * updateTagAfterDelay promotes.
     */
    private int activeSide = 0;
    /**
     * Set before the translation session is closed, so callbacks that arrive during or after
     * finishing return without touching views or playing sounds. onDestroy also reads it to avoid
     * a second Close.
     */
    private boolean closing = false;
    /**
     * Volume choice for translated audio: 0.5 when true, 1.0 when false. Automatic playback resets
     * it to false, and each tap on the playback image flips it.
     */
    private boolean lowVolume = false;

    /**
     * Created on the thread that constructs the activity, so the delayed tag update runs on the
     * main thread with the other UI callbacks.
     */
    public Handler handler = new Handler ();

    /**
     * Runs from startRecording, so these views do nothing until the permission checks succeed. A
     * repeated successful check just replaces the same listeners.
     */
    public void bindClickListeners() {
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear-top plus single-top reuse a chat screen already in the task instead of
                // stacking a new one.
                Intent intent = new Intent(VoiceTranslatorActivity.this, VoiceTranslationChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        translationOpenImageView.setOnClickListener(view -> onTranslationOpenClick(view));
        translationImageView.setOnClickListener(view -> onTranslationImageClick(view));
        fromLangTV.setOnClickListener(view -> openFromLangDictionary(view));
        toLangTV.setOnClickListener(view -> openToLangDictionary(view));
    }

    /**
     * Must run after setContentView and before updateLangLabels or any listener work, since all of
     * them dereference these fields.
     */
    public void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.translation_assistant);
        chatView = findViewById(R.id.chatIV);
        translationImageView = findViewById(R.id.translationIV);
        translationOpenImageView = findViewById(R.id.translationOpenIV);
        // Tag 1 means translated audio plays automatically when it completes;
        // onTranslationOpenClick toggles the tag between 1 and 0.
        translationOpenImageView.setTag(1);
        contentView = findViewById(R.id.contentView);
        audioTipTextView = findViewById(R.id.audioTransTipTV);
        translationTextView = findViewById(R.id.translationTV);
        translationTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        translationTextView.setLongClickable(false);
        contentTextView = findViewById(R.id.contentTV);
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentTextView.setLongClickable(false);
        audioTransButton = findViewById(R.id.audioTransBtn);
        // Record button tags form a small state machine read by touchListener: 0 is idle, 2 means
        // a press was accepted and the session is starting, and 1 means it is running and the next
        // press stops it.
        audioTransButton.setTag(0);
        audioTransButton.setOnTouchListener(touchListener);
        audioTransToButton = findViewById(R.id.audioTransToBtn);
        audioTransToButton.setTag(0);
        audioTransToButton.setOnTouchListener(touchListener);
        fromLangTV = findViewById(R.id.repeatFromLangTV);
        toLangTV = findViewById(R.id.repeatToLangTV);
    }

    /**
     * Stops recognition without closing the session. The buttons are not reset here but later, by
     * the listener's onStop or onAudioComplete handler.
     */
    private void stopTranslation() {
        if (trans != null) {
            trans.Stop();
        }
    }

    /**
     * The code 4001 travels as an extra and comes back as the ProfileItem type that
     * dictionaryEventBus matches to set the first language. The screen is started normally, not
     * for a result.
     */
    private void openFromLangDictionary(View view) {
        Intent intent = new Intent(this, DictionaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", "language3");
        intent.putExtra("code", 4001);
        this.startActivity(intent);
    }

    /**
     * Same as the first picker, but code 4002 makes dictionaryEventBus set the second language.
     */
    private void openToLangDictionary(View view) {
        Intent intent = new Intent(this, DictionaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", "language3");
        intent.putExtra("code", 4002);
        this.startActivity(intent);
    }

    /**
     * Delivered on the main thread. An empty name keeps the current language, and other type
     * values are ignored. The pick is stored both here and in APP.getCurrentActivity, which
     * onCreate reads next time. touchListener reads the fields at each Start, so the next press
     * already uses it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem event) {
        if (event == null || isActivityDestroyed()) {
            return;
        }

        if (event.type == 4001) {
            String fromLang = event.name;
            if (TextUtils.isEmpty(fromLang)) {
                return;
            }
            this.fromLang = fromLang;
            APP.getCurrentActivity.setFromLang(fromLang);
            updateLangLabels();
        } else if (event.type == 4002) {
            String toLang = event.name;
            if (TextUtils.isEmpty(toLang)) {
                return;
            }
            this.toLang = toLang;
            APP.getCurrentActivity.setToLang(toLang);
            updateLangLabels();
        }
    }

    /**
     * Each label shows the localized name of the stored code followed by " >". onCreate normalizes
     * both codes before the first call.
     */
    private void updateLangLabels() {
        fromLangTV.setText(getResources().getString(LocaleResources.getLocaleNameRes(fromLang)) + " >");
        toLangTV.setText(getResources().getString(LocaleResources.getLocaleNameRes(toLang)) + " >");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the system is recreating this screen. It finishes at once
        // instead of rebuilding the session, so onDestroy must cope with views and the audio
        // manager never having been set.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_voice_translator);

        findViewById(R.id.backImageView).setOnClickListener(view -> onBackClick(view));

        // Speech credentials and proxy settings are copied once from APP.getCurrentActivity; later
        // changes there do not reach this session.
        region = APP.getCurrentActivity.speechRegion;
        subscriptionKey = APP.getCurrentActivity.speechKey;
        proxyPassword = APP.getCurrentActivity.proxyPassword;
        proxyHost = APP.getCurrentActivity.proxyHost;
        proxyUser = APP.getCurrentActivity.proxyUser;
        proxyPort = APP.getCurrentActivity.proxyPort;

        // With no configured key, fixed fallback key and region values are used, so the key passed
        // to Start is never empty.
        if (TextUtils.isEmpty(subscriptionKey)) {
            subscriptionKey = "YOUR_SPEECH_SUBSCRIPTION_KEY";
            region = "eastasia";
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone routing and the transient focus taken by setAudioMuted(true) are both
        // undone in onDestroy.
        audioManager.setSpeakerphoneOn(true); // 设置扬声器有效
        setAudioMuted(true);

        initViews();

        // A missing first language falls back to the device locale and a missing second to
        // "zh-CN". Both are then normalized so the labels and Start see the same form.
        fromLang = APP.getCurrentActivity.getFromLang();
        toLang = APP.getCurrentActivity.getToLang();
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = LocaleResources.getCurrentLocale();
        }

        if (TextUtils.isEmpty(toLang)) {
            toLang = "zh-CN";
        }

        fromLang = LocaleResources.normalizeLocale(fromLang);
        toLang = LocaleResources.normalizeLocale(toLang);
        updateLangLabels();

        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        final VoiceTranslatorActivity t = this;
        APP.getInstance().checkFeatureUsage("", "translator", 3);
        // Every callback except audio is moved onto the UI thread with runOnUiThread. audio writes
        // its file on whatever thread delivers it.
        trans = new VoiceTranslation(getApplicationContext(), new VoiceTranslationListener() {
            @Override
            public void start() { //开始说话
                t.runOnUiThread(() -> onStart());
            }

            @Override
            public void translation(final String text, final String translated) {
                t.runOnUiThread(() ->
                        showTranslation(text, translated));
            }

            @Override
            public void translating(final String creating, final String translating) {
                t.runOnUiThread(() ->
                        showTranslating(creating, translating));
            }

            @Override
            public void stop() { //录音停止
                t.runOnUiThread(() -> onStop());
            }

            @Override
            public void speakStop() { //停止说话
                t.runOnUiThread(() -> onSpeakStop());
            }

            @Override
            public void audioComplete() {
                t.runOnUiThread(() -> onAudioComplete());
            }

            @Override
            public void audio(byte[] data) {
                // The old file is deleted first, so an empty array leaves no file at all. Then
                // onSpeakStop plays the stop cue and playTranslatedAudio does nothing.
                final File file = new File(APP.getInstance().getCacheFolder(), "tmp.mp3");
                FileUtils2.deleteFile(file);
                if(data.length > 0 ){
                    FileUtils2.writeBytes(file, data);
                }
            }

            // Deleting the cached audio here keeps a stale file from being replayed or from
            // suppressing this round's stop cue. The one-second post then promotes the pressed
            // button from state 2 to 1.
            private void onStart() {
                if (isActivityDestroyed() || closing) return;
                //播放开始说话音频
                playSoundResource(R.raw.start_listen);
                //清除以前的语音识别翻译结果数据
                contentTextView.setText("");
                translationTextView.setText("");

                FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), "tmp.mp3"));
                handler.postDelayed(() -> updateTagAfterDelay(), 1000);
            }

            // Example: pressing audioTransButton sets tag 2, and one second after start it becomes
            // 1, so the next press stops. If onStop has already reset it to 0, the check leaves it
            // alone. With activeSide 0 or 2 the else branch targets audioTransToButton.
            private void updateTagAfterDelay() {
                if (activeSide == 1) {
                    if ((int) audioTransButton.getTag() == 2) audioTransButton.setTag(1);
                } else {
                    if ((int) audioTransToButton.getTag() == 2) audioTransToButton.setTag(1);
                }
            }

            private void showTranslation(String text, String translated) {
                if (isActivityDestroyed() || closing) return;
                contentTextView.setText(text);
                translationTextView.setText(translated);
            }

            // Partial results overwrite both views as they arrive; showTranslation writes the
            // final pair the same way.
            private void showTranslating(String creating, String translating) {
                if (isActivityDestroyed() || closing) return;
                contentTextView.setText(creating);
                translationTextView.setText(translating);
            }

            private void onStop() {
                if (isActivityDestroyed() || closing) return;
                resetButtonStates();
            }

            private void onSpeakStop() {
                if (isActivityDestroyed() || closing) return;
                // translated audio already received: no stop sound
                File cacheFile = new File(APP.getInstance().getCacheFolder(), "tmp.mp3");
                if (FileUtils2.exists(cacheFile)) {
                    return;
                }
                playSoundResource(R.raw.stop_listen);
            }

            // With automatic playback on (tag 1), volume returns to full before the replay. The
            // buttons are reset either way so a new press can start.
            private void onAudioComplete() {
                if (isActivityDestroyed() || closing) return;
                if ((int) translationOpenImageView.getTag() == 1) {
                    lowVolume = false;
                    playTranslatedAudio();
                }
                resetButtonStates();
            }
        });
        // Settings are applied after construction and before any Start, which only a button press
        // triggers.
        trans.SetMinVolume(50);
        trans.SetIsVoice(true);
        trans.SetProxy(proxyHost, proxyPort, proxyUser, proxyPassword);

        // Runs last, so the session and views exist before startRecording binds listeners.
        checkPermissions();
    }

    /**
     * With automatic playback off (tag 0), taps are ignored. Otherwise each tap flips the volume
     * and replays: after an automatic play at 1.0, the first tap plays at 0.5 and the second at
     * 1.0.
     */
    private void onTranslationImageClick(View view) {
        if (isActivityDestroyed()) return;
        if ((int) translationOpenImageView.getTag() == 0) {
            return;
        }
        this.lowVolume = !this.lowVolume;
        playTranslatedAudio();
    }

    /**
     * Turning playback off also stops the animation, the cue player and any translated audio, so
     * nothing keeps sounding once the icon shows closed.
     */
    private void onTranslationOpenClick(View view) {
        if (isActivityDestroyed()) return;
        if ((int) translationOpenImageView.getTag() == 0) {
            translationOpenImageView.setTag(1);
            translationOpenImageView.setImageResource(R.drawable.ic_play_open);
        } else {
            stopPlaybackAnimation();
            stopPlayback();
            AudioPlayer.getInstance().release();
            translationOpenImageView.setTag(0);
            translationOpenImageView.setImageResource(R.drawable.ic_play_close);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScreenUtils.APP_SETTINGS) {
            if (awaitingSettingsResult) {
                awaitingSettingsResult = false;
                checkPermissions();
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!closing && trans != null) {
            closing = true;
            trans.Close();
        }

        releaseMediaPlayer();

        EventBus.getDefault().unregister(this);

        AudioPlayer.getInstance().release();
        AudioPlayer.getInstance().setListener(null);

        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        setAudioMuted(false);
        if (translationImageView != null) {
            translationImageView.setBackground(null);
        }
        FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), "tmp.mp3"));
    }

    /**
     * stop followed by reset returns the player to the idle state, so playSoundResource can give
     * the same instance a new data source. Exceptions from a player in an invalid state are
     * swallowed.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType event) {
        if (event == null)
            return;

        if (event.minor == 184 && event.major == 1) {
            APP.featureLimited = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = true;
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            checkPermissions();
        } else {
            showPermissionRationale(requestCode);
        }
    }


    //输入输出音频切换
    public void setAudioMuted(boolean muted) {
        // true requests transient focus on the music stream and false abandons it. No focus
        // listener is passed, so focus changes are not reported back.
        if (audioManager == null) return;

        if (muted) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Both record buttons become idle: unselected, enabled and tag 0.
     */
    private void resetButtonStates() {
        audioTransToButton.setSelected(false);
        audioTransButton.setSelected(false);
        audioTransButton.setEnabled(true);
        audioTransToButton.setEnabled(true);
        audioTransButton.setTag(0);
        audioTransToButton.setTag(0);
    }

    /**
     * Staged check. On Android 6.0 and later, a missing microphone grant is requested first and
     * the method returns; the result re-enters here through onRequestPermissionsResult. Storage
     * read and write must both be granted before startRecording runs.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(VoiceTranslatorActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(VoiceTranslatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.RECORD_AUDIO);
            return;
        }

        if (ContextCompat.checkSelfPermission(VoiceTranslatorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(VoiceTranslatorActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
            return;
        }

        ActivityCompat.requestPermissions(VoiceTranslatorActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.STORAGE);
    }

    /**
     * In the background the screen just closes. Only the microphone and storage codes have a
     * message, and any other code returns without a dialog. Both use the microphone title.
     */
    private void showPermissionRationale(int requestCode) {
        if (isActivityDestroyed()) {
            return;
        }

        if (!APP.isForeground) {
            finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            return;
        }

        String message = null;
        if (requestCode == ScreenUtils.RECORD_AUDIO) {
            message = getString(R.string.access_microphone_content);
        } else if (requestCode == ScreenUtils.STORAGE) {
            message = getString(R.string.use_storage_tip);
        }
        if (message == null) {
            return;
        }

        final Activity activity = this;
        DialogBuilder.getInstance().show(activity, getString(R.string.access_microphone),
                message, getString(R.string.cancel), 0, getString(R.string.setting), 0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // Choice 1 opens this app's system details page for a result so
                        // onActivityResult can re-check; any other choice closes the screen.
                        if (which == 1) { // go to system setting
                            awaitingSettingsResult = true;
                            Intent localIntent = new Intent();
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivityForResult(localIntent, ScreenUtils.APP_SETTINGS);
                            return;
                        }

                        activity.finish();
                    }
                });
    }

    /**
     * closing is set before Close so callbacks posted during shutdown are dropped.
     */
    private void closeActivity() {
        closing = true;
        if (trans != null) {
            trans.Close();
        }
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * Starts no session; sessions start only from touchListener. It wires the click listeners and
     * makes AudioPlayer stop the playback animation on completion or error. Progress reports are
     * ignored.
     */
    private void startRecording() {
        bindClickListeners();
        AudioPlayer.getInstance().setListener(new PlayerListener() {
            @Override
            public void onError(String reason) {
                stopPlaybackAnimation();
            }

            @Override
            public void onComplete() {
                stopPlaybackAnimation();
            }

            @Override
            public void onProgress(int mills, int totalMills) {

            }

        });
    }

    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Created lazily once and reused for every cue sound. Completion and error both reset it
     * through stopPlayback.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(player -> onPlaybackCompleted(player));
            mediaPlayer.setOnErrorListener((player, what, extra) -> onPlaybackError(player, what, extra));
        }
    }

    /**
     * Raw resources are read through a descriptor with offset and length because they are packed
     * inside the APK, and prepare runs synchronously. If the player is not idle, for instance
     * while a cue is still playing, setDataSource throws, the error is printed and the sound is
     * skipped. The descriptor is closed in every case.
     */
    private void playSoundResource(int resId) {
        initMediaPlayer();

        if (mediaPlayer != null) {
            AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.setVolume(1f, 1f);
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
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Returning false makes MediaPlayer also call the completion listener, which runs stopPlayback
     * again.
     */
    private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        return false;
    }

    private void onBackClick(View v) {
        closeActivity();
    }

    /**
     * The animated background is set only when missing, so repeated plays restart the same
     * AnimationDrawable.
     */
    public void startPlaybackAnimation() {
        if (!(translationImageView.getBackground() instanceof AnimationDrawable)) {
            translationImageView.setBackgroundResource(R.drawable.ic_translation_animation);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) translationImageView.getBackground();
        animationDrawable.start();
        translationImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Selecting frame 0 leaves the image resting on its first frame.
     */
    public void stopPlaybackAnimation() {
        if (translationImageView.getBackground() instanceof AnimationDrawable) {

            AnimationDrawable animationDrawable = (AnimationDrawable) translationImageView.getBackground();
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        }
    }

    /**
     * Without the cached file nothing happens. A playing AudioPlayer is released first so a replay
     * starts from the beginning at the new volume.
     */
    public void playTranslatedAudio() {
        final File file = new File(APP.getInstance().getCacheFolder(), "tmp.mp3");
        if (!FileUtils2.exists(file)) return;
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().release();
        }

        startPlaybackAnimation();
        float volume = lowVolume ? 0.5f : 1f;
        AudioPlayer.getInstance().play(getApplicationContext(), file.getAbsolutePath(), volume);
    }

    /**
     * Only ACTION_DOWN acts, and every event is consumed. Tag 2 ignores repeat presses while a
     * session starts. Tag 1 disables the button and stops, and the stop callbacks re-enable it.
     * Otherwise the tag becomes 2, and a feature limit shows its dialog and resets both buttons.
     * If there is no limit, the pressed button is selected and the other disabled.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int status = (int) v.getTag();
                if (status == 2) return true;
                if (status == 1) {
                    v.setEnabled(false);
                    stopTranslation();
                    return true;
                }
                v.setTag(2);

                if (APP.featureLimited) {
                    APP.getInstance().showFeatureLimitDialog(VoiceTranslatorActivity.this, "translator");
                    resetButtonStates();
                    return true;
                }

                v.setSelected(true);
                if (v == audioTransButton) {
                    audioTransToButton.setEnabled(false);
                    activeSide = 1;
                } else if (v == audioTransToButton) {
                    audioTransButton.setEnabled(false);
                    activeSide = 2;
                }

                // audioTransButton passes toLang then fromLang, and audioTransToButton passes
                // fromLang then toLang, so the two buttons run the session in opposite directions.
                if (activeSide == 1) {
                    trans.Start(LocaleResources.normalizeLocale(toLang), LocaleResources.normalizeLocale(fromLang), "", subscriptionKey, region);
                } else {
                    trans.Start(LocaleResources.normalizeLocale(fromLang), LocaleResources.normalizeLocale(toLang), "", subscriptionKey, region);
                }
            }
            return true;
        }

    };
}

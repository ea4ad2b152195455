/*
 * Runs a two-way live speech translation session through connected Bluetooth earphones. onCreate
 * binds views and languages, then checkPermissions asks for the microphone, storage and Bluetooth
 * permissions one at a time before startRecognition queries the headset profile. The first
 * connected device's address goes to requestTranslation, whose reply tunes the O2OTranslation
 * engine; checkTrialStatus then chooses between the language screen and the trial panel. Pressing
 * start requests audio focus, which starts the engine. Its partial texts update the two text
 * views, and its final results pass through MessageHandler into speechQueue, which MediaPlayer
 * plays one item at a time. The flags released, translationActive, queueBusy and playing are
 * shared by all these paths, and engine callbacks that touch views or the queue post to the main
 * thread first.
 */
package com.zendatec.sweetalk.talk;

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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.api.ShareConversationTranslationVipRequest;
import app.callback.RequestCallback;
import app.chat.ConversationTranslationVipRequest;
import app.chat.FreeTrialConversationRequest;
import app.chat.SpeechConfigRequest;
import app.config.ApiUrls;
import app.country.LocaleResources;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import menu.MenuSheet;
import model.TranslationItem;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.NotificationHelper;
import app.util.TextUtil;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;

public class EarphoneTalkActivity extends BaseActivity {
    /**
     * Random lowercase UUID created in initLanguages; the same value goes to startSession and
     * endSession so both calls name one session.
     */
    public String sessionId;
    public RoundedImageView meAvatarView;
    public ImageView fromLangSelectView;
    public ImageView toLangSelectView;
    public View loadingLayout;
    public ScrollView resultScroll;
    /**
     * Seconds of the running session, incremented once per timerTask tick and shown as mm:ss in
     * callTimeText.
     */
    public int elapsedSeconds;
    public View langLayout;
    public ScrollView translationScroll;
    public View connectLangLayout;
    public int grayColor;
    public String fromLang;
    public MaskImageView fromLangImage;
    public int textColor;
    public String toLang;
    public MaskImageView toLangImage;
    public int normalColor;
    public ASWTextView fromLangText;
    public ASWTextView callTimeText;
    /**
     * These four strings hold the latest partial text of each direction; translating compares
     * their lengths to decide which partial may overwrite a panel, and speech clears them when a
     * new utterance starts with an empty queue.
     */
    public String lastTranslationText;
    public ASWTextView toLangText;
    public String lastResultText;
    public ASWTextView fromLangSpeakText;
    public MediaPlayer mediaPlayer;
    public String currentResultText;
    public ASWTextView toLangSpeakText;
    public RelativeLayout hangupLayout;
    public String currentTranslationText;
    public ASWTextView fromLangTranslatingText;
    /**
     * Created lazily by initTranslator, retuned by configureTranslator, started by
     * startTranslation and closed in onDestroy.
     */
    public O2OTranslation translator;
    public ASWTextView trialTimeText;
    public ASWImageView backImage;
    /**
     * The credential and proxy fields below are filled from the speech config reply in
     * requestTranslation and only take effect when startTranslation passes them to Init and
     * SetProxy.
     */
    public String translationKey;
    public ASWImageView rightImage;
    public String translationSecret;
    public String freeTrialButtonText;
    public ASWImageView exchangeImage;
    public String voiceName;
    public ASWTextView middleTextView;
    public String translationRegion;
    public String proxyHost;
    public String proxyUser;
    public String proxyPassword;
    public int proxyPort;
    public View fromLangLayout;
    public View toLangLayout;
    @TargetApi(26)
    public AudioFocusRequest audioFocusRequest;
    public View connectView;
    public View disconnectView;
    public ASWButton startButton;
    /**
     * Opens the app's system settings page; its result re-runs the permission check through
     * onPermissionSettingsResult.
     */
    public ActivityResultLauncher<Intent> permissionLauncher;
    public ASWButton vipButton;
    /**
     * Null whenever no receiver is registered; registerHeadsetReceiver tests this to avoid a
     * second registration, and releaseResources unregisters it and sets it back to null.
     */
    public MsgReceiver msgReceiver;
    public ASWTextView freeTrialContentText;
    public ASWTextView resultText;
    public BluetoothAdapter bluetoothAdapter;
    public ASWTextView translationText;
    public String headsetAddress;
    public View freeTrialLayout;
    public View saveSuccessLayout;
    public View saveSuccessButton;
    public ASWTextView loadingText;
    public View savingLayout;
    public View deleteSuccessLayout;
    public ASWButton bluetoothButton;
    public View deleteSuccessButton;
    public View deleteLayout;
    public RoundProgressBar progressBar;
    public View deleteButton;
    public View saveButton;
    public View exitLayout;
    public View submitExitButton;
    public View cancelExitButton;
    public AudioManager audioManager;
    public ASWButton freeTrialButton;
    /**
     * True from the moment playRawResource or playAudioPath begins until stopPlayback; the engine
     * reads it through isPlaying, and volume uses it to keep the listening label hidden during
     * playback.
     */
    public boolean playing = false;
    public int freeTrialCount = 0;
    public int gainVolumeFactor = 0;
    public ChatDao recordStore = new ChatDao();
    public ArrayList<TranslationItem> messages = new ArrayList<>();
    public boolean recognizing = false;
    /**
     * Starts at 1 and becomes 2 on the first successful startTranslation. At 2, a newly found
     * headset clicks start again instead of fetching the speech config a second time.
     */
    public int stage = 1;
    public boolean audioFocusLost = false;
    /**
     * Notice name mapped to a language-prefix map of raw resource ids; each inner map is built on
     * the first lookup for that notice and reused afterwards.
     */
    public HashMap<String, HashMap<String, Integer>> rawResCache = new HashMap<>();
    public boolean debugEnabled = false;
    public boolean returnFromSettings = false;
    public boolean returnFromNotifications = false;
    public boolean focusDelayed = false;
    /**
     * Results and notices waiting to be played; the head is the item playing or waiting for its
     * audio. An audioPath of one character marks a built-in notice rather than a file.
     */
    public ArrayList<TranslationItem> speechQueue = new ArrayList<>();
    /**
     * True while the queue is being worked through. Message 1 only starts processing when it is
     * false, so a new result cannot restart playback of the current head; it is cleared when the
     * queue empties or by stopPlaybackAndReset.
     */
    public boolean queueBusy = false;
    /**
     * Set once the user leaves or the activity is destroyed; after that, playback callbacks, the
     * queue and the exit buttons do nothing further.
     */
    public boolean released = false;
    public boolean firstReturnTextEnabled = true;
    public boolean translationActive = false;
    /**
     * Engine tuning defaults, overwritten by the speech config reply and applied in
     * configureTranslator; the second values are converted to milliseconds there, so 1.5 becomes
     * 1500.
     */
    public int speechNetworkTimeout = 5;
    public int speechTimeoutVolume = 50;
    public int ttsSlowTimeout = 10;
    public int ttsCompanyIndex = 0;
    public int lastActivityTime = 0;
    public int maxVolume = 30;
    public int minVolume = 10;
    public int stopVolume = 20;
    public double recognizingSeconds = 1.5;
    public double speakPauseSeconds = 1.5;
    public double speakPauseMaxSeconds = 1.5;
    public double confidence = 0.5;
    public double volumeRatio = 0.6;
    public double likePercent = 0.8;
    public boolean headsetConnecting = false;
    public boolean swapped = false;
    /**
     * Time in milliseconds of the last volume callback that reached the UI, used to drop callbacks
     * closer than 100 ms apart.
     */
    public long lastVolumeTime = 0L;
    /**
     * Trial seconds left as reported by the server; while above 0, timerTask counts it down and
     * reports usage every ten seconds.
     */
    public int remainingSeconds = 0;
    /**
     * Set by the save listener through setPendingTask and cancelled in onDestroy if it has not
     * finished.
     */
    public Future<?> pendingTask = null;

    /**
     * Keeps the ring animating: a tag of 0 ends the loop, otherwise the progress is reset to 0,
     * driven to 1 and this runnable is rescheduled after the bar's animate duration (1500 ms from
     * initViews). The tag must be an Integer, which initViews sets.
     */
    public Runnable progressAnimation = new Runnable() {
        @Override
        public void run() {
            if (((Integer) progressBar.getTag()).intValue() == 0) {
                return;
            }
            progressBar.setProgress(0.0F);
            progressBar.setProgress(1.0F);
            handler.postDelayed(progressAnimation, progressBar.getAnimateDuration());
        }
    };

    // queues the "network disconnected" notice ("3") when nothing happened for a while
    public Runnable networkDisconnectTask = new Runnable() {
        @Override
        public void run() {
            // More than 5 s since the last recorded activity, e.g. last at 100 and now 106, queues
            // the notice; lastActivityTime is reset so another notice needs a further 5 s of
            // silence.
            if (ScreenUtils.getCurrentTimeSeconds() - lastActivityTime > 5) {
                lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
                // The notice is only queued on an empty queue so it never cuts in before pending
                // results; message 2 processes the queue without checking queueBusy.
                if (speechQueue.size() == 0) {
                    TranslationItem item = new TranslationItem();
                    item.audioPath = "3";
                    speechQueue.add(item);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            }
        }
    };

    // queues the "network unstable" notice ("1") when nothing happened for a while
    public Runnable networkUnstableTask = new Runnable() {
        @Override
        public void run() {
            // Same 5-second idle rule as networkDisconnectTask, but queues the "1" marker that
            // processSpeechQueue maps to the unstable-network recording.
            if (ScreenUtils.getCurrentTimeSeconds() - lastActivityTime > 5) {
                lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
                if (speechQueue.size() == 0) {
                    TranslationItem item = new TranslationItem();
                    item.audioPath = "1";
                    speechQueue.add(item);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            }
        }
    };

    /**
     * Main-thread dispatcher for queue and lifecycle messages; see MessageHandler for the meaning
     * of each what value.
     */
    public MessageHandler handler = new MessageHandler(this);

    /**
     * Posted 2 s after a final result without both texts; it clears the panels only when nothing
     * is queued, so text belonging to pending playback stays visible.
     */
    public Runnable clearResultTask = new Runnable() {
        @Override
        public void run() {
            if (speechQueue.size() == 0) {
                updateResultView("", false);
                updateTranslationView("", false);
            }
        }
    };

    /**
     * Runs on handler because requestAudioFocus registers it that way. A gain starts the engine
     * (this is how a delayed grant resumes), and a permanent or transient loss stops the engine
     * with false and records the loss.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusLost = false;
                if (focusDelayed) {
                    focusDelayed = false;
                }
                // initTranslator only builds the engine once, so repeated gains reuse the same
                // instance and call Init and Start again.
                startTranslation();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (translator != null) {
                    translator.Stop(false);
                }
                audioFocusLost = true;
            }
        }
    };

    /**
     * Ticks every 1000 ms while the session runs, e.g. 125 elapsed seconds shows "02:05". When a
     * trial is active it also drives the countdown and ends the session when the countdown reaches
     * zero.
     */
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            String time = String.format(Locale.US, "%02d", elapsedSeconds / 60) + ":"
                    + String.format(Locale.US, "%02d", elapsedSeconds % 60);
            callTimeText.setText(time);
            if (remainingSeconds > 0) {
                remainingSeconds--;
                // Usage is reported once per ten trial seconds, e.g. at 590, 580 and so on, with
                // up to three attempts each.
                if (remainingSeconds % 10 == 0) {
                    retryRequest(3, 10);
                }
                // The countdown only becomes visible below one hour, e.g. at 3599 seconds left.
                if (remainingSeconds < 3600) {
                    showTrialTime();
                }
                // Because the previous check shows the countdown in the same tick, reaching 0
                // normally finds it visible; the session is then torn down and the timer is not
                // rescheduled.
                if (remainingSeconds <= 0 && trialTimeText.getVisibility() == View.VISIBLE) {
                    resetIdleView();
                    return;
                }
            }
            handler.postDelayed(timerTask, 1000L);
        }
    };

    /**
     * Ends a session whose trial time ran out: releases the engine and receiver, restores the
     * title bar and shows the trial panel as a non-VIP user.
     */
    private void resetIdleView() {
        releaseResources();
        fromLangTranslatingText.setText("");
        backImage.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        connectLangLayout.setVisibility(View.GONE);
        showTrialInfo(0);
    }

    /**
     * Formats remainingSeconds as mm:ss with two-digit padding, e.g. 65 becomes "01:05"; minutes
     * are not capped at 59.
     */
    private void updateTrialTimeText() {
        String content = "";
        int totalSeconds = remainingSeconds;
        int minute = totalSeconds / 60;
        int second = totalSeconds - minute * 60;
        if (minute < 10) {
            content += ("0" + minute + ":");
        } else {
            content += (minute + ":");
        }

        if (second < 10) {
            content += ("0" + second);
        } else {
            content += second;
        }

        trialTimeText.setText(content);
    }

    private void showTrialTime() {
        if (trialTimeText.getVisibility() != View.VISIBLE) {
            trialTimeText.setVisibility(View.VISIBLE);
        }

        updateTrialTimeText();
    }

    /**
     * Three outcomes: a failure re-enables start and shows a dialog whose confirm leaves the page;
     * a grant starts the engine at once; a delay leaves focusDelayed set and waits for
     * audioFocusListener to report a gain.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            return;
        }

        AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();

        AudioFocusRequest request = audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(audioFocusListener, handler)
                .build();

        int ret = audioManager.requestAudioFocus(request);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            focusDelayed = false;
            startButton.setEnabled(true);
            DialogBuilder.getInstance().show(this, null, getString(R.string.microphone_cannot_translation), null, 0,
                    getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int state) {
                    backImage.performClick();
                }
            });
        } else if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusDelayed = false;
            audioFocusLost = false;
            startTranslation();
        } else if (ret == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            focusDelayed = true;
        }
    }

    /**
     * recognizing guards against several triggers (receiver, permission result, trial events)
     * starting parallel headset lookups; it is cleared by the config reply, the no-headset path
     * and the release paths.
     */
    private void startRecognition() {
        if (recognizing) {
            return;
        }

        recognizing = true;

        bluetoothButton.setVisibility(View.INVISIBLE);
        loadingText.setText(R.string.ai_recognition_progress);

        startProgressAnimation();
        // The receiver is registered before the profile query so a headset that connects
        // afterwards still restarts the lookup.
        registerHeadsetReceiver();
        connectBluetoothHeadset();
    }

    /**
     * Splits one final result into two items: the first, without id or audio, goes to messages for
     * saving; the second carries id, audio path and final flag and goes to the playback queue.
     */
    private void addMessage(boolean translation, long id, String content, String translationContent, String fromLang,
            String toLang, String file, int type) {
        TranslationItem entity = new TranslationItem();
        entity.content = content;
        entity.translation = translationContent;
        entity.fromLang = fromLang;
        entity.toLang = toLang;
        entity.direction = type;
        messages.add(entity);

        TranslationItem entity2 = new TranslationItem();
        entity2.id = id;
        entity2.isFinal = translation;
        entity2.audioPath = file;
        entity2.translation = translationContent;
        entity2.content = content;
        entity2.direction = type;
        entity2.fromLang = fromLang;
        entity2.toLang = toLang;

        // Must run before the item is queued: displayMessageText treats a non-empty queue as
        // "still playing earlier items" and appends instead of replacing.
        displayMessageText(entity2);

        speechQueue.add(entity2);

        // Message 1 starts processing only when the queue is idle, so an item added during
        // playback waits its turn.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Tag 1 means the loop already runs; without this check a second call would post a second
     * animation chain.
     */
    private void startProgressAnimation() {
        if (((Integer) progressBar.getTag()).intValue() == 1) {
            return;
        }
        progressBar.setTag(1);
        progressBar.setProgress(0.0F);
        progressBar.setProgress(1.0F);
        handler.removeCallbacks(progressAnimation);
        handler.postDelayed(progressAnimation, progressBar.getAnimateDuration());
    }

    /**
     * Arms the disconnect notice for 3 s later; intEventBus calls this for minor 154 when major is
     * not 1, and cancelNetworkDisconnectCheck undoes it.
     */
    private void scheduleNetworkCheck() {
        handler.removeCallbacks(networkDisconnectTask);
        handler.postDelayed(networkDisconnectTask, 3000L);
    }

    /**
     * Removing the old chain first keeps a single timerTask running; two chains would count two
     * seconds per real second.
     */
    private void startTimer() {
        stopTimer();
        handler.postDelayed(timerTask, 1000L);
    }

    /**
     * Runs the unstable-network check at once; it still queues the notice only after 5 s without
     * activity.
     */
    private void postNetworkUnstableNotice() {
        handler.removeCallbacks(networkUnstableTask);
        handler.post(networkUnstableTask);
    }

    /**
     * Creates the engine if needed, gives it microphone input, both normalized languages and the
     * credentials from the config reply, then starts it. On failure it shows a dialog and
     * re-enables start; on success it starts the timer and switches to the in-session views.
     */
    private void startTranslation() {
        initTranslator();
        translator.SetGainVolumeFactor(gainVolumeFactor);
        translator.SetAudioSource(MediaRecorder.AudioSource.MIC);
        translator.Init(LocaleResources.normalizeLocale(fromLang), LocaleResources.normalizeLocale(toLang),
                translationKey, translationSecret, voiceName, translationRegion, false);
        translator.SetProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
        if (!translator.Start()) {
            DialogBuilder.getInstance().show(this, null, getString(R.string.microphone_cannot_translation), null, 0,
                    getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int state) {

                }
            });
            startButton.setEnabled(true);
            return;
        }

        startTimer();

        translationActive = true;
        disconnectView.setVisibility(View.GONE);

        backImage.setVisibility(View.GONE);
        rightImage.setVisibility(View.GONE);
        middleTextView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
        connectLangLayout.setVisibility(View.VISIBLE);
        // Only the first successful start fills the speaking labels, kicks the queue, opens the
        // app session and re-enables the start button.
        if (stage == 1) {
            stage = 2;
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);

            Drawable flag = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(fromLang));
            if (flag != null) {
                // setCompoundDrawables draws nothing without bounds, so each flag is sized to 20
                // by 16 dp first.
                flag.setBounds(0, 0, ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(16.0F));
                fromLangSpeakText.setCompoundDrawables(flag, null, null, null);
            }
            fromLangSpeakText.setText(LocaleResources.getLocaleNameRes(fromLang));
            Drawable toFlag = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(toLang));
            if (toFlag != null) {
                toFlag.setBounds(0, 0, ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(16.0F));
                toLangSpeakText.setCompoundDrawables(toFlag, null, null, null);
            }
            toLangSpeakText.setText(LocaleResources.getLocaleNameRes(toLang));

            APP.getInstance().startSession("0", sessionId, "", 3);

            startButton.setEnabled(true);
        }
    }

    /**
     * Records activity now so the idle tasks measure from this moment, and drops a pending
     * disconnect notice.
     */
    private void cancelNetworkDisconnectCheck() {
        lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
        handler.removeCallbacks(networkDisconnectTask);
    }

    /**
     * Tag 0 makes the next progressAnimation run return, ending the ring loop.
     */
    private void resetProgressTag() {
        progressBar.setTag(0);
    }

    /**
     * Called on each partial, final result and audio callback so the network notices only fire
     * after real silence.
     */
    private void notifyHeadsetActivity() {
        lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
        handler.removeCallbacks(networkUnstableTask);
    }

    /**
     * Exceptions from stop or release on a player in a bad state are ignored; the player is nulled
     * so initMediaPlayer builds a fresh one, and playing is cleared either way.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {

        }
        playing = false;
    }

    /**
     * Looks up connected headset-profile devices asynchronously. The first connected device either
     * restarts the session (stage 2) or has its config requested; no device, or a missing or
     * disabled adapter, returns to the "connect earphones" screen with the settings button
     * visible.
     */
    private void connectBluetoothHeadset() {
        bluetoothButton.setVisibility(View.INVISIBLE);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        BluetoothHeadset headset = (BluetoothHeadset) proxy;
                        // Only the first device in the list is used; its address keys the speech
                        // config request.
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        if (devices != null && devices.size() > 0) {
                            Iterator<BluetoothDevice> iterator = devices.iterator();
                            if (iterator.hasNext()) {
                                BluetoothDevice device = iterator.next();
                                headsetAddress = device.getAddress();
                                String headsetName = device.getName();
                                // A device name can be null, so an empty string is sent instead.
                                if (headsetName == null) {
                                    headsetName = "";
                                }
                                // The proxy is closed before acting on the device since nothing
                                // else here needs it.
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                if (stage == 2) {
                                    startButton.performClick();
                                } else {
                                    requestTranslation(headsetAddress, headsetName);
                                }
                                return;
                            }
                        }
                        // Reached when the headset profile reports no connected devices.
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                        stopTimer();
                        resetProgressTag();
                        recognizing = false;
                        bluetoothButton.setVisibility(View.VISIBLE);
                        loadingText.setText(R.string.connect_tws_earphones);
                        disconnectView.setVisibility(View.VISIBLE);
                        connectView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        langLayout.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        rightImage.setVisibility(View.VISIBLE);
                        middleTextView.setVisibility(View.VISIBLE);
                        connectLangLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.HEADSET);
            // With the adapter on, the result arrives in onServiceConnected; the fallback below
            // only runs for a missing or disabled adapter.
            return;
        }

        recognizing = false;
        stopTimer();
        resetProgressTag();
        bluetoothButton.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.connect_tws_earphones);
        disconnectView.setVisibility(View.VISIBLE);
        connectView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        langLayout.setVisibility(View.GONE);
        backImage.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        connectLangLayout.setVisibility(View.GONE);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerTask);
    }

    /**
     * Counts only Bluetooth A2DP and SCO outputs; wired headsets do not count as a headset here.
     */
    private boolean hasHeadsetOutput() {
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices == null) {
            return false;
        }

        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the purchase page in the app's web view; the same 184 code is what intEventBus handles
     * as a completed purchase.
     */
    private void openVipPage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
        intent.putExtra("is_buy_vip", true);
        intent.putExtra("vip_event_code", 184);
        startActivity(intent);
    }

    /**
     * Checks microphone, then storage (below API 33), then Bluetooth (SCAN and CONNECT on 31 and
     * up, ADMIN below) and returns at the first one missing. onRequestPermissionsResult calls this
     * again after each grant, so the checks advance one permission at a time until all pass.
     */
    private void checkPermissions() {
        initAudioManager();
        registerHeadsetReceiver();

        int sdkInt = Build.VERSION.SDK_INT;
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            // The first request of each kind shows an explanation dialog and records that it was
            // shown; later calls go straight to the system prompt. Cancel leaves the page through
            // the back button.
            if (!APP.setCurrentActivity.isRequestAudioPermission()) {
                String content = getString(R.string.apply_microphone_permission_content);
                String title = getString(R.string.apply_microphone_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int state) {
                        if (state == 1) {
                            APP.setCurrentActivity.setRequestAudioPermission(true);
                            ActivityCompat.requestPermissions(EarphoneTalkActivity.this,
                                    new String[]{"android.permission.RECORD_AUDIO"},
                                    ScreenUtils.REQUEST_CODE_MICROPHONE);
                        } else {
                            backImage.performClick();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"},
                        ScreenUtils.REQUEST_CODE_MICROPHONE);
            }
            return;
        }

        if (sdkInt < 33 && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)) {
            if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                String content = getString(R.string.apply_storage_permission_content);
                String title = getString(R.string.apply_storage_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int state) {
                        if (state == 1) {
                            APP.setCurrentActivity.setRequestStoragePermission(true);
                            ActivityCompat.requestPermissions(EarphoneTalkActivity.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                            "android.permission.READ_EXTERNAL_STORAGE"},
                                    ScreenUtils.REQUEST_CODE_STORAGE);
                        } else {
                            backImage.performClick();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.READ_EXTERNAL_STORAGE"},
                        ScreenUtils.REQUEST_CODE_STORAGE);
            }
            return;
        }

        if (sdkInt >= 31) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN")
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT")
                    != PackageManager.PERMISSION_GRANTED) {
                if (!APP.setCurrentActivity.isRequestBluetoothConnectPermission()) {
                    String content = getString(R.string.apply_bluetooth_permission_content);
                    String title = getString(R.string.apply_bluetooth_permission);
                    DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0,
                            getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int state) {
                            if (state == 1) {
                                APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);
                                ActivityCompat.requestPermissions(EarphoneTalkActivity.this,
                                        new String[]{"android.permission.BLUETOOTH_SCAN",
                                                "android.permission.BLUETOOTH_CONNECT"},
                                        ScreenUtils.REQUEST_CODE_BLUETOOTH);
                            } else {
                                backImage.performClick();
                            }
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                            ScreenUtils.REQUEST_CODE_BLUETOOTH);
                }
                return;
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN")
                != PackageManager.PERMISSION_GRANTED) {
            if (!APP.setCurrentActivity.isRequestBluetoothConnectPermission()) {
                String content = getString(R.string.apply_bluetooth_permission_content);
                String title = getString(R.string.apply_bluetooth_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int state) {
                        if (state == 1) {
                            APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);
                            ActivityCompat.requestPermissions(EarphoneTalkActivity.this,
                                    new String[]{"android.permission.BLUETOOTH_ADMIN"},
                                    ScreenUtils.REQUEST_CODE_BLUETOOTH);
                        } else {
                            backImage.performClick();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_ADMIN"},
                        ScreenUtils.REQUEST_CODE_BLUETOOTH);
            }
            return;
        }

        // Reached only with every permission granted; the sync service is optional and starts
        // before the headset lookup.
        startSyncService();

        startRecognition();
    }

    /**
     * A cached VIP expiry not yet passed skips the server; otherwise fetchTrialState decides from
     * the server reply.
     */
    private void checkTrialStatus() {
        if (APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            showLanguageView();
        } else {
            fetchTrialState();
        }
    }

    /**
     * Stops the timer, playback, engine and receiver, gives up audio focus and clears the session
     * flags.
     */
    private void releaseResources() {
        stopTimer();

        stopPlaybackAndReset();

        if (translator != null) {
            translator.Stop(released);
        }

        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
            msgReceiver = null;
        }

        abandonAudioFocus();

        translationActive = false;
        audioFocusLost = false;
        recognizing = false;

        // Only when no engine was ever created does this method send message 4 itself; the engine
        // listener's release callback is the other sender of that message.
        if (released && translator == null) {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Runs for message 4 once released. If the session view never showed, the page finishes
     * through the delete-success button; otherwise the save-or-delete choice is shown.
     */
    private void handleFinishedCall() {
        if (!released) {
            return;
        }

        stopTimer();
        APP.inCallScreen = false;
        if (connectView.getVisibility() != View.VISIBLE) {
            deleteSuccessButton.performClick();
            return;
        }
        exitLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used when Bluetooth or the headset goes away. The loadingText check skips view updates
     * before views are bound, and views are left alone after release; the engine is stopped in
     * every case.
     */
    private void resetToDisconnected() {
        if (loadingText != null) {
            stopTimer();
            resetProgressTag();

            if (!released) {
                disconnectView.setVisibility(View.VISIBLE);
                connectView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                langLayout.setVisibility(View.GONE);

                backImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                middleTextView.setVisibility(View.VISIBLE);
                connectLangLayout.setVisibility(View.GONE);
            }
        }
        if (translator != null) {
            translator.Stop(released);
        }

        abandonAudioFocus();

        translationActive = false;
        audioFocusLost = false;
        recognizing = false;
    }

    /**
     * Reports trial usage of the given type with at most retryCount attempts, e.g. retryRequest(3,
     * 10) sends up to three requests. Codes 2000, 2001 and 2007 stop the retries, as does a
     * destroyed activity.
     */
    private void retryRequest(int retryCount, int type) {
        if (retryCount <= 0) {
            return;
        }

        FreeTrialConversationRequest request = new FreeTrialConversationRequest(type);
        RequestManager.getInstance().submitTarget(this.requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean cache, String msg) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ApiResponse res = (FreeTrialConversationRequest) response;
                    if (res != null && res.code == 2000) {
                        return;
                    }

                    if (res != null && (res.code == 2007 || res.code == 2001)) {
                        return;
                    }

                    // Retries go through ctx, the activity passed back as the request tag, with
                    // one attempt fewer.
                    ctx.retryRequest(retryCount - 1, type);
                }
            }

            @Override
            public void onProgress(Object tag, long total, long downloaded, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean json, String errorCode, String errorMessage) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.retryRequest(retryCount - 1, type);
                }
            }
        });
    }

    /**
     * Takes the language part before "-" in lower case, e.g. "zh-CN" gives "zh", and returns its
     * recording; empty or unlisted languages get the English one.
     */
    private int getHeadsetDisconnectRawRes(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return R.raw.headset_disconnect_en;
        }

        String lang = locale.split("-")[0].toLowerCase();

        // 构建缓存
        if (!rawResCache.containsKey("headset_disconnect")) {
            HashMap<String, Integer> map = new HashMap<>();
            map.put("zh", R.raw.headset_disconnect_zh);
            map.put("en", R.raw.headset_disconnect_en);
            map.put("fr", R.raw.headset_disconnect_fr);
            map.put("de", R.raw.headset_disconnect_de);
            map.put("it", R.raw.headset_disconnect_it);
            map.put("ja", R.raw.headset_disconnect_ja);
            map.put("ko", R.raw.headset_disconnect_ko);
            map.put("pt", R.raw.headset_disconnect_pt);
            map.put("ru", R.raw.headset_disconnect_ru);
            map.put("es", R.raw.headset_disconnect_es);
            map.put("da", R.raw.headset_disconnect_da);
            map.put("vi", R.raw.headset_disconnect_vi);
            map.put("th", R.raw.headset_disconnect_th);
            map.put("ar", R.raw.headset_disconnect_ar);
            map.put("fi", R.raw.headset_disconnect_fi);
            map.put("nb", R.raw.headset_disconnect_nb);
            map.put("sv", R.raw.headset_disconnect_sv);
            map.put("pl", R.raw.headset_disconnect_pl);
            map.put("hi", R.raw.headset_disconnect_hi);
            map.put("nl", R.raw.headset_disconnect_nl);

            rawResCache.put("headset_disconnect", map);
        }

        if (rawResCache.get("headset_disconnect").containsKey(lang)) {
            return rawResCache.get("headset_disconnect").get(lang);
        }

        return R.raw.headset_disconnect_en;
    }

    /**
     * Same lookup scheme as getHeadsetDisconnectRawRes, for the network-disconnected recording.
     */
    private int getNetworkDisconnectRawRes(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return R.raw.network_disconnect_en;
        }

        String lang = locale.split("-")[0].toLowerCase();

        // 构建缓存
        if (!rawResCache.containsKey("network_disconnect")) {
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

            rawResCache.put("network_disconnect", map);
        }

        if (rawResCache.get("network_disconnect").containsKey(lang)) {
            return rawResCache.get("network_disconnect").get(lang);
        }

        return R.raw.network_disconnect_en;
    }

    /**
     * Same lookup scheme again, for the network-unstable recording.
     */
    private int getNetworkUnstableRawRes(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return R.raw.network_unstable_en;
        }

        String lang = locale.split("-")[0].toLowerCase();

        // 构建缓存
        if (!rawResCache.containsKey("network_unstable")) {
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

            rawResCache.put("network_unstable", map);
        }

        if (rawResCache.get("network_unstable").containsKey(lang)) {
            return rawResCache.get("network_unstable").get(lang);
        }

        return R.raw.network_unstable_en;
    }

    private void hideTrialTimeText() {
        trialTimeText.setVisibility(View.GONE);
    }

    /**
     * Fetched once; when no Bluetooth output is present, speakerphone is turned on so notices
     * remain audible.
     */
    private void initAudioManager() {
        if (audioManager != null) {
            return;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (!hasHeadsetOutput()) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Loads colors, creates the session id and restores the last languages. An empty source falls
     * back to the device locale and an empty target to the source, so a fresh install starts with
     * both the same and the start button shows the same-language dialog until one changes.
     */
    private void initLanguages() {
        grayColor = ContextCompat.getColor(this, R.color.GrayColor);
        textColor = ContextCompat.getColor(this, R.color.TextColor);
        normalColor = ContextCompat.getColor(this, R.color.NormalColor);

        sessionId = UUID.randomUUID().toString().toLowerCase();

        toLang = APP.getCurrentActivity.getEarphoneToLang();
        fromLang = APP.getCurrentActivity.getEarphoneFromLang();
        String country = LocaleResources.getCurrentLocale();
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = country;
        }
        if (TextUtils.isEmpty(toLang)) {
            toLang = fromLang;
        }

        fromLang = LocaleResources.normalizeLocale(fromLang);
        toLang = LocaleResources.normalizeLocale(toLang);

        setFromLanguage(fromLang);
        setToLanguage(toLang);
    }

    private void setupClickListeners() {
        trialTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings so the user can connect earphones; the
                // receiver picks up the connection afterwards.
                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Flips swapped and exchanges the two texts now; translating and displayMessageText read
        // swapped so later updates land on the matching sides.
        exchangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapped = !swapped;
                String result = resultText.getText().toString();
                String translation = translationText.getText().toString();
                resultText.setText(translation);
                translationText.setText(result);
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
        // Once released, the exit prompt is already being replaced by the finishing flow, so
        // cancel is ignored.
        cancelExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (released) {
                    return;
                }
                exitLayout.setVisibility(View.GONE);
            }
        });
        // released is set before releaseResources so the engine is stopped for good and message 4
        // leads to the save-or-delete choice; the app session is then closed.
        submitExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (released) {
                    return;
                }
                released = true;
                releaseResources();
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
        // Discards the conversation: messages are not saved and the delete-success panel offers
        // the way out.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                middleTextView.setVisibility(View.VISIBLE);
                connectLangLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
                deleteSuccessLayout.setVisibility(View.VISIBLE);
            }
        });
        saveButton.setOnClickListener(new SaveRecordClickListener(this));
        freeTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDataEntity entity = new ShareDataEntity();
                entity.title = getString(R.string.share_app_title);
                entity.description = getString(R.string.share_app_introduction);
                entity.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
                Intent intent = new Intent();
                intent.setClass(EarphoneTalkActivity.this, ShareVIPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", entity);
                intent.putExtra("data", bundle);
                startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
        // Equal languages cannot be translated, so a dialog is shown; otherwise start stays
        // disabled until the focus or engine outcome re-enables it.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLang.equalsIgnoreCase(toLang)) {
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
        // Order matters: a visible save-success panel finishes the page, a released page ignores
        // the tap, a running session asks for confirmation, and anything else releases at once.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveSuccessLayout.getVisibility() == View.VISIBLE) {
                    saveSuccessButton.performClick();
                    return;
                }
                if (released) {
                    return;
                }
                if (connectView != null && connectView.getVisibility() == View.VISIBLE) {
                    exitLayout.setVisibility(View.VISIBLE);
                    return;
                }
                released = true;
                releaseResources();
            }
        });
        // Shows a one-entry menu with id 155; a choice comes back as a PacketType handled in
        // intEventBus.
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MenuEntity> list = new ArrayList<>();
                MenuEntity entity = new MenuEntity();
                entity.textColor = ContextCompat.getColor(EarphoneTalkActivity.this, R.color.TextColor);
                entity.text = getString(R.string.translation_record);
                list.add(entity);
                MenuSheet.show(EarphoneTalkActivity.this, 155, list);
            }
        });
        hangupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backImage.performClick();
            }
        });
        // The picker is opened with code 4001 for the source and 4002 for the target;
        // dictionaryEventBus treats 4002 as target and any other type as source.
        fromLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EarphoneTalkActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4001);
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });
        toLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EarphoneTalkActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4002);
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Built on demand because stopPlayback releases and nulls the player after each item.
     * Completion and error both drop the head and move on, unless the page is released.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(audioAttributes);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (released) {
                        return;
                    }
                    stopPlayback();
                    dequeueSpeech();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true consumes the error; returning false after release lets the
                    // platform call the completion listener, which also returns early when
                    // released.
                    if (released) {
                        return false;
                    }
                    stopPlayback();
                    dequeueSpeech();
                    return true;
                }
            });
        }
    }

    /**
     * Listens for headset connection changes and adapter on/off. From API 33 an export flag is
     * passed so these system broadcasts are received.
     */
    private void registerHeadsetReceiver() {
        if (msgReceiver == null) {
            msgReceiver = new MsgReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(msgReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(msgReceiver, filter);
            }
        }
    }

    /**
     * Builds the engine once with a listener that turns its callbacks into UI and queue updates,
     * then applies the current tuning values.
     */
    private void initTranslator() {
        if (translator == null) {
            translator = new O2OTranslation(getApplicationContext(), new O2OTranslationListener() {
                @Override
                public boolean isPlaying() {
                    // The engine asks whether audio is playing; after release it is told no.
                    if (!released) {
                        return playing;
                    }
                    return false;
                }

                @Override
                public void networkError() {
                    postNetworkUnstableNotice();
                }

                @Override
                public void networkTimeout() {
                    postNetworkUnstableNotice();
                }

                @Override
                public void notClear(double current) {

                }

                @Override
                public void recordFile(String file) {

                }

                // Marks the session inactive on the main thread and sends message 4, which ends in
                // handleFinishedCall once released.
                @Override
                public void release() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translationActive = false;
                            stopTimer();
                        }
                    });

                    handler.sendEmptyMessage(4);
                }

                @Override
                public void serviceError() {
                    postNetworkUnstableNotice();
                }

                // A new utterance: with nothing queued, both panels and the four comparison
                // strings are cleared; the status label shows that translation is in progress.
                @Override
                public void speech(double volume) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (speechQueue.size() == 0) {
                                updateResultView("", false);
                                updateTranslationView("", false);

                                currentResultText = "";
                                lastTranslationText = "";
                                lastResultText = "";
                                currentTranslationText = "";
                            }

                            fromLangTranslatingText.setText(R.string.translating);
                            fromLangTranslatingText.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void speechEnd() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fromLangTranslatingText.setText(R.string.listening);
                            fromLangTranslatingText.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void start() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translationActive = true;
                            startTimer();
                            handler.removeMessages(1);
                            handler.sendEmptyMessage(1);
                        }
                    });
                }

                @Override
                public void stop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translationActive = false;
                            stopTimer();
                        }
                    });
                }

                // Partial results, used only when both texts are present and nothing is queued, so
                // queued final text is not overwritten. A source language equal to fromLang
                // selects the first branch.
                @Override
                public void translating(String content, String translating, String language,
                        String translationLanguage, double confidence) {
                    if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(translating)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyHeadsetActivity();

                                if (speechQueue.size() > 0) {
                                    return;
                                }
                                // A fresh partial cancels the pending 2-second clear.
                                handler.removeCallbacks(clearResultTask);

                                if (language.equalsIgnoreCase(fromLang)) {
                                    lastTranslationText = content;
                                    lastResultText = translating;
                                    if (swapped) {
                                        // The translated panel is only replaced when the other
                                        // direction has no text yet or this direction's partial is
                                        // longer, e.g. 11 characters against 4 replaces it, 3
                                        // against 4 leaves it.
                                        if (TextUtils.isEmpty(currentResultText)
                                                || lastResultText.length() > currentResultText.length()) {
                                            updateResultView(translating, true);
                                        }
                                        updateTranslationView(content, true);
                                    } else {
                                        updateResultView(content, true);
                                        if (TextUtils.isEmpty(currentResultText)
                                                || lastResultText.length() > currentResultText.length()) {
                                            updateTranslationView(translating, true);
                                        }
                                    }
                                } else {
                                    currentResultText = content;
                                    currentTranslationText = translating;
                                    if (swapped) {
                                        updateResultView(content, true);
                                        if (TextUtils.isEmpty(lastTranslationText)
                                                || currentTranslationText.length() > lastTranslationText.length()) {
                                            updateTranslationView(translating, true);
                                        }
                                    } else {
                                        if (TextUtils.isEmpty(lastTranslationText)
                                                || currentTranslationText.length() > lastTranslationText.length()) {
                                            updateResultView(translating, true);
                                        }
                                        updateTranslationView(content, true);
                                    }
                                }
                            }
                        });
                    }
                }

                // Final result from the engine thread; direction 2 marks speech in fromLang and 0
                // the other side. It is handed to the main thread as message 5.
                @Override
                public void translation(long id, String content, String translation, String sourceLang,
                        String targetLang, double confidence, String file) {
                    TranslationItem item = new TranslationItem();
                    item.id = id;
                    item.audioPath = file;
                    item.translation = translation;
                    item.content = content;
                    item.fromLang = sourceLang;
                    item.toLang = targetLang;
                    item.direction = sourceLang.equalsIgnoreCase(fromLang) ? 2 : 0;
                    item.isFinal = true;

                    Message msg = handler.obtainMessage();
                    msg.obj = item;
                    msg.what = 5;
                    handler.sendMessage(msg);
                }

                // An audio file is ready for result id. With first-return-text off these are
                // ignored. The path is stored on the matching queued item, and playback starts
                // only when that item is the head; later items are played when processSpeechQueue
                // reaches them.
                @Override
                public void tts(String path, long id) {
                    if (!firstReturnTextEnabled) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) {
                                return;
                            }
                            // Requires a live, active session with queued items; otherwise the
                            // file is not attached or played.
                            if (!released && speechQueue.size() != 0 && translationActive) {
                                notifyHeadsetActivity();
                                for (TranslationItem item : speechQueue) {
                                    if (id == item.id) {
                                        item.audioPath = path;
                                        break;
                                    }
                                }

                                TranslationItem headItem = speechQueue.get(0);
                                if (id != headItem.id) {
                                    return;
                                }

                                playAudioPath(path);
                            }
                        }
                    });
                }

                // Drops callbacks less than 100 ms after the last accepted one, so at most about
                // ten UI posts per second reach the main thread.
                @Override
                public void volume(double volume) {
                    if (ScreenUtils.getCurrentTimeMillis() - lastVolumeTime < 100L) {
                        return;
                    }
                    lastVolumeTime = ScreenUtils.getCurrentTimeMillis();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!playing && fromLangTranslatingText.getVisibility() != View.VISIBLE) {
                                fromLangTranslatingText.setText(R.string.listening);
                                fromLangTranslatingText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });

            // Applied right after creation so the defaults or the latest config reply are in place
            // before Init and Start.
            configureTranslator();
        }
    }

    /**
     * Binds every view. Tint failures on the selector arrows are ignored, and the progress bar
     * gets tag 0 because the animation code casts its tag to Integer.
     */
    private void initViews() {
        trialTimeText = findViewById(R.id.trialTimeBuyTV);
        fromLangSelectView = findViewById(R.id.fromLangSelectIV);
        toLangSelectView = findViewById(R.id.toLangSelectIV);
        try {
            int color = ContextCompat.getColor(this, R.color.TextColor);
            Drawable drawable = fromLangSelectView.getDrawable();
            if (drawable != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
            }

            Drawable toDrawable = toLangSelectView.getDrawable();
            if (toDrawable != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(toDrawable.mutate()), color);
            }
        } catch (IllegalArgumentException e) {

        }

        bluetoothButton = findViewById(R.id.bluetoothBtn);
        loadingText = findViewById(R.id.loadingTV);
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
        vipButton = findViewById(R.id.vipBtn);
        startButton = findViewById(R.id.startBtn);
        loadingLayout = findViewById(R.id.loadingLL);
        langLayout = findViewById(R.id.langLL);
        connectLangLayout = findViewById(R.id.connectLangLL);
        callTimeText = findViewById(R.id.callTimeTV);
        backImage = findViewById(R.id.backImageView);
        rightImage = findViewById(R.id.rightImageView);
        middleTextView = findViewById(R.id.middleTextView);
        fromLangSpeakText = findViewById(R.id.speakFromLangTV);
        toLangSpeakText = findViewById(R.id.speakToLangTV);
        fromLangTranslatingText = findViewById(R.id.fromLangTranslatingTV);
        progressBar = findViewById(R.id.roundProgressBar);
        progressBar.setCricleColor(ContextCompat.getColor(this, R.color.LineDarkColor));
        progressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        progressBar.setAnimateDuration(1500);
        progressBar.setRoundWidth(ScreenUtils.dpToPx(1.0F));
        progressBar.setTag(0);
        exchangeImage = findViewById(R.id.exchangeIV);
        resultScroll = findViewById(R.id.resultSV);
        translationScroll = findViewById(R.id.translationSV);
        resultText = findViewById(R.id.resultTV);
        translationText = findViewById(R.id.translationTV);
        hangupLayout = findViewById(R.id.hangupRL);
        hangupLayout.setSelected(false);
        connectView = findViewById(R.id.connectView);
        disconnectView = findViewById(R.id.disconnectView);
        fromLangLayout = findViewById(R.id.fromLangLL);
        toLangLayout = findViewById(R.id.toLangLL);
        fromLangImage = findViewById(R.id.fromLangIV);
        meAvatarView = findViewById(R.id.meAvatarIV);
        meAvatarView.setImageUrl(ApiUrls.getAvatarUrl(APP.getInstance().getAvatar()));
        toLangImage = findViewById(R.id.toLangIV);
        fromLangText = findViewById(R.id.fromLangTV);
        toLangText = findViewById(R.id.toLangTV);
    }

    /**
     * Pads the root view by the system bar insets and returns them unchanged so child views still
     * receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // 给根布局添加 padding，把内容撑入安全区域
        v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                bars.bottom
        );
        return insets;
    }

    /**
     * Both this and onResume check returnFromSettings; whichever runs first clears it, so the
     * permission check runs once after the settings page.
     */
    private void onPermissionSettingsResult(ActivityResult result) {
        if (returnFromSettings) {
            returnFromSettings = false;
            checkPermissions();
        }
    }

    /**
     * Shown after a denial for the given request code; Setting opens the app details page through
     * permissionLauncher, and cancel leaves the page.
     */
    private void showPermissionDialog(int code) {
        if (code == ScreenUtils.REQUEST_CODE_MICROPHONE) {
            String content = getString(R.string.apply_microphone_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_microphone_permission), content,
                    getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int state) {
                    if (state == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        } else if (code == ScreenUtils.REQUEST_CODE_STORAGE) {
            String content = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), content,
                    getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int state) {
                    if (state == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        } else if (code == ScreenUtils.REQUEST_CODE_BLUETOOTH) {
            String content = getString(R.string.apply_bluetooth_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_bluetooth_permission), content,
                    getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int state) {
                    if (state == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        }
    }

    /**
     * Plays a bundled recording synchronously prepared from its file descriptor, which is closed
     * once the data source holds it. On any failure the player is reset and the head item is
     * dropped so the queue moves on.
     */
    private void playRawResource(int rawId) {
        initMediaPlayer();
        if (mediaPlayer != null) {
            playing = true;
            fromLangTranslatingText.setVisibility(View.INVISIBLE);
            try {
                AssetFileDescriptor fd = getResources().openRawResourceFd(rawId);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
                return;
            } catch (Exception e) {
                mediaPlayer.reset();
            }
        }

        playing = false;
        dequeueSpeech();
    }

    /**
     * Same flow as playRawResource for a file written by the engine.
     */
    private void playAudioPath(String path) {
        initMediaPlayer();
        if (mediaPlayer != null) {
            playing = true;
            fromLangTranslatingText.setVisibility(View.INVISIBLE);

            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
                return;
            } catch (Exception e) {
                mediaPlayer.reset();
            }
        }

        playing = false;
        dequeueSpeech();
    }

    /**
     * Plays the head of the queue while the session is live and active; otherwise marks the queue
     * idle.
     */
    private void processSpeechQueue() {
        if (!released && speechQueue.size() != 0 && translationActive) {
            // a one-character path marks a built-in notice: "1" unstable network, "3" disconnected network
            String path = speechQueue.get(0).audioPath;
            if (path != null && path.length() == 1) {
                if (path.equalsIgnoreCase("1")) {
                    playRawResource(getNetworkUnstableRawRes(fromLang));
                } else if (path.equalsIgnoreCase("3")) {
                    playRawResource(getNetworkDisconnectRawRes(fromLang));
                } else {
                    speechQueue.remove(0);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            } else {
                // The head's audio is not written yet; queueBusy stays true and the tts callback
                // starts playback once the file for the head arrives.
                if (!FileUtils2.isNonEmptyFile(path)) {
                    return;
                }
                playAudioPath(path);
            }
            return;
        }
        queueBusy = false;
    }

    /**
     * Also clears queueBusy so the next message 1 can restart processing.
     */
    private void stopPlaybackAndReset() {
        stopPlayback();
        queueBusy = false;
    }

    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }

        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /**
     * Drops the head, deleting its file when the path is longer than two characters so notice
     * markers and null paths are not treated as files; message 2 then plays the next item or marks
     * the queue idle.
     */
    private void dequeueSpeech() {
        if (speechQueue.size() > 0) {
            String file = speechQueue.get(0).audioPath;
            if (file != null && file.length() > 2) {
                FileUtils2.deleteFile(file);
            }
            speechQueue.remove(0);
        }
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * Does nothing until the engine exists; otherwise pushes every tuning value. Seconds become
     * whole milliseconds by truncation, e.g. 1.25 gives 1250.
     */
    private void configureTranslator() {
        if (translator != null) {
            translator.UseMicrosoftService(true);
            translator.SetDebug(debugEnabled);
            translator.OpenDualChannel();
            translator.SetOpenTranslating(true);
            translator.SetIsFastReturn(true);
            translator.SetIsFirstReturnText(firstReturnTextEnabled);
            translator.SetIsDispalyVolume(false);
            translator.SetSpeechNetworkTimeout(speechNetworkTimeout);
            translator.SetSpeechNetworkTimeoutVolume(speechTimeoutVolume);

            translator.SetRecognitingMillis((int) (recognizingSeconds * 1000.0));

            translator.SetSpeakPauseMillis((int) (speakPauseSeconds * 1000.0));

            translator.SetSpeakPauseMaxMillis((int) (speakPauseMaxSeconds * 1000.0));

            translator.SetMinVolume(minVolume);
            translator.SetMaxVolume(maxVolume);
            translator.SetStopVolume(stopVolume);
            translator.SetConfidence(confidence);
            translator.SetLikePercent(likePercent);
            translator.SetGainVolumeFactor(gainVolumeFactor);
            translator.SetTTSCompanyIndex(ttsCompanyIndex);
            translator.SetTTSNetworkSlowTimeout(ttsSlowTimeout);
            translator.SetCachePath(APP.getInstance().getTranslationCacheDir().getAbsolutePath());
        }
    }

    private void showSameLanguageDialog() {
        DialogBuilder.getInstance().show(this, null, getString(R.string.cannot_speak_same_language), null, 0,
                getString(R.string.i_know), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int state) {

            }
        });
    }

    /**
     * Stops the ring loop and swaps the loading view for the language picker.
     */
    private void showLanguageView() {
        resetProgressTag();
        loadingLayout.setVisibility(View.GONE);
        langLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Partial text is gray and final text uses the normal color; the scroll is posted so it runs
     * after the new text is laid out.
     */
    private void updateResultView(String content, boolean inProgress) {
        if (inProgress) {
            resultText.setTextColor(grayColor);
        } else {
            resultText.setTextColor(normalColor);
        }
        resultText.setText(content);
        resultScroll.post(new Runnable() {
            @Override
            public void run() {
                resultScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void updateTranslationView(String content, boolean inProgress) {
        if (inProgress) {
            translationText.setTextColor(grayColor);
        } else {
            translationText.setTextColor(textColor);
        }
        translationText.setText(content);
        translationScroll.post(new Runnable() {
            @Override
            public void run() {
                translationScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Refreshes trial data after a share, with at most retryCount attempts. A 2000 reply stores
     * the trial values and shows the languages; if the trial panel was open it is closed, and when
     * the countdown was also visible the headset flow restarts from the connect screen. Codes 2001
     * and 2007, or running out of attempts, just hide the loading view.
     */
    private void requestSessionInfo(int retryCount) {
        if (retryCount <= 0) {
            hideLoading();
            return;
        }

        ShareConversationTranslationVipRequest request = new ShareConversationTranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean cache, String msg) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ShareConversationTranslationVipRequest res = (ShareConversationTranslationVipRequest) response;
                    if (res != null && res.code == 2000) {
                        hideLoading();

                        remainingSeconds = res.trialTime;
                        freeTrialButtonText = res.freeTitle;
                        freeTrialCount = res.isFree;
                        showLanguageView();

                        if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                            freeTrialLayout.setVisibility(View.GONE);
                            if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                                recognizing = false;
                                disconnectView.setVisibility(View.VISIBLE);
                                connectView.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.VISIBLE);
                                langLayout.setVisibility(View.GONE);
                                backImage.setVisibility(View.VISIBLE);
                                rightImage.setVisibility(View.VISIBLE);
                                middleTextView.setVisibility(View.VISIBLE);
                                connectLangLayout.setVisibility(View.GONE);
                                startRecognition();
                            }
                        }

                        if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                            hideTrialTimeText();
                        }

                        return;
                    }

                    if (res != null && (res.code == 2007 || res.code == 2001)) {
                        hideLoading();
                        return;
                    }

                    ctx.requestSessionInfo(retryCount - 1);
                }
            }

            @Override
            public void onProgress(Object tag, long total, long downloaded, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean json, String errorCode, String errorMessage) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.requestSessionInfo(retryCount - 1);
                }
            }
        });
    }

    /**
     * Fills the trial panel with the feature list. The free-trial button appears only for a
     * non-VIP value with free trials left, labelled with the server title or a default.
     */
    private void showTrialInfo(int vip) {
        resetProgressTag();

        freeTrialLayout.setVisibility(View.VISIBLE);

        String video = getString(R.string.video_translation);
        String call = getString(R.string.call_translation);
        String text = getString(R.string.text_speech_translation);
        String dialog = getString(R.string.dialogue_translation);
        String camera = getString(R.string.smart_camera_translation);
        String headphone = getString(R.string.headphone_translation);
        String language = getString(R.string.support_languages);
        String accurate = getString(R.string.translation_accurate_fast);
        String unlimited = getString(R.string.unlimited_translation);

        freeTrialContentText.setText(video + "\n" +
                call + "\n" +
                text + "\n" +
                dialog + "\n" +
                camera + "\n" +
                headphone + "\n" +
                language + "\n" +
                accurate + "\n" +
                unlimited);

        if (vip <= 0 && freeTrialCount > 0) {
            if (TextUtils.isEmpty(freeTrialButtonText)) {
                freeTrialButtonText = getString(R.string.free_trial);
            }
            freeTrialButton.setText(freeTrialButtonText);
            freeTrialButton.setVisibility(View.VISIBLE);
        } else {
            freeTrialButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the foreground sync service only when the setting is on, notifications are enabled
     * and the named channel is enabled; onDestroy sends it the stop action.
     */
    private void startSyncService() {
        if (!APP.getCurrentActivity.isSyncTranslationOn()) {
            return;
        }

        boolean state = NotificationHelper.areNotificationsEnabled(this);
        if (state) {
            if (!NotificationHelper.isChannelEnabled(this, "sweetalk_translation_message")) {
                return;
            }
        } else {
            return;
        }

        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.putExtra("call_type", 10);
        startForegroundService(intent);
    }

    /**
     * Setting opens the notification settings screen and marks returnFromNotifications so onResume
     * tries the service again.
     */
    private void showSyncDialog() {
        String content = getString(R.string.synchronize_translation_off_translation_not_work);
        DialogBuilder.getInstance().show(this, null, content, getString(R.string.cancel), 0,
                getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int state) {
                if (state == 1) {
                    returnFromNotifications = true;
                    Intent intent = new Intent(EarphoneTalkActivity.this, NewMessageSetActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Chooses which view gets the source and which the translation from swapped and direction:
     * unswapped, the result view gets a direction-2 item's source or a direction-0 item's
     * translation. With items still queued, text is appended after a space instead of replacing.
     */
    private void displayMessageText(TranslationItem item) {
        if (swapped) {
            if (item.direction == 0) {
                if (speechQueue.size() > 0) {
                    updateResultView((resultText.getText() + " " + item.content).toString(), false);
                    updateTranslationView((translationText.getText() + " " + item.translation).toString(), false);
                } else {
                    updateResultView(item.content, false);
                    updateTranslationView(item.translation, false);
                }
            } else {
                if (speechQueue.size() > 0) {
                    updateResultView((resultText.getText() + " " + item.translation).toString(), false);
                    updateTranslationView((translationText.getText() + " " + item.content).toString(), false);
                } else {
                    updateResultView(item.translation, false);
                    updateTranslationView(item.content, false);
                }
            }
        } else {
            if (item.direction == 0) {
                if (speechQueue.size() > 0) {
                    updateResultView((resultText.getText() + " " + item.translation).toString(), false);
                    updateTranslationView((translationText.getText() + " " + item.content).toString(), false);
                } else {
                    updateResultView(item.translation, false);
                    updateTranslationView(item.content, false);
                }
            } else {
                if (speechQueue.size() > 0) {
                    updateResultView((resultText.getText() + " " + item.content).toString(), false);
                    updateTranslationView((translationText.getText() + " " + item.translation).toString(), false);
                } else {
                    updateResultView(item.content, false);
                    updateTranslationView(item.translation, false);
                }
            }
        }
    }

    /**
     * System back goes through the back button so the same exit rules apply.
     */
    @Override
    public void onBackAction() {
        View view = backImage;
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Fetches the speech configuration for this headset. There is no attempt counter: every
     * failure or non-2000 reply sends the same request again after 3 s until the page is
     * destroyed; onDestroy removes a pending retry with the rest of handler's callbacks.
     * recognizing is cleared on each response so startRecognition can run again.
     */
    public void requestTranslation(String address, String name) {
        startProgressAnimation();

        // The headset address is encoded with TextUtil.encodeCode before sending; the name may be
        // empty.
        SpeechConfigRequest request = new SpeechConfigRequest(TextUtil.encodeCode(address), name, "face2face2");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.recognizing = false;

                    SpeechConfigRequest res = (SpeechConfigRequest) response;
                    // A success first stops any playback, then copies the reply into the tuning
                    // fields; note voiceName comes from region, the key from gregionKey and the
                    // secret from regionKey.
                    if (res != null && res.code == ApiResponse.CODE_SUCCESS) {
                        stopPlaybackAndReset();

                        ctx.voiceName = res.region;
                        ctx.translationKey = res.gregionKey;
                        ctx.translationSecret = res.regionKey;
                        ctx.proxyHost = res.proxyServer;
                        ctx.proxyUser = res.proxyUser;
                        ctx.proxyPassword = res.proxyPwd;
                        ctx.proxyPort = res.proxyPort;
                        ctx.translationRegion = res.location;
                        ctx.confidence = res.confidence;
                        ctx.gainVolumeFactor = res.gainFactor;
                        ctx.volumeRatio = res.minConfidence;
                        ctx.likePercent = res.likePercent;
                        ctx.maxVolume = res.maxVolume;
                        ctx.minVolume = res.minVolume;
                        ctx.stopVolume = res.stopVolume;
                        ctx.recognizingSeconds = res.recognizingSecond;
                        ctx.speakPauseSeconds = res.pauseSecond;
                        ctx.speakPauseMaxSeconds = res.pauseMaxSecond;
                        ctx.ttsSlowTimeout = res.ttsTimeout;
                        ctx.ttsCompanyIndex = res.ttsIndex;
                        ctx.speechNetworkTimeout = res.speechTimeout;
                        ctx.speechTimeoutVolume = res.speechTimeoutVolume;

                        // Has effect only if the engine already exists; otherwise initTranslator
                        // applies these values when start is pressed.
                        ctx.configureTranslator();

                        // Passed the config step; the trial and VIP state now decides what the
                        // user sees.
                        checkTrialStatus();
                        return;
                    }

                    ctx.handler.postDelayed(() -> ctx.requestTranslation(address, name), 3000);
                }
            }

            @Override
            public void onProgress(Object tag, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean fromCache, String msg, String url) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.recognizing = false;

                    ctx.handler.postDelayed(() -> ctx.requestTranslation(address, name), 3000);
                }
            }
        });
    }

    public void fetchTrialState() {
        ConversationTranslationVipRequest request = new ConversationTranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean cache, String msg) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ConversationTranslationVipRequest res = (ConversationTranslationVipRequest) response;
                    // A 2000 reply is final, and 2001/2007 (session or account) end here too. Any
                    // other reply or a failure retries, with no attempt limit, until the page is
                    // destroyed.
                    if (res != null && res.code == 2000) {
                        // Negative values collapse to -1. A positive value caches an expiry 600 s
                        // ahead, so checkTrialStatus skips the server for ten minutes; 0 or -1 is
                        // stored as the expiry itself, which is always behind the current time, so
                        // the next check asks again.
                        int vip = res.isVip;
                        if (vip < 0) {
                            vip = -1;
                        }
                        remainingSeconds = res.trialTime;
                        freeTrialButtonText = res.freeTitle;
                        freeTrialCount = res.isFree;

                        if (vip > 0) {
                            APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                            APP.getCurrentActivity.setTranslationVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                        } else {
                            APP.getCurrentActivity.setVipExpireTime(vip);
                            APP.getCurrentActivity.setTranslationVipExpireTime(vip);
                        }

                        // VIP or remaining trial time shows the language picker; otherwise the
                        // trial panel.
                        if (vip > 0) {
                            ctx.showLanguageView();
                        } else if (remainingSeconds > 0) {
                            ctx.showLanguageView();
                        } else {
                            ctx.showTrialInfo(vip);
                        }

                        return;
                    }
                    if (res != null && (res.code == 2001 || res.code == 2007)) {
                        return;
                    }

                    ctx.fetchTrialState();
                }
            }

            @Override
            public void onProgress(Object tag, long total, long downloaded, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean json, String errorCode, String errorMessage) {
                if (tag instanceof EarphoneTalkActivity) {
                    EarphoneTalkActivity ctx = (EarphoneTalkActivity) tag;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.fetchTrialState();
                }
            }
        });
    }

    /**
     * Any account event ends the session as if the user confirmed exit; the click does nothing
     * once released.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent event) {
        if (event == null) {
            return;
        }

        View exitButton = submitExitButton;
        if (exitButton != null) {
            exitButton.performClick();
        }
    }

    /**
     * Result of the language picker: the choice is stored and shown, and takes effect in the
     * engine at the next startTranslation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem event) {
        if (event != null && !isActivityDestroyed()) {
            String name = event.name;
            if (TextUtils.isEmpty(name)) {
                return;
            }

            if (event.type == 4002) {
                APP.getCurrentActivity.setEarphoneToLang(name);
                setToLanguage(name);
            } else {
                APP.getCurrentActivity.setEarphoneFromLang(name);
                setFromLanguage(name);
            }
        }
    }

    /**
     * Dispatches on minor: 210 is ignored, 205 re-runs the permission check, 155 with major 0
     * opens the record list, 184 with major 1 handles a completed purchase and 154 arms or cancels
     * the disconnect notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType event) {
        if (event == null) {
            return;
        }

        int type = event.minor;
        if (type == 210) {
            return;
        }
        if (type == 205) {
            checkPermissions();
            return;
        }
        if (type == 155) {
            if (event.major == 0) {
                Intent intent = new Intent(this, TranslationRecordActivity.class);
                intent.putExtra("type_id", 4);
                startActivity(intent);
            }
        } else if (type == 184) {
            // Ends any trial countdown, caches VIP for 600 s and restarts the headset flow when
            // the trial panel and countdown were showing, as requestSessionInfo does.
            if (event.major == 1) {
                remainingSeconds = 0;
                APP.vipState = 1;
                APP.getCurrentActivity.setTranslationVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);

                showLanguageView();

                if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                    freeTrialLayout.setVisibility(View.GONE);
                    if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                        recognizing = false;
                        disconnectView.setVisibility(View.VISIBLE);
                        connectView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        langLayout.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        rightImage.setVisibility(View.VISIBLE);
                        middleTextView.setVisibility(View.VISIBLE);
                        connectLangLayout.setVisibility(View.GONE);
                        startRecognition();
                    }
                }

                if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                    hideTrialTimeText();
                }
            }
        } else if (type == 154) {
            if (event.major == 1) {
                cancelNetworkDisconnectCheck();
            } else {
                scheduleNetworkCheck();
            }
        }
    }

    /**
     * Views must be bound before listeners and languages use them, and the launcher must be
     * registered before the activity starts; EventBus is registered before the permission flow so
     * its events are not missed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_earphone_talk);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), EarphoneTalkActivity::applyWindowInsets);

        // Set to false while this page lives and back to true in onDestroy.
        APP.isForeground = false;
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onPermissionSettingsResult);

        initViews();
        setupClickListeners();
        initLanguages();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        checkPermissions();
    }

    /**
     * Tears down in order: playback, a running save task, Bluetooth SCO and speakerphone, the
     * receiver, the sync service, audio focus and the engine. Clearing the handler also drops
     * pending retries, timers and queue messages.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlaybackAndReset();

        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(true);
        }

        if (audioManager != null) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // releaseResources may already have unregistered and nulled the receiver; unregistering
        // twice would throw.
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }

        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.setAction("ACTION_STOP_SERVICE");
        startService(intent);

        APP.inCallScreen = false;
        APP.isForeground = true;
        released = true;

        abandonAudioFocus();

        if (translator != null) {
            translator.Close();
        }

        Handler messageHandler = handler;
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Volume keys adjust the music stream because both the player and focus request use music
     * attributes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (audioManager == null) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Empty result arrays or any denial show the settings dialog for that request; full grants
     * continue the chain in checkPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionDialog(requestCode);
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(requestCode);
                return;
            }
        }

        checkPermissions();
    }

    /**
     * Returning from settings re-runs the permission check, and returning from notification
     * settings retries the sync service.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (returnFromSettings) {
            returnFromSettings = false;
            checkPermissions();
        }

        if (audioFocusLost) {
            audioFocusLost = false;
        }

        if (returnFromNotifications) {
            returnFromNotifications = false;
            startSyncService();
        }
    }

    /**
     * Stores content and from_lang, and adds translation and to_lang only when a translation
     * exists; a JSON error leaves whatever was added.
     */
    public void saveMessageContent(long id, String content, String translation, String fromLang, String toLang) {
        JsonBuilder json = new JsonBuilder();
        try {
            json.put("content", content);
            json.put("from_lang", fromLang);
            if (!TextUtils.isEmpty(translation)) {
                json.put("translation", translation);
                json.put("to_lang", toLang);
            }
        } catch (JSONException e) {

        }
        String data = json.toString();
        recordStore.saveTranslationMsg(id, data);
    }

    /**
     * Updates the field and its label and flag only; the engine uses the new language at the next
     * Init.
     */
    public void setFromLanguage(String language) {
        this.fromLang = language;

        this.fromLangText.setText(LocaleResources.getLocaleNameRes(language));
        this.fromLangImage.setImageResource(LocaleResources.getFlagResByLocale(language));
    }

    /**
     * Refreshes trial data after a share, but only while free trials remain, with three attempts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion event) {
        if (event == null) {
            return;
        }

        if (freeTrialCount > 0) {
            showLoading(getString(R.string.loading));
            requestSessionInfo(3);
        }
    }

    public void setToLanguage(String language) {
        this.toLang = language;

        this.toLangText.setText(LocaleResources.getLocaleNameRes(language));
        this.toLangImage.setImageResource(LocaleResources.getFlagResByLocale(language));
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed page alive. Message 1
     * starts the queue if idle, 2 continues or marks it idle, 4 finishes a released session and 5
     * delivers a final result.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<EarphoneTalkActivity> activityRef;

        public MessageHandler(EarphoneTalkActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EarphoneTalkActivity activity = activityRef.get();
            if (activity != null) {
                int what = msg.what;
                if (what == 1) {
                    if (!activity.queueBusy) {
                        activity.queueBusy = true;
                        activity.processSpeechQueue();
                    }
                } else if (what == 2) {
                    if (activity.speechQueue.size() > 0) {
                        activity.processSpeechQueue();
                    } else {
                        activity.queueBusy = false;
                    }
                } else if (what == 4) {
                    activity.handleFinishedCall();
                } else if (what == 5) {
                    TranslationItem body = (TranslationItem) msg.obj;
                    if (body == null) {
                        return;
                    }

                    activity.notifyHeadsetActivity();

                    // Results with both texts are queued for display and playback; a final result
                    // missing either text schedules the panels to clear after 2 s.
                    if (body.isFinal) {
                        if (!TextUtils.isEmpty(body.content) && !TextUtils.isEmpty(body.translation)) {
                            if (body.fromLang.equalsIgnoreCase(activity.fromLang)) {
                                activity.addMessage(body.isFinal, body.id, body.content, body.translation,
                                        body.fromLang, body.toLang, body.audioPath, 2);
                            } else {
                                activity.addMessage(body.isFinal, body.id, body.content, body.translation,
                                        body.fromLang, body.toLang, body.audioPath, 0);
                            }
                        } else {
                            activity.handler.removeCallbacks(activity.clearResultTask);
                            activity.handler.postDelayed(activity.clearResultTask, 2000L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapter off resets the screen and reruns startRecognition, which then shows the connect
     * prompt. A connected headset restarts the lookup; a disconnect stops playback, routes audio
     * back to the speaker and plays the disconnect notice if a session was showing. Connecting and
     * disconnecting states are ignored.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == BluetoothAdapter.STATE_OFF) {
                    resetToDisconnected();
                    loadingText.setText(R.string.connect_tws_earphones);
                    startRecognition();
                }
            } else if (action.equalsIgnoreCase("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                if (state != BluetoothHeadset.STATE_DISCONNECTED) {
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        headsetConnecting = true;
                        loadingText.setText(R.string.ai_recognition_progress);
                        connectBluetoothHeadset();
                    }
                } else {
                    stopPlaybackAndReset();
                    headsetConnecting = false;
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(true);
                    // Captured before resetToDisconnected hides the session view.
                    boolean inCall = connectView.getVisibility() == View.VISIBLE;
                    resetToDisconnected();
                    bluetoothButton.setVisibility(View.VISIBLE);
                    loadingText.setText(R.string.connect_tws_earphones);
                    if (inCall) {
                        // Played directly rather than queued, since the queue was just reset.
                        playRawResource(getHeadsetDisconnectRawRes(fromLang));
                    }
                }
            }
        }
    }

    // accessors for the save listener and its runnables
    static ASWImageView getBackImage(EarphoneTalkActivity a) { return a.backImage; }
    static View getConnectLangLayout(EarphoneTalkActivity a) { return a.connectLangLayout; }
    static View getDeleteLayout(EarphoneTalkActivity a) { return a.deleteLayout; }
    static String getFromLang(EarphoneTalkActivity a) { return a.fromLang; }
    static ArrayList<TranslationItem> getMessages(EarphoneTalkActivity a) { return a.messages; }
    static ASWTextView getMiddleText(EarphoneTalkActivity a) { return a.middleTextView; }
    static Future<?> getPendingTask(EarphoneTalkActivity a) { return a.pendingTask; }
    static ChatDao getRecordStore(EarphoneTalkActivity a) { return a.recordStore; }
    static ASWImageView getRightImage(EarphoneTalkActivity a) { return a.rightImage; }
    static View getSaveSuccessLayout(EarphoneTalkActivity a) { return a.saveSuccessLayout; }
    static View getSavingLayout(EarphoneTalkActivity a) { return a.savingLayout; }
    static String getToLang(EarphoneTalkActivity a) { return a.toLang; }
    /**
     * Returns the stored future so the caller can use it in the same expression.
     */
    static Future<?> setPendingTask(EarphoneTalkActivity a, Future<?> v) { a.pendingTask = v; return v; }
}

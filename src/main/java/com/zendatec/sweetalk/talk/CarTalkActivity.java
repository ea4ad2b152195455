/*
 * Runs a hands-free two-language voice translation session over a car's Bluetooth headset link.
 * Startup checks permissions, finds a connected headset device, and fetches speech settings and
 * trial or VIP status from the server. The start button then requests audio focus and opens a
 * Bluetooth SCO link, and the translator starts once SCO reports state 1. Translator callbacks
 * update two text panes and append final results to translationItems, a queue that a loop driven
 * by messageHandler plays one clip at a time through a fresh MediaPlayer. Broadcast receivers and
 * EventBus events reset or restart the flow when Bluetooth, focus, language or VIP state change.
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

/**
 * Activity state lives in fields that are changed on the main thread. Translator callbacks wrap
 * their UI work in runOnUiThread or send it to messageHandler before they touch translationItems
 * or any view.
 */
public class CarTalkActivity extends BaseActivity {
    /**
     * What codes for messageHandler. MSG_SCO_RECEIVED starts a SCO attempt, MSG_START_PLAYBACK
     * starts the playback loop only if it is idle, MSG_PLAY_AUDIO advances the loop, MSG_EXIT_INIT
     * finishes an exit, and MSG_TRANSLATION_ITEM carries a final result in obj.
     */
    private static final int MSG_SCO_RECEIVED = 99;
    private static final int MSG_START_PLAYBACK = 1;
    private static final int MSG_PLAY_AUDIO = 2;
    private static final int MSG_EXIT_INIT = 4;
    private static final int MSG_TRANSLATION_ITEM = 5;

    private ScoReceiver scoReceiver;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private MsgReceiver msgReceiver;
    private BluetoothAdapter bluetoothAdapter;
    private ASWTextView loadingText;
    private View deleteButton;
    private View exitLayout;
    private View submitExitButton;
    private View cancelExitButton;
    private View langLayout;
    private View connectLangLayout;
    private ASWTextView fromLangText;
    private ASWTextView toLangText;

    private String toLang;
    private String fromLang;
    private String sourceText;
    private String targetText;
    private String altSourceText;
    private String altTargetText;

    private ASWTextView resultText;
    private ASWTextView translationText;

    /**
     * Elapsed seconds of the call, raised once a second by timerTask and shown as mm:ss.
     * startTimer does not reset it, so a restarted session keeps counting from the old value.
     */
    private int timerSeconds;
    private ASWTextView callTimeText;
    /**
     * Random lower-case UUID made once in initDefaults. The same id goes to startSession and
     * endSession, so one activity instance reports a single session.
     */
    private String sessionId;
    /**
     * Database access object, shared with the save listener through getHelper;
     * saveTranslationRecord writes through it.
     */
    private ChatDao helper = new ChatDao();

    /**
     * Set when leaving starts (back, exit confirm, onDestroy) and never cleared in this class.
     * Player callbacks, playNextPrompt and the exit buttons check it, so nothing restarts playback
     * and no second exit begins during teardown.
     */
    private boolean exiting = false;

    /**
     * Address of the headset found by checkBluetoothHeadset, passed to fetchCarConfig as the
     * device code.
     */
    private String deviceAddress;

    /**
     * Seconds from ScreenUtils.getCurrentTimeSeconds, set by any result or prompt. Prompts need
     * more than 5 s since this time.
     */
    private int lastActivityTime = 0;

    private int normalColor;
    private int grayColor;
    private int textColor;
    private RoundProgressBar roundProgressBar;
    /**
     * Trial seconds left, as reported by the server. While it is above zero, timerTask counts it
     * down and reports usage every 10 s; 0 means no trial countdown is running.
     */
    private int remainingSeconds = 0;
    /**
     * Server label for the free-trial button. updateIntroText falls back to the free_trial string
     * when it is empty.
     */
    private String freeTrialText;

    private MaskImageView fromLangImage;
    private MaskImageView toLangImage;

    private MediaPlayer mediaPlayer;
    /**
     * True while a clip plays in mediaPlayer. The translator reads it through isPlaying, and the
     * volume callback uses it to keep the listening label hidden during playback.
     */
    private boolean isPlayingPrompt = false;
    /**
     * Copied from the server's isFree field. While it is above zero, updateIntroText offers the
     * free-trial button and shareEventBus refetches the status.
     */
    private int trialSeconds = 0;

    private int gainFactor = 0;
    /**
     * Service credentials, region and proxy settings. Only a successful fetchCarConfig fills them,
     * and startTranslator passes them to Init and SetProxy; until then they stay null, or 0 for
     * the port.
     */
    private String serviceAppId;
    private String serviceAccessKey;
    private String serviceToken;
    private String serviceRegion;
    private String proxyHost;
    private String proxyUser;
    private String proxyPassword;
    private int proxyPort;

    private ScrollView translationScrollView;

    private ASWButton vipButton;
    private ScrollView resultScrollView;

    /**
     * Translator tuning defaults. fetchCarConfig replaces them with server values, and
     * configureTranslator pushes them into the translator, converting the seconds values to
     * milliseconds.
     */
    private int speechNetworkTimeout = 5;
    private int speechNetworkTimeoutVolume = 50;
    private int ttsSlowTimeout = 10;
    private int ttsCompanyIndex = 0;
    private int maxVolume = 30;
    private int minVolume = 10;
    private int stopVolume = 20;
    private double recognizingDelay = 1.5;
    private double speakPauseSeconds = 1.0;
    private double speakPauseMaxSeconds = 3.0;
    private double confidence = 0.5;
    private double pauseRatio = 0.6;
    private double likePercent = 0.8;
    /**
     * Chooses which stream onKeyDown adjusts. MsgReceiver sets it true when the headset reports
     * connected and false on disconnect.
     */
    private boolean useBluetoothVolume = false;
    /**
     * Millisecond stamp that limits volume callbacks to one UI update per 100 ms.
     */
    private long lastVolumeTime = 0L;
    /**
     * Work started by the save listener through setBackgroundTask. onDestroy cancels it with
     * interrupt if it has not finished.
     */
    private Future<?> backgroundTask = null;
    private ASWButton startButton;
    private RelativeLayout hangupLayout;
    private ASWTextView speakFromLangText;
    private ASWTextView speakToLangText;
    private ASWTextView fromLangTranslatingText;
    private View savingLayout;
    private View saveSuccessLayout;
    private View deleteSuccessLayout;
    private View deleteSuccessButton;
    private ASWImageView backImage;
    private ASWImageView rightImage;
    private ASWTextView middleText;

    /**
     * Guard for startConnectFlow, so only one headset check and config fetch run at a time. It is
     * cleared when the fetch answers, when no device is found, and by resetOnFailure or
     * releaseSession.
     */
    private boolean connecting = false;

    /**
     * 1 until the translator first starts, then 2. ScoReceiver shows the waiting screen only in
     * state 1. In state 2, checkBluetoothHeadset presses Start again instead of refetching the
     * config.
     */
    private int sessionState = 1;
    /**
     * Tracks whether the translator is capturing. startTranslator and the start, stop and release
     * callbacks set it, and playNextPrompt will not play while it is false.
     */
    private boolean translatorRunning = false;
    private O2OTranslation translator;

    private View connectView;
    /**
     * Playback queue of final results and prompt markers. The head is the clip now playing or
     * waiting for audio, and removeHeadAndContinue drops it when done. Partial results are shown
     * only while this queue is empty.
     */
    private ArrayList<TranslationItem> translationItems = new ArrayList<>();

    /**
     * True while the playback loop is active. MSG_START_PLAYBACK starts the loop only when this is
     * false; it is cleared when the queue runs dry or playback is stopped.
     */
    private boolean micRetrying = false;
    private View fromLangLayout;
    private View toLangLayout;
    /**
     * A copy of every final result, kept for saving. Unlike translationItems it is only added to
     * here, and the save listener reads it through getPendingItems.
     */
    private ArrayList<TranslationItem> pendingItems = new ArrayList<>();
    private ActivityResultLauncher<Intent> settingsLauncher;
    private ImageView fromLangSelectIcon;
    private ImageView toLangSelectIcon;

    private View disconnectView;
    /**
     * Set when the user is sent to app settings. Whichever of onSettingsResult or onResume sees it
     * first clears it and reruns checkPermissionsAndStart, so the check runs once per trip.
     */
    private boolean permissionPending = false;
    /**
     * Passed to the translator's SetIsFirstReturnText. It also gates the tts callback, which does
     * nothing while this is false.
     */
    private boolean firstReturnText = true;
    /**
     * Set when the sync-off dialog opens the message settings screen, so that onResume retries
     * startSyncService.
     */
    private boolean pendingSyncCheck = false;
    private boolean debugMode = false;
    private View loadingLayout;
    private ASWTextView trialTimeText;
    private RoundedImageView avatarView;

    /**
     * Records a delayed focus answer. A grant, a failure or a later focus gain clears it.
     */
    private boolean focusDelayed = false;
    private View saveSuccessButton;

    /**
     * True after audio focus is lost. While it is set, a SCO drop does not trigger a reconnect
     * attempt; a focus gain clears it and retries SCO.
     */
    private boolean scoPaused = false;

    /**
     * Counts SCO drops reported with previous state 2. It goes back to 0 only when it reaches the
     * retry limit in ScoReceiver.
     */
    private int scoRetryCount = 0;

    private ASWButton freeTrialButton;
    private ASWButton bluetoothButton;
    private ASWTextView freeTrialContentText;
    private View freeTrialLayout;
    private View deleteLayout;
    private View saveButton;

    /**
     * Maps from language code to raw clip id, one per prompt kind, built on first lookup. Each
     * table is therefore filled once per activity.
     */
    private HashMap<String, HashMap<String, Integer>> promptCache = new HashMap<>();

    /**
     * Loops the ring animation. While the bar's tag is 1, it restarts progress from 0 to 1 and
     * reposts itself after the animation duration, which bindViews sets to 1500 ms. Setting the
     * tag to 0 ends the loop at its next run.
     */
    private Runnable progressResetTask = new Runnable() {
        @Override
        public void run() {
            // The tag is unboxed as an Integer here. bindViews sets it to 0 first, because a null
            // tag would fail the unboxing.
            if ((Integer) roundProgressBar.getTag() == 0) {
                return;
            }

            roundProgressBar.setProgress(0.0f);
            roundProgressBar.setProgress(1.0f);
            messageHandler.postDelayed(progressResetTask, roundProgressBar.getAnimateDuration());
        }
    };

    /**
     * Queues the network-disconnect marker "3" when more than 5 s have passed since
     * lastActivityTime and nothing is queued. Example: with the last activity at 100 s, a run at
     * 106 s gives 6 > 5, so the stamp moves to 106 and the marker is queued. A run at 104 s does
     * nothing.
     */
    private Runnable prompt3Task = new Runnable() {
        @Override
        public void run() {
            if (ScreenUtils.getCurrentTimeSeconds() - lastActivityTime > 5) {
                lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
                if (translationItems.size() == 0) {
                    TranslationItem item = new TranslationItem();
                    item.audioPath = "3";
                    translationItems.add(item);
                    // Replaces any pending advance so the loop is poked once. playNextPrompt still
                    // plays nothing unless the translator is running.
                    messageHandler.removeMessages(MSG_PLAY_AUDIO);
                    messageHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
                }
            }
        }
    };

    /**
     * Same rule as prompt3Task, but it queues marker "1", which playNextPrompt maps to the
     * network-unstable clip. Repeated network or service errors within 5 s therefore produce a
     * single prompt.
     */
    private Runnable prompt1Task = new Runnable() {
        @Override
        public void run() {
            if (ScreenUtils.getCurrentTimeSeconds() - lastActivityTime > 5) {
                lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
                if (translationItems.size() == 0) {
                    TranslationItem item = new TranslationItem();
                    item.audioPath = "1";
                    translationItems.add(item);
                    messageHandler.removeMessages(MSG_PLAY_AUDIO);
                    messageHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
                }
            }
        }
    };

    /**
     * Created during construction, so it runs on the thread that built the activity. Timers,
     * prompts, retries and playback steps are all posted here, and onDestroy clears them together.
     */
    private MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Blanks both panes 2 s after an empty final result, unless a queued item still owns the
     * display. A new partial result removes it before it runs.
     */
    private Runnable clearTextTask = new Runnable() {
        @Override
        public void run() {
            if (translationItems.size() == 0) {
                setSourceDisplay("", false);
                setTargetDisplay("", false);
            }
        }
    };

    /**
     * Delivered on messageHandler. A gain clears the paused flag and starts a new SCO attempt. A
     * full or transient loss stops the translator (not as an exit) and marks SCO paused, so
     * ScoReceiver skips its reconnect. Other focus changes are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                scoPaused = false;
                if (focusDelayed) {
                    focusDelayed = false;
                }
                messageHandler.removeMessages(MSG_SCO_RECEIVED);
                messageHandler.sendEmptyMessage(MSG_SCO_RECEIVED);
                return;
            }

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (translator != null) {
                    translator.Stop(false);
                }
                scoPaused = true;
            }
        }
    };

    /**
     * Ticks once a second while posted. Example: timerSeconds 75 shows 01:15. While a trial runs
     * it also decrements remainingSeconds, reports usage whenever the new value is a multiple of
     * 10, and shows the countdown while it is under one hour.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            timerSeconds++;
            String minutePart = String.format(Locale.US, "%02d", timerSeconds / 60);
            String secondPart = String.format(Locale.US, "%02d", timerSeconds % 60);
            String timeText = minutePart + ":" + secondPart;
            callTimeText.setText(timeText);

            if (remainingSeconds > 0) {
                remainingSeconds--;
                if (remainingSeconds % 10 == 0) {
                    // Usage report with up to 3 attempts. When remainingSeconds goes from 21 to 20
                    // the report fires; going from 20 to 19 it does not.
                    fetchWithRetry(3, 10);
                }
                if (remainingSeconds < 3600) {
                    showTrialTime();
                }
                // showTrialTime has just made the countdown visible, so reaching 0 ends the
                // session here and the timer is not posted again.
                if (remainingSeconds <= 0 && trialTimeText.getVisibility() == View.VISIBLE) {
                    resetIdleUi();
                    return;
                }
            }

            messageHandler.postDelayed(timerTask, 1000);
        }
    };

    /**
     * Wires every click handler once from onCreate. Many paths lead to backImage.performClick, so
     * the back handler decides between finishing, confirming the exit and releasing the session.
     */
    private void bindListeners() {
        trialTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipWebPage();
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings. If a headset connects meanwhile,
                // MsgReceiver's connection branch checks for devices again.
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                startActivity(intent);
            }
        });

        saveSuccessButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CarTalkActivity.this.finish();
                // From UPSIDE_DOWN_CAKE on, onCreate sets the fade once with
                // overrideActivityTransition. Older versions need this per-call override.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    CarTalkActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        cancelExitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once an exit is under way, the confirmation stays open until restoreExitView
                // replaces it.
                if (exiting)
                    return;
                exitLayout.setVisibility(View.GONE);
            }
        });

        submitExitButton.setOnClickListener(new View.OnClickListener() {

            // Confirms leaving a running call. exiting is set before releaseSession so that Stop
            // is told this is an exit. The session end is then reported with the same id and type
            // 3 that startSession used.
            @Override
            public void onClick(View v) {
                if (exiting)
                    return;
                exiting = true;
                releaseSession();
                APP.getInstance().endSession(sessionId, 3);
            }
        });

        deleteSuccessButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CarTalkActivity.this.finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    CarTalkActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            // Discards the session: shows the top bar again and the delete-success panel, whose
            // button finishes the activity. This handler saves nothing.
            @Override
            public void onClick(View v) {
                backImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                middleText.setVisibility(View.VISIBLE);
                connectLangLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
                deleteSuccessLayout.setVisibility(View.VISIBLE);
            }
        });

        // The save path is in CarTalkSubmitListener, which reaches this activity's state through
        // the static accessors at the end of the class.
        saveButton.setOnClickListener(new CarTalkSubmitListener(this));

        freeTrialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the share screen with a bundle under "data" that holds a title, a
                // description and a URL from ApiUrls.getShareUrl for getCustId(). A later
                // ProtocolVersion event triggers shareEventBus to refresh the trial status.
                ShareDataEntity shareData = new ShareDataEntity();
                shareData.title = CarTalkActivity.this.getString(R.string.share_app_title);
                shareData.description = CarTalkActivity.this.getString(R.string.share_app_introduction);
                shareData.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
                Intent intent = new Intent();
                intent.setClass(CarTalkActivity.this, ShareVIPActivity.class);
                Bundle bundleObject = new Bundle();
                bundleObject.putParcelable("data", shareData);
                intent.putExtra("data", bundleObject);
                CarTalkActivity.this.startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    CarTalkActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refuses when both languages match, ignoring case. Otherwise Start disables
                // itself and asks for audio focus; a grant starts the SCO-then-translator chain,
                // and startTranslator or a focus failure enables Start again.
                if (fromLang.equalsIgnoreCase(toLang)) {
                    showSameLanguageWarning();
                    return;
                }
                startButton.setEnabled(false);
                requestAudioFocus();
            }
        });

        vipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openVipWebPage();
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back priority: after a save, finish; during an exit, do nothing; while a call is
                // showing, ask for confirmation; otherwise mark exiting and release. When a
                // translator exists, the exit view is restored only once its release callback
                // sends MSG_EXIT_INIT.
                if (saveSuccessLayout.getVisibility() == View.VISIBLE) {
                    saveSuccessButton.performClick();
                    return;
                }

                if (exiting)
                    return;

                if (connectView != null && connectView.getVisibility() == View.VISIBLE) {
                    exitLayout.setVisibility(View.VISIBLE);
                    return;
                }
                exiting = true;
                releaseSession();
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows a one-entry menu under id 219. The same code is handled in intEventBus,
                // where major 0 opens the translation records.
                ArrayList<MenuEntity> menuItems = new ArrayList<>();
                MenuEntity item = new MenuEntity();
                item.textColor = ContextCompat.getColor(CarTalkActivity.this, R.color.TextColor);
                item.text = CarTalkActivity.this.getString(R.string.translation_record);
                menuItems.add(item);
                MenuSheet.show(CarTalkActivity.this, 219, menuItems);
            }
        });

        hangupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hanging up behaves like back, so a running call asks for confirmation first.
                backImage.performClick();
            }
        });

        fromLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the language picker with code 4001 for the source language.
                // dictionaryEventBus treats type 4002 as the target and any other type as the
                // source, matching these codes.
                Intent intent = new Intent(CarTalkActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4001);
                intent.putExtra("is_all_enable", true);
                CarTalkActivity.this.startActivity(intent);
            }
        });
        toLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarTalkActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4002);
                intent.putExtra("is_all_enable", true);
                CarTalkActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onBackAction() {
        if (backImage != null) {
            backImage.performClick();
        }
    }

    /**
     * Pads the root view by the system bar insets so content stays clear of the status and
     * navigation bars. The insets are returned unconsumed, so children still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
        Insets systemBars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insetsCompat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁用系统入场/离场动画，用自定义渐变
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_car_talk);

        View mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> applyWindowInsets(v, insets));
        APP.isForeground = false;
        // The launcher must be registered before the activity starts, so it is created here. The
        // permission-denied dialogs use it to open app settings.
        settingsLauncher = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onSettingsResult(result);
                }
        );

        bindViews();
        bindListeners();
        initDefaults();

        // The guard avoids a double-registration error if the bus already holds this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        checkPermissionsAndStart();
    }

    private void onSettingsResult(ActivityResult result) {
        // Acts only when the trip to settings came from a permission dialog.
        if (permissionPending) {
            permissionPending = false;
            checkPermissionsAndStart();
        }
    }

    private void checkPermissionsAndStart() {
        // Called again after every grant. Audio setup and receiver registration do nothing after
        // the first call. The checks run in order: microphone, storage below TIRAMISU, then
        // Bluetooth, stopping at the first missing group. The first request for a group shows an
        // explanation dialog and records that in APP.setCurrentActivity; later requests go
        // straight to the system.
        setupAudioMode();
        registerMsgReceiver();

        int sdkVersion = Build.VERSION.SDK_INT;
        int micPermission = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");

        if (micPermission != PackageManager.PERMISSION_GRANTED) {
            boolean allowApply = APP.setCurrentActivity.isRequestAudioPermission();
            if (!allowApply) {
                String msg = getString(R.string.apply_microphone_permission_content);
                String title = getString(R.string.apply_microphone_permission);
                DialogBuilder.getInstance().show(this, title, msg, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // Button 1 is the continue choice. Any other answer leaves through the
                        // back path.
                        if (which == 1) {
                            APP.setCurrentActivity.setRequestAudioPermission(true);
                            ActivityCompat.requestPermissions(CarTalkActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, ScreenUtils.REQUEST_CODE_MICROPHONE);
                        } else {
                            backImage.performClick();
                        }
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, ScreenUtils.REQUEST_CODE_MICROPHONE);
            return;
        }

        // Storage permissions are checked only below TIRAMISU.
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            int readPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
            if (writePermission != PackageManager.PERMISSION_GRANTED ||
                    readPermission != PackageManager.PERMISSION_GRANTED) {
                boolean allowApply = APP.setCurrentActivity.isRequestStoragePermission();
                if (!allowApply) {
                    String msg = getString(R.string.apply_storage_permission_content);
                    String title = getString(R.string.apply_storage_permission);
                    DialogBuilder.getInstance().show(this, title, msg, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                APP.setCurrentActivity.setRequestStoragePermission(true);
                                ActivityCompat.requestPermissions(CarTalkActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, ScreenUtils.REQUEST_CODE_STORAGE);
                            } else {
                                backImage.performClick();
                            }
                        }
                    });
                    return;
                }

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, ScreenUtils.REQUEST_CODE_STORAGE);
                return;
            }
        }

        // From S on, Bluetooth needs the runtime SCAN and CONNECT permissions; earlier versions
        // check BLUETOOTH_ADMIN instead. Both branches share the same asked-before flag.
        if (sdkVersion >= Build.VERSION_CODES.S) {
            int scanPermission = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN");
            int connectPermission = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT");
            if (scanPermission != PackageManager.PERMISSION_GRANTED ||
                    connectPermission != PackageManager.PERMISSION_GRANTED) {
                boolean allowApply = APP.setCurrentActivity.isRequestBluetoothConnectPermission();
                if (!allowApply) {
                    String msg = getString(R.string.apply_bluetooth_permission_content);
                    String title = getString(R.string.apply_bluetooth_permission);
                    DialogBuilder.getInstance().show(this, title, msg, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);
                                ActivityCompat.requestPermissions(CarTalkActivity.this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, ScreenUtils.REQUEST_CODE_BLUETOOTH);
                            } else {
                                backImage.performClick();
                            }
                        }
                    });
                    return;
                }

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, ScreenUtils.REQUEST_CODE_BLUETOOTH);
                return;
            }
        } else {
            int bluetoothPermission = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN");
            if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
                boolean allowApply = APP.setCurrentActivity.isRequestBluetoothConnectPermission();
                if (!allowApply) {
                    String msg = getString(R.string.apply_bluetooth_permission_content);
                    String title = getString(R.string.apply_bluetooth_permission);
                    DialogBuilder.getInstance().show(this, title, msg, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                APP.setCurrentActivity.setRequestBluetoothConnectPermission(true);
                                ActivityCompat.requestPermissions(CarTalkActivity.this, new String[]{"android.permission.BLUETOOTH_ADMIN"}, ScreenUtils.REQUEST_CODE_BLUETOOTH);
                            } else {
                                backImage.performClick();
                            }
                        }
                    });
                    return;
                }

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_ADMIN"}, ScreenUtils.REQUEST_CODE_BLUETOOTH);
                return;
            }
        }

        // Reached only when every needed permission is granted.
        startSyncService();
        startConnectFlow();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in a fixed sequence. It stops playback, cancels save work, turns SCO off
        // and returns the audio mode to normal, drops the receivers, stops the sync service and
        // resets app flags. Then it abandons focus, closes the translator, clears handler work and
        // leaves EventBus. Clearing the handler also drops pending config retries and prompts.
        super.onDestroy();
        stopPromptPlayback();

        if (backgroundTask != null && !backgroundTask.isDone()) {
            backgroundTask.cancel(true);
        }

        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
        }
        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.setAction("ACTION_STOP_SERVICE");
        startService(intent);

        APP.inCallScreen = false;
        APP.isForeground = true;

        // Set before the translator closes, so its callbacks and the player listeners see the exit
        // and do nothing more.
        exiting = true;

        releaseAudioFocus();

        if (translator != null) {
            translator.Close();
        }
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the SCO stream while a headset is connected and the voice call stream
        // otherwise, showing the system slider, and the event is consumed. Before audio setup,
        // keys fall through to the default handling.
        AudioManager audioManager = this.audioManager;

        if (audioManager == null) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (useBluetoothVolume)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (useBluetoothVolume)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty or short result array counts as a denial, as does any denied entry; either
        // shows the settings dialog for that request code. When everything is granted the whole
        // check reruns and moves on to the next missing group.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionDeniedDialog(requestCode);
            return;
        }

        int index = 0;
        while (true) {
            if (index >= permissions.length) {
                break;
            }
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog(requestCode);
                return;
            } else {
                index++;
            }
        }

        checkPermissionsAndStart();
    }

    /**
     * After a denial, only app settings can grant the permission. Setting therefore flags
     * permissionPending and opens the app's details page through settingsLauncher; Cancel leaves
     * through the back path. Unknown request codes show nothing.
     */
    private void showPermissionDeniedDialog(int requestCode) {
        String content;
        if (requestCode == ScreenUtils.REQUEST_CODE_MICROPHONE) {
            content = getString(R.string.apply_microphone_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_microphone_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        permissionPending = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", CarTalkActivity.this.getPackageName(), null));
                        settingsLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        } else if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) {
            content = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        permissionPending = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", CarTalkActivity.this.getPackageName(), null));
                        settingsLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        } else if (requestCode == ScreenUtils.REQUEST_CODE_BLUETOOTH) {
            content = getString(R.string.apply_bluetooth_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_bluetooth_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        permissionPending = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", CarTalkActivity.this.getPackageName(), null));
                        settingsLauncher.launch(intent);
                    } else {
                        backImage.performClick();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Also the re-entry point after app settings or the sync settings screen. Clearing
        // scoPaused here means a SCO drop after returning is retried again.
        super.onResume();
        if (permissionPending) {
            permissionPending = false;
            checkPermissionsAndStart();
        }
        if (scoPaused) {
            scoPaused = false;
        }
        if (pendingSyncCheck) {
            pendingSyncCheck = false;
            startSyncService();
        }
    }

    /**
     * Plays a bundled clip on the player from preparePlayer. The player is released after every
     * clip, so a new one is built each time. On any setup error it is released and the queue
     * advances, so one bad clip does not stall playback. The listening label is hidden while the
     * clip plays.
     */
    public final void playRawResource(int rawId) {
        preparePlayer();
        if (mediaPlayer == null) {
            isPlayingPrompt = false;
            removeHeadAndContinue();
            return;
        }

        isPlayingPrompt = true;
        fromLangTranslatingText.setVisibility(View.INVISIBLE);

        try (AssetFileDescriptor afd = getResources().openRawResourceFd(rawId)) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(false);
            // prepare is synchronous here, and playback starts as soon as it returns.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            stopPrompt();
            removeHeadAndContinue();
        }
    }

    private void refreshTrialTime() {
        // Formats remainingSeconds as mm:ss with zero padding. Example: 605 gives 10 minutes and 5
        // seconds, shown as 10:05; 59 gives 00:59. timerTask calls this only below 3600, so
        // minutes stay under 60.
        int totalSeconds = remainingSeconds;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;

        String timeStr = (minutes < 10) ? "0" + minutes + ":" : minutes + ":";
        if (seconds < 10) {
            timeStr += "0" + seconds;
        } else {
            timeStr += seconds;
        }

        trialTimeText.setText(timeStr);
    }

    /**
     * Same flow as playRawResource, with the data source set from a path or URL supplied by the
     * tts callback or the queue head.
     */
    public final void playUrl(String url) {
        preparePlayer();
        if (mediaPlayer == null) {
            isPlayingPrompt = false;
            removeHeadAndContinue();
            return;
        }

        isPlayingPrompt = true;
        fromLangTranslatingText.setVisibility(View.INVISIBLE);

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            stopPrompt();
            removeHeadAndContinue();
        }
    }

    /**
     * Builds a player only if none exists. It is tagged as voice-communication speech, so it
     * follows the in-call route (SCO or speaker) that setupAudioMode prepares. Completion and
     * errors both release the player and advance the queue, except once exiting.
     */
    public final void preparePlayer() {
        if (mediaPlayer != null) {
            return;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(0)
                .build();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (exiting) {
                    return;
                }
                stopPrompt();
                removeHeadAndContinue();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (exiting) {
                    return false;
                }
                stopPrompt();
                removeHeadAndContinue();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener, and the queue advances only once.
                return true;
            }
        });
    }

    /**
     * Releases and nulls the player so the next clip gets a fresh one. stop can throw when the
     * player never started; that exception is swallowed so that release still runs.
     */
    public final void stopPrompt() {
        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
        }
        isPlayingPrompt = false;
    }

    public final void stopPromptPlayback() {
        // Also ends the playback loop by clearing micRetrying, so the next MSG_START_PLAYBACK can
        // start it again. The queue itself is left unchanged.
        stopPrompt();
        micRetrying = false;
    }

    /**
     * Drops the finished head and its audio file, then posts MSG_PLAY_AUDIO, which plays the next
     * item or clears micRetrying when the queue is empty. Paths of one or two characters are not
     * treated as files, which keeps the "1" and "3" markers away from deleteFile.
     */
    public final void removeHeadAndContinue() {
        if (translationItems.size() > 0) {
            String audioUrl = (translationItems.get(0)).audioPath;
            if (audioUrl != null && audioUrl.length() > 2) {
                FileUtils2.deleteFile(audioUrl);
            }
            translationItems.remove(0);
        }

        messageHandler.removeMessages(MSG_PLAY_AUDIO);
        messageHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
    }

    public final void setupAudioMode() {
        // Runs once. Communication mode lets SCO routing apply. With no Bluetooth A2DP or SCO
        // output present, speakerphone is switched on so clips can be heard.
        if (audioManager != null) {
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (!hasBluetoothOutput()) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Asks for full focus with voice-communication attributes, with callbacks on messageHandler. A
     * failure enables Start again and shows a dialog that exits. A grant clears the pause flag and
     * starts a SCO attempt through MSG_SCO_RECEIVED, and ScoReceiver starts the translator on
     * state 1. A delayed answer only sets focusDelayed.
     */
    public final void requestAudioFocus() {
        if (audioManager == null) {
            return;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(0)
                .build();

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(focusListener, messageHandler)
                .build();

        int focusResult = audioManager.requestAudioFocus(audioFocusRequest);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            focusDelayed = false;
            startButton.setEnabled(true);
            DialogBuilder.getInstance().show(this, null, getString(R.string.microphone_cannot_translation), null, 0, getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int which) {
                    backImage.performClick();
                }
            });
            return;
        }

        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusDelayed = false;
            scoPaused = false;
            messageHandler.removeMessages(MSG_SCO_RECEIVED);
            messageHandler.sendEmptyMessage(MSG_SCO_RECEIVED);
            return;
        }

        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            focusDelayed = true;
        }
    }

    private void releaseAudioFocus() {
        // Abandons the last request that requestAudioFocus built. It does nothing if no request
        // was ever built.
        if (audioManager == null) {
            return;
        }

        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    private void openVipWebPage() {
        // Opens the VIP page with from=chat appended. vip_event_code 184 is the same code that
        // intEventBus treats as VIP granted when major is 1.
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
        webIntent.putExtra("is_buy_vip", true);
        webIntent.putExtra("vip_event_code", 184);
        startActivity(webIntent);
    }

    public final int resolveHeadsetResource(String localeCode) {
        // Picks the headset-disconnect clip by the locale's part before the first hyphen,
        // lower-cased. Example: "pt-BR" gives "pt" and headset_disconnect_pt. "sw-KE" is not in
        // the table and falls back to the English clip, as does an empty code. The table is built
        // on first use and kept in promptCache.
        if (TextUtils.isEmpty(localeCode)) {
            return R.raw.headset_disconnect_en;
        }

        String lang = localeCode.split("-")[0].toLowerCase();
        if (!promptCache.containsKey("headset_disconnect")) {
            HashMap<String, Integer> raw = new HashMap<>();
            raw.put("zh", R.raw.headset_disconnect_zh);
            raw.put("en", R.raw.headset_disconnect_en);
            raw.put("fr", R.raw.headset_disconnect_fr);
            raw.put("de", R.raw.headset_disconnect_de);
            raw.put("it", R.raw.headset_disconnect_it);
            raw.put("ja", R.raw.headset_disconnect_ja);
            raw.put("ko", R.raw.headset_disconnect_ko);
            raw.put("pt", R.raw.headset_disconnect_pt);
            raw.put("ru", R.raw.headset_disconnect_ru);
            raw.put("es", R.raw.headset_disconnect_es);
            raw.put("da", R.raw.headset_disconnect_da);
            raw.put("vi", R.raw.headset_disconnect_vi);
            raw.put("th", R.raw.headset_disconnect_th);
            raw.put("ar", R.raw.headset_disconnect_ar);
            raw.put("fi", R.raw.headset_disconnect_fi);
            raw.put("nb", R.raw.headset_disconnect_nb);
            raw.put("sv", R.raw.headset_disconnect_sv);
            raw.put("pl", R.raw.headset_disconnect_pl);
            raw.put("hi", R.raw.headset_disconnect_hi);
            raw.put("nl", R.raw.headset_disconnect_nl);
            promptCache.put("headset_disconnect", raw);
        }

        if (promptCache.get("headset_disconnect").containsKey(lang)) {
            return promptCache.get("headset_disconnect").get(lang);
        }
        return R.raw.headset_disconnect_en;
    }

    /**
     * Same lookup scheme as resolveHeadsetResource, for the network-disconnect clip that plays for
     * marker "3".
     */
    public final int resolveNetworkDisconnectResource(String localeCode) {
        if (TextUtils.isEmpty(localeCode)) {
            return R.raw.network_disconnect_en;
        }

        String lang = localeCode.split("-")[0].toLowerCase();
        if (!promptCache.containsKey("network_disconnect")) {
            HashMap<String, Integer> raw = new HashMap<>();
            raw.put("zh", R.raw.network_disconnect_zh);
            raw.put("en", R.raw.network_disconnect_en);
            raw.put("fr", R.raw.network_disconnect_fr);
            raw.put("de", R.raw.network_disconnect_de);
            raw.put("it", R.raw.network_disconnect_it);
            raw.put("ja", R.raw.network_disconnect_ja);
            raw.put("ko", R.raw.network_disconnect_ko);
            raw.put("pt", R.raw.network_disconnect_pt);
            raw.put("ru", R.raw.network_disconnect_ru);
            raw.put("es", R.raw.network_disconnect_es);
            raw.put("da", R.raw.network_disconnect_da);
            raw.put("vi", R.raw.network_disconnect_vi);
            raw.put("th", R.raw.network_disconnect_th);
            raw.put("ar", R.raw.network_disconnect_ar);
            raw.put("fi", R.raw.network_disconnect_fi);
            raw.put("nb", R.raw.network_disconnect_nb);
            raw.put("sv", R.raw.network_disconnect_sv);
            raw.put("pl", R.raw.network_disconnect_pl);
            raw.put("hi", R.raw.network_disconnect_hi);
            raw.put("nl", R.raw.network_disconnect_nl);
            promptCache.put("network_disconnect", raw);
        }

        if (promptCache.get("network_disconnect").containsKey(lang)) {
            return promptCache.get("network_disconnect").get(lang);
        }
        return R.raw.network_disconnect_en;
    }

    /**
     * Writes one record as JSON with content and from_lang, adding translation and to_lang only
     * when a translation exists. A JSONException is ignored, so the saved payload holds whatever
     * was put before it.
     */
    public void saveTranslationRecord(long recordId, String content, String translation, String fromLang, String toLang) {
        JsonBuilder builder = new JsonBuilder();
        try {
            builder.put("content", content);
            builder.put("from_lang", fromLang);
            if (!TextUtils.isEmpty(translation)) {
                builder.put("translation", translation);
                builder.put("to_lang", toLang);
            }
        } catch (JSONException ignored) {
        }
        String payload = builder.toString();
        helper.saveTranslationMsg(recordId, payload);
    }

    /**
     * Same lookup scheme, for the network-unstable clip that plays for marker "1".
     */
    public final int resolveNetworkUnstableResource(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return R.raw.network_unstable_en;
        }

        String locale = lang.split("-")[0].toLowerCase();
        if (!promptCache.containsKey("network_unstable")) {
            HashMap<String, Integer> raw = new HashMap<>();
            raw.put("zh", R.raw.network_unstable_zh);
            raw.put("en", R.raw.network_unstable_en);
            raw.put("fr", R.raw.network_unstable_fr);
            raw.put("de", R.raw.network_unstable_de);
            raw.put("it", R.raw.network_unstable_it);
            raw.put("ja", R.raw.network_unstable_ja);
            raw.put("ko", R.raw.network_unstable_ko);
            raw.put("pt", R.raw.network_unstable_pt);
            raw.put("ru", R.raw.network_unstable_ru);
            raw.put("es", R.raw.network_unstable_es);
            raw.put("da", R.raw.network_unstable_da);
            raw.put("vi", R.raw.network_unstable_vi);
            raw.put("th", R.raw.network_unstable_th);
            raw.put("ar", R.raw.network_unstable_ar);
            raw.put("fi", R.raw.network_unstable_fi);
            raw.put("nb", R.raw.network_unstable_nb);
            raw.put("sv", R.raw.network_unstable_sv);
            raw.put("pl", R.raw.network_unstable_pl);
            raw.put("hi", R.raw.network_unstable_hi);
            raw.put("nl", R.raw.network_unstable_nl);
            promptCache.put("network_unstable", raw);
        }

        if (promptCache.get("network_unstable").containsKey(locale)) {
            return promptCache.get("network_unstable").get(locale);
        }
        return R.raw.network_unstable_en;
    }

    /**
     * Static, with a weak reference, so queued messages and delayed posts do not keep a finished
     * activity in memory. Messages that arrive after the activity is collected are dropped.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<CarTalkActivity> activityRef;

        public MessageHandler(CarTalkActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CarTalkActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == MSG_SCO_RECEIVED) {
                // The SCO receiver is registered first so the state broadcasts caused by
                // startBluetoothSco are not missed.
                activity.registerScoReceiver();
                activity.audioManager.startBluetoothSco();
                return;
            }

            if (msg.what == MSG_START_PLAYBACK) {
                // Starts the loop only if it is not already running, so repeated start messages
                // never play two clips at once.
                if (!activity.micRetrying) {
                    activity.micRetrying = true;
                    activity.playNextPrompt();
                }
                return;
            }

            if (msg.what == MSG_PLAY_AUDIO) {
                // One loop step: play the next head while items remain, otherwise mark the loop
                // idle.
                if (activity.translationItems.size() > 0) {
                    activity.playNextPrompt();
                    return;
                }
                activity.micRetrying = false;
                return;
            }

            if (msg.what == MSG_EXIT_INIT) {
                activity.restoreExitView();
                return;
            }

            if (msg.what == MSG_TRANSLATION_ITEM) {
                // Each result resets the network prompt timer. A final result with an empty side
                // clears the panes after 2 s instead of being queued. Otherwise it is queued with
                // direction 2 when its language is the source language and 0 when it is not.
                // Non-final items are ignored.
                TranslationItem item = (TranslationItem) msg.obj;
                if (item == null) {
                    return;
                }
                activity.resetPromptOneTimer();
                if (item.isFinal) {
                    if (TextUtils.isEmpty(item.content) || TextUtils.isEmpty(item.translation)) {
                        activity.messageHandler.removeCallbacks(activity.clearTextTask);
                        activity.messageHandler.postDelayed(activity.clearTextTask, 2000);
                        return;
                    }
                    if (item.fromLang.equalsIgnoreCase(activity.fromLang)) {
                        activity.addTranslationItem(item.isFinal, item.id, item.content, item.translation, item.fromLang, item.toLang, item.audioPath, 2);
                    } else {
                        activity.addTranslationItem(item.isFinal, item.id, item.content, item.translation, item.fromLang, item.toLang, item.audioPath, 0);
                    }
                }
            }
        }
    }

    /**
     * Reacts to SCO state broadcasts. On state 1 it routes audio to SCO and starts the translator.
     * On state 0 it falls back to the speaker and, unless focus was lost, stops playback and the
     * translator and retries SCO after 1 s.
     */
    public class ScoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equalsIgnoreCase("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                return;
            }

            // Both extras default to -1 when missing, which matches neither branch below.
            int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            int prevState = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", -1);

            if (state == 0) {
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(true);
                }

                // The waiting screen appears only before the first successful start (sessionState
                // 1). Later drops keep the call screen while SCO is retried.
                if (sessionState == 1 && loadingText != null) {
                    stopTimer();
                    startProgressAnimation();
                    bluetoothButton.setVisibility(View.INVISIBLE);
                    loadingText.setText(R.string.ai_recognition_progress);
                    disconnectView.setVisibility(View.VISIBLE);
                    connectView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    langLayout.setVisibility(View.GONE);
                    backImage.setVisibility(View.VISIBLE);
                    rightImage.setVisibility(View.VISIBLE);
                    middleText.setVisibility(View.VISIBLE);
                    connectLangLayout.setVisibility(View.GONE);
                }

                if (!scoPaused) {
                    stopPromptPlayback();
                    if (translator != null) {
                        translator.Stop(exiting);
                    }
                    messageHandler.removeMessages(MSG_SCO_RECEIVED);
                    // Retry the SCO connection, giving up after six drops from the connected state
                    if (prevState == 2) {
                        scoRetryCount++;
                        // Example: the sixth counted drop makes the count 6, which resets it,
                        // stops playback and shows the failure screen with no further retry. Drops
                        // with any other previous state retry without counting.
                        if (scoRetryCount >= 6) {
                            scoRetryCount = 0;
                            stopPromptPlayback();
                            resetOnFailure();
                            return;
                        }
                        messageHandler.sendEmptyMessageDelayed(MSG_SCO_RECEIVED, 1000);
                    } else {
                        messageHandler.sendEmptyMessageDelayed(MSG_SCO_RECEIVED, 1000);
                    }
                }
            }

            if (1 == state) {
                // Cancels any pending retry first, since otherwise a retry would call
                // startBluetoothSco again while already connected.
                messageHandler.removeMessages(MSG_SCO_RECEIVED);
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                startTranslator();
            }
        }
    }

    private void stopTimer() {
        messageHandler.removeCallbacks(timerTask);
    }

    /**
     * Removes any pending tick first so two tick chains never run at once. The first tick comes 1
     * s later.
     */
    private void startTimer() {
        stopTimer();
        messageHandler.postDelayed(timerTask, 1000);
    }

    /**
     * Registers once. releaseSession and resetOnFailure null the field when they unregister it, so
     * the next attempt registers again. On TIRAMISU and later, registerReceiver is given a flags
     * argument, here 2.
     */
    public final void registerScoReceiver() {
        if (scoReceiver == null) {
            scoReceiver = new ScoReceiver();
            IntentFilter scoFilter = new IntentFilter();
            scoFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(scoReceiver, scoFilter, 2);
            } else {
                registerReceiver(scoReceiver, scoFilter);
            }
        }
    }

    /**
     * Listens for headset connection changes and the adapter turning off. It follows the same
     * register-once rule and flags handling as registerScoReceiver, and only releaseSession
     * unregisters it.
     */
    public final void registerMsgReceiver() {
        if (msgReceiver == null) {
            msgReceiver = new MsgReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(msgReceiver, filter, 2);
            } else {
                registerReceiver(msgReceiver, filter);
            }
        }
    }

    /**
     * Called when SCO connects. It creates the translator if needed, initializes it with the
     * normalized languages and the fetched credentials and proxy, and starts capture. If start
     * fails, a dialog shows and Start is enabled again. On success the clock starts and the call
     * screen appears.
     */
    private void startTranslator() {
        messageHandler.removeMessages(MSG_SCO_RECEIVED);
        initTranslator();

        translator.Init(
                LocaleResources.normalizeLocale(fromLang),
                LocaleResources.normalizeLocale(toLang),
                serviceAppId,
                serviceAccessKey,
                serviceToken,
                serviceRegion,
                false
        );
        translator.SetProxy(proxyHost, proxyPort, proxyUser, proxyPassword);

        boolean started = translator.Start();
        if (!started) {
            DialogBuilder.getInstance().show(this, null, getString(R.string.microphone_cannot_translation), null, 0,
                    getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                        }
                    });
            startButton.setEnabled(true);
            return;
        }

        startTimer();
        translatorRunning = true;

        disconnectView.setVisibility(View.GONE);
        backImage.setVisibility(View.GONE);
        rightImage.setVisibility(View.GONE);
        middleText.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
        connectLangLayout.setVisibility(View.VISIBLE);

        // Runs only for the first start in this activity. It kicks the playback loop, fills the
        // in-call language labels, reports the session start and enables Start again.
        // setCompoundDrawables needs explicit bounds, here 20 by 16 dp.
        if (sessionState == 1) {
            sessionState = 2;
            messageHandler.removeMessages(MSG_START_PLAYBACK);
            messageHandler.sendEmptyMessage(MSG_START_PLAYBACK);

            Drawable fromFlag = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(fromLang));
            if (fromFlag != null) {
                fromFlag.setBounds(0, 0, ScreenUtils.dpToPx(20.0f), ScreenUtils.dpToPx(16.0f));
                speakFromLangText.setCompoundDrawables(fromFlag, null, null, null);
            }
            speakFromLangText.setText(LocaleResources.getLocaleNameRes(fromLang));

            Drawable toFlag = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(toLang));
            if (toFlag != null) {
                toFlag.setBounds(0, 0, ScreenUtils.dpToPx(20.0f), ScreenUtils.dpToPx(16.0f));
                speakToLangText.setCompoundDrawables(toFlag, null, null, null);
            }
            speakToLangText.setText(LocaleResources.getLocaleNameRes(toLang));

            APP.getInstance().startSession("0", sessionId, "", 3);
            startButton.setEnabled(true);
        }
    }

    /**
     * Builds the translator once, then applies the current settings with configureTranslator. The
     * listener wraps UI work in runOnUiThread and sends final results through messageHandler, so
     * queue and view changes happen on the main thread.
     */
    private void initTranslator() {
        if (translator == null) {
            translator = new O2OTranslation(getApplicationContext(), new O2OTranslationListener() {
                @Override
                public void translating(String originalText,
                                        String translatedText,
                                        String fromLang,
                                        String toLang,
                                        double confidence) {
                    // Partial results are shown gray, and only while nothing is queued. The top
                    // pane always holds the source language and the bottom pane the target,
                    // whichever side spoke. With two channels reporting, a pane is replaced only
                    // if the new text in that language is longer. Example: own speech yields
                    // "Hello there" (11 chars) while the other channel holds "Hi" (2), so the
                    // bottom pane shows "Hello there".
                    if (TextUtils.isEmpty(originalText) || TextUtils.isEmpty(translatedText)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetPromptOneTimer();
                            if (translationItems.size() > 0) {
                                return;
                            }
                            messageHandler.removeCallbacks(clearTextTask);
                            if (fromLang.equalsIgnoreCase(CarTalkActivity.this.fromLang)) {
                                sourceText = originalText;
                                targetText = translatedText;
                                setSourceDisplay(originalText, true);
                                if (TextUtils.isEmpty(altSourceText) || targetText.length() > altSourceText.length()) {
                                    setTargetDisplay(translatedText, true);
                                }
                            } else {
                                altSourceText = originalText;
                                altTargetText = translatedText;
                                if (TextUtils.isEmpty(sourceText) || altTargetText.length() > sourceText.length()) {
                                    setSourceDisplay(translatedText, true);
                                }
                                setTargetDisplay(originalText, true);
                            }
                        }
                    });
                }

                @Override
                public void translation(long itemId,
                                        String originalText,
                                        String translatedText,
                                        String fromLang,
                                        String toLang,
                                        double confidence,
                                        String audioUrl) {
                    // Packs a final result into a TranslationItem and hands it to messageHandler,
                    // which queues it on the main thread. The handler recomputes the direction
                    // when it queues the item.
                    TranslationItem item = new TranslationItem();
                    item.id = itemId;
                    item.audioPath = audioUrl;
                    item.translation = translatedText;
                    item.content = originalText;
                    item.fromLang = fromLang;
                    item.toLang = toLang;
                    item.direction = fromLang.equalsIgnoreCase(CarTalkActivity.this.fromLang) ? 2 : 0;
                    item.isFinal = true;
                    Message message = messageHandler.obtainMessage();
                    message.obj = item;
                    message.what = MSG_TRANSLATION_ITEM;
                    messageHandler.sendMessage(message);
                }

                @Override
                public void tts(String audioUrl, long itemId) {
                    // Attaches the synthesized audio to the queued item with the same id. It plays
                    // the audio only if that item is the head, so clips keep queue order; a URL
                    // for a later item waits on that item until playNextPrompt reaches it.
                    if (!firstReturnText) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CarTalkActivity.this.isActivityDestroyed()) {
                                return;
                            }
                            if (exiting || translationItems.size() == 0) {
                                return;
                            }
                            resetPromptOneTimer();
                            for (TranslationItem item : translationItems) {
                                if (itemId == item.id) {
                                    item.audioPath = audioUrl;
                                    break;
                                }
                            }
                            TranslationItem first = translationItems.get(0);
                            if (itemId != first.id) {
                                return;
                            }
                            // While the translator is stopped the url stays on the item and
                            // playNextPrompt ends the loop, so the next start plays the item.
                            if (!translatorRunning) {
                                playNextPrompt();
                                return;
                            }
                            // Playing the head here covers the case where playNextPrompt found no
                            // file yet and returned without advancing.
                            playUrl(audioUrl);
                        }
                    });
                }

                @Override
                public void speech(double confidence) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new utterance has started. The panes and the saved partial texts
                            // are cleared only when nothing is queued, and the translating label
                            // is shown.
                            if (translationItems.size() == 0) {
                                setSourceDisplay("", false);
                                setTargetDisplay("", false);
                                altSourceText = "";
                                sourceText = "";
                                targetText = "";
                                altTargetText = "";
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
                public void recordFile(String audioFilePath) {
                }

                @Override
                public void notClear(double confidence) {
                }

                @Override
                public void volume(double volume) {
                    // Allows one UI post per 100 ms. The listening label is shown only when no
                    // clip is playing and the label is hidden, since playback hides it.
                    if (ScreenUtils.getCurrentTimeMillis() - lastVolumeTime < 100) {
                        return;
                    }
                    lastVolumeTime = ScreenUtils.getCurrentTimeMillis();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isPlayingPrompt && fromLangTranslatingText.getVisibility() != View.VISIBLE) {
                                fromLangTranslatingText.setText(R.string.listening);
                                fromLangTranslatingText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void networkError() {
                    // All three failure callbacks ask for the network-unstable prompt.
                    // prompt1Task's 5 s rule and empty-queue check keep these prompts from
                    // stacking.
                    postPrompt1();
                }

                @Override
                public void networkTimeout() {
                    postPrompt1();
                }

                @Override
                public void serviceError() {
                    postPrompt1();
                }

                @Override
                public void release() {
                    // After the translator is released, the clock stops, and MSG_EXIT_INIT lets
                    // restoreExitView finish an exit in progress. Without an exit, that message
                    // does nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translatorRunning = false;
                            stopTimer();
                        }
                    });
                    messageHandler.sendEmptyMessage(MSG_EXIT_INIT);
                }

                @Override
                public void stop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translatorRunning = false;
                            stopTimer();
                        }
                    });
                }

                @Override
                public void start() {
                    // A translator restart resumes the clock and pokes the playback loop, so
                    // queued clips play.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translatorRunning = true;
                            startTimer();
                            messageHandler.removeMessages(MSG_START_PLAYBACK);
                            messageHandler.sendEmptyMessage(MSG_START_PLAYBACK);
                        }
                    });
                }

                @Override
                public boolean isPlaying() {
                    // Lets the translator ask whether a clip is playing. Once exiting, the answer
                    // is false.
                    if (exiting) {
                        return false;
                    }
                    return isPlayingPrompt;
                }
            });
            configureTranslator();
        }
    }

    public void setFromLang(String lang) {
        // Updates the field and the picker's label and flag. A running translator keeps the
        // languages it was given in Init until startTranslator runs again.
        fromLang = lang;
        fromLangText.setText(LocaleResources.getLocaleNameRes(lang));
        fromLangImage.setImageResource(LocaleResources.getFlagResByLocale(lang));
    }

    public void setToLang(String lang) {
        toLang = lang;
        toLangText.setText(LocaleResources.getLocaleNameRes(lang));
        toLangImage.setImageResource(LocaleResources.getFlagResByLocale(lang));
    }

    public final void showMainView() {
        // Stops the ring loop at its next tick and swaps the loading panel for the language
        // picker.
        clearProgressTag();
        loadingLayout.setVisibility(View.GONE);
        langLayout.setVisibility(View.VISIBLE);
    }

    private void initDefaults() {
        // Loads the saved languages. An empty source falls back to the device locale and an empty
        // target to the source, so a first run starts with both languages equal and Start warns
        // until one is changed. Both are normalized before display.
        grayColor = ContextCompat.getColor(this, R.color.GrayColor);
        textColor = ContextCompat.getColor(this, R.color.TextColor);
        normalColor = ContextCompat.getColor(this, R.color.NormalColor);
        sessionId = UUID.randomUUID().toString().toLowerCase();
        toLang = APP.getCurrentActivity.getToLang();
        fromLang = APP.getCurrentActivity.getFromLang();

        String localeCode = LocaleResources.getCurrentLocale();
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = localeCode;
        }
        if (TextUtils.isEmpty(toLang)) {
            toLang = fromLang;
        }

        fromLang = LocaleResources.normalizeLocale(fromLang);
        toLang = LocaleResources.normalizeLocale(toLang);

        setFromLang(fromLang);
        setToLang(toLang);
    }

    private void bindViews() {
        // Looks up every view once. The select icons are tinted on mutated copies so other users
        // of the same drawable keep their colour. The ring's tag starts at 0 for
        // progressResetTask.
        trialTimeText = (ASWTextView) findViewById(R.id.trialTimeBuyTV);

        fromLangSelectIcon = (ImageView) findViewById(R.id.fromLangSelectIV);
        toLangSelectIcon = (ImageView) findViewById(R.id.toLangSelectIV);

        try {
            int tintColor = ContextCompat.getColor(this, R.color.TextColor);

            Drawable fromDrawable = fromLangSelectIcon.getDrawable();
            if (fromDrawable != null) {
                Drawable wrapped = DrawableCompat.wrap(fromDrawable.mutate());
                DrawableCompat.setTint(wrapped, tintColor);
            }
            Drawable toDrawable = toLangSelectIcon.getDrawable();
            if (toDrawable != null) {
                Drawable wrapped = DrawableCompat.wrap(toDrawable.mutate());
                DrawableCompat.setTint(wrapped, tintColor);
            }
        } catch (IllegalArgumentException ignored) {
        }

        bluetoothButton = (ASWButton) findViewById(R.id.bluetoothBtn);
        loadingText = (ASWTextView) findViewById(R.id.loadingTV);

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

        this.freeTrialLayout = findViewById(R.id.freeTrialLL);
        this.freeTrialContentText = (ASWTextView) findViewById(R.id.freeTrialContentTV);
        freeTrialButton = (ASWButton) findViewById(R.id.freeTrialBtn);
        vipButton = (ASWButton) findViewById(R.id.vipBtn);
        startButton = (ASWButton) findViewById(R.id.startBtn);
        loadingLayout = findViewById(R.id.loadingLL);

        this.langLayout = findViewById(R.id.langLL);
        connectLangLayout = findViewById(R.id.connectLangLL);
        callTimeText = (ASWTextView) findViewById(R.id.callTimeTV);
        backImage = (ASWImageView) findViewById(R.id.backImageView);
        rightImage = (ASWImageView) findViewById(R.id.rightImageView);

        middleText = (ASWTextView) findViewById(R.id.middleTextView);
        speakFromLangText = (ASWTextView) findViewById(R.id.speakFromLangTV);
        speakToLangText = (ASWTextView) findViewById(R.id.speakToLangTV);
        fromLangTranslatingText = (ASWTextView) findViewById(R.id.fromLangTranslatingTV);

        roundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        roundProgressBar.setCricleColor(ContextCompat.getColor(this, R.color.LineDarkColor));
        roundProgressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        roundProgressBar.setAnimateDuration(1500);
        roundProgressBar.setRoundWidth(ScreenUtils.dpToPx(1.0f));
        roundProgressBar.setTag(0);

        resultScrollView = (ScrollView) findViewById(R.id.resultSV);
        translationScrollView = (ScrollView) findViewById(R.id.translationSV);

        resultText = (ASWTextView) findViewById(R.id.resultTV);
        translationText = (ASWTextView) findViewById(R.id.translationTV);

        hangupLayout = (RelativeLayout) findViewById(R.id.hangupRL);
        hangupLayout.setSelected(false);
        hangupLayout.setTag(0);

        this.connectView = findViewById(R.id.connectView);
        this.connectView.setTag(0);
        this.disconnectView = findViewById(R.id.disconnectView);

        fromLangLayout = findViewById(R.id.fromLangLL);
        toLangLayout = findViewById(R.id.toLangLL);
        fromLangImage = (MaskImageView) findViewById(R.id.fromLangIV);
        avatarView = (RoundedImageView) findViewById(R.id.meAvatarIV);
        avatarView.setImageUrl(ApiUrls.getAvatarUrl(APP.getInstance().getAvatar()));
        toLangImage = (MaskImageView) findViewById(R.id.toLangIV);
        fromLangText = (ASWTextView) findViewById(R.id.fromLangTV);
        toLangText = (ASWTextView) findViewById(R.id.toLangTV);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void shareEventBus(ProtocolVersion shareItem) {
        // A share result refreshes the trial status with up to 3 tries, but only when a free trial
        // was offered (trialSeconds above 0). The loading panel stays until fetchConfig ends.
        if (shareItem == null) {
            return;
        }

        if (trialSeconds <= 0) {
            return;
        }

        showLoading(getString(R.string.loading));
        fetchConfig(3);
    }

    private void fetchWithRetry(int remainingRetries, int resultType) {
        // Reports trial usage with the given result type. Code 2000, 2001 or 2007 ends it; any
        // other code or a failed request tries again with one fewer attempt, so fetchWithRetry(3,
        // 10) makes at most 3 requests. Results for a destroyed activity are dropped.
        if (remainingRetries <= 0) {
            return;
        }
        FreeTrialConversationRequest requestData = new FreeTrialConversationRequest(resultType);
        TextRequestBuilder requestBuilder = new TextRequestBuilder(this, requestData)

                .setMaxLength(0);
        RequestManager.getInstance().submitUrl(requestBuilder, new RequestCallback() {
            @Override
            public void onSuccess(Object callerObj, ApiResponse responseObj, boolean fromCache, String label) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }

                FreeTrialConversationRequest response = (FreeTrialConversationRequest) responseObj;
                if (response != null && response.code == 2000) {
                    return;
                }
                if (response != null && (response.code == 2007 || response.code == 2001)) {
                    return;
                }
                activity.fetchWithRetry(remainingRetries - 1, resultType);
            }

            @Override
            public void onProgress(Object callerObj, long uploaded, long total, String label) {
            }

            @Override
            public void onFailure(Object callerObj, boolean doRetry, String tag, String payload) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.fetchWithRetry(remainingRetries - 1, resultType);
            }
        });
    }

    private void fetchConfig(int retries) {
        // Refetches trial and VIP status, making at most retries requests. On 2000 it updates the
        // trial fields and shows the picker. If the intro panel was up with the countdown visible,
        // it returns to the waiting screen and restarts the connection flow. When the tries run
        // out, it just hides the loading panel.
        if (retries <= 0) {
            hideLoading();
            return;
        }

        ShareConversationTranslationVipRequest requestData = new ShareConversationTranslationVipRequest();
        TextRequestBuilder requestBuilder = new TextRequestBuilder(this, requestData)

                .setMaxLength(0);
        RequestManager.getInstance().submitUrl(requestBuilder, new RequestCallback() {
            @Override
            public void onSuccess(Object callerObj, ApiResponse responseObj, boolean fromCache, String label) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }

                ShareConversationTranslationVipRequest response = (ShareConversationTranslationVipRequest) responseObj;
                if (response != null && response.code == 2000) {
                    hideLoading();
                    remainingSeconds = response.trialTime;
                    freeTrialText = response.freeTitle;
                    trialSeconds = response.isFree;
                    showMainView();

                    if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                        freeTrialLayout.setVisibility(View.GONE);
                        if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                            // Cleared so that the guard in startConnectFlow lets the new attempt
                            // through.
                            connecting = false;
                            disconnectView.setVisibility(View.VISIBLE);
                            connectView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            langLayout.setVisibility(View.GONE);
                            backImage.setVisibility(View.VISIBLE);
                            rightImage.setVisibility(View.VISIBLE);
                            middleText.setVisibility(View.VISIBLE);
                            connectLangLayout.setVisibility(View.GONE);
                            startConnectFlow();
                        }
                    }

                    if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                        hideTrialTime();
                    }
                    return;
                }
                if (response != null && (response.code == 2007 || response.code == 2001)) {
                    hideLoading();
                    return;
                }
                activity.fetchConfig(retries - 1);
            }

            @Override
            public void onProgress(Object callerObj, long uploaded, long total, String label) {
            }

            @Override
            public void onFailure(Object callerObj, boolean doRetry, String tag, String payload) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.fetchConfig(retries - 1);
            }
        });
    }

    private void hideTrialTime() {
        trialTimeText.setVisibility(View.GONE);
    }

    private void resetIdleUi() {
        // Used when the trial runs out mid-call. It releases the session, blanks the status label,
        // restores the top bar and shows the feature intro with 0, which offers the free-trial
        // button if the server allows a trial.
        releaseSession();
        fromLangTranslatingText.setText("");
        backImage.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.VISIBLE);
        middleText.setVisibility(View.VISIBLE);
        connectLangLayout.setVisibility(View.GONE);
        updateIntroText(0);
    }

    private void showTrialTime() {
        if (trialTimeText.getVisibility() != View.VISIBLE) {
            trialTimeText.setVisibility(View.VISIBLE);
        }
        refreshTrialTime();
    }

    private void releaseSession() {
        // Stops the clock, playback and the translator, telling Stop whether this is an exit. It
        // unregisters and nulls both receivers so a later start registers them fresh, abandons
        // focus and clears the running flags. With no translator to send release, an exit posts
        // MSG_EXIT_INIT here so restoreExitView still runs.
        stopTimer();
        stopPromptPlayback();
        O2OTranslation translation = translator;
        if (translation != null) {
            translation.Stop(exiting);
        }
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
            msgReceiver = null;
        }
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
        releaseAudioFocus();
        translatorRunning = false;
        scoPaused = false;
        connecting = false;
        if (exiting && translator == null) {
            messageHandler.sendEmptyMessage(MSG_EXIT_INIT);
        }
    }

    private void restoreExitView() {
        // Finishes an exit. If the call screen never appeared, the activity finishes through the
        // delete-success button; otherwise the confirmation hides and the save-or-delete panel
        // appears. It does nothing unless exiting.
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
     * Looks for a device connected on the headset profile. With the adapter missing or off, or
     * with no device connected, it shows the connect-device screen with the settings button. With
     * a device, only the first one is used: before the first start it fetches speech settings for
     * it, and after that it presses Start again to reopen audio.
     */
    public final void checkBluetoothHeadset() {
        bluetoothButton.setVisibility(View.INVISIBLE);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            connecting = false;
            stopTimer();
            clearProgressTag();
            bluetoothButton.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.connect_car_bluetooth_device);
            disconnectView.setVisibility(View.VISIBLE);
            connectView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            langLayout.setVisibility(View.GONE);
            backImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
            middleText.setVisibility(View.VISIBLE);
            connectLangLayout.setVisibility(View.GONE);
            return;
        }

        bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if (devices != null && devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            deviceAddress = device.getAddress();
                            String deviceName = device.getName();
                            if (deviceName == null) {
                                deviceName = "";
                            }
                            // The profile proxy is closed right after reading the device, so it is
                            // not held for the rest of the session.
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            if (sessionState == 2) {
                                startButton.performClick();
                            } else {
                                fetchCarConfig(deviceAddress, deviceName);
                            }
                            return;
                        }
                    }

                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                    stopTimer();
                    clearProgressTag();
                    connecting = false;
                    bluetoothButton.setVisibility(View.VISIBLE);
                    loadingText.setText(R.string.connect_car_bluetooth_device);
                    disconnectView.setVisibility(View.VISIBLE);
                    connectView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    langLayout.setVisibility(View.GONE);
                    backImage.setVisibility(View.VISIBLE);
                    rightImage.setVisibility(View.VISIBLE);
                    middleText.setVisibility(View.VISIBLE);
                    connectLangLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Adapter off resets to the failure screen and reruns the connection flow, which ends at the
     * connect-device screen while the adapter is off. A headset disconnect moves audio from SCO
     * back to the speaker and resets the screen. A new connection checks for devices again.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    resetOnFailure();
                    loadingText.setText(R.string.connect_car_bluetooth_device);
                    startConnectFlow();
                }
            } else if (action.equalsIgnoreCase(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int connState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (connState == BluetoothHeadset.STATE_DISCONNECTED) {
                    stopPromptPlayback();
                    useBluetoothVolume = false;
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(true);
                    // Read before resetOnFailure hides connectView, so the headset-disconnect clip
                    // plays in the source language only when a call was actually on screen.
                    boolean wasConnected = connectView.getVisibility() == View.VISIBLE;
                    resetOnFailure();
                    bluetoothButton.setVisibility(View.VISIBLE);
                    loadingText.setText(R.string.connect_car_bluetooth_device);
                    if (wasConnected) {
                        int promptRes = resolveHeadsetResource(fromLang);
                        playRawResource(promptRes);
                    }
                    return;
                }
                if (connState == BluetoothHeadset.STATE_CONNECTED) {
                    useBluetoothVolume = true;
                    loadingText.setText(R.string.ai_recognition_progress);
                    checkBluetoothHeadset();
                }
            }
        }
    }

    private void startProgressAnimation() {
        // The tag doubles as the run flag, so repeated calls never stack two animation loops.
        if ((Integer) roundProgressBar.getTag() == 1) {
            return;
        }
        roundProgressBar.setTag(1);
        roundProgressBar.setProgress(0.0f);
        roundProgressBar.setProgress(1.0f);
        messageHandler.removeCallbacks(progressResetTask);
        messageHandler.postDelayed(progressResetTask, roundProgressBar.getAnimateDuration());
    }

    public final void updateDisplayTexts(TranslationItem item) {
        // Direction 0 means the other side spoke, so its translation goes in the top
        // (source-language) pane and its original below; otherwise the original goes on top. This
        // runs before the new item is added, so a non-empty queue means earlier text is still
        // pending and the new text is appended after a space. Example: top pane "Hi" plus content
        // "How are you" gives "Hi How are you".
        if (item.direction == 0) {
            if (translationItems.size() > 0) {
                setSourceDisplay(resultText.getText() + " " + item.translation, false);
                setTargetDisplay(translationText.getText() + " " + item.content, false);
                return;
            }
            setSourceDisplay(item.translation, false);
            setTargetDisplay(item.content, false);
            return;
        }

        if (translationItems.size() > 0) {
            setSourceDisplay(resultText.getText() + " " + item.content, false);
            setTargetDisplay(translationText.getText() + " " + item.translation, false);
            return;
        }
        setSourceDisplay(item.content, false);
        setTargetDisplay(item.translation, false);
    }

    public final void setSourceDisplay(String text, boolean pending) {
        // Gray marks partial text and normalColor final text. The scroll is posted so it runs
        // after the new text is laid out and lands at the bottom.
        if (pending) {
            resultText.setTextColor(grayColor);
        } else {
            resultText.setTextColor(normalColor);
        }
        resultText.setText(text);
        resultScrollView.post(new Runnable() {
            @Override
            public void run() {
                resultScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Same as setSourceDisplay for the bottom pane, whose final colour is textColor.
     */
    public final void setTargetDisplay(String text, boolean pending) {
        if (pending) {
            translationText.setTextColor(grayColor);
        } else {
            translationText.setTextColor(textColor);
        }
        translationText.setText(text);
        translationScrollView.post(new Runnable() {
            @Override
            public void run() {
                translationScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void clearProgressTag() {
        roundProgressBar.setTag(0);
    }

    public void fetchCarConfig(String code, String userId) {
        // Requests speech settings for the device under type "car", with the code encoded by
        // TextUtil. On success it stops prompts, copies credentials, proxy and tuning values into
        // the fields, applies them to any existing translator, then checks VIP or trial status.
        startProgressAnimation();
        SpeechConfigRequest requestData = new SpeechConfigRequest(TextUtil.encodeCode(code), userId, "car");
        TextRequestBuilder requestBuilder = new TextRequestBuilder(this, requestData)

                .setMaxLength(0);
        RequestManager.getInstance().submitUrl(requestBuilder, new RequestCallback() {
            @Override
            public void onSuccess(Object callerObj, ApiResponse responseObj, boolean fromCache, String raw) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.connecting = false;

                SpeechConfigRequest response = (SpeechConfigRequest) responseObj;
                if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                    activity.stopPromptPlayback();
                    // startTranslator later passes these credential and proxy fields to Init and
                    // SetProxy.
                    activity.serviceToken = response.region;
                    activity.serviceAppId = response.gregionKey;
                    activity.serviceAccessKey = response.regionKey;
                    activity.proxyHost = response.proxyServer;
                    activity.proxyUser = response.proxyUser;
                    activity.proxyPassword = response.proxyPwd;
                    activity.proxyPort = response.proxyPort;
                    activity.serviceRegion = response.location;
                    activity.confidence = response.confidence;
                    activity.gainFactor = response.gainFactor;
                    activity.pauseRatio = response.minConfidence;
                    activity.likePercent = response.likePercent;
                    activity.maxVolume = response.maxVolume;
                    activity.minVolume = response.minVolume;
                    activity.stopVolume = response.stopVolume;
                    activity.recognizingDelay = response.recognizingSecond;
                    activity.speakPauseSeconds = response.pauseSecond;
                    activity.speakPauseMaxSeconds = response.pauseMaxSecond;
                    activity.ttsSlowTimeout = response.ttsTimeout;
                    activity.ttsCompanyIndex = response.ttsIndex;
                    activity.speechNetworkTimeout = response.speechTimeout;
                    activity.speechNetworkTimeoutVolume = response.speechTimeoutVolume;
                    // With no translator yet this does nothing; initTranslator applies the fetched
                    // values when it builds one.
                    activity.configureTranslator();
                    activity.checkTrialAndStart();
                    return;
                }

                // 2000 means success, and 2001 or 2007 end the attempt without a retry. Any other
                // code, or a failed request, calls fetchCarConfig again after 3 s, with no limit.
                // onDestroy removes a pending retry with the rest of messageHandler's callbacks.
                if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                    return;
                }
                activity.messageHandler.postDelayed(() -> activity.fetchCarConfig(code, userId), 3000);
            }

            @Override
            public void onProgress(Object callerObj, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object callerObj, boolean fromCache, String msg, String url) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.connecting = false;
                activity.messageHandler.postDelayed(() -> activity.fetchCarConfig(code, userId), 3000);
            }
        });
    }

    private void checkTrialAndStart() {
        // The stored VIP expiry is in seconds. Once it is in the past the server is asked again;
        // otherwise the picker shows directly.
        if (APP.getCurrentActivity.getVipExpireTime() < ScreenUtils.getCurrentTimeSeconds()) {
            fetchDefaultConfig();
        } else {
            showMainView();
        }
    }

    private void updateIntroText(int success) {
        // Shows the feature list panel. The free-trial button appears only when success is 0 or
        // below and trialSeconds is above zero; its label falls back to the free_trial string.
        clearProgressTag();
        freeTrialLayout.setVisibility(View.VISIBLE);

        String video = getString(R.string.video_translation);
        String call = getString(R.string.call_translation);
        String text = getString(R.string.text_speech_translation);
        String dialogue = getString(R.string.dialogue_translation);
        String car = getString(R.string.car_translation);
        String camera = getString(R.string.smart_camera_translation);
        String listen = getString(R.string.listen_real_time);
        String headphone = getString(R.string.headphone_translation);
        String support = getString(R.string.support_languages);
        String accurate = getString(R.string.translation_accurate_fast);
        String unlimited = getString(R.string.unlimited_translation);

        freeTrialContentText.setText(video + "\n" + call + "\n" + text + "\n" + dialogue + "\n" + car + "\n" + camera + "\n" + listen + "\n" + headphone + "\n" + support + "\n" + accurate + "\n" + unlimited);

        if (success <= 0 && trialSeconds > 0) {
            if (TextUtils.isEmpty(freeTrialText)) {
                freeTrialText = getString(R.string.free_trial);
            }
            freeTrialButton.setText(freeTrialText);
            freeTrialButton.setVisibility(View.VISIBLE);
            return;
        }

        freeTrialButton.setVisibility(View.GONE);
    }

    /**
     * Fetches VIP and trial status. A positive isVip caches VIP for 600 s from now, so
     * checkTrialAndStart skips the server for 10 minutes. Otherwise the value, with negatives
     * clamped to -1, is stored and is already in the past. Failures and unknown codes retry at
     * once with no limit; 2001 and 2007 stop.
     */
    public void fetchDefaultConfig() {
        ConversationTranslationVipRequest requestData = new ConversationTranslationVipRequest();
        TextRequestBuilder requestBuilder = new TextRequestBuilder(this, requestData)

                .setMaxLength(0);
        RequestManager.getInstance().submitUrl(requestBuilder, new RequestCallback() {
            @Override
            public void onSuccess(Object callerObj, ApiResponse responseObj, boolean fromCache, String label) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }

                ConversationTranslationVipRequest response = (ConversationTranslationVipRequest) responseObj;
                if (response != null && response.code == 2000) {
                    int vipSeconds = response.isVip;
                    if (vipSeconds < 0) {
                        vipSeconds = -1;
                    }

                    remainingSeconds = response.trialTime;
                    freeTrialText = response.freeTitle;
                    trialSeconds = response.isFree;

                    if (vipSeconds > 0) {
                        APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                        APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                    } else {
                        APP.getCurrentActivity.setVipExpireTime(vipSeconds);
                        APP.getCurrentActivity.setVipExpireTime(vipSeconds);
                    }
                    if (vipSeconds > 0) {
                        activity.showMainView();
                        return;
                    }

                    // With trial time left the picker shows; with none, the intro panel offers a
                    // trial or the VIP page.
                    if (remainingSeconds > 0) {
                        activity.showMainView();
                        return;
                    }

                    activity.updateIntroText(vipSeconds);
                    return;
                }
                if (response != null && (response.code == 2007 || response.code == 2001)) {
                    return;
                }
                activity.fetchDefaultConfig();
            }

            @Override
            public void onProgress(Object callerObj, long uploaded, long total, String label) {
            }

            @Override
            public void onFailure(Object callerObj, boolean doRetry, String tag, String payload) {
                if (!(callerObj instanceof CarTalkActivity)) {
                    return;
                }

                CarTalkActivity activity = (CarTalkActivity) callerObj;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.fetchDefaultConfig();
            }
        });
    }

    public final void startConnectFlow() {
        // Single entry point for finding the car. It is ignored while an attempt runs; otherwise
        // it shows the progress ring, makes sure the Bluetooth receiver is registered and checks
        // for a headset.
        if (connecting) {
            return;
        }
        connecting = true;
        bluetoothButton.setVisibility(View.INVISIBLE);
        loadingText.setText(R.string.ai_recognition_progress);
        startProgressAnimation();
        registerMsgReceiver();
        checkBluetoothHeadset();
    }

    public final boolean hasBluetoothOutput() {
        // True if any current output is Bluetooth A2DP or SCO. setupAudioMode uses it once to
        // decide on speakerphone.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices == null) {
            return false;
        }

        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared reset after a Bluetooth or SCO failure. It shows the waiting screen unless exiting,
     * stops the translator, abandons focus and drops only the SCO receiver. The Bluetooth receiver
     * stays registered, so a reconnect or adapter change is still heard.
     */
    public final void resetOnFailure() {
        if (loadingText != null) {
            stopTimer();
            clearProgressTag();
            if (!exiting) {
                disconnectView.setVisibility(View.VISIBLE);
                connectView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                langLayout.setVisibility(View.GONE);
                backImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                middleText.setVisibility(View.VISIBLE);
                connectLangLayout.setVisibility(View.GONE);
            }
        }
        if (translator != null) {
            translator.Stop(exiting);
        }
        releaseAudioFocus();
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
        translatorRunning = false;
        scoPaused = false;
        connecting = false;
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void dictionaryEventBus(ProfileItem item) {
        // Applies a picked language: type 4002 sets and saves the target, and any other type the
        // source. Null events, empty names and events after destruction are ignored.
        if (item == null) {
            return;
        }
        if (isActivityDestroyed()) {
            return;
        }
        String langCode = item.name;
        if (TextUtils.isEmpty(langCode)) {
            return;
        }

        if (item.type == 4002) {
            APP.getCurrentActivity.setToLang(langCode);
            setToLang(langCode);
            return;
        }

        APP.getCurrentActivity.setFromLang(langCode);
        setFromLang(langCode);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void intEventBus(PacketType packetType) {
        // Dispatches on the minor code: 210 is ignored, 205 reruns the permission check, 219 with
        // major 0 opens the translation records with type_id 3, 184 with major 1 applies VIP, and
        // 154 resets or schedules the network-disconnect prompt.
        if (packetType == null) {
            return;
        }

        int eventCode = packetType.minor;
        if (eventCode == 210) {
            return;
        }

        if (eventCode == 205) {
            checkPermissionsAndStart();
            return;
        }
        if (eventCode == 219) {
            if (packetType.major == 0) {
                Intent intent = new Intent(this, TranslationRecordActivity.class);
                intent.putExtra("type_id", 3);
                startActivity(intent);
            }
            return;
        }

        if (eventCode == 184) {
            // With VIP, the trial countdown is zeroed and VIP is cached for 600 s. If the intro
            // panel was up with the countdown visible, the connection flow restarts as in
            // fetchConfig.
            if (packetType.major == 1) {
                remainingSeconds = 0;
                APP.pendingState = 1;
                APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                showMainView();
                if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                    freeTrialLayout.setVisibility(View.GONE);
                    if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                        connecting = false;
                        disconnectView.setVisibility(View.VISIBLE);
                        connectView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        langLayout.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        rightImage.setVisibility(View.VISIBLE);
                        middleText.setVisibility(View.VISIBLE);
                        connectLangLayout.setVisibility(View.GONE);
                        startConnectFlow();
                    }
                }
                if (trialTimeText != null && trialTimeText.getVisibility() == View.VISIBLE) {
                    hideTrialTime();
                }
            }
            return;
        }

        if (eventCode == 154) {
            // Major 1 cancels the pending disconnect prompt and marks activity now. Any other
            // value schedules the prompt 3 s out, still subject to prompt3Task's 5 s and
            // empty-queue checks.
            if (packetType.major == 1) {
                resetPrompt3Timer();
            } else {
                schedulePrompt3();
            }
        }
    }

    public final void configureTranslator() {
        // Pushes every setting into the translator. Seconds become whole milliseconds by
        // truncation: recognizingDelay 1.5 gives 1500, while 0.0015 would give 1. It runs when the
        // translator is built and after each settings fetch.
        if (translator != null) {
            translator.UseMicrosoftService(true);
            translator.SetDebug(debugMode);
            translator.SetOpenTranslating(true);
            translator.SetIsFastReturn(true);
            translator.SetIsFirstReturnText(firstReturnText);

            translator.OpenDualChannel();
            translator.SetIsDispalyVolume(false);
            translator.SetSpeechNetworkTimeout(speechNetworkTimeout);
            translator.SetSpeechNetworkTimeoutVolume(speechNetworkTimeoutVolume);
            translator.SetRecognitingMillis((int) (recognizingDelay * 1000.0d));
            translator.SetSpeakPauseMillis((int) (speakPauseSeconds * 1000.0d));
            translator.SetSpeakPauseMaxMillis((int) (speakPauseMaxSeconds * 1000.0d));
            translator.SetMinVolume(minVolume);
            translator.SetMaxVolume(maxVolume);
            translator.SetStopVolume(stopVolume);
            translator.SetConfidence(confidence);
            translator.SetLikePercent(likePercent);
            translator.SetGainVolumeFactor(gainFactor);
            translator.SetTTSCompanyIndex(ttsCompanyIndex);
            translator.SetTTSNetworkSlowTimeout(ttsSlowTimeout);
            translator.SetCachePath(APP.getInstance().getCacheDirectory().getAbsolutePath());
        }
    }

    public final void schedulePrompt3() {
        // Restarts the 3 s delay, so repeated calls keep pushing the prompt back.
        messageHandler.removeCallbacks(prompt3Task);
        messageHandler.postDelayed(prompt3Task, 3000);
    }

    public final void postPrompt1() {
        // Runs prompt1Task on the next pass of the loop; removing it first keeps only one queued.
        messageHandler.removeCallbacks(prompt1Task);
        messageHandler.post(prompt1Task);
    }

    public final void resetPrompt3Timer() {
        // Marks activity now and cancels the pending prompt, so the 5 s quiet window starts over.
        lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
        messageHandler.removeCallbacks(prompt3Task);
    }

    public final void resetPromptOneTimer() {
        // Same reset for the network-unstable prompt. Partial, final and tts results all call it,
        // so speech keeps that prompt away.
        lastActivityTime = ScreenUtils.getCurrentTimeSeconds();
        messageHandler.removeCallbacks(prompt1Task);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void accountDisableEventBus(MessageEvent event) {
        // Any MessageEvent ends the session through the confirm-exit button, which does nothing if
        // an exit has already started.
        if (event == null) {
            return;
        }
        if (submitExitButton != null) {
            submitExitButton.performClick();
        }
    }

    public final void showSyncOffDialog() {
        // If the user opens the message settings, pendingSyncCheck makes onResume try the sync
        // service again.
        String content = getString(R.string.synchronize_translation_off_translation_not_work);
        DialogBuilder.getInstance().show(this, null, content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int which) {
                if (which == 1) {
                    pendingSyncCheck = true;
                    Intent intent = new Intent(CarTalkActivity.this, NewMessageSetActivity.class);
                    CarTalkActivity.this.startActivity(intent);
                }
            }
        });
    }

    public final void showSameLanguageWarning() {
        // Informational only. Start stays enabled, since its handler returned before disabling it.
        DialogBuilder.getInstance().show(this, null, getString(R.string.cannot_speak_same_language), null, 0,
                getString(R.string.i_know), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                    }
                });
    }

    public final void startSyncService() {
        // Starts the foreground sync service with call_type 8 only when sync is on, notifications
        // are enabled and the translation channel is enabled; otherwise it returns without notice.
        // onDestroy sends the stop action.
        if (!APP.getCurrentActivity.isSyncTranslationOn()) {
            return;
        }

        boolean notificationsEnabled = NotificationHelper.areNotificationsEnabled(this);
        if (notificationsEnabled) {
            boolean channelEnabled = NotificationHelper.isChannelEnabled(this, "sweetalk_translation_message");
            if (!channelEnabled) {
                return;
            }
        } else if (!notificationsEnabled) {
            return;
        }
        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.putExtra("call_type", 8);
        startForegroundService(intent);
    }

    public final void playNextPrompt() {
        // Plays the queue head if not exiting, the queue is non-empty and the translator runs;
        // otherwise it marks the loop idle. One-character paths are markers: "1" plays the
        // network-unstable clip and "3" the network-disconnect clip in the source language, and
        // any other single character is dropped. If a real path's file does not exist yet, it
        // returns with the loop still active, leaving the tts callback to play the head.
        if (exiting || translationItems.size() == 0 || !translatorRunning) {
            micRetrying = false;
            return;
        }

        String audioUrl = translationItems.get(0).audioPath;
        if (audioUrl != null && audioUrl.length() == 1) {
            if (audioUrl.equalsIgnoreCase("1")) {
                int rawId = resolveNetworkUnstableResource(fromLang);
                playRawResource(rawId);
                return;
            }

            if (audioUrl.equalsIgnoreCase("3")) {
                int rawId = resolveNetworkDisconnectResource(fromLang);
                playRawResource(rawId);
                return;
            }

            translationItems.remove(0);
            messageHandler.removeMessages(MSG_PLAY_AUDIO);
            messageHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
            return;
        }

        if (!FileUtils2.exists(audioUrl)) {
            return;
        }
        playUrl(audioUrl);
    }

    public final void addTranslationItem(boolean isFirstChunk, long translationId, String originalText, String translatedText, String fromLang2, String toLang2, String voiceUrl, int fromType) {
        // Stores a final result twice: one copy in pendingItems for saving and one in the playback
        // queue. The panes update before the queue add, so updateDisplayTexts can tell whether
        // earlier items are still pending. The start message then begins playback if the loop is
        // idle.
        TranslationItem addItem = new TranslationItem();
        addItem.content = originalText;
        addItem.translation = translatedText;
        addItem.fromLang = fromLang2;
        addItem.toLang = toLang2;
        addItem.direction = fromType;
        pendingItems.add(addItem);

        TranslationItem newItem = new TranslationItem();
        newItem.id = translationId;
        newItem.isFinal = isFirstChunk;
        newItem.audioPath = voiceUrl;
        newItem.translation = translatedText;
        newItem.content = originalText;
        newItem.direction = fromType;
        newItem.fromLang = fromLang2;
        newItem.toLang = toLang2;
        updateDisplayTexts(newItem);

        translationItems.add(newItem);
        messageHandler.removeMessages(MSG_START_PLAYBACK);
        messageHandler.sendEmptyMessage(MSG_START_PLAYBACK);
    }

    // accessors for the save listener and its runnables
    static ASWImageView getBackImage(CarTalkActivity a) { return a.backImage; }
    static Future<?> getBackgroundTask(CarTalkActivity a) { return a.backgroundTask; }
    static View getConnectLangLayout(CarTalkActivity a) { return a.connectLangLayout; }
    static View getDeleteLayout(CarTalkActivity a) { return a.deleteLayout; }
    static String getFromLang(CarTalkActivity a) { return a.fromLang; }
    static ChatDao getHelper(CarTalkActivity a) { return a.helper; }
    static ASWTextView getMiddleText(CarTalkActivity a) { return a.middleText; }
    static ArrayList<TranslationItem> getPendingItems(CarTalkActivity a) { return a.pendingItems; }
    static ASWImageView getRightImage(CarTalkActivity a) { return a.rightImage; }
    static View getSaveSuccessLayout(CarTalkActivity a) { return a.saveSuccessLayout; }
    static View getSavingLayout(CarTalkActivity a) { return a.savingLayout; }
    static String getToLang(CarTalkActivity a) { return a.toLang; }
    /**
     * Returns the stored future so the caller can assign it in one expression. onDestroy cancels
     * it if it has not finished.
     */
    static Future<?> setBackgroundTask(CarTalkActivity a, Future<?> v) { a.backgroundTask = v; return v; }
}

/*
 * Runs a live speech-translation screen. It checks the microphone permission, and below API 33 the
 * storage permissions, then fetches speech settings from the server and checks VIP or trial time.
 * After that it asks for audio focus and starts an O2OTranslation engine, which either listens to
 * the microphone or translates the stored recording in recordEntity. Engine callbacks become
 * DISPLAY_TRANSLATION messages on uiHandler, which merge interim and final lines into
 * MessageAdapter. A one-second timer shows call time and counts any trial down. Leaving goes
 * through stopTranslation, the engine's release callback and CHECK_HANG_UP, then the user saves
 * the lines to ChatDao through TranslateClickListener or deletes them.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import androidx.recyclerview.widget.RecyclerView;

import app.api.ShareConversationTranslationVipRequest;

import app.callback.RequestCallback;
import app.callback.UploadListener;

import app.chat.ConversationTranslationVipRequest;
import app.chat.FreeTrialConversationRequest;
import app.chat.SpeechConfigRequest;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.O2OTranslation;
import com.alvotor.translation.O2OTranslationListener;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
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

import app.config.ApiUrls;

import app.country.LocaleResources;

import app.db.ChatDao;

import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

import menu.MenuSheet;

import model.TranslationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.popup.DialogBuilder;

import toast.ToastUtils;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;

import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.NotificationHelper;
import app.util.TextUtil;

/**
 * Most of the page runs on the main thread. The engine callbacks, the share-file writer and the
 * save task send their UI work back through runOnUiThread or uiHandler, so they may be called from
 * other threads.
 */
public class TranslationPenActivity extends BaseActivity {
    // Handler
    private static final int CHECK_HANG_UP = 4;
    /**
     * The message's obj is a TranslationItem built by the translating or translation callback.
     * UiHandler merges it into the adapter on the main thread.
     */
    private static final int DISPLAY_TRANSLATION = 5;

    //4001 表示源语言，4002 表示目标语言
    public String fromLang;
    /**
     * Color for unfinished lines. textColor is used for final ones, and MessageViewHolder.bind
     * reads both; they are filled in initLanguages.
     */
    public int grayColor;
    /**
     * Target locale. startBtn refuses to start while it equals fromLang, ignoring case.
     */
    public String toLang;
    public int textColor;
    public ASWTextView fromLangTV;
    public ASWTextView micTV;
    public ASWTextView toLangTV;
    public ASWTextView trialTimeBuyTV;
    public ASWTextView speakFromLangTV;
    public RelativeLayout hangupRL;
    public ASWTextView speakToLangTV;
    /**
     * Created lazily by initTranslation on the first start and reused by later starts. Close is
     * called only in onDestroy.
     */
    public O2OTranslation translation;
    public String freeTrialTitle;
    public ASWImageView backImageView;
    public String region;
    public ASWImageView rightImageView;
    /**
     * gregionKey, regionKey, region and speechRegion are copied from the speech config response
     * and passed to Init on every start. Until that response arrives they are null.
     */
    public String gregionKey;
    public ASWTextView middleTextView;
    public String regionKey;
    public RoundedImageView micBgImageView;
    public String speechRegion;
    public RoundProgressBar translationProgressBar;
    /**
     * Proxy settings from the same response, handed to SetProxy right after Init.
     */
    public String proxyServer;
    /**
     * Non-null when the page opens with a stored recording in the "data" bundle. In that case the
     * engine translates that file instead of the microphone, the language pickers ignore clicks,
     * the network alerts are skipped, and a save rewrites the record's own id.
     */
    public TranslationRecordEntity recordEntity;
    public String proxyUser;
    public String proxyPwd;
    public int proxyPort;
    public View recordModelLL;
    public View fromLangLL;
    public View toLangLL;
    public View connectView;
    public View disconnectView;
    /**
     * Rebuilt on every requestAudioFocusAndStart call and kept so that releaseAudioFocus abandons
     * the same request object.
     */
    @TargetApi(26)
    public AudioFocusRequest audioFocusRequest;
    public View loadingLL;
    public View langLL;
    public View connectLangLL;
    public MaskImageView fromLangIV;
    public MaskImageView toLangIV;
    public ASWTextView callTimeTV;
    public ASWButton startBtn;
    public ASWButton vipBtn;
    public RelativeLayout shareRL;
    public ASWTextView freeTrialContentTV;
    public ASWTextView alertTV;
    public View modelLL;
    public View micLL;
    /**
     * Opens the app settings page. Its result reruns the permission gate only when
     * permissionPending was set before launch.
     */
    public ActivityResultLauncher<Intent> permissionLauncher;
    public View freeTrialLL;
    public RecyclerView recyclerView;
    public View saveSuccessLL;
    public ASWLinearLayoutManager layoutManager;
    public View saveSuccessBtn;
    public MessageAdapter adapter;
    public View savingLL;
    public View deleteSuccessLL;
    public View deleteSuccessBtn;
    public RoundProgressBar roundProgressBar;
    public View deleteLL;
    public View deleteBtn;
    public View saveBtn;
    public View exitLL;
    public View submitExitBtn;
    public View cancelExitBtn;
    public AudioManager audioManager;
    public ASWButton freeTrialBtn;
    /**
     * Random lower-case UUID for this page. startTranslation starts the app session with it and
     * submitExitBtn ends it.
     */
    public String sessionId;
    public ImageView fromLangSelectIV;
    public ImageView toLangSelectIV;
    public ImageView micIV;
    public ASWTextView fromLangTranslatingTV;
    /**
     * Set by the engine's recordFile callback and resolved against the app cache folder. It is
     * deleted on delete, on a save with no lines, and on a real-time mode save; in record mode it
     * becomes the new record's text.
     */
    public String audioFileName;
    public ASWTextView realTimeModelTV;
    /**
     * Call time shown as mm:ss. It only grows and is never reset within one page.
     */
    public int elapsedSeconds;
    public ASWTextView recordModelTV;
    /**
     * Copied from the server's isFree field. A positive value makes the free trial button visible
     * and lets shareEventBus refetch trial data.
     */
    public int freeTrialCount = 0;
    public ChatDao chatDao = new ChatDao();
    public boolean debug = false;
    /**
     * Set when audio focus is lost, so that onResume restarts translation. It is cleared when
     * focus is granted or when stopTranslation runs.
     */
    public boolean translationPending = false;
    /**
     * Set just before the settings page opens, so that the launcher result or onResume reruns the
     * permission gate once and clears it.
     */
    public boolean permissionPending = false;
    /**
     * Set when the user goes to the message settings from the sync dialog. onResume then tries
     * startSyncService once.
     */
    public boolean syncSettingPending = false;
    /**
     * Set by a delayed focus answer and cleared by a later gain or a new request.
     */
    public boolean audioFocusDelayed = false;
    /**
     * Once true, the back, hang-up and exit buttons ignore further taps. stopTranslation passes it
     * to the engine's Stop, and handleExit acts on CHECK_HANG_UP only while it is set.
     */
    public boolean exiting = false;
    /**
     * False means real-time mode, with live lines shown. True means record mode: the list is
     * hidden and the recorded audio is kept on save.
     */
    public boolean recordMode = false;
    /**
     * Set when the engine finishes reading a loaded recording. saveRecords deletes that
     * recording's file only then.
     */
    public boolean speechEnded = false;
    /**
     * True from a successful start until the engine's stop or release callback. onResume restarts
     * a pending translation only while it is false.
     */
    public boolean translating = false;
    /**
     * The first successful start swaps the language picker for the call view and starts the app
     * session. Later restarts after a focus loss skip that step.
     */
    public boolean firstStart = true;
    /**
     * Defaults for the engine tuning. fetchSpeechConfig replaces them before any start, and
     * applyTranslationConfig turns the second values into milliseconds, so 1.5 becomes 1500.
     */
    public int speechTimeout = 5;
    public int speechTimeoutVolume = 50;
    public int ttsTimeout = 10;
    public int ttsIndex = 0;
    /**
     * Time in seconds of the last network alert or the last displayed line. Both network runnables
     * show the warning only when more than 5 s have passed since then.
     */
    public int lastAudioSeconds = 0;
    public int maxVolume = 60;
    public int minVolume = 40;
    public int stopVolume = 50;
    public double pauseSecond = 1.5;
    public double handPauseSecond = 1.5;
    public double recognizingSecond = 1.5;
    public double pauseMaxSecond = 1.5;
    public double confidence = 0.5;
    public int gainFactor = 0;
    public double minConfidence = 0.6;
    public double likePercent = 0.8;
    /**
     * Throttle stamp in milliseconds shared by the interim-text and volume callbacks. Either kind
     * is dropped if any accepted call came less than 100 ms earlier.
     */
    public long lastTranslateTime = 0L;
    /**
     * Remaining trial seconds from the server. When it is zero or less, the timer leaves the
     * countdown alone.
     */
    public int recordSeconds = 0;
    /**
     * Toggled by the mic button. While it is false, the engine's isPlaying query returns true and
     * the volume pulse stops.
     */
    public boolean listening = true;
    /**
     * Cleared in onStop and set in onResume, so volume animations are not started while the page
     * is hidden.
     */
    public boolean visible = true;
    /**
     * Save task submitted by TranslateClickListener. A new click or onDestroy cancels it if it is
     * still running.
     */
    public Future<?> pendingFuture = null;

    /**
     * Loops the loading ring. Each pass resets progress to 0 and then 1 so the bar animates again,
     * then reposts itself after one animation length. When stopLoadingProgress sets the tag to 0,
     * the next pass ends the loop.
     */
    public Runnable roundProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (((Integer) roundProgressBar.getTag()).intValue() == 0) {
                return;
            }
            roundProgressBar.setProgress(0.0F);
            roundProgressBar.setProgress(1.0F);
            uiHandler.postDelayed(roundProgressRunnable, roundProgressBar.getAnimateDuration());
        }
    };

    /**
     * Same loop for the file-translation ring. It runs from startTranslatingProgress until
     * stopTranslatingProgress sets the tag to 0.
     */
    public Runnable translatingRunnable = new Runnable() {
        @Override
        public void run() {
            if (((Integer) translationProgressBar.getTag()).intValue() == 0) {
                return;
            }
            translationProgressBar.setProgress(0.0F);
            translationProgressBar.setProgress(1.0F);
            uiHandler.postDelayed(translatingRunnable, translationProgressBar.getAnimateDuration());
        }
    };

    /**
     * Posted 3 s after a network-down event. It shows the warning unless something was shown in
     * the last 5 s. Example: with the last stamp at 100 s, a run at 106 s shows it and a run at
     * 105 s does not.
     */
    public Runnable networkCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (ScreenUtils.getCurrentTimeSeconds() - lastAudioSeconds > 5) {
                lastAudioSeconds = ScreenUtils.getCurrentTimeSeconds();
                alertTV.setText(R.string.network_unstable);
            }
        }
    };

    /**
     * Posted at once on engine network, timeout or service errors. It uses the same 5 s window, so
     * repeated errors rewrite the alert at most once per window.
     */
    public Runnable networkUnstableRunnable = new Runnable() {
        @Override
        public void run() {
            if (ScreenUtils.getCurrentTimeSeconds() - lastAudioSeconds > 5) {
                lastAudioSeconds = ScreenUtils.getCurrentTimeSeconds();
                alertTV.setText(R.string.network_unstable);
            }
        }
    };

    /**
     * Created during field initialisation on the main thread, so it runs on the main looper. It
     * holds the page only weakly, and onDestroy clears all its messages and callbacks.
     */
    public UiHandler uiHandler = new UiHandler(this);

    /**
     * Delivered on uiHandler. A gain restarts translation. A permanent or transient loss stops the
     * engine in its non-exit form and marks translationPending so onResume can restart it; other
     * changes such as ducking are ignored.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        translationPending = false;
                        if (audioFocusDelayed) {
                            audioFocusDelayed = false;
                        }
                        startTranslation();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (translation != null) {
                            translation.Stop(false);
                        }
                        translationPending = true;
                    }
                }
            };

    /**
     * Ticks once a second while translating, started and stopped by startRecordTimer and
     * stopRecordTimer.
     */
    public Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            // Example: 125 elapsed seconds give 2 and 5, shown as 02:05.
            int m = elapsedSeconds / 60;
            int s = elapsedSeconds % 60;
            String timeStr = String.format(Locale.US, "%02d", m) + ":" + String.format(Locale.US, "%02d", s);
            callTimeTV.setText(timeStr);

            // The trial countdown only runs while seconds remain. With 0, only the call clock
            // moves.
            if (recordSeconds > 0) {
                recordSeconds--;
                // 10 秒尝试一次
                if (recordSeconds % 10 == 0) {
                    // Each check allows up to 3 attempts and sends the 10 s interval with the
                    // request.
                    retryFetchVip(3, 10);
                }

                // Below one hour the countdown appears and is refreshed, e.g. 3599 shows 59:59.
                // Larger values stay hidden.
                if (recordSeconds < 3600) {
                    showTrialTime();
                }

                // The trial ends at zero only while the countdown is shown. The return skips the
                // repost, so the clock stops here.
                if (recordSeconds <= 0 && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                    onTrialTimeUp();
                    return;
                }
            }
            uiHandler.postDelayed(recordTimerRunnable, 1000L);
        }
    };

    /**
     * Reads the saved languages from APP.getCurrentActivity. An empty target falls back to the
     * device locale and an empty source copies the target; both are then normalized and shown. It
     * must follow initViews, because it writes to the language views.
     */
    private void initLanguages() {
        grayColor = ContextCompat.getColor(this, R.color.GrayColor);
        textColor = ContextCompat.getColor(this, R.color.TextColor);
        sessionId = UUID.randomUUID().toString().toLowerCase();

        this.toLang = APP.getCurrentActivity.getToLang();
        this.fromLang = APP.getCurrentActivity.getFromLang();

        if (TextUtils.isEmpty(toLang)) {
            toLang = LocaleResources.getCurrentLocale();
        }

        if (TextUtils.isEmpty(fromLang)) {
            // With the source copied from the target, startBtn shows the same-language warning
            // until the user picks another language.
            fromLang = toLang;
        }

        fromLang = LocaleResources.normalizeLocale(fromLang);
        toLang = LocaleResources.normalizeLocale(toLang);

        if (recordEntity != null) {
            fromLang = recordEntity.sourceText;
            toLang = recordEntity.translatedText;
            // A loaded recording has no real-time or record mode switch.
            modelLL.setVisibility(View.GONE);
        }
        showFromLang(fromLang);
        showToLang(toLang);
    }

    /**
     * Wires every tappable view. It must run after initViews, because each listener is set on a
     * view found there.
     */
    private void bindClickListeners() {
        // Switches to real-time mode: live lines become visible, the record panel hides, and the
        // engine is told to translate while it listens. A tap while already in this mode does
        // nothing.
        realTimeModelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recordMode) {
                    return;
                }
                recordMode = false;

                realTimeModelTV.setSelected(true);
                recordModelTV.setSelected(false);

                realTimeModelTV.setTextColor(
                        ContextCompat.getColor(TranslationPenActivity.this, R.color.WhiteColor));
                recordModelTV.setTextColor(
                        ContextCompat.getColor(TranslationPenActivity.this, R.color.BlackColor));

                if (translation != null) {
                    translation.SetIsOpenRealTimeTranslation(true);
                }

                recyclerView.setVisibility(View.VISIBLE);

                if (recordModelLL != null) {
                    recordModelLL.setVisibility(View.GONE);
                }
                // Relabels the mic caption to match whether listening is on or paused.
                if (listening) {
                    if (recordMode) {
                        micTV.setText(R.string.recording_started);
                    } else {
                        micTV.setText(R.string.translation_started);
                    }
                } else {
                    if (recordMode) {
                        micTV.setText(R.string.recording_paused);
                    } else {
                        micTV.setText(R.string.translation_paused);
                    }
                }
            }
        });

        // Switches to record mode: the live list hides, the record panel shows, and the engine
        // stops real-time translation. A tap while already in record mode does nothing.
        recordModelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordMode) {
                    return;
                }
                recordMode = true;
                realTimeModelTV.setSelected(false);
                recordModelTV.setSelected(true);

                realTimeModelTV.setTextColor(
                        ContextCompat.getColor(TranslationPenActivity.this, R.color.BlackColor));
                recordModelTV.setTextColor(
                        ContextCompat.getColor(TranslationPenActivity.this, R.color.WhiteColor));

                if (translation != null) {
                    translation.SetIsOpenRealTimeTranslation(false);
                }

                recyclerView.setVisibility(View.GONE);

                if (recordModelLL != null) {
                    recordModelLL.setVisibility(View.VISIBLE);
                }

                // Same caption refresh as in the real-time switch.
                if (listening) {
                    if (recordMode) {
                        micTV.setText(R.string.recording_started);
                    } else {
                        micTV.setText(R.string.translation_started);
                    }
                } else {
                    if (recordMode) {
                        micTV.setText(R.string.recording_paused);
                    } else {
                        micTV.setText(R.string.translation_paused);
                    }
                }
            }
        });

        // Pauses or resumes listening on this page only; the engine keeps running. The engine
        // learns the state through isPlaying, and while paused the volume pulse is hidden and the
        // caption changes.
        micIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listening = !listening;

                if (listening) {
                    micBgImageView.setVisibility(View.VISIBLE);
                    micIV.setImageResource(R.drawable.ic_msg_record_asr_select);
                    if (recordMode) {
                        micTV.setText(R.string.recording_started);
                    } else {
                        micTV.setText(R.string.translation_started);
                    }
                    fromLangTranslatingTV.setVisibility(View.VISIBLE);
                } else {
                    micIV.setImageResource(R.drawable.ic_pen_stop_select);
                    if (recordMode) {
                        micTV.setText(R.string.recording_paused);
                    } else {
                        micTV.setText(R.string.translation_paused);
                    }

                    micBgImageView.setVisibility(View.GONE);
                    // Pausing also returns the pulsing background to normal size, since no further
                    // volume animation will shrink it.
                    resetMicScale();
                    fromLangTranslatingTV.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The countdown text doubles as a buy link.
        trialTimeBuyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });

        // Closes the page after a save. On API 34 and above the fade set in onCreate applies
        // instead of overridePendingTransition.
        saveSuccessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        // Hides the exit prompt, unless an exit is already under way.
        cancelExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exiting) {
                    return;
                }
                exitLL.setVisibility(View.GONE);
            }
        });

        // Confirms leaving during a call. It marks exiting so later taps are ignored, stops the
        // engine and ends the app session; the delete or save panel then follows through
        // CHECK_HANG_UP.
        submitExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exiting) {
                    return;
                }
                exiting = true;
                stopTranslation();
                APP.getInstance().endSession(sessionId, 3);
            }
        });

        deleteSuccessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        // 删除
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the conversation. It restores the title bar, shows the delete result
                // and removes the recorded audio from the cache folder; nothing is written to the
                // database.
                backImageView.setVisibility(View.VISIBLE);
                rightImageView.setVisibility(View.VISIBLE);
                middleTextView.setVisibility(View.VISIBLE);

                connectLangLL.setVisibility(View.GONE);
                deleteLL.setVisibility(View.GONE);
                deleteSuccessLL.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(audioFileName)) {
                    FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), audioFileName));
                }
            }
        });

        // Saving runs in TranslateClickListener, which writes through ChatDao on the thread pool.
        saveBtn.setOnClickListener(new TranslateClickListener(this));

        // 免费获取次对话
        freeTrialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ShareVIPActivity with a title, a description and a share URL built from
                // the customer id. These are packed as a Parcelable under "data" inside a bundle
                // that is itself stored under "data".
                ShareDataEntity shareData = new ShareDataEntity();
                shareData.title = getString(R.string.share_app_title);
                shareData.description = getString(R.string.share_app_introduction);
                shareData.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
                Intent intent = new Intent();
                intent.setClass(TranslationPenActivity.this, ShareVIPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", shareData);
                intent.putExtra("data", bundle);
                startActivity(intent);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        // Exports the conversation as HTML. With no lines it does nothing. Otherwise it shows
        // loading and copies the list, so the background writer never reads the adapter while
        // callbacks change it.
        shareRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.items.size() == 0) {
                    return;
                }
                showLoading(getString(R.string.loading));
                final ArrayList<TranslationItem> snapshot = new ArrayList<>(adapter.items);

                // 在后台生成分享用的 HTML 文件
                APP.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityDestroyed()) {
                            return;
                        }

                        // One random UUID names both the upload key and the cached .html file.
                        String cacheName = UUID.randomUUID().toString().toLowerCase();
                        String fileName = cacheName + ".html";

                        File file = new File(APP.getInstance().getCacheFolder(), fileName);
                        try (FileOutputStream fos = new FileOutputStream(file)) {

                            // The title joins the pen name and the current time through a
                            // localized pattern. It is escaped because it goes into both the page
                            // title and the heading.
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    getString(R.string.year_month_day_hour_minute_second));
                            Date date = new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L);
                            String timeStr = sdf.format(date);
                            String content = getString(R.string.share_translation_record_title);
                            String title = escapeHtml(MessageFormat.format(content,
                                    getString(R.string.translation_pen), timeStr));

                            String fileHeader = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, "
                                    + "initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, "
                                    +
                                    "user-scalable=no,viewport-fit=cover\"/><meta charset=\"utf-8\"/><link rel=\"stylesheet\" href=\"https://www.pen-share.example/static/css/translation.css\"/><script src=\"https://www.pen-share.example/static/js/translation.js\"></script><title>"
                                    +
                                    title + "</title></head><body><div class=\"pen\"><div class=\"title\">" +
                                    title + "</div><div class=\"content\">";

                            // Every chunk is written as UTF-8, matching the charset declared in
                            // the header.
                            fos.write(fileHeader.getBytes(StandardCharsets.UTF_8));

                            int size = snapshot.size();
                            for (int i = 0; i < size; i++) {
                                TranslationItem item = snapshot.get(i);
                                // Only final lines are exported; grey interim lines are skipped.
                                if (!item.isFinal) {
                                    continue;
                                }
                                String tmp;
                                // Direction 1 lines get the "you" class and all others "me". Both
                                // texts pass through escapeHtml.
                                if (item.direction == 1) {
                                    tmp = "<div class=\"you\">" + "<div class=\"from_lang\">" + escapeHtml(item.content)
                                            +
                                            "</div>" + "<div class=\"to_lang\">" + escapeHtml(item.translation) + "</div>"
                                            +
                                            "</div>";
                                    fos.write(tmp.getBytes(StandardCharsets.UTF_8));
                                } else {
                                    tmp = "<div class=\"me\">" + "<div class=\"from_lang\">" + escapeHtml(item.content) +
                                            "</div>" + "<div class=\"to_lang\">" + escapeHtml(item.translation) + "</div>"
                                            +
                                            "</div>";
                                    fos.write(tmp.getBytes(StandardCharsets.UTF_8));
                                }
                            }

                            fos.write("</div></div></body></html>".getBytes(StandardCharsets.UTF_8));
                            fos.close();
                        } catch (FileNotFoundException e) {
                            // On any write error the partial file is deleted and loading is
                            // hidden, unless the page is already destroyed. No upload is
                            // attempted.
                            FileUtils2.deleteFile(file);
                            runOnUiThread(() -> {
                                if (isActivityDestroyed()) {
                                    return;
                                }
                                hideLoading();
                            });
                            return;
                        } catch (IOException e) {
                            FileUtils2.deleteFile(file);
                            runOnUiThread(() -> {
                                if (isActivityDestroyed()) {
                                    return;
                                }
                                hideLoading();
                            });
                            return;
                        }

                        // 文件准备完毕
                        runOnUiThread(() -> {
                            // The upload is started from the main thread, and only once the file
                            // is complete.
                            if (isActivityDestroyed()) {
                                return;
                            }
                            uploadRecordAndShare(cacheName, fileName, file.getAbsolutePath());
                        });
                    }
                });
            }
        });

        // Starts only when the two languages differ. The button stays disabled until the start
        // succeeds or fails, so a second tap cannot request focus twice while waiting.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fromLang.equalsIgnoreCase(toLang)) {
                    startBtn.setEnabled(false);
                    requestAudioFocusAndStart();
                } else {
                    showSameLanguageWarning();
                }
            }
        });

        // Same purchase page as the countdown link.
        vipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });

        // Shows a one-entry menu. The 235 passed here is the code that intEventBus checks before
        // opening TranslationRecordActivity.
        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MenuEntity> menuList = new ArrayList<>();
                MenuEntity item = new MenuEntity();
                item.textColor = ContextCompat.getColor(TranslationPenActivity.this, R.color.TextColor);
                item.text = getString(R.string.translation_record);
                menuList.add(item);

                MenuSheet.show(TranslationPenActivity.this, 235, menuList);
            }
        });

        // Back depends on the page state. After a save it closes the page, and during an exit it
        // does nothing. During a call it asks for confirmation. Otherwise it stops at once with
        // exiting set; with no engine, CHECK_HANG_UP then closes the page through
        // deleteSuccessBtn.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveSuccessLL.getVisibility() == View.VISIBLE) {
                    saveSuccessBtn.performClick();
                    return;
                }
                if (exiting) {
                    return;
                }

                if (connectView != null && connectView.getVisibility() == View.VISIBLE) {
                    exitLL.setVisibility(View.VISIBLE);
                    return;
                }
                exiting = true;
                stopTranslation();
            }
        });

        // Hanging up follows exactly the back-button rules.
        hangupRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backImageView.performClick();
            }
        });

        // Opens the picker for the source side, with every language enabled. It does nothing while
        // a recording is loaded. dictionaryEventBus treats a ProfileItem of type 4002 as the
        // target and any other type as the source.
        fromLangLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordEntity != null) {
                    return;
                }

                Intent intent = new Intent(TranslationPenActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4001);
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });

        // Same picker for the target side.
        toLangLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordEntity != null) {
                    return;
                }

                Intent intent = new Intent(TranslationPenActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4002);
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Null becomes an empty string. Otherwise TextUtils.htmlEncode escapes angle brackets,
     * ampersands and quotes, so line text cannot break the exported markup.
     */
    private static String escapeHtml(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * Creates the engine once, with a listener that bridges its callbacks to the page, then
     * applies the current tuning. Later calls do nothing, so new settings reach an existing engine
     * only through applyTranslationConfig in fetchSpeechConfig.
     */
    private void initTranslation() {
        if (translation == null) {
            translation = new O2OTranslation(getApplicationContext(), new O2OTranslationListener() {
                // Passes the paused mic state to the engine: it answers true while the user has
                // paused listening.
                @Override
                public boolean isPlaying() {
                    return !listening;
                }

                // Network errors, timeouts and service errors all show the same throttled warning.
                @Override
                public void networkError() {
                    postNetworkUnstable();
                }

                @Override
                public void networkTimeout() {
                    postNetworkUnstable();
                }

                @Override
                public void notClear(double duration) {
                }

                // Records the engine's audio file name, kept for save, delete and record creation.
                @Override
                public void recordFile(String fileName) {
                    audioFileName = fileName;
                }

                // Engine teardown. The state is cleared on the main thread, then CHECK_HANG_UP is
                // queued. When this runs off the main thread, both go through the main looper in
                // that order, so handleExit sees the timer already stopped.
                @Override
                public void release() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translating = false;
                            stopRecordTimer();
                        }
                    });
                    uiHandler.sendEmptyMessage(CHECK_HANG_UP);
                }

                @Override
                public void serviceError() {
                    postNetworkUnstable();
                }

                @Override
                public void speech(double speechTime) {
                }

                // Only matters for a loaded recording. The file has been fully read, so the ring,
                // the caption and the timer stop, and speechEnded lets saveRecords delete that
                // file.
                @Override
                public void speechEnd() {
                    if (recordEntity != null) {
                        speechEnded = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopTranslatingProgress();
                                translationProgressBar.setVisibility(View.GONE);
                                fromLangTranslatingTV.setVisibility(View.GONE);
                                stopRecordTimer();
                            }
                        });
                    }
                }

                // A start from the engine marks the page as translating and restarts the
                // one-second timer on the main thread.
                @Override
                public void start() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translating = true;
                            startRecordTimer();
                        }
                    });
                }

                // A stop from the engine clears translating and the timer, but unlike release it
                // does not trigger the exit check.
                @Override
                public void stop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            translating = false;
                            stopRecordTimer();
                        }
                    });
                }

                // Interim result: it creates a grey line, or replaces the open grey line of the
                // same direction.
                @Override
                public void translating(String source, String translated, String sourceLang,
                        String targetLang, double confidence) {
                    // Interim updates missing either text are dropped.
                    if (TextUtils.isEmpty(source) || TextUtils.isEmpty(translated)) {
                        return;
                    }

                    // Throttle: an update within 100 ms of the last accepted interim or volume
                    // call is dropped, e.g. one at 1050 ms after one at 1000 ms.
                    if (ScreenUtils.getCurrentTimeMillis() - lastTranslateTime < 100L) {
                        return;
                    }

                    lastTranslateTime = ScreenUtils.getCurrentTimeMillis();

                    TranslationItem item = new TranslationItem();
                    item.content = source;
                    item.translation = translated;
                    item.fromLang = sourceLang;
                    item.toLang = targetLang;
                    // Direction is decided against the current source language, so a language
                    // change affects only new lines.
                    if (sourceLang.equalsIgnoreCase(fromLang)) {
                        item.direction = 1;
                    } else {
                        item.direction = 0;
                    }
                    item.isFinal = false;

                    Message msg = uiHandler.obtainMessage();
                    msg.obj = item;
                    msg.what = DISPLAY_TRANSLATION;
                    uiHandler.sendMessage(msg);
                }

                // Final result. It is not throttled or checked for empty text here; UiHandler
                // removes the open grey line when either text is empty.
                @Override
                public void translation(long id, String source, String translated, String sourceLang,
                        String targetLang, double confidence, String audioFile) {
                    TranslationItem item = new TranslationItem();
                    item.id = id;
                    item.audioPath = audioFile;
                    item.translation = translated;
                    item.content = source;
                    item.fromLang = sourceLang;
                    item.toLang = targetLang;
                    if (sourceLang.equalsIgnoreCase(fromLang)) {
                        item.direction = 1;
                    } else {
                        item.direction = 0;
                    }
                    // Final lines turn black and are the only ones exported by share.
                    item.isFinal = true;

                    Message message = uiHandler.obtainMessage();
                    message.obj = item;
                    message.what = DISPLAY_TRANSLATION;
                    uiHandler.sendMessage(message);
                }

                @Override
                public void tts(String text, long duration) {
                }

                // Volume samples drive the mic pulse. They share the 100 ms stamp with interim
                // text, so a sample right after an interim update is skipped, and the reverse.
                @Override
                public void volume(double volume) {
                    if (ScreenUtils.getCurrentTimeMillis() - lastTranslateTime < 100L) {
                        return;
                    }
                    lastTranslateTime = ScreenUtils.getCurrentTimeMillis();

                    // Animates only while listening and the page is visible.
                    if (listening && visible) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateMicScale(volume);
                            }
                        });
                    }
                }
            });
            // Pushes the current tuning into the new engine before its first Init.
            applyTranslationConfig();
        }
    }

    /**
     * Looks up every view and sets up the two progress rings. Both rings get tag 0, meaning idle,
     * which the start methods and loop runnables read back as an Integer.
     */
    private void initViews() {
        recordModelLL = findViewById(R.id.recordModelLL);
        modelLL = findViewById(R.id.modelLL);

        realTimeModelTV = findViewById(R.id.realTimeModelTV);
        realTimeModelTV.setSelected(true);
        recordModelTV = findViewById(R.id.recordModelTV);

        micLL = findViewById(R.id.micLL);

        translationProgressBar = findViewById(R.id.translationProgressBar);
        translationProgressBar.setCricleColor(
                ContextCompat.getColor(this, R.color.SpeakerDisableBgColor));
        translationProgressBar.setRoundWidth(ScreenUtils.dpToPx(4.0F));
        translationProgressBar.setCricleProgressColor(
                ContextCompat.getColor(this, R.color.NormalColor));
        translationProgressBar.setAnimateDuration(1500);
        // The tag must be an Integer before startTranslatingProgress or the loop reads it; a
        // missing tag would throw on unboxing.
        translationProgressBar.setTag(0);

        recyclerView = findViewById(R.id.contentResultRV);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is an inner class, so it reads grayColor and textColor from this page.
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        micBgImageView = findViewById(R.id.micBgIV);
        micTV = findViewById(R.id.micTV);
        micIV = findViewById(R.id.micIV);

        trialTimeBuyTV = findViewById(R.id.trialTimeBuyTV);
        fromLangTranslatingTV = findViewById(R.id.fromLangTranslatingTV);

        fromLangSelectIV = findViewById(R.id.fromLangSelectIV);
        toLangSelectIV = findViewById(R.id.toLangSelectIV);

        // Hides the drop-down arrows while a recording is loaded, because the pickers ignore taps
        // then.
        if (recordEntity != null) {
            fromLangSelectIV.setVisibility(View.GONE);
            toLangSelectIV.setVisibility(View.GONE);
        }
        // Tints the arrow icons with the text color. mutate gives this view its own drawable state
        // before the tint. An IllegalArgumentException is swallowed and the icons stay as they
        // are.
        try {
            int translateColor = ContextCompat.getColor(this, R.color.TextColor);
            Drawable leftDrawable = fromLangSelectIV.getDrawable();
            if (leftDrawable != null) {
                Drawable wrappedLeft = DrawableCompat.wrap(leftDrawable.mutate());
                DrawableCompat.setTint(wrappedLeft, translateColor);
            }

            Drawable rightDrawable = toLangSelectIV.getDrawable();
            if (rightDrawable != null) {
                Drawable wrappedRight = DrawableCompat.wrap(rightDrawable.mutate());
                DrawableCompat.setTint(wrappedRight, translateColor);
            }
        } catch (IllegalArgumentException e) {
        }

        saveSuccessLL = findViewById(R.id.saveSuccessLL);
        saveSuccessBtn = findViewById(R.id.saveSuccessBtn);
        savingLL = findViewById(R.id.savingLL);
        deleteSuccessLL = findViewById(R.id.deleteSuccessLL);
        deleteSuccessBtn = findViewById(R.id.deleteSuccessBtn);

        deleteLL = findViewById(R.id.deleteLL);

        deleteBtn = findViewById(R.id.deleteBtn);
        saveBtn = findViewById(R.id.saveBtn);

        exitLL = findViewById(R.id.exitLL);
        submitExitBtn = findViewById(R.id.submitExitBtn);
        cancelExitBtn = findViewById(R.id.cancelExitBtn);

        freeTrialLL = findViewById(R.id.freeTrialLL);
        freeTrialContentTV = findViewById(R.id.freeTrialContentTV);
        freeTrialBtn = findViewById(R.id.freeTrialBtn);
        shareRL = findViewById(R.id.shareRL);

        vipBtn = findViewById(R.id.vipBtn);
        startBtn = findViewById(R.id.startBtn);
        loadingLL = findViewById(R.id.loadingLL);
        langLL = findViewById(R.id.langLL);
        connectLangLL = findViewById(R.id.connectLangLL);

        alertTV = findViewById(R.id.alertTV);
        callTimeTV = findViewById(R.id.callTimeTV);

        backImageView = findViewById(R.id.backImageView);
        rightImageView = findViewById(R.id.rightImageView);
        middleTextView = findViewById(R.id.middleTextView);

        speakFromLangTV = findViewById(R.id.speakFromLangTV);
        speakToLangTV = findViewById(R.id.speakToLangTV);

        roundProgressBar = findViewById(R.id.roundProgressBar);
        roundProgressBar.setCricleColor(
                ContextCompat.getColor(this, R.color.LineDarkColor));
        roundProgressBar.setCricleProgressColor(
                ContextCompat.getColor(this, R.color.NormalColor));
        roundProgressBar.setAnimateDuration(1500);
        roundProgressBar.setRoundWidth(ScreenUtils.dpToPx(1.0F));
        // Tag 0 lets startLoadingProgress begin the loop on its first call.
        roundProgressBar.setTag(0);
        hangupRL = findViewById(R.id.hangupRL);
        hangupRL.setSelected(false);

        connectView = findViewById(R.id.connectView);
        disconnectView = findViewById(R.id.disconnectView);

        fromLangLL = findViewById(R.id.fromLangLL);
        toLangLL = findViewById(R.id.toLangLL);

        fromLangIV = findViewById(R.id.fromLangIV);
        toLangIV = findViewById(R.id.toLangIV);
        fromLangTV = findViewById(R.id.fromLangTV);
        toLangTV = findViewById(R.id.toLangTV);
    }

    /**
     * Pads the main view by the system bar insets so content stays clear of the status and
     * navigation bars. The insets are returned unconsumed.
     */
    private static WindowInsetsCompat applyWindowInsets(View content, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        content.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsetsCompat;
    }

    /**
     * Reruns the permission gate after returning from the settings page, but only when
     * permissionPending was set. The flag is cleared first, so onResume does not repeat the check.
     */
    private void onLaunchResult(ActivityResult result) {
        if (permissionPending) {
            permissionPending = false;
            checkPermissionsAndStart();
        }
    }

    /**
     * Shown after a denial, for the microphone (CODE_1002) or storage (CODE_1000) request.
     * Choosing settings opens the app details page and sets permissionPending so the gate reruns
     * on return; cancelling leaves the page through back. Any other code shows nothing.
     */
    private void showPermissionDialog(int requestCode) {
        if (requestCode == ScreenUtils.CODE_1002) {
            // 录音权限
            String content = getString(R.string.apply_microphone_permission_content);
            DialogBuilder.getInstance().show(this,
                    getString(R.string.apply_microphone_permission),
                    content,
                    getString(R.string.cancel), 0,
                    getString(R.string.setting), 0,
                    new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int index) {
                            if (index == 1) {
                                permissionPending = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                permissionLauncher.launch(intent);
                            } else {
                                backImageView.performClick();
                            }
                        }
                    });
        } else if (requestCode == ScreenUtils.CODE_1000) {
            // 存储权限
            String content = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this,
                    getString(R.string.apply_storage_permission),
                    content,
                    getString(R.string.cancel), 0,
                    getString(R.string.setting), 0,
                    new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int index) {
                            if (index == 1) {
                                permissionPending = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                permissionLauncher.launch(intent);
                            } else {
                                backImageView.performClick();
                            }
                        }
                    });
        }
    }

    /**
     * Gives up the focus request made in requestAudioFocusAndStart. It does nothing before the
     * audio manager or a request exists.
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /**
     * Pushes every tuning value into the engine. Seconds become whole milliseconds by truncation,
     * e.g. 1.25 gives 1250. It has no effect before the engine exists, so initTranslation calls it
     * again right after creating one.
     */
    private void applyTranslationConfig() {
        if (translation != null) {
            translation.UseMicrosoftService(true);
            translation.SetDebug(debug);
            translation.SetOpenTranslating(true);
            translation.SetIsDispalyVolume(false);
            translation.SetSpeechNetworkTimeout(speechTimeout);
            translation.SetSpeechNetworkTimeoutVolume(speechTimeoutVolume);
            translation.SetRecognitingMillis((int) (recognizingSecond * 1000.0));
            translation.SetSpeakPauseMillis((int) (pauseSecond * 1000.0));
            translation.SetSpeakPauseMaxMillis((int) (pauseMaxSecond * 1000.0));
            translation.SetMinVolume(minVolume);
            translation.SetMaxVolume(maxVolume);
            translation.SetStopVolume(stopVolume);
            translation.SetConfidence(confidence);
            translation.SetLikePercent(likePercent);
            translation.SetGainVolumeFactor(gainFactor);
            // The engine writes its files to the app cache folder, which is where delete and save
            // look for audioFileName.
            translation.SetCachePath(APP.getInstance().getCacheFolder().getAbsolutePath());
        }
    }

    /**
     * Informational dialog whose only button does nothing beyond closing it.
     */
    private void showSameLanguageWarning() {
        DialogBuilder.getInstance().show(this, null,
                getString(R.string.cannot_speak_same_language), null, 0,
                getString(R.string.i_know), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int index) {
                    }
                });
    }

    /**
     * Stores one line as JSON under the record id. translation and to_lang are left out when the
     * translation is empty. A JSONException leaves the builder with whatever fields were added
     * before it.
     */
    public void saveRecordMessage(long recordId, String content, String translatedContent,
            String fromLang, String toLang) {
        JsonBuilder builder = new JsonBuilder();
        try {
            builder.put("content", content);
            builder.put("from_lang", fromLang);
            if (!TextUtils.isEmpty(translatedContent)) {
                builder.put("translation", translatedContent);
                builder.put("to_lang", toLang);
            }
        } catch (JSONException e) {
        }

        String jsonMessage = builder.toString();
        chatDao.saveTranslationMsg(recordId, jsonMessage);
    }

    /**
     * System back behaves exactly like the toolbar back button.
     */
    @Override
    public void onBackAction() {
        View view = backImageView;
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Runs on the pool thread from TranslateClickListener. It writes every line that has a
     * translation, deletes audio files as described below, then switches to the success view on
     * the main thread. Lines with no translation are not saved.
     */
    public final void saveRecords(long recordId) {
        // 保存记录
        int count = adapter.items.size();
        for (int i = 0; i < count; i++) {
            TranslationItem item = adapter.items.get(i);
            if (TextUtils.isEmpty(item.translation)) {
                continue;
            }
            // Direction 0 lines were spoken in the target language, so the pair is swapped.
            // Example: with en as source and fr as target, such a line is saved as fr to en.
            if (item.direction == 0) {
                saveRecordMessage(recordId, item.content,
                        item.translation, toLang, fromLang);
            } else {
                saveRecordMessage(recordId, item.content,
                        item.translation, fromLang, toLang);
            }
        }
        // 录音删除
        if (recordEntity != null && speechEnded) {
            // The loaded recording's file is deleted only when the engine read it to the end. The
            // live recording is deleted in real-time mode but kept in record mode, where
            // createRecord stored its name.
            FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), recordEntity.audioFileName));
        }

        if (!TextUtils.isEmpty(audioFileName) && !recordMode) {
            FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), audioFileName));
        }

        // View changes go back to the main thread and are skipped if the page was destroyed
        // meanwhile.
        runOnUiThread(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            backImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            middleTextView.setVisibility(View.VISIBLE);

            connectLangLL.setVisibility(View.GONE);
            savingLL.setVisibility(View.GONE);
            saveSuccessLL.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Called after every adapter change from UiHandler, so the newest line stays visible.
     */
    private void scrollToBottom() {
        if (recyclerView != null && adapter != null) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Sets the field as well as the views, so the next Init and new lines use this language.
     */
    public void showFromLang(String fromLang) {
        this.fromLang = fromLang;
        fromLangTV.setText(LocaleResources.getLocaleNameRes(fromLang));
        fromLangIV.setImageResource(LocaleResources.getFlagResByLocale(fromLang));
    }

    /**
     * Ends the loading state and shows the language pickers; stopping the ring takes effect on its
     * next pass.
     */
    private void showLangLayout() {
        stopLoadingProgress();
        loadingLL.setVisibility(View.GONE);
        langLL.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the in-call language labels. setCompoundDrawables needs explicit bounds, so each flag
     * is sized to 20 by 16 dp first.
     */
    private void updateSpeakLangViews() {
        Drawable fromDrawable = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(fromLang));
        if (fromDrawable != null) {
            fromDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(16.0F));
            speakFromLangTV.setCompoundDrawables(fromDrawable, null, null, null);
        }
        speakFromLangTV.setText(LocaleResources.getLocaleNameRes(fromLang));
        Drawable toDrawable = ContextCompat.getDrawable(this, LocaleResources.getFlagResByLocale(toLang));
        if (toDrawable != null) {
            toDrawable.setBounds(0, 0, ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(16.0F));
            speakToLangTV.setCompoundDrawables(toDrawable, null, null, null);
        }
        speakToLangTV.setText(LocaleResources.getLocaleNameRes(toLang));
    }

    /**
     * Target counterpart of showFromLang.
     */
    public void showToLang(String toLang) {
        this.toLang = toLang;
        toLangTV.setText(LocaleResources.getLocaleNameRes(toLang));
        toLangIV.setImageResource(LocaleResources.getFlagResByLocale(toLang));
    }

    /**
     * Refreshes trial data after a share, with at most `retries` requests; each failure or
     * unexpected code spends one, and reaching zero hides loading. On code 2000 it stores the
     * trial fields, shows the pickers and leaves the free-trial panel, restarting translation only
     * if the countdown was still shown.
     */
    private void fetchPenInfo(int retries) {
        if (retries <= 0) {
            hideLoading();
            return;
        }
        ShareConversationTranslationVipRequest request = new ShareConversationTranslationVipRequest();
        RequestManager.getInstance().submitUrl(
                new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object what, ApiResponse response, boolean fromCache, String url) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }

                            ShareConversationTranslationVipRequest rsp = (ShareConversationTranslationVipRequest) response;
                            // Code 2000 carries the trial time, free title and free count.
                            if (rsp != null && rsp.code == 2000) {
                                hideLoading();
                                recordSeconds = rsp.trialTime;
                                freeTrialTitle = rsp.freeTitle;
                                freeTrialCount = rsp.isFree;
                                showLangLayout();
                                if (freeTrialLL != null && freeTrialLL.getVisibility() == View.VISIBLE) {
                                    freeTrialLL.setVisibility(View.GONE);
                                    if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                                        requestAudioFocusAndStart();
                                    }
                                }
                                if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                                    hideTrialTime();
                                }
                                return;
                            }

                            // These two codes stop retrying without changing any state.
                            if (rsp != null && (rsp.code == 2007 || rsp.code == 2001)) {
                                hideLoading();
                                return;
                            }

                            // Example: fetchPenInfo(3) sends at most three requests; a further
                            // failure then reaches zero and hides loading.
                            activity.fetchPenInfo(retries - 1);
                        }
                    }

                    @Override
                    public void onProgress(Object what, long current, long total, String url) {

                    }

                    @Override
                    public void onFailure(Object what, boolean fromCache, String url, String errorMsg) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.fetchPenInfo(retries - 1);
                        }
                    }
                });
    }

    /**
     * Replaces the loading state with the feature list. The free trial button appears only when
     * endTime is zero or less and freeTrialCount is positive, labelled with the server title or a
     * default.
     */
    private void showFreeTrialLayout(int endTime) {
        stopLoadingProgress();
        freeTrialLL.setVisibility(View.VISIBLE);
        String videoTranslation = getString(R.string.video_translation);
        String callTranslation = getString(R.string.call_translation);
        String textSpeechTranslation = getString(R.string.text_speech_translation);
        String dialogueTranslation = getString(R.string.dialogue_translation);
        String smartCameraTranslation = getString(R.string.smart_camera_translation);
        String headphoneTranslation = getString(R.string.headphone_translation);
        String supportLanguages = getString(R.string.support_languages);
        String accurateFast = getString(R.string.translation_accurate_fast);
        String unlimited = getString(R.string.unlimited_translation);
        freeTrialContentTV.setText(videoTranslation + "\n" + callTranslation + "\n" + textSpeechTranslation + "\n"
                + dialogueTranslation + "\n" + smartCameraTranslation + "\n" + headphoneTranslation + "\n"
                + supportLanguages + "\n" + accurateFast + "\n" + unlimited);
        if (endTime <= 0 && freeTrialCount > 0) {
            if (TextUtils.isEmpty(freeTrialTitle)) {
                freeTrialTitle = getString(R.string.free_trial);
            }
            freeTrialBtn.setText(freeTrialTitle);
            freeTrialBtn.setVisibility(View.VISIBLE);
        } else {
            freeTrialBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the foreground notification service only when sync translation is on and both app
     * notifications and the "sweetalk_translation_message" channel are enabled. Otherwise it
     * returns without telling the user. onDestroy sends the stop action.
     */
    private void startSyncService() {
        if (!APP.getCurrentActivity.isSyncTranslationOn()) {
            return;
        }
        boolean notificationsEnabled = NotificationHelper.areNotificationsEnabled(this);
        if (!notificationsEnabled
                || !NotificationHelper.isChannelEnabled(this, "sweetalk_translation_message")) {
            return;
        }
        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.putExtra("call_type", 11);
        startForegroundService(intent);
    }

    /**
     * Choosing settings opens the message settings page and sets syncSettingPending, so onResume
     * tries the service again.
     */
    private void showSyncSettingDialog() {
        String content = getString(R.string.synchronize_translation_off_translation_not_work);
        DialogBuilder.getInstance().show(this, null, content, getString(R.string.cancel), 0,
                getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int index) {
                        if (index == 1) {
                            syncSettingPending = true;
                            Intent intent = new Intent(TranslationPenActivity.this, NewMessageSetActivity.class);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Ends the session when the trial runs out. It stops the engine without exiting, restores the
     * title bar, hides the call languages and shows the free-trial panel with endTime 0.
     */
    private void onTrialTimeUp() {
        stopTranslation();
        backImageView.setVisibility(View.VISIBLE);
        rightImageView.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        connectLangLL.setVisibility(View.GONE);
        resetMicScale();
        showFreeTrialLayout(0);
    }

    /**
     * Formats recordSeconds as mm:ss with zero padding, e.g. 605 gives 10:05 and 65 gives 01:05.
     */
    private void refreshTrialTimeText() {
        int total = recordSeconds;
        int minutes = total / 60;
        int seconds = total - minutes * 60;
        String prefix;
        if (minutes < 10) {
            prefix = "0" + minutes + ":";
        } else {
            prefix = minutes + ":";
        }
        String timeStr = seconds < 10 ? prefix + "0" + seconds : prefix + seconds;
        trialTimeBuyTV.setText(timeStr);
    }

    /**
     * Makes the countdown visible if needed, then refreshes its text.
     */
    private void showTrialTime() {
        if (trialTimeBuyTV.getVisibility() != View.VISIBLE) {
            trialTimeBuyTV.setVisibility(View.VISIBLE);
        }
        refreshTrialTimeText();
    }

    /**
     * Tag 1 marks the loop as running, so a second call returns early. removeCallbacks leaves only
     * one pending pass.
     */
    private void startLoadingProgress() {
        if (((Integer) roundProgressBar.getTag()).intValue() == 1) {
            return;
        }
        roundProgressBar.setTag(1);
        roundProgressBar.setProgress(0.0F);
        roundProgressBar.setProgress(1.0F);
        uiHandler.removeCallbacks(roundProgressRunnable);
        uiHandler.postDelayed(roundProgressRunnable, roundProgressBar.getAnimateDuration());
    }

    /**
     * Scales the mic background to 1.4 plus volume divided by 50 over 100 ms, e.g. volume 30 gives
     * 2.0. Each animation starts from the current scale, so the pulse follows the volume smoothly.
     */
    private void animateMicScale(double volume) {
        float scale = (float) (volume / 50.0) + 1.4F;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(micBgImageView, "scaleX", micBgImageView.getScaleX(), scale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(micBgImageView, "scaleY", micBgImageView.getScaleY(), scale);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(100L);
        set.start();
    }

    /**
     * Clearing first leaves a single pending tick, so repeated starts do not speed up the clock.
     */
    private void startRecordTimer() {
        stopRecordTimer();
        uiHandler.postDelayed(recordTimerRunnable, 1000L);
    }

    /**
     * Needs the server settings from fetchSpeechConfig, since Init reads the keys, regions and
     * proxy set there. Init runs on every start with the current languages. The microphone path
     * records and calls Start. The file path clears old lines, translates the stored recording and
     * shows the ring.
     */
    private void startTranslation() {
        initTranslation();
        translation.SetAudioSource(MediaRecorder.AudioSource.MIC);
        translation.Init(LocaleResources.normalizeLocale(fromLang), LocaleResources.normalizeLocale(toLang),
                gregionKey, regionKey, region, speechRegion, false);
        translation.SetProxy(proxyServer, proxyPort, proxyUser, proxyPwd);
        if (recordEntity == null) {
            translation.SetIsRecord(true);
            // A failed microphone start shows a dialog and re-enables startBtn, then returns
            // before the timer and the call view.
            if (!translation.Start()) {
                DialogBuilder.getInstance().show(this, null,
                        getString(R.string.microphone_cannot_translation), null, 0,
                        getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int index) {
                            }
                        });
                startBtn.setEnabled(true);
                return;
            }
        } else {
            // Clearing old lines means a second pass over the file does not duplicate them.
            if (adapter.items.size() > 0) {
                adapter.clearMessages();
            }
            File file = new File(APP.getInstance().getCacheFolder(), recordEntity.audioFileName);
            translation.translationFile(file.getAbsolutePath());
            translationProgressBar.setVisibility(View.VISIBLE);
            micLL.setVisibility(View.GONE);
            fromLangTranslatingTV.setText(R.string.translating);
            startTranslatingProgress();
        }
        // The timer also starts here, so the clock runs even before the engine's start callback.
        startRecordTimer();
        translating = true;
        // The first success swaps the picker for the call view and re-enables startBtn.
        if (firstStart) {
            firstStart = false;
            disconnectView.setVisibility(View.GONE);
            backImageView.setVisibility(View.GONE);
            rightImageView.setVisibility(View.GONE);
            middleTextView.setVisibility(View.GONE);
            connectView.setVisibility(View.VISIBLE);
            connectLangLL.setVisibility(View.VISIBLE);
            updateSpeakLangViews();
            // The session started here uses the same sessionId that submitExitBtn ends.
            APP.getInstance().startSession("0", sessionId, "", 3);
            startBtn.setEnabled(true);
        }
    }

    /**
     * Tag 1 marks the loop as running, so a second call returns early; removeCallbacks leaves only
     * one pending pass.
     */
    private void startTranslatingProgress() {
        if (((Integer) translationProgressBar.getTag()).intValue() == 1) {
            return;
        }
        translationProgressBar.setTag(1);
        translationProgressBar.setProgress(0.0F);
        translationProgressBar.setProgress(1.0F);
        uiHandler.removeCallbacks(translatingRunnable);
        uiHandler.postDelayed(translatingRunnable, translationProgressBar.getAnimateDuration());
    }

    /**
     * Only clears the tag. The pending pass sees 0 and stops, so the ring finishes its current
     * sweep.
     */
    private void stopLoadingProgress() {
        roundProgressBar.setTag(0);
    }

    /**
     * Returns the pulse background to its resting size.
     */
    private void resetMicScale() {
        micBgImageView.setScaleX(1.0F);
        micBgImageView.setScaleY(1.0F);
    }

    /**
     * Removes a pending tick; a tick already running still reposts itself.
     */
    private void stopRecordTimer() {
        uiHandler.removeCallbacks(recordTimerRunnable);
    }

    /**
     * Only clears the tag, ending the loop at its next pass.
     */
    private void stopTranslatingProgress() {
        translationProgressBar.setTag(0);
    }

    /**
     * Uploads the HTML file in the "uploadedFile" field. Whatever the result, the local copy is
     * deleted and loading hidden. On code 2000 with a data object, a dialog offers to copy a share
     * text built from the pen name, the current time and the returned url.
     */
    private void uploadRecordAndShare(String cacheName, String fileName, String filePath) {
        String uploadUrl = ApiUrls.getChatFileUploadUrl() + "return=url&m=chat_file";
        RequestManager.getInstance().submitTask(
                new UploadTask(this, cacheName, filePath, uploadUrl, "uploadedFile", fileName) {
                }, new UploadListener() {
                    @Override
                    public void onProgress(Object what, String url, long total, long progress) {
                    }

                    @Override
                    public void onFailure(Object what, String key, String errorMsg) {
                        if (what instanceof TranslationPenActivity) {
                            FileUtils2.deleteFile(filePath);
                            ((TranslationPenActivity) what).hideLoading();
                        }
                    }

                    @Override
                    public void onSuccess(Object what, String key, String result, String extra) {
                        if (what instanceof TranslationPenActivity) {
                            FileUtils2.deleteFile(filePath);
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            activity.hideLoading();
                            try {
                                JsonBuilder json = new JsonBuilder(result);
                                if (json.getInt("code") == 2000) {
                                    JsonBuilder data = json.getJsonObject("data");
                                    if (data != null) {
                                        String link = data.getString("url");
                                        String timeStr = new SimpleDateFormat(
                                                activity.getString(R.string.year_month_day_hour_minute_second))
                                                .format(new Date(ScreenUtils.getCurrentTimeSeconds() * 1000L));
                                        String content = activity.getString(R.string.translation_pen_share);
                                        String shareText = MessageFormat.format(content,
                                                getString(R.string.translation_pen), timeStr, link);
                                        DialogBuilder.getInstance().show(TranslationPenActivity.this, null,
                                                getString(R.string.download_link_generated), null, 0,
                                                getString(R.string.copy_link), 0,
                                                new DialogBuilder.DialogListener() {
                                                    @Override
                                                    public void onClick(int index) {
                                                        if (index == 1) {
                                                            TextUtil.copy(TranslationPenActivity.this, shareText);
                                                            ToastUtils.show(TranslationPenActivity.this,
                                                                    R.string.copy_success);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
    }

    /**
     * Opens the purchase web page. 184 is also the minor code that intEventBus treats as a
     * purchase event.
     */
    private void openVipPage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
        intent.putExtra("is_buy_vip", true);
        intent.putExtra("vip_event_code", 184);
        startActivity(intent);
    }

    /**
     * Asks for full, non-delayed focus, with the listener running on uiHandler. If granted,
     * translation starts now. If it fails, a dialog whose button leaves the page is shown. If
     * delayed, the flag is set and the gain callback starts translation later. With no audio
     * manager, it only re-enables startBtn.
     */
    private void requestAudioFocusAndStart() {
        if (audioManager == null) {
            startBtn.setEnabled(true);
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(audioFocusChangeListener, uiHandler)
                .build();
        int result = audioManager.requestAudioFocus(audioFocusRequest);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            audioFocusDelayed = false;
            startBtn.setEnabled(true);
            DialogBuilder.getInstance().show(this, null,
                    getString(R.string.microphone_cannot_translation), null, 0,
                    getString(R.string.confirm), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int index) {
                            backImageView.performClick();
                        }
                    });
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusDelayed = false;
            translationPending = false;
            startTranslation();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            audioFocusDelayed = true;
        }
    }

    /**
     * Restarts the 3 s wait, so repeated down events keep pushing the warning back.
     */
    private void scheduleNetworkCheck() {
        uiHandler.removeCallbacks(networkCheckRunnable);
        uiHandler.postDelayed(networkCheckRunnable, 3000L);
    }

    /**
     * Runs the warning check at once, replacing any queued run.
     */
    private void postNetworkUnstable() {
        uiHandler.removeCallbacks(networkUnstableRunnable);
        uiHandler.post(networkUnstableRunnable);
    }

    /**
     * Network is back: this restarts the 5 s window, cancels a pending check and clears the alert.
     */
    private void clearNetworkCheck() {
        lastAudioSeconds = ScreenUtils.getCurrentTimeSeconds();
        uiHandler.removeCallbacks(networkCheckRunnable);
        alertTV.setText("");
    }

    /**
     * Same reset for the engine-error warning, done whenever a line is displayed.
     */
    private void clearNetworkUnstable() {
        lastAudioSeconds = ScreenUtils.getCurrentTimeSeconds();
        uiHandler.removeCallbacks(networkUnstableRunnable);
        alertTV.setText("");
    }

    /**
     * Gate for every start path: microphone first, then, below API 33, both storage permissions.
     * For a missing permission it asks and returns, and onRequestPermissionsResult calls it again.
     * With everything granted it starts the sync service and fetches the speech config, which goes
     * on to the VIP check.
     */
    private void checkPermissionsAndStart() {
        initAudioManager();

        final int version = Build.VERSION.SDK_INT;
        // The microphone is checked first; storage is only examined once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The first time, an explanation dialog comes before the system request, and a stored
            // flag remembers that it was shown. Later checks go straight to the request, and
            // cancelling leaves the page.
            if (!APP.setCurrentActivity.isRequestAudioPermission()) {
                DialogBuilder.getInstance().show(TranslationPenActivity.this,
                        getString(R.string.apply_microphone_permission),
                        getString(R.string.apply_microphone_permission_content),
                        getString(R.string.cancel), 0,
                        getString(R.string.continues), 0,
                        new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int index) {
                                if (index == 1) {
                                    APP.setCurrentActivity.setRequestAudioPermission(true);
                                    ActivityCompat.requestPermissions(TranslationPenActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            ScreenUtils.CODE_1002);
                                } else {
                                    backImageView.performClick();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        ScreenUtils.CODE_1002);
            }
            return;
        }

        // Storage is only requested below API 33, and both read and write must be granted.
        if (version < Build.VERSION_CODES.TIRAMISU
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                DialogBuilder.getInstance().show(TranslationPenActivity.this,
                        getString(R.string.apply_storage_permission),
                        getString(R.string.apply_storage_permission_content),
                        getString(R.string.cancel), 0,
                        getString(R.string.continues), 0,
                        new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int index) {
                                if (index == 1) {
                                    APP.setCurrentActivity.setRequestStoragePermission(true);
                                    ActivityCompat.requestPermissions(TranslationPenActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            ScreenUtils.CODE_1000);
                                } else {
                                    backImageView.performClick();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        ScreenUtils.CODE_1000);
            }
            return;
        }

        // The sync service starts before the config request, whatever the server answers.
        startSyncService();
        fetchSpeechConfig();
    }

    /**
     * A stored VIP expiry still in the future shows the pickers at once; otherwise the server
     * decides.
     */
    private void checkFreeTrialOrStart() {
        if (APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            showLangLayout();
        } else {
            fetchConversationVip();
        }
    }

    /**
     * Stops the timer and the engine, gives audio focus back and clears both flags. When exiting
     * with an engine, the exit continues in its release callback; without one, it continues here.
     */
    private void stopTranslation() {
        stopRecordTimer();
        if (translation != null) {
            translation.Stop(exiting);
        }
        releaseAudioFocus();

        translationPending = false;
        translating = false;
        if (exiting && translation == null) {
            // 没有识别实例时直接触发退出处理，否则在 release 回调里触发
            uiHandler.sendEmptyMessage(CHECK_HANG_UP);
        }
    }

    /**
     * Handles CHECK_HANG_UP and is ignored unless exiting. If the call view never appeared there
     * is nothing to keep, so the page closes through deleteSuccessBtn; otherwise the exit prompt
     * gives way to the save or delete panel.
     */
    private void handleExit() {
        if (exiting) {
            stopRecordTimer();
            APP.inCallScreen = false;

            if (connectView.getVisibility() != View.VISIBLE) {
                deleteSuccessBtn.performClick();
                return;
            }
            exitLL.setVisibility(View.GONE);
            deleteLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a FreeTrialConversationRequest carrying the interval. Only the response code is read:
     * 2000 or either stop code ends it, and anything else retries at once while attempts remain,
     * e.g. 3 allows three requests.
     */
    private void retryFetchVip(int remain, int interval) {
        if (remain <= 0) {
            return;
        }
        FreeTrialConversationRequest request = new FreeTrialConversationRequest(interval);
        RequestManager.getInstance().submitTarget(requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object what, ApiResponse response, boolean fromCache, String url) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }

                            FreeTrialConversationRequest rsp = (FreeTrialConversationRequest) response;
                            if (rsp != null && rsp.code == 2000) {
                                return;
                            }

                            if (rsp != null && (rsp.code == 2007 || rsp.code == 2001)) {
                                return;
                            }

                            activity.retryFetchVip(remain - 1, interval);
                        }
                    }

                    @Override
                    public void onProgress(Object what, long current, long total, String url) {

                    }

                    @Override
                    public void onFailure(Object what, boolean fromCache, String url, String errorMsg) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.retryFetchVip(remain - 1, interval);
                        }
                    }
                });
    }

    /**
     * Hides the countdown; the timer shows it again at the next tick below one hour while seconds
     * remain.
     */
    private void hideTrialTime() {
        trialTimeBuyTV.setVisibility(View.GONE);
    }

    /**
     * Gets the audio service once; later calls keep the first instance.
     */
    private void initAudioManager() {
        if (audioManager != null) {
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Any MessageEvent forces the confirmed exit as if submitExitBtn were tapped. That tap does
     * nothing if an exit is already running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent msgEvent) {
        if (msgEvent == null) {
            return;
        }

        if (submitExitBtn != null) {
            submitExitBtn.performClick();
        }
    }

    /**
     * Saves and shows a picked language. Type 4002 goes to the target and any other type to the
     * source. Events with no name, or arriving after destruction, are ignored.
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

        if (item.type == 4002) {
            APP.getCurrentActivity.setToLang(lang);
            showToLang(lang);
        } else {
            APP.getCurrentActivity.setFromLang(lang);
            showFromLang(lang);
        }
    }

    /**
     * Dispatches PacketType events by minor code. 210 is ignored and 205 reruns the permission
     * gate. 235 with major 0 opens the record list, 184 with major 1 is handled as a purchase, and
     * 154 carries network state unless a recording is loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType msgEvent) {
        if (msgEvent == null) {
            return;
        }

        if (msgEvent.minor == 210) {
            return;
        }

        if (msgEvent.minor == 205) {
            checkPermissionsAndStart();
            return;
        }

        // 记录
        if (msgEvent.minor == 235) {
            if (msgEvent.major == 0) {
                Intent intent = new Intent(this, TranslationRecordActivity.class);
                intent.putExtra("type_id", 5);
                startActivity(intent);
            }
            return;
        }

        // vip
        if (msgEvent.minor == 184) {
            // A purchase grants a local VIP window of now plus 600 s and zeroes the trial. It
            // leaves the free-trial panel, restarts only if the countdown was showing, and hides
            // the countdown.
            if (msgEvent.major == 1) {
                recordSeconds = 0;
                APP.pendingState = 1;

                APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                showLangLayout();
                if (freeTrialLL != null && freeTrialLL.getVisibility() == View.VISIBLE) {
                    freeTrialLL.setVisibility(View.GONE);
                    if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                        requestAudioFocusAndStart();
                    }
                }
                if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                    hideTrialTime();
                }
            }
            return;
        }

        // 网络检查
        if (msgEvent.minor == 154) {
            if (recordEntity != null) {
                return;
            }
            // Major 1 clears the pending check and the alert; any other value schedules the
            // delayed warning.
            if (msgEvent.major == 1) {
                clearNetworkCheck();
            } else {
                scheduleNetworkCheck();
            }
        }
    }

    /**
     * Order matters here. The result launcher is registered before the activity starts, and views
     * are found before listeners and languages use them. EventBus is registered before the
     * permission gate, so events from the start flow are received.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }

        setContentView(R.layout.activity_translation_pen);
        View content = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(content, TranslationPenActivity::applyWindowInsets);

        // This page sets the foreground flag false while open and back to true in onDestroy.
        APP.isForeground = false;

        // A bundle under "data" carries the stored recording to translate; without it the
        // microphone is used.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            recordEntity = bundle.getParcelable("data");
        }

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                TranslationPenActivity.this::onLaunchResult);

        initViews();
        bindClickListeners();
        initLanguages();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        checkPermissionsAndStart();
    }

    /**
     * Cancels a running save and resets audio routing to normal. It then stops the sync service,
     * releases focus, closes the engine, clears every uiHandler message and unregisters from
     * EventBus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pendingFuture != null && !pendingFuture.isDone()) {
            pendingFuture.cancel(true);
        }

        if (audioManager != null) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        Intent intent = new Intent(this, SyncTranslationNotificationService.class);
        intent.setAction("ACTION_STOP_SERVICE");
        startService(intent);

        APP.inCallScreen = false;
        APP.isForeground = true;
        // Set so that any listener still reached after destruction follows the exit rules.
        exiting = true;

        // 释放焦点
        releaseAudioFocus();

        if (translation != null) {
            translation.Close();
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * An empty or short result counts as a denial. Any denied permission shows the settings dialog
     * for that request code. When all are granted, the gate reruns and moves on to the next
     * permission or the start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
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

        checkPermissionsAndStart();
    }

    /**
     * Handles returns from other pages: a pending permission check, a pending sync service start,
     * and a translation stopped by a focus loss.
     */
    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        if (permissionPending) {
            permissionPending = false;
            checkPermissionsAndStart();
        }

        if (syncSettingPending) {
            syncSettingPending = false;
            startSyncService();
        }

        // Restarts only when an engine exists, it is not already translating, and a focus loss
        // left a start pending.
        if (!translating && translation != null && translationPending) {
            startTranslation();
        }
    }

    /**
     * Stops volume animations while the page is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * A ProtocolVersion event refetches trial data with three attempts, but only when a free trial
     * is offered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion msgEvent) {
        if (msgEvent == null) {
            return;
        }

        if (freeTrialCount > 0) {
            showLoading(getString(R.string.loading));
            fetchPenInfo(3);
        }
    }

    /**
     * Unlike fetchPenInfo, this has no attempt limit. It repeats after 3 s until the response is
     * 2000, 2007 or 2001, or the page is destroyed; onDestroy removes a pending retry with the
     * rest of uiHandler's callbacks. The loading ring keeps spinning until showLangLayout or
     * showFreeTrialLayout stops it.
     */
    public void fetchSpeechConfig() {
        startLoadingProgress();
        SpeechConfigRequest req = new SpeechConfigRequest("", "", "radio");
        RequestManager.getInstance().submitTarget(requestTag,
                new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object what, ApiResponse response, boolean fromCache, String raw) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }

                            SpeechConfigRequest rsp = (SpeechConfigRequest) response;
                            // Code 2000 copies every setting, pushes them into an existing engine,
                            // then continues to the VIP check.
                            if (rsp != null && rsp.code == 2000) {
                                activity.regionKey = rsp.regionKey;
                                activity.region = rsp.region;
                                activity.gregionKey = rsp.gregionKey;
                                activity.proxyServer = rsp.proxyServer;
                                activity.proxyUser = rsp.proxyUser;
                                activity.proxyPwd = rsp.proxyPwd;
                                activity.proxyPort = rsp.proxyPort;
                                activity.speechRegion = rsp.location;
                                activity.confidence = rsp.confidence;
                                activity.gainFactor = rsp.gainFactor;
                                activity.minConfidence = rsp.minConfidence;
                                activity.likePercent = rsp.likePercent;
                                activity.maxVolume = rsp.maxVolume;
                                activity.minVolume = rsp.minVolume;
                                activity.stopVolume = rsp.stopVolume;
                                activity.recognizingSecond = rsp.recognizingSecond;
                                activity.pauseSecond = rsp.pauseSecond;
                                activity.handPauseSecond = rsp.handPauseSecond;
                                activity.pauseMaxSecond = rsp.pauseMaxSecond;
                                activity.ttsTimeout = rsp.ttsTimeout;
                                activity.ttsIndex = rsp.ttsIndex;
                                activity.speechTimeout = rsp.speechTimeout;
                                activity.speechTimeoutVolume = rsp.speechTimeoutVolume;

                                activity.applyTranslationConfig();
                                checkFreeTrialOrStart();
                                return;
                            }

                            // These two codes end the loop without a retry.
                            if (rsp != null && (rsp.code == 2007 || rsp.code == 2001)) {
                                return;
                            }

                            activity.uiHandler.postDelayed(() -> activity.fetchSpeechConfig(), 3000);
                        }
                    }

                    @Override
                    public void onProgress(Object what, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object what, boolean fromCache, String msg, String url) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.uiHandler.postDelayed(() -> activity.fetchSpeechConfig(), 3000);
                        }
                    }
                });
    }

    /**
     * Fetches VIP status and trial time, retrying at once with no delay or limit until code 2000,
     * a stop code or destruction. It then shows the pickers for VIP or remaining trial time, and
     * the free-trial panel otherwise.
     */
    public void fetchConversationVip() {
        ConversationTranslationVipRequest request = new ConversationTranslationVipRequest();
        RequestManager.getInstance().submitTarget(requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object what, ApiResponse response, boolean fromCache, String url) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }

                            ConversationTranslationVipRequest rsp = (ConversationTranslationVipRequest) response;
                            if (rsp != null && rsp.code == 2000) {
                                int endTime = rsp.isVip;
                                // A negative isVip is stored as -1. A positive one becomes a local
                                // window of now plus 600 s rather than the server value.
                                if (endTime < 0) {
                                    endTime = -1;
                                }
                                // 会话剩余时长
                                recordSeconds = rsp.trialTime;
                                freeTrialTitle = rsp.freeTitle;
                                // 免费次数
                                freeTrialCount = rsp.isFree;
                                if (endTime > 0) {
                                    APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                                    APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                                } else {
                                    APP.getCurrentActivity.setVipExpireTime(endTime);
                                    APP.getCurrentActivity.setTrialEndTime(endTime);
                                }
                                // Example: isVip 0 with trialTime 120 shows the pickers, and the
                                // timer then counts 120 down; with trialTime 0 the free-trial
                                // panel appears.
                                if (endTime > 0) {
                                    activity.showLangLayout();
                                } else if (recordSeconds > 0) {
                                    activity.showLangLayout();
                                } else {
                                    activity.showFreeTrialLayout(endTime);
                                }
                                return;
                            }

                            if (rsp != null && (rsp.code == 2007 || rsp.code == 2001)) {
                                return;
                            }
                            // Unexpected codes retry immediately.
                            activity.fetchConversationVip();
                        }
                    }

                    @Override
                    public void onProgress(Object what, long current, long total, String url) {

                    }

                    @Override
                    public void onFailure(Object what, boolean fromCache, String url, String errorMsg) {
                        if (what instanceof TranslationPenActivity) {
                            TranslationPenActivity activity = (TranslationPenActivity) what;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }

                            activity.fetchConversationVip();
                        }
                    }
                });
    }

    /**
     * Holds the conversation lines, in arrival order, with a single row layout.
     */
    public class MessageAdapter extends RecyclerView.Adapter {
        public final int viewType;
        public ArrayList<TranslationItem> items;
        public Context context;
        public LayoutInflater inflater;

        public MessageAdapter(Context context) {
            this.viewType = 0;
            this.items = new ArrayList<>();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Appends a batch and redraws the whole list.
         */
        public void addItems(ArrayList<TranslationItem> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Searches from the newest line for an unfinished one of the same direction and overwrites
         * its texts and final flag; if none is found, the item is appended. So interim updates
         * refresh the grey line and a final result turns it black. The existing line keeps its
         * language fields.
         */
        public void updateOrAddMessage(TranslationItem newItem) {
            for (int i = items.size() - 1; i >= 0; i--) {
                TranslationItem item = items.get(i);
                if (!item.isFinal && item.direction == newItem.direction) {
                    item.content = newItem.content;
                    item.translation = newItem.translation;
                    item.isFinal = newItem.isFinal;

                    notifyItemChanged(i);
                    return;
                }
            }
            items.add(newItem);
            notifyItemInserted(items.size() - 1);
        }

        /**
         * Used before translating a loaded recording again.
         */
        public void clearMessages() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Drops the newest unfinished line of the item's direction, which happens when a final
         * result arrives empty. Nothing happens if no such line is open.
         */
        public void removeMessage(TranslationItem item) {
            for (int i = items.size() - 1; i >= 0; i--) {
                TranslationItem tmp = items.get(i);
                if (!tmp.isFinal && tmp.direction == item.direction) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }

        /**
         * Each row is a MessageViewHolder created by onCreateViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MessageViewHolder) holder).bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_pen_msg, parent, false);
            return new MessageViewHolder(view);
        }

        /**
         * Keeps the bound item and the two text views of one row.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {
            public TranslationItem current;
            public ASWTextView contentTV;
            public ASWTextView translationTV;

            public MessageViewHolder(View view) {
                super(view);
                this.contentTV = view.findViewById(R.id.contentTV);
                this.translationTV = view.findViewById(R.id.translationTV);
            }

            /**
             * Hides the translation row when it is empty, and greys both texts until the line is
             * final, using the outer page's colors.
             */
            public void bind(TranslationItem item) {
                this.current = item;

                contentTV.setText(item.content);
                if (TextUtils.isEmpty(item.translation)) {
                    translationTV.setVisibility(View.GONE);
                } else {
                    translationTV.setText(item.translation);
                    translationTV.setVisibility(View.VISIBLE);
                }

                if (item.isFinal) {
                    contentTV.setTextColor(textColor);
                    translationTV.setTextColor(textColor);
                } else {
                    contentTV.setTextColor(grayColor);
                    translationTV.setTextColor(grayColor);
                }
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a closed page alive. Messages
     * that arrive after the page is collected are dropped.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<TranslationPenActivity> activityRef;

        public UiHandler(TranslationPenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on the main looper, so adapter changes and exit handling happen there.
         */
        @Override
        public void handleMessage(Message msg) {
            TranslationPenActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == CHECK_HANG_UP) {
                    activity.handleExit();
                } else if (msg.what == DISPLAY_TRANSLATION) {
                    TranslationItem item = (TranslationItem) msg.obj;
                    if (item == null) {
                        return;
                    }
                    // Any displayed result counts as network activity: it restarts the warning
                    // window and clears the alert.
                    activity.clearNetworkUnstable();
                    // A final result missing either text removes the open grey line instead of
                    // turning it black.
                    if (item.isFinal && (TextUtils.isEmpty(item.content) ||
                            TextUtils.isEmpty(item.translation))) {
                        if (activity.adapter != null) {
                            activity.adapter.removeMessage(item);
                            activity.scrollToBottom();
                        }
                        return;
                    }

                    if (activity.adapter != null) {
                        activity.adapter.updateOrAddMessage(item);
                        activity.scrollToBottom();
                    }
                }
            }
        }
    }

    /**
     * The pen's save button. A click hides the button, shows progress, then creates or restores a
     * record on the thread pool, and saveRecords writes the messages under its id.
     */
    public static class TranslateClickListener implements View.OnClickListener {
        public final TranslationPenActivity activity;

        public TranslateClickListener(final TranslationPenActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the pool thread. It creates a record with the recording name, or an empty text,
         * plus both languages, type 5 and the current time. A negative id sends
         * ShowFallbackRunnable to the main thread instead of saving.
         */
        public final void createRecord() {
            if (this.activity.isActivityDestroyed()) {
                return;
            }
            String originText = "";
            if (!TextUtils.isEmpty(this.activity.audioFileName)) {
                originText = this.activity.audioFileName;
            }
            int now = ScreenUtils.getCurrentTimeSeconds();
            long id = this.activity.chatDao.saveTranslation(originText,
                    this.activity.fromLang,
                    this.activity.toLang, 5, now);
            if (id < 0) {
                this.activity.runOnUiThread(new ShowFallbackRunnable(this));
                return;
            }
            this.activity.saveRecords(id);
        }

        /**
         * Reuses the current record's id while it is still stored, replacing its messages;
         * a record deleted meanwhile is created anew.
         */
        public final void restoreRecord() {
            if (this.activity.isActivityDestroyed()) {
                return;
            }
            // recordEntity is non-null here because onClick picks this path only when a recording
            // is loaded.
            if (this.activity.chatDao.hasTranslation(this.activity.recordEntity.id)) {
                this.activity.chatDao.deleteTranslationMsgs(this.activity.recordEntity.id);
                this.activity.saveRecords(this.activity.recordEntity.id);
                return;
            }
            createRecord();
        }

        @Override
        public void onClick(View v) {
            this.activity.deleteLL.setVisibility(View.GONE);
            this.activity.savingLL.setVisibility(View.VISIBLE);
            // Without messages, the success view replaces the progress view and no task starts,
            // unless record mode has a recording to keep in a new record.
            if (this.activity.adapter.items.isEmpty()
                    && (!this.activity.recordMode || TextUtils.isEmpty(this.activity.audioFileName))) {
                // As in saveRecords, a real-time mode recording is not kept.
                if (!TextUtils.isEmpty(this.activity.audioFileName)) {
                    FileUtils2.deleteFile(new File(APP.getInstance().getCacheFolder(), this.activity.audioFileName));
                }
                this.activity.savingLL.setVisibility(View.GONE);
                this.activity.saveSuccessLL.setVisibility(View.VISIBLE);
            } else if (this.activity.recordEntity == null) {
                // A new conversation creates a record. An unfinished earlier save is cancelled
                // first, so the latest click does the writing.
                if (this.activity.pendingFuture != null
                        && !this.activity.pendingFuture.isDone()) {
                    this.activity.pendingFuture.cancel(true);
                }
                this.activity.pendingFuture =
                        APP.threadPool.submit(() -> TranslateClickListener.this.createRecord());
            } else {
                // A loaded recording updates its own record, with the same cancellation of an
                // unfinished earlier save.
                if (this.activity.pendingFuture != null
                        && !this.activity.pendingFuture.isDone()) {
                    this.activity.pendingFuture.cancel(true);
                }
                this.activity.pendingFuture =
                        APP.threadPool.submit(() -> TranslateClickListener.this.restoreRecord());
            }
        }
    }
}

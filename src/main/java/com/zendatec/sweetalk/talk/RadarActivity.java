/*
 * Runs a video call screen that asks the server for a peer, joins the call through
 * CallTranslation, shows live translated speech in a list and, after each call, waits and starts
 * looking for the next peer. Control starts in onCreate with checkCallBalance, which picks the
 * language panel or the free-trial panel. The start button leads to loadCallInfo (engine
 * settings), then initCallTranslation and resetCallState, then checkPermissionsAndStart,
 * requestCallStart and enterCallView. Engine callbacks are posted onto uiHandler and drive
 * onCallConnected and endCall, and endCall schedules resetCallState again, which closes the loop.
 * Trial end time lives in APP statics, and EventBus subscribers deliver peer messages, language
 * choices, purchase results and account shutdown.
 */
package com.zendatec.sweetalk.talk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.CallTranslation;
import com.alvotor.translation.CallTranslationListener;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.PushServiceConnector;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;

import app.country.LocaleResources;
import app.config.ApiUrls;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;
import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.chat.FreeTrialRadarRequest;
import app.chat.ChatAdapter;
import app.chat.ChatMessage;
import app.chat.ChatMsgFormatter;
import app.chat.DeleteRadarChatRequest;
import app.chat.RadarChatRequest;
import app.chat.SpeechConfigRequest;
import app.chat.TranslationVipRequest;
import app.moments2.ApplyFriendRequest;
import app.moments2.FriendStatusRequest;
import app.popup.DialogBuilder;
import userprofile.ChatMessageBox;
import userprofile.PacketType;
import userprofile.ProfileItem;

import app.callback.RequestCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Holds the call state in public fields shared by the request callbacks, the posted runnables, the
 * engine listener and the EventBus subscribers, so any change to a field's meaning must be checked
 * against all four.
 */
public class RadarActivity extends BaseActivity {
    public ASWImageView backView;
    public View startButton;
    public View freeButton;
    public View vipButton;
    public View addFriendButton;
    public View langLayout;
    public MaskImageView langIconView;
    public ASWTextView langNameView;
    public ASWImageView langSelectView;
    public ASWTextView freeTrialTextView;
    public View toUserLayout;
    public RecyclerView messageList;
    public ChatAdapter messageAdapter;
    public LinearLayoutManager layoutManager;
    public RelativeLayout videoCallLayout;
    public FrameLayout remoteVideoLayout;
    public LinearLayout switchCameraLayout;
    public ASWTextView switchCameraView;
    public ASWImageView switchCameraIconView;
    public FrameLayout localVideoLayout;
    public RoundedImageView avatarView;
    public RoundedImageView toAvatarView;
    public ASWTextView toNameView;
    public ASWTextView statusView;
    public ASWTextView timeView;
    public View scanView;
    public LinearLayout hangupLayout;
    public ASWTextView hangupView;
    public ASWImageView hangupIconView;
    public LinearLayout speakerLayout;
    public ASWTextView switchSpeakerView;
    public ASWImageView speakerIconView;
    public View circleView;
    public LinearLayout bottomLayout;
    public View freeTrialLayout;
    /**
     * Registered in onCreate and used only to open the system app-details settings page; its
     * result comes back through onSettingsResult.
     */
    public ActivityResultLauncher<Intent> permissionLauncher;
    /**
     * Set just before the settings page is launched, so onSettingsResult re-checks permissions
     * only for a return from that page and then clears the flag.
     */
    public boolean returnFromSettings = false;
    public CallTranslation callTranslation;
    /**
     * maxVolume through volumeLevel are starting values that loadCallInfo overwrites from the
     * server config on a 2000 response; initCallTranslation passes the volume, confidence,
     * like-percent and timing ones to the engine.
     */
    public int maxVolume = 55;
    public int minVolume = 40;
    public int stopVolume = 50;
    public double recognizingSeconds = 1.5;
    public double speakPauseSeconds = 1.5;
    public double speakPauseMaxSeconds = 3.0;
    public double confidence = 0.5;
    public int gainVolumeFactor = 0;
    /**
     * Threshold for marking a recognised phrase as low confidence; for example 0.55 is below 0.6,
     * so that phrase is shown but not sent to the peer.
     */
    public double finalConfidence = 0.6;
    public double likePercent = 0.8;
    public int ringCount = 5;
    public int volumeLevel = 50;
    public int callMinutesLimit = 10;
    /**
     * Taken from the balance response's isFree when the user has no time left, and decides whether
     * showFreeTrialPanel offers the share-for-free button.
     */
    public int freeTrialCount = 0;
    /**
     * Taken from the balance response's trialTime; callTimerTask counts it down once a second, and
     * while it is above zero resetCallState goes on to the permission check instead of the
     * free-trial panel.
     */
    public int remainingCount = 0;
    public int freeMinutes;
    public String vipMessage;
    public int maxCallSeconds = 0;
    public String callChannel;
    public String callKey;
    public int callType;
    public String callToken;
    /**
     * Makes endCall run once per call; resetCallState and the purchase event clear it again.
     */
    public boolean callEnded = false;
    public String callAccount;
    /**
     * Set by the first remote audio or video callback; firstLocalVideoDecoded then shrinks the
     * local preview into the corner instead of leaving it full-screen.
     */
    public boolean remoteStarted = false;
    /**
     * Message ids already handled by imLocalTTSEventBus, so a repeated delivery of the same
     * message is ignored.
     */
    public HashMap<String, Boolean> handledMessageIds = new HashMap<>();
    public String rtcAppId;
    public String rtcUser;
    public String rtcToken;
    public String serviceKey;
    public String serviceToken;
    public int serviceId;
    public String coverUrl;
    public String shareUrl;
    public String backgroundUrl;
    /**
     * Milliseconds-since-epoch string made fresh by resetCallState for each attempt; it is sent
     * with RadarChatRequest and compared against incoming close markers.
     */
    public String sessionId;
    public String roomId;
    public String avatarUrl;
    public String targetLanguage;
    public String sourceLanguage;
    /**
     * Time of the last interim phrase accepted by translating, used to drop interim updates that
     * arrive within 500 ms of it.
     */
    public long lastTranslateTime = 0L;
    public long myNumericId = 0L;
    public String myUserId;
    public String myName = "";
    public long peerId;
    public String peerName;
    /**
     * Seconds left to wait for the peer before waitingDotsTask hangs up; resetCallState puts it
     * back to 30.
     */
    public int waitSeconds = 30;
    public int dotIndex = 0;
    public boolean inCall = false;
    /**
     * Created while the activity is built on the main thread, so everything posted to it runs
     * there; it holds the activity only weakly, and onBackAction and onDestroy empty its queue.
     */
    public WeakHandler uiHandler = new WeakHandler(this);
    public PushServiceConnector callManager;
    /**
     * Set by accountDisableEventBus so that endCall leaves the screen instead of scheduling
     * another match.
     */
    public boolean accountDisabled = false;
    /**
     * Set when the user presses start; a later purchase event then restarts the call loop directly
     * instead of showing the language panel again.
     */
    public boolean autoRestart = false;
    public int elapsedSeconds;
    /**
     * Stops requestCallStart from sending a second request while one is in flight or a retry is
     * pending; cleared on success, on codes 2007 and 2001, or by retryCallTask.
     */
    public boolean connecting = false;
    /**
     * False until resetCallState first runs, then passed to InitCall for every later call.
     */
    public boolean autoCall = false;

    @Override
    public void onBackAction() {
        // Removing every pending callback and message stops retries, the wait countdown, the call
        // timer and the delayed reset from firing after the screen finishes.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Tells the server the radar chat is over; the outcome is not checked.
        reportCallEnd();
        finish();
        // On older SDKs the exit transition is set here, while on UPSIDE_DOWN_CAKE and later
        // onCreate registers it with overrideActivityTransition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    public final void requestAddFriend() {
        // Disabled while the request is in flight so repeat taps do not send duplicate friend
        // requests; a failure enables it again, a 2000 response hides it, and any other code
        // leaves it disabled.
        addFriendButton.setEnabled(false);
        ApplyFriendRequest applyFriendRequest = new ApplyFriendRequest("" + peerId, "", "radar");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, applyFriendRequest)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean fromCache, String error, String url) {
                // The handler argument is the activity passed to TextRequestBuilder; responses
                // that reach a destroyed screen are dropped before any view is touched.
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.addFriendButton.setEnabled(true);
                }

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean fromCache, String raw) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    ApiResponse result = (ApplyFriendRequest) response;
                    if (result != null && result.code == 2000) {
                        activity.addFriendButton.setEnabled(true);
                        activity.addFriendButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public final void reportCallEnd() {
        // Sends a DeleteRadarChatRequest and ignores progress, failure and success alike.
        DeleteRadarChatRequest request = new DeleteRadarChatRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean fromCache, String error, String url) {

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean fromCache, String raw) {

            }
        });
    }

    private void openVipPage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // from=call is appended straight onto the result of getVipUrl, with no separator added
        // here.
        intent.putExtra("url", (ApiUrls.getVipUrl()) + "from=call");
        intent.putExtra("is_buy_vip", true);
        // 194 is the same value that intEventBus matches as the event's minor code.
        intent.putExtra("vip_event_code", 194);
        startActivity(intent);
    }

    public void loadCallInfo() {
        // Keeps the radar sweep running while the config loads; startScanAnimation does nothing if
        // it is already showing.
        startScanAnimation();
        SpeechConfigRequest request = new SpeechConfigRequest("", "", "radar");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean fromCache, String error, String url) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // A failed config load is retried every 3 seconds for as long as the screen
                    // lives.
                    activity.uiHandler.postDelayed(() -> activity.loadCallInfo(), 3000);
                }

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean fromCache, String raw) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    SpeechConfigRequest result = (SpeechConfigRequest) response;
                    if (result != null && result.code == 2000) {
                        // Response fields are copied under their own names into the engine and
                        // call fields; the mapping from each response field to its target stays
                        // exactly as written.
                        activity.rtcToken = result.region;
                        activity.rtcAppId = result.gregionKey;
                        activity.rtcUser = result.regionKey;
                        activity.coverUrl = result.proxyServer;
                        activity.shareUrl = result.proxyUser;
                        activity.backgroundUrl = result.proxyPwd;
                        activity.freeMinutes = result.proxyPort;
                        activity.confidence = result.confidence;
                        activity.gainVolumeFactor = result.gainFactor;
                        activity.finalConfidence = result.minConfidence;
                        activity.likePercent = result.likePercent;
                        activity.maxVolume = result.maxVolume;
                        activity.minVolume = result.minVolume;
                        activity.stopVolume = result.stopVolume;
                        activity.recognizingSeconds = result.recognizingSecond;
                        activity.speakPauseSeconds = result.pauseSecond;
                        activity.speakPauseMaxSeconds = result.pauseMaxSecond;
                        activity.callMinutesLimit = result.ttsTimeout;
                        activity.maxCallSeconds = result.ttsIndex;
                        activity.ringCount = result.speechTimeout;
                        activity.volumeLevel = result.speechTimeoutVolume;
                        // The engine has to be configured before resetCallState, because
                        // resetCallState may go straight on through the permission check to
                        // requestCallStart and InitCall.
                        activity.initCallTranslation();
                        resetCallState();
                    } else if (result == null || (result.code != 2007 && result.code != 2001)) {
                        activity.uiHandler.postDelayed(() -> activity.loadCallInfo(), 3000);
                    }

                }
            }
        });
    }

    private void bindClickListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAddFriend();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so that, if the free-trial panel later appears and a purchase event
                // arrives, the call loop restarts on its own.
                autoRestart = true;
                langLayout.setVisibility(View.GONE);
                restartCall();
            }
        });
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free trial is had by sharing the app, as on the other translation screens.
                ShareDataEntity shareData = new ShareDataEntity();
                shareData.title = getString(R.string.share_app_title);
                shareData.description = getString(R.string.share_app_introduction);
                shareData.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
                Intent intent = new Intent(RadarActivity.this, ShareVIPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", shareData);
                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });
        langLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RadarActivity.this, TranslationLanguageActivity.class);
                // The request code 10000 comes back as the type of the ProfileItem that
                // dictionaryEventBus accepts.
                intent.putExtra("code", 10000);
                startActivity(intent);
            }
        });
        switchCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callTranslation exists only after the first successful config load, so the
                // camera and speaker buttons are no-ops before then.
                if (callTranslation != null) {
                    callTranslation.SwitchCamera();
                }
            }
        });
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callTranslation != null) {
                    callTranslation.SwitchSpeaker();
                }
            }
        });
        hangupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls are disabled before endCall so repeat taps do nothing visible;
                // endCall also returns early through callEnded.
                speakerLayout.setEnabled(false);
                switchCameraLayout.setEnabled(false);
                hangupLayout.setEnabled(false);
                inCall = false;
                endCall(R.string.live_chat_end);
            }
        });
    }

    private void bindViews() {
        circleView = findViewById(R.id.circleIV);
        scanView = findViewById(R.id.scanIV);
        addFriendButton = findViewById(R.id.addFriendBtn);
        RelativeLayout.LayoutParams friendParams = (RelativeLayout.LayoutParams) addFriendButton.getLayoutParams();
        // The top controls are pushed below the status bar plus 8 dp, because the layout draws
        // under the system bars.
        friendParams.topMargin = ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(8);
        friendParams.leftMargin = ScreenUtils.dpToPx(16);
        addFriendButton.setLayoutParams(friendParams);
        backView = findViewById(R.id.backImageView);
        RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) backView.getLayoutParams();
        backParams.topMargin = ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(8);
        backParams.leftMargin = ScreenUtils.dpToPx(4);
        backView.setLayoutParams(backParams);
        freeTrialLayout = findViewById(R.id.freeTrialLL);
        RelativeLayout.LayoutParams freeTrialParams = (RelativeLayout.LayoutParams) freeTrialLayout.getLayoutParams();
        freeTrialParams.topMargin = ScreenUtils.dpToPx(48) + ScreenUtils.getStatusBarHeightCompat(this);
        freeTrialParams.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(this);
        freeTrialLayout.setLayoutParams(freeTrialParams);
        freeTrialTextView = findViewById(R.id.freeTrialContentTV);
        freeButton = findViewById(R.id.freeBtn);
        vipButton = findViewById(R.id.vipBtn);
        videoCallLayout = findViewById(R.id.videoCallLL);
        langLayout = findViewById(R.id.langLL);
        RelativeLayout.LayoutParams langParams = (RelativeLayout.LayoutParams) langLayout.getLayoutParams();
        langParams.topMargin = ScreenUtils.dpToPx(48) + ScreenUtils.getStatusBarHeightCompat(this);
        langParams.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(this);
        langLayout.setLayoutParams(langParams);
        langNameView = findViewById(R.id.langTV);
        langIconView = findViewById(R.id.langIV);
        startButton = findViewById(R.id.startBtn);
        langSelectView = findViewById(R.id.langSelectIV);
        // Tints the language drop-down arrow white on a mutated copy, so the shared drawable is
        // left untouched; an IllegalArgumentException from the lookup is ignored and the arrow
        // keeps its own color.
        try {
            int color = ContextCompat.getColor(this, R.color.WhiteColor);
            Drawable langDrawable = langSelectView.getDrawable();
            if (langDrawable != null) {
                Drawable wrapped = DrawableCompat.wrap(langDrawable.mutate());
                DrawableCompat.setTint(wrapped, color);
            }
        } catch (IllegalArgumentException ignored) {
            
        }
        bottomLayout = findViewById(R.id.bottomLL);
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomParams.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(this);
        // The bottom panel is half the screen plus 120 dp tall; for example a 2400 px screen at
        // density 3 gives 1200 + 360 = 1560 px.
        bottomParams.height = APP.getInstance().getScreenHeight() / 2 + ScreenUtils.dpToPx(120);
        bottomLayout.setLayoutParams(bottomParams);
        toUserLayout = findViewById(R.id.toUserLL);
        messageList = findViewById(R.id.recyclerView);
        switchCameraLayout = findViewById(R.id.switchCameraLL);
        switchCameraView = findViewById(R.id.switchCameraTV);
        switchCameraIconView = findViewById(R.id.switchCameraIV);
        remoteVideoLayout = findViewById(R.id.remoteVideoFL);
        localVideoLayout = findViewById(R.id.localVideoFL);
        avatarView = findViewById(R.id.avatarIV);
        toAvatarView = findViewById(R.id.toAvatarIV);
        toNameView = findViewById(R.id.toNameTV);
        statusView = findViewById(R.id.statusTV);
        timeView = findViewById(R.id.timeTV);
        hangupView = findViewById(R.id.hangupTV);
        hangupIconView = findViewById(R.id.hangupIV);
        hangupLayout = findViewById(R.id.hangupLL);
        switchSpeakerView = findViewById(R.id.switchSpeakerTV);
        speakerIconView = findViewById(R.id.switchSpeakerIV);
        speakerLayout = findViewById(R.id.switchSpeakerLL);
    }

    private void onSettingsResult(ActivityResult result) {
        // Only a return from the settings page launched by showPermissionDialog re-runs the
        // permission walk.
        if (returnFromSettings) {
            returnFromSettings = false;
            checkPermissionsAndStart();
        }
    }

    private void refreshAddFriendButton() {
        // Asks the server whether the peer is already a friend and shows the add button only when
        // friendStatus is not 1; a failed request leaves the button as it was.
        FriendStatusRequest friendStatusRequest = new FriendStatusRequest("" + peerId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, friendStatusRequest)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean fromCache, String error, String url) {

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean fromCache, String raw) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    FriendStatusRequest result = (FriendStatusRequest) response;
                    if (result != null && result.code == 2000) {
                        if (result.friendStatus != 1) {
                            activity.addFriendButton.setEnabled(true);
                            activity.addFriendButton.setVisibility(View.VISIBLE);
                        } else {
                            activity.addFriendButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shown after a permission is refused; the second button (index 1) opens this app's settings
     * page, and any other choice leaves the screen. A request code outside the three handled ones
     * shows nothing.
     */
    private void showPermissionDialog(int code) {
        if (code == ScreenUtils.CAMERA_PERMISSION_CODE) {
            String title = getString(R.string.apply_camera_permission);
            String message = getString(R.string.apply_camera_permission_content);
            DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int index) {
                    if (index == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        onBackAction();
                    }
                }
            });
        } else if (code == ScreenUtils.MICROPHONE_PERMISSION_CODE) {
            String title = getString(R.string.apply_microphone_permission);
            String message = getString(R.string.apply_microphone_permission_content);
            DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int index) {
                    if (index == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        onBackAction();
                    }
                }
            });
        } else if (code == ScreenUtils.STORAGE_PERMISSION_CODE) {
            String title = getString(R.string.apply_storage_permission);
            String message = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int index) {
                    if (index == 1) {
                        returnFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        permissionLauncher.launch(intent);
                    } else {
                        onBackAction();
                    }
                }
            });
        }
    }

    /**
     * Handles one missing permission per call, camera first and then the microphone;
     * onRequestPermissionsResult and onSettingsResult call back here, so the permissions are
     * granted one at a time before requestCallStart runs.
     */
    public final void checkPermissionsAndStart() {
        startScanAnimation();
        // A result other than 0 (PERMISSION_GRANTED) means the camera is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            // The explanation dialog appears only until the user first agrees, because the flag
            // kept on APP.setCurrentActivity makes later calls go straight to the system prompt.
            if (APP.setCurrentActivity.isRequestCameraPermission() == false) {
                final String title = getString(R.string.apply_camera_permission);
                final String message = getString(R.string.apply_camera_permission_content);
                DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int index) {
                        if (index == 1) {
                            APP.setCurrentActivity.setRequestCameraPermission(true);
                            ActivityCompat.requestPermissions(RadarActivity.this, new String[]{"android.permission.CAMERA"}, ScreenUtils.CAMERA_PERMISSION_CODE);
                        } else {
                            onBackAction();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, ScreenUtils.CAMERA_PERMISSION_CODE);
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
            // Same flow as the camera branch, using its own flag for the microphone.
            if (APP.setCurrentActivity.isRequestAudioPermission() == false) {
                final String title = getString(R.string.apply_microphone_permission);
                final String message = getString(R.string.apply_microphone_permission_content);
                DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int index) {
                        if (index == 1) {
                            APP.setCurrentActivity.setRequestAudioPermission(true);
                            ActivityCompat.requestPermissions(RadarActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, ScreenUtils.MICROPHONE_PERMISSION_CODE);
                        } else {
                            onBackAction();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, ScreenUtils.MICROPHONE_PERMISSION_CODE);
            }
        } else {
            // Both permissions are held, so the match request can go out.
            requestCallStart();
        }
    }

    public final void restartCall() {
        startScanAnimation();
        loadCallInfo();
    }

    private void startScanAnimation() {
        // The sweep's visibility is the only guard, so repeated calls do not stack animations;
        // hideCallPanels hides it and clears the animation so the next call can start it again.
        if (scanView.getVisibility() == View.VISIBLE) {
            return;
        }
        circleView.setVisibility(View.VISIBLE);
        scanView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.VISIBLE);
        // One full turn about the view's centre every 8 seconds, repeating without end at constant
        // speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(8000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
        scanView.startAnimation(rotateAnimation);
    }

    /**
     * Replaces the sweep with the feature list, nine string resources joined by newlines; the
     * share button appears only when freeTrialCount is above zero.
     */
    private void showFreeTrialPanel(int endTime) {
        hideCallPanels();
        freeTrialLayout.setVisibility(View.VISIBLE);
        String videoTranslation = getString(R.string.video_translation);
        String callTranslation = getString(R.string.call_translation);
        String textSpeechTranslation = getString(R.string.text_speech_translation);
        String dialogueTranslation = getString(R.string.dialogue_translation);
        String cameraTranslation = getString(R.string.smart_camera_translation);
        String earphoneTranslation = getString(R.string.headphone_translation);
        String supportLanguages = getString(R.string.support_languages);
        String accurateFast = getString(R.string.translation_accurate_fast);
        String unlimited = getString(R.string.unlimited_translation);
        freeTrialTextView.setText(videoTranslation + "\n" + callTranslation + "\n" + textSpeechTranslation + "\n" + dialogueTranslation + "\n" + cameraTranslation + "\n" + earphoneTranslation + "\n" + supportLanguages + "\n" + accurateFast + "\n" + unlimited);
        if (freeTrialCount > 0) {
            freeButton.setVisibility(View.VISIBLE);
        } else {
            freeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the radar views and stops the sweep animation.
     */
    private void hideCallPanels() {
        circleView.setVisibility(View.GONE);
        avatarView.setVisibility(View.GONE);
        scanView.setVisibility(View.GONE);
        scanView.clearAnimation();
    }

    private void showLangPanel() {
        hideCallPanels();
        langLayout.setVisibility(View.VISIBLE);
    }

    // Animates the waiting dots once a second and hangs up when the wait runs out.
    public Runnable waitingDotsTask = new Runnable() {
        @Override
        public void run() {
            // After resetCallState, waitSeconds starts at 30, so the 30th tick reaches 0 and hangs
            // up; dotIndex cycles 1, 2, 3, 4 and shows ".  ", ".. ", "..." and then three spaces
            // before resetting to 0, so each suffix is three characters wide.
            waitSeconds = waitSeconds - 1;
            dotIndex = dotIndex + 1;
            if (dotIndex == 4) {
                statusView.setText(getString(R.string.live_chat_waiting) + "   ");
                dotIndex = 0;
            } else if (dotIndex == 3) {
                statusView.setText(getString(R.string.live_chat_waiting) + "...");
            } else if (dotIndex == 2) {
                statusView.setText(getString(R.string.live_chat_waiting) + ".. ");
            } else {
                statusView.setText(getString(R.string.live_chat_waiting) + ".  ");
            }
            if (waitSeconds == 0) {
                // Going through the hangup button's listener runs the same teardown as a user tap.
                hangupLayout.performClick();
            } else {
                uiHandler.postDelayed(waitingDotsTask, 1000);
            }
        }
    };

    public Runnable callTimerTask = new Runnable() {
        @Override
        public void run() {
            // Formats elapsed time as minutes:seconds; for example 75 seconds gives "01:15".
            elapsedSeconds = elapsedSeconds + 1;
            String timeText = String.format(Locale.US, "%02d", elapsedSeconds / 60) + ":" + String.format(Locale.US, "%02d", elapsedSeconds % 60);
            timeView.setText(timeText);
            // remainingCount only goes down while it is above zero, and each multiple of 10 it
            // reaches reports 10 seconds; from 25 that happens at 20, 10 and 0, which is three
            // reports.
            if (remainingCount > 0) {
                remainingCount = remainingCount - 1;
                if (remainingCount % 10 == 0) {
                    reportCallTime(3, 10);
                }
            }
            // Reschedules itself every second; only endCall's removeCallbacks or an emptied
            // handler queue stops it.
            uiHandler.postDelayed(callTimerTask, 1000);
        }
    };

    public Runnable clearStatusTask = new Runnable() {
        @Override
        public void run() {
            statusView.setText("");
        }
    };

    public Runnable retryCallTask = new Runnable() {
        @Override
        public void run() {
            // A failed request leaves connecting set, so it has to be cleared here or
            // requestCallStart would return at once.
            connecting = false;
            requestCallStart();
        }
    };

    // Reports used call time, retrying up to retryCount times unless the server refuses.
    private void reportCallTime(int retryCount, int seconds) {
        // Called with 3, this sends at most three requests; each failure, or a response that is
        // neither 2000 nor 2007/2001, uses up one try.
        if (retryCount <= 0) {
            return;
        }
        FreeTrialRadarRequest request = new FreeTrialRadarRequest(seconds);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long id, long progress, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean param, String error, String url) {
                if (handler instanceof RadarActivity) {
                    ((RadarActivity) handler).reportCallTime(retryCount - 1, seconds);
                }
            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean param, String url) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    ApiResponse result = (FreeTrialRadarRequest) response;
                    if (result != null && result.code == 2000) {
                        return;
                    }
                    if (result != null && (result.code == 2007 || result.code == 2001)) {
                        return;
                    }
                    activity.reportCallTime(retryCount - 1, seconds);
                }
            }
        });
    }

    private void requestCallStart() {
        // A second call while a request is out, or while a retry is waiting, is ignored.
        if (connecting) {
            return;
        }
        connecting = true;
        // peerId is 0 on the first attempt and afterwards holds the last matched peer; the
        // playback rate and volume level are read from APP statics.
        RadarChatRequest request = new RadarChatRequest("" + peerId, myUserId, myName, sourceLanguage, sessionId, "" + APP.playbackRate, "" + APP.volumeLevel);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean fromCache, String error, String url) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // Removing the pending retry before posting a new one keeps at most one
                    // retryCallTask queued.
                    activity.uiHandler.removeCallbacks(activity.retryCallTask);
                    activity.uiHandler.postDelayed(activity.retryCallTask, 3000);
                }

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean fromCache, String raw) {
                if (handler instanceof RadarActivity) {
                    RadarActivity activity = (RadarActivity) handler;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    RadarChatRequest result = (RadarChatRequest) response;
                    if (result != null && result.code == 2000) {
                        activity.connecting = false;
                        activity.callChannel = result.channel;
                        activity.callAccount = result.appId;
                        activity.callKey = result.areaCode;
                        activity.callToken = result.token;
                        activity.callType = result.type;
                        activity.targetLanguage = result.language;
                        // roomId is the returned serviceId as text; endCall sends a close marker
                        // only when it is non-empty.
                        activity.roomId = String.valueOf(result.serviceId);
                        activity.serviceToken = result.ip;
                        activity.serviceId = result.port;
                        activity.serviceKey = result.key;
                        activity.peerName = result.custName;
                        activity.peerId = result.custId;
                        // A non-empty error field ends the attempt at once, and endCall then
                        // schedules the next reset and match after 6 seconds.
                        if (TextUtils.isEmpty(result.error) == false) {
                            activity.endCallNormally();
                        } else {
                            enterCallView();
                        }
                    } else {
                        activity.uiHandler.removeCallbacks(activity.retryCallTask);
                        // Codes 2007 and 2001 stop the retries and clear connecting; every other
                        // non-2000 result retries after 3 seconds.
                        if (result != null && (result.code == 2007 || result.code == 2001)) {
                            activity.connecting = false;
                            return;
                        }
                        activity.uiHandler.postDelayed(activity.retryCallTask, 3000);
                    }

                }
            }
        });
    }

    private void checkCallBalance() {
        // While the cached trial end time is still in the future, the server check is skipped and
        // the user goes straight to the language panel.
        if (APP.getCurrentActivity.getTrialEndTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            showLangPanel();
            return;
        }
        TranslationVipRequest request = new TranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object handler, long id, long progress, String url) {

            }

            @Override
            public void onFailure(Object handler, boolean param, String error, String url) {
                // A failed check is retried at once, with no delay, until the screen is destroyed
                // or a response arrives.
                if (isActivityDestroyed()) {
                    return;
                }
                checkCallBalance();

            }

            @Override
            public void onSuccess(Object handler, ApiResponse response, boolean param, String url) {
                if (isActivityDestroyed()) {
                    return;
                }
                TranslationVipRequest result = (TranslationVipRequest) response;
                if (result != null && result.code == 2000) {
                    // isVip is read as seconds left, with any negative value clamped to -1; for
                    // example -5 becomes -1.
                    int leftSeconds = result.isVip;
                    if (leftSeconds < 0) {
                        leftSeconds = -1;
                    }

                    vipMessage = result.freeTitle;
                    remainingCount = result.trialTime;
                    // A positive balance caches a trial end time 10 minutes (600 seconds) from
                    // now, so checkCallBalance and resetCallState can skip the server until then.
                    if (leftSeconds > 0) {
                        APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 10 * 60);
                        APP.getCurrentActivity.setTrialEndTime((ScreenUtils.getCurrentTimeSeconds() + 10 * 60));
                    } else {
                        // Otherwise 0 or -1 is stored, which is always in the past, so
                        // resetCallState falls through to remainingCount or the free-trial panel.
                        APP.getCurrentActivity.setTrialEndTime(leftSeconds);
                        APP.getCurrentActivity.setTrialEndTime(leftSeconds);
                    }

                    // With no time left, a positive trialTime still allows a call through the
                    // language panel, and only a zero trialTime shows the free-trial panel.
                    if (leftSeconds <= 0) {
                        freeTrialCount = result.isFree;
                        if (result.trialTime > 0) {
                            showLangPanel();
                        } else {
                            showFreeTrialPanel(leftSeconds);
                        }
                    } else {
                        showLangPanel();
                    }

                } else if (result == null || (result.code != 2007 && result.code != 2001)) {
                    // Codes 2007 and 2001 leave the screen as it is; a null result or any other
                    // code asks again at once.
                    checkCallBalance();
                }
            }
        });
    }

    /**
     * Switches to the waiting view, starts the 30-second wait countdown and joins the call;
     * onCallConnected later replaces the countdown with the call timer.
     */
    public final void enterCallView() {
        hideCallPanels();
        addFriendButton.setVisibility(View.GONE);
        backView.setVisibility(View.GONE);
        uiHandler.postDelayed(waitingDotsTask, 1000);
        videoCallLayout.setVisibility(View.VISIBLE);
        toUserLayout.setVisibility(View.VISIBLE);
        // The peer's name and avatar are shown only when the server returned a name.
        if (TextUtils.isEmpty(peerName) == false) {
            toNameView.setText(peerName);
            toAvatarView.loadUrlSizedFlag(ApiUrls.getAvatarUrlBySize("" + peerId, "300x300"), 300, 300, true);
        }
        callTranslation.InitCall(
                callType,
                callAccount,
                callKey,
                callChannel,
                (int) myNumericId,
                callToken,
                true,
                autoCall,
                false,
                false);
    }

    /**
     * The listener and engine are created once, but Init and every tuning setter run again on each
     * successful config load, so the latest server values always apply.
     */
    private void initCallTranslation() {
        if (callTranslation == null) {
            callTranslation = new CallTranslation(this, new CallTranslationListener() {
                @Override
                public void translation(String sourceText, Map<String, String> translations, double confidence, boolean isFinal) {
                }

                @Override
                public void translating(String sourceText, Map<String, String> translations, double confidence, boolean isFinal) {
                }

                @Override
                public void didAudioRouteChanged(final int route) {
                    // Posting to uiHandler moves each view update onto the main thread, whatever
                    // thread the engine calls from.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Routes 0, 1 and 5 show the speaker as off and 3 and 4 show it as on;
                            // any other route leaves the icon unchanged.
                            if (route == 0 || route == 5 || route == 1) {
                                speakerIconView.setSelected(false);
                            } else if (route == 3 || route == 4) {
                                speakerIconView.setSelected(true);
                            }
                        }
                    });
                }

                @Override
                public void didJoinChannel(String channel, int uid) {
                }

                @Override
                public void didOccurError(int error) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An engine error ends the call through the normal path, which
                            // schedules the next match.
                            endCallNormally();
                        }
                    });
                }

                @Override
                public void didOfflineOfUid(int uid) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The peer leaving ends the call the same way a hangup tap does.
                            inCall = false;
                            endCall(R.string.live_chat_end);
                        }
                    });
                }

                @Override
                public void firstLocalVideoDecoded(final View surfaceView) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any earlier preview view is removed so that child 0 is always the
                            // current surface, which layoutLocalVideo relies on.
                            if (localVideoLayout.getChildCount() >= 1) {
                                localVideoLayout.removeAllViews();
                            }
                            localVideoLayout.addView(surfaceView);
                            // If the peer is already connected, the preview goes straight into the
                            // small corner box; otherwise it stays full-screen until remote video
                            // arrives.
                            if (remoteStarted) {
                                layoutLocalVideo(640, 360, 80, false);
                            }

                        }
                    });
                }

                @Override
                public void firstRemoteAudioFrameOfUid(int uid) {
                    // Set before the post so that a local video frame handled in the meantime
                    // already sees the peer as connected.
                    remoteStarted = true;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCallConnected();
                        }
                    });
                }

                @Override
                public void firstRemoteVideoDecodedOfUid(int uid, final View surfaceView) {
                    remoteStarted = true;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (remoteVideoLayout.getChildCount() >= 1) {
                                remoteVideoLayout.removeAllViews();
                            }
                            remoteVideoLayout.addView(surfaceView);
                            // Remote video takes the full layout, so the local preview shrinks to
                            // an 80 dp wide box in the corner.
                            layoutLocalVideo(640, 360, 80, false);
                            onCallConnected();
                        }
                    });
                }

                @Override
                public void muteAudio(int uid, boolean isMute) {
                }

                @Override
                public void muteVideo(final int uid, final boolean isMute) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view update is posted to the main thread, where
                            // setRemoteVideoVisibility hides or shows the peer's view.
                            setRemoteVideoVisibility(uid, isMute);
                        }
                    });
                }

                @Override
                public void networkQuality(int uid, int txQuality, int rxQuality) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Quality reports are ignored until onCallConnected sets inCall.
                            if (inCall == false) {
                                return;
                            }
                            // A send quality value above 2 shows the unstable-network notice;
                            // anything lower clears the status text.
                            if (txQuality > 2) {
                                statusView.setText(R.string.network_unstable);
                            } else {
                                statusView.setText("");
                            }
                        }
                    });
                }

                @Override
                public void tokenPrivilegeWillExpire(String token) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            endCallNormally();
                        }
                    });
                }

                @Override
                public int[] getVideoSize(int uid) {
                    // Every uid gets the same 360 by 640 size.
                    int[] sizes = new int[2];
                    sizes[0] = 360;
                    sizes[1] = 640;
                    return sizes;
                }

                @Override
                public void speakerVolume(int uid, int volume) {
                }

                @Override
                public void translating(String sourceText, String targetText, double confidence, boolean isFinal) {
                    // Interim results without both source and target text are dropped here, before
                    // any throttling.
                    if (TextUtils.isEmpty(sourceText) || TextUtils.isEmpty(targetText)) {
                        return;
                    }
                    // Interim updates are throttled to one per 500 ms; callbacks at 0, 300 and 600
                    // ms keep only the ones at 0 and 600.
                    if (ScreenUtils.getCurrentTimeMillis() - lastTranslateTime < 500) {
                        return;
                    }
                    lastTranslateTime = ScreenUtils.getCurrentTimeMillis();
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.content = sourceText;
                    chatMessage.translation = targetText;
                    // isMe takes the engine's isFinal flag as it is.
                    chatMessage.isMe = isFinal;
                    chatMessage.isTranslated = false;
                    chatMessage.isLowConfidence = confidence < finalConfidence;
                    Message message = uiHandler.obtainMessage();
                    message.obj = chatMessage;
                    // 4 is the only what code WeakHandler acts on.
                    message.what = 4;
                    uiHandler.sendMessage(message);
                }

                @Override
                public void translation(String sourceText, String targetText, double confidence, boolean isFinal) {
                    // Final results are not throttled or filtered here; WeakHandler removes
                    // translated entries with empty text and sends the rest to the peer.
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.content = sourceText;
                    chatMessage.translation = targetText;
                    chatMessage.isMe = isFinal;
                    chatMessage.isTranslated = true;
                    chatMessage.isLowConfidence = confidence < finalConfidence;
                    Message message = uiHandler.obtainMessage();
                    message.obj = chatMessage;
                    message.what = 4;
                    uiHandler.sendMessage(message);
                }

                @Override
                public void callRequestToken() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            endCallNormally();
                        }
                    });
                }
            });
        }
        callTranslation.SetDebug(false);
        // Init gets the three config values copied from the speech config response.
        callTranslation.Init(rtcAppId, rtcUser, rtcToken);
        callTranslation.SetMinVolume(minVolume);
        callTranslation.SetMaxVolume(maxVolume);
        callTranslation.SetStopVolume(stopVolume);
        callTranslation.SetConfidence(confidence);
        callTranslation.SetGainVolumeFactor(gainVolumeFactor);
        callTranslation.SetLikePercent(likePercent);
        // Seconds become whole milliseconds for the engine; for example 1.5 becomes 1500.
        callTranslation.SetRecognitingMillis((int) (recognizingSeconds * 1000));
        callTranslation.SetSpeakPauseMillis((int) (speakPauseSeconds * 1000));
        callTranslation.SetSpeakPauseMaxMillis((int) (speakPauseMaxSeconds * 1000));
    }

    /**
     * Sizes the local preview box to widthDp wide, with the height scaled by the video's aspect
     * ratio, places it, then gives child 0 the same size.
     */
    public final void layoutLocalVideo(int videoWidth, int videoHeight, int widthDp, boolean isPreview) {

        int widthPx = ScreenUtils.dpToPx(widthDp);
        // Uses integer math with the longer side over the shorter; for 640 by 360 at 80 dp with
        // dpToPx(80) = 240, the height is 640 * 240 / 360 = 426 px.
        int heightPx = videoWidth > videoHeight ? videoWidth * widthPx / videoHeight : videoHeight * widthPx / videoWidth;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) localVideoLayout.getLayoutParams();
        layoutParams.width = widthPx;
        layoutParams.height = heightPx;
        // The preview placement sets its left margin to 90 dp minus the box width, while the
        // in-call placement sits 16 dp from the right edge and below the status bar.
        if (isPreview) {
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = ScreenUtils.dpToPx(90) - widthPx;
        } else {
            layoutParams.topMargin = ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(8);
            layoutParams.leftMargin = APP.getInstance().getScreenWidth() - widthPx - ScreenUtils.dpToPx(16);
        }
        localVideoLayout.setLayoutParams(layoutParams);

        // Only child 0 is resized, and only when it is a TextureView or SurfaceView.
        if (localVideoLayout.getChildAt(0) instanceof TextureView) {
            TextureView textureView = (TextureView) localVideoLayout.getChildAt(0);
            if (textureView != null) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                frameLayoutParams.topMargin = 0;
                frameLayoutParams.width = widthPx;
                frameLayoutParams.height = heightPx;
                textureView.setLayoutParams(frameLayoutParams);
            }
        } else if (localVideoLayout.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) localVideoLayout.getChildAt(0);
            if (surfaceView != null) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                frameLayoutParams.topMargin = 0;
                frameLayoutParams.width = widthPx;
                frameLayoutParams.height = heightPx;
                surfaceView.setLayoutParams(frameLayoutParams);
            }
        }
    }

    /**
     * Acts only on child 0 of the remote layout, and only when that view's tag is an Integer equal
     * to the muted uid.
     */
    public final void setRemoteVideoVisibility(int uid, boolean muted) {
        if (remoteVideoLayout.getChildCount() == 0) {
            return;
        }
        if (remoteVideoLayout.getChildAt(0) instanceof TextureView) {
            TextureView textureView = (TextureView) remoteVideoLayout.getChildAt(0);
            if (textureView == null) {
                return;
            }
            Object tag = textureView.getTag();
            if (tag != null && ((Integer) tag).intValue() == uid) {
                textureView.setVisibility(muted ? View.GONE : View.VISIBLE);
            }
        } else if (remoteVideoLayout.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) remoteVideoLayout.getChildAt(0);
            if (surfaceView == null) {
                return;
            }
            Object tag = surfaceView.getTag();
            if (tag != null && ((Integer) tag).intValue() == uid) {
                surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Both the first remote audio and the first remote video callbacks call this, so the inCall
     * guard makes the setup run once per call.
     */
    public final void onCallConnected() {
        if (inCall) {
            return;
        }
        refreshAddFriendButton();
        enterCallingState();
        // With a Bluetooth headset connected, the speakerphone is turned off; otherwise the call
        // starts on the speaker.
        if (APP.bluetoothHeadsetConnected) {
            speakerIconView.setSelected(false);
            if (callTranslation != null) {
                callTranslation.SetEnableSpeakerphone(false);
            }
        } else {
            speakerIconView.setSelected(true);
            if (callTranslation != null) {
                callTranslation.SetEnableSpeakerphone(true);
            }
        }
        statusView.setText(R.string.connected);
        // "Connected" is cleared after 6 seconds, and the call timer restarts from whatever
        // elapsedSeconds holds, which resetCallState sets to 0.
        uiHandler.removeCallbacks(clearStatusTask);
        uiHandler.postDelayed(clearStatusTask, 6000);
        uiHandler.removeCallbacks(callTimerTask);
        uiHandler.postDelayed(callTimerTask, 1000);
        // When both sides use the same language, no push command is sent and no translation
        // session starts; the call is video only.
        if (targetLanguage.equalsIgnoreCase(sourceLanguage) == false) {
            // The push command needs all three service values; with no connector yet,
            // ensureCallManager binds one and its onConnected sends the command.
            if (TextUtils.isEmpty(serviceKey) == false && TextUtils.isEmpty(serviceToken) == false && serviceId > 0) {
                if (callManager == null) {
                    ensureCallManager();
                } else {
                    callManager.sendCommand(serviceToken, serviceId, serviceKey);
                }
            }
            startTranslationSession();
        }
    }

    public final void enterCallingState() {
        // Setting inCall here is what lets networkQuality updates reach the status line.
        inCall = true;
        uiHandler.removeCallbacks(waitingDotsTask);
        switchCameraLayout.setVisibility(View.VISIBLE);
        speakerLayout.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        toUserLayout.setVisibility(View.GONE);
        statusView.setText("");
        timeView.setText("");
    }

    /**
     * Tears down one call and, unless the account was disabled, shows the radar and starts the
     * next match after 6 seconds.
     */
    public final void endCall(int messageResId) {
        if (callEnded) {
            return;
        }
        callEnded = true;
        inCall = false;
        statusView.setText(messageResId);
        if (callTranslation != null) {
            // The translation session is stopped and the engine released here, while Close is left
            // to onDestroy.
            callTranslation.StopTranslation();
            callTranslation.Release();
        }
        addFriendButton.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        remoteVideoLayout.removeAllViews();
        localVideoLayout.removeAllViews();
        videoCallLayout.setVisibility(View.GONE);
        uiHandler.removeCallbacks(clearStatusTask);
        uiHandler.removeCallbacks(waitingDotsTask);
        uiHandler.removeCallbacks(callTimerTask);
        speakerLayout.setEnabled(false);
        switchCameraLayout.setEnabled(false);
        hangupLayout.setEnabled(false);
        // Tells the peer the call is over with a close marker whose payload is sessionId:roomId.
        if (TextUtils.isEmpty(roomId) == false) {
            sendChatMessage(ChatMsgFormatter.generateUniqueKey(), "FACE2FACECLOSE", sessionId + ":" + roomId);
        }
        // A disabled account leaves the screen instead of looping.
        if (accountDisabled) {
            onBackAction();
        } else {
            startScanAnimation();
            // The delayed reset sits on uiHandler, so onBackAction and onDestroy cancel it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetCallState();
                }
            }, 6000);
        }
    }

    /**
     * Prepares a fresh attempt: new session id, cleared counters and messages, full-screen video
     * layouts, then either the permission walk or the free-trial panel.
     */
    private void resetCallState() {
        if (messageAdapter != null) {
            messageAdapter.clearMessages();
        }
        // A new sessionId makes close markers aimed at earlier sessions stop matching.
        sessionId = "" + ScreenUtils.getCurrentTimeMillis();
        timeView.setText("");
        elapsedSeconds = 0;
        inCall = false;
        remoteStarted = false;
        callEnded = false;
        waitSeconds = 30;
        dotIndex = 0;
        speakerLayout.setEnabled(true);
        switchCameraLayout.setEnabled(true);
        hangupLayout.setEnabled(true);
        hangupLayout.setVisibility(View.VISIBLE);
        switchCameraLayout.setVisibility(View.INVISIBLE);
        speakerLayout.setVisibility(View.INVISIBLE);
        // From now on InitCall gets true for autoCall.
        autoCall = true;
        statusView.setText(getString(R.string.live_chat_waiting) + "   ");
        // Undoes the corner sizing from layoutLocalVideo so the next preview fills the screen.
        RelativeLayout.LayoutParams localParams = (RelativeLayout.LayoutParams) localVideoLayout.getLayoutParams();
        localParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        localParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        localParams.topMargin = 0;
        localParams.leftMargin = 0;
        localVideoLayout.setLayoutParams(localParams);
        RelativeLayout.LayoutParams remoteParams = (RelativeLayout.LayoutParams) remoteVideoLayout.getLayoutParams();
        remoteParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        remoteParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        remoteParams.topMargin = 0;
        remoteParams.leftMargin = 0;
        remoteVideoLayout.setLayoutParams(remoteParams);
        int endTime = APP.getCurrentActivity.getTrialEndTime();
        // A cached end time in the future or any remaining trial count lets the call go ahead;
        // otherwise the free-trial panel blocks it.
        if (endTime > ScreenUtils.getCurrentTimeSeconds() || remainingCount > 0) {
            checkPermissionsAndStart();
        } else {
            showFreeTrialPanel(endTime);
        }
    }

    public void endCallNormally() {
        inCall = false;
        endCall(R.string.live_chat_end);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType eventBus) {
        if (eventBus == null) {
            return;
        }
        // Minor 194 with major 1 matches the vip_event_code sent by openVipPage; it caches a trial
        // end time 10 minutes from now.
        if (eventBus.minor == 194 && eventBus.major == 1) {
            APP.pendingState = 1;
            APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 10 * 60);
            APP.getCurrentActivity.setTrialEndTime(ScreenUtils.getCurrentTimeSeconds() + 10 * 60);
            // Acts only while the free-trial panel is visible, so a purchase made elsewhere does
            // not disturb a call in progress.
            if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                freeTrialLayout.setVisibility(View.GONE);
                callEnded = false;
                inCall = false;
                remoteStarted = false;
                // If start had already been pressed, the loop resumes at once; otherwise the user
                // picks a language first.
                if (autoRestart) {
                    resetCallState();
                } else {
                    showLangPanel();
                }
            }
        }
    }

    /**
     * Handles chat packets from the peer: a close marker ends the current call, and other messages
     * are added as the peer's translated lines.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imLocalTTSEventBus(ChatMessageBox eventBus) {
        if (eventBus == null) {
            return;
        }
        if (isActivityDestroyed()) {
            return;
        }
        ChatMsg chatMsg = eventBus.message;
        String sourceText = chatMsg.contentJson.getString("content");
        String displayText = chatMsg.contentJson.getString("translation");
        chatMsg.contentJson.getString("language");
        // Group messages, with group_id above 0, are not part of this one-to-one call.
        long groupId = chatMsg.contentJson.getLong("group_id", 0L);
        if (groupId > 0) {
            return;
        }
        if (TextUtils.isEmpty(sourceText)) {
            return;
        }
        // Ids already handled are skipped, so repeated deliveries do not add lines twice or hang
        // up twice.
        if (handledMessageIds.containsKey(chatMsg.msgIdText)) {
            return;
        }
        if (sourceText.equalsIgnoreCase("FACE2FACECLOSE")) {
            if (TextUtils.isEmpty(displayText) == false) {
                String[] parts = displayText.split(":");
                // The payload is split on colons, and the second field must equal this screen's
                // sessionId; for "A:B" that field is B. Markers for other sessions are ignored and
                // not recorded.
                if (parts.length > 1 && parts[1].equalsIgnoreCase(sessionId)) {
                    handledMessageIds.put(chatMsg.msgIdText, true);
                    hangupLayout.performClick();
                }
            }
            return;
        }
        // The id is recorded before the remaining checks, so a message rejected below is not
        // looked at again either.
        handledMessageIds.put(chatMsg.msgIdText, true);
        if (TextUtils.isEmpty(displayText)) {
            return;
        }
        // Messages from a different sender are dropped, but a fromCustId of 0 or less passes.
        if (chatMsg.fromCustId > 0 && chatMsg.fromCustId != peerId) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.content = sourceText;
        chatMessage.translation = displayText;
        chatMessage.isMe = false;
        chatMessage.isTranslated = true;
        chatMessage.isLowConfidence = false;
        messageAdapter.upsertMessage(chatMessage);
        scrollToLatest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem eventBus) {
        if (eventBus == null) {
            return;
        }
        // Only the picker result sent with code 10000 changes the source language, which is also
        // saved on APP for later screens.
        if (eventBus.type == 10000) {
            String language = eventBus.name;
            if (TextUtils.isEmpty(language)) {
                return;
            }
            sourceLanguage = language;
            langNameView.setText(LocaleResources.getLocaleNameRes(language));
            langIconView.setImageResource(LocaleResources.getFlagResByLocale(sourceLanguage));
            APP.getCurrentActivity.setFromLang(sourceLanguage);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent event) {
        if (event == null) {
            return;
        }
        // Runs once; the hangup tap leads to endCall, which leaves the screen because
        // accountDisabled is now set.
        if (accountDisabled) {
            return;
        }
        accountDisabled = true;
        if (hangupLayout != null) {
            hangupLayout.performClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On UPSIDE_DOWN_CAKE and later, the fade transitions are registered once here instead
            // of in onBackAction.
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        // onDestroy sets this back to true.
        APP.isForeground = false;
        setContentView(R.layout.activity_radar);
        // Registered during onCreate, because an activity-result launcher has to be registered
        // before the activity reaches STARTED.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
                result -> onSettingsResult(result));
        bindViews();
        bindClickListeners();
        myUserId = APP.getCurrentActivity.getCustId();
        myNumericId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        myName = APP.getCurrentActivity.getUserName();
        avatarView.loadUrlSized(ApiUrls.getAvatarUrlBySize("" + myNumericId, "300x300"), 300, 300);
        sourceLanguage = APP.getCurrentActivity.getFromLang();
        String locale = LocaleResources.getCurrentLocale();
        // With no saved language, the device's current locale is used.
        if (TextUtils.isEmpty(sourceLanguage)) {
            sourceLanguage = locale;
        }
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            // Stacking from the end keeps the newest lines at the bottom next to the controls.
            layoutManager.setStackFromEnd(true);
            messageList.setLayoutManager(layoutManager);
            messageAdapter = new ChatAdapter(this);
            messageList.setAdapter(messageAdapter);
        }
        if (TextUtils.isEmpty(sourceLanguage) == false) {
            langNameView.setText(LocaleResources.getLocaleNameRes(sourceLanguage));
            langIconView.setImageResource(LocaleResources.getFlagResByLocale(sourceLanguage));
        }
        // Registers only if not already registered, so a second onCreate on the same instance does
        // not throw.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        startScanAnimation();
        // The balance check decides which panel replaces the sweep.
        checkCallBalance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the app-wide call flags that other screens read.
        APP.inCallScreen = false;
        APP.isForeground = true;
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (callTranslation != null) {
            // The channel is left, the engine closed and the push connection unbound when the
            // screen goes away.
            callTranslation.Release();
            callTranslation.Close();
        }
        releaseCallManager();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, as from an interrupted request, count as a refusal.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionDialog(requestCode);
            return;
        }
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(requestCode);
                return;
            }
        }
        // Everything asked for was granted, so the walk moves on to the next missing permission or
        // to requestCallStart.
        checkPermissionsAndStart();
    }

    /**
     * Sends one phrase to the current peer over the push connection; nothing is sent without
     * source text or before a peer is known.
     */
    public void sendChatMessage(String msgIdText, String sourceText, String targetText) {
        if (TextUtils.isEmpty(sourceText) || peerId <= 0) {
            return;
        }
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.msgIdText = msgIdText;
        JsonBuilder jsonBuilder = new JsonBuilder();
        try {
            // Type 50 is written into the JSON body and set on chatMsg.type, and both must stay
            // the same.
            jsonBuilder.putInt("type", 50);
            jsonBuilder.putString("content", sourceText);
            jsonBuilder.putString("language", sourceLanguage);
            // The translation key is left out when there is no translation, so receivers read it
            // as empty.
            if (TextUtils.isEmpty(targetText) == false) {
                jsonBuilder.putString("translation", targetText);
            }
            jsonBuilder.putString("msg_id", chatMsg.msgIdText);
        } catch (JSONException ignored) {

        }
        // If a put failed, the JSON holds only the keys written before the exception.
        chatMsg.content = jsonBuilder.toString();
        chatMsg.contentJson = jsonBuilder;
        chatMsg.type = 50;
        chatMsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        chatMsg.fromCustName = myName;
        chatMsg.fromCustId = myNumericId;
        chatMsg.sendStatus = 0;
        chatMsg.downStatus = 1;
        chatMsg.readStatus = 1;
        chatMsg.chatId = 0L;
        chatMsg.toCustId = peerId;
        sendChatMsg(chatMsg);
    }

    /**
     * After ensureCallManager, callManager is set in the same call, so sendMessage has a connector
     * to use.
     */
    public final void sendChatMsg(ChatMsg chatMsg) {
        if (callManager == null) {
            ensureCallManager();
        }
        callManager.sendMessage(chatMsg);
    }

    /**
     * Binds a push connector once and keeps it until it reports a disconnect.
     */
    public final void ensureCallManager() {
        if (callManager == null) {
            callManager = new PushServiceConnector();
            callManager.setContext(this);
            callManager.addListener(new PushServiceConnector.ConnectionListener() {
                @Override
                public void onConnected(PushServiceConnector callManagerRef) {
                    // Callbacks from a connector that is no longer the current one are ignored.
                    if (callManagerRef == null || callManagerRef != callManager) {
                        return;
                    }
                    // On connect it syncs the session, sends the service command and registers the
                    // message callback, in that order.
                    callManagerRef.syncSession();
                    callManagerRef.sendCommand(serviceToken, serviceId, serviceKey);
                    callManagerRef.registerCallback();
                }

                @Override
                public void onDisconnected(PushServiceConnector callManagerRef) {
                    if (callManagerRef != callManager) {
                        return;
                    }
                    // Dropping the reference makes the next send or onCallConnected bind a fresh
                    // connector.
                    callManagerRef.removeListener(this);
                    callManager = null;
                }
            });
        }
    }

    public final void releaseCallManager() {
        if (callManager != null) {
            // Only unbinds; the reference is cleared by onDisconnected if that callback arrives.
            callManager.unbind();
        }
    }

    /**
     * Starts translating from the user's language to the peer's, seeds an empty list with a usage
     * tip, and reports true in every case.
     */
    public final boolean startTranslationSession() {
        hideCallPanels();
        if (callTranslation != null) {
            ArrayList<String> targets = new ArrayList<>();
            // zh-HK is sent to the engine as normalized zh-TW; every other target is only
            // normalized.
            if (targetLanguage.equalsIgnoreCase("zh-HK")) {
                targets.add(LocaleResources.normalizeLocale("zh-TW"));
            } else {
                targets.add(LocaleResources.normalizeLocale(targetLanguage));
            }
            callTranslation.SetLanguage(LocaleResources.normalizeLocale(sourceLanguage), targets);
            callTranslation.StartTranslation();
        }
        if (messageAdapter != null) {
            // The tip is added only to an empty list and is shown as the user's own line with no
            // translation.
            if (messageAdapter.getItemCount() == 0) {
                ChatMessage tipMessage = new ChatMessage();
                tipMessage.content = getString(R.string.call_translation_use_tip);
                tipMessage.translation = null;
                tipMessage.isMe = true;
                tipMessage.isTranslated = true;
                messageAdapter.upsertMessage(tipMessage);
            }
            scrollToLatest();
        }
        return true;
    }

    public final void scrollToLatest() {
        if (messageList != null && messageAdapter != null) {
            // Scrolls to the last item, which is count minus one.
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Receives recognised phrases from the engine listener as what-4 messages and applies them on
     * the main thread without keeping the activity alive.
     */
    public static class WeakHandler extends Handler {
        public final WeakReference<RadarActivity> activityRef;

        public WeakHandler(RadarActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means the screen is gone, so the message is dropped.
            RadarActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 4) {
                ChatMessage chatMessage = (ChatMessage) msg.obj;
                if (chatMessage == null) {
                    return;
                }
                // A translated entry with empty text removes the matching line instead of adding
                // one.
                if (chatMessage.isTranslated && (TextUtils.isEmpty(chatMessage.content) || TextUtils.isEmpty(chatMessage.translation))) {
                    if (activity.messageAdapter != null) {
                        activity.messageAdapter.removeMessage(chatMessage);
                        activity.scrollToLatest();
                    }
                    return;
                }
                // Only final, confident translations are sent to the peer, while every non-empty
                // entry is inserted or updated in the list.
                if (chatMessage.isTranslated && chatMessage.isLowConfidence == false) {
                    activity.sendChatMessage(ChatMsgFormatter.generateUniqueKey(), chatMessage.content, chatMessage.translation);
                }
                if (activity.messageAdapter != null) {
                    activity.messageAdapter.upsertMessage(chatMessage);
                    activity.scrollToLatest();
                }
            }
        }
    }
}

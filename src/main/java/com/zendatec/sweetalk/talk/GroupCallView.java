/*
 * A FrameLayout that runs one group video meeting. It shows the invitation or start screen,
 * creates or joins the meeting through server requests, gives each participant a video tile and
 * sends live speech translations to the other members as chat messages. Call-engine callbacks
 * reach the UI thread either as uiHandler posts or as numbered messages to CallHandler. Members,
 * targetLanguages, callMode and the ended and released flags are shared by click handlers, request
 * callbacks, EventBus subscribers and a one-second timer. initFromIntent must run first because it
 * inflates the views; applyCallState then picks the screen, and stopCall tears everything down.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.CallTranslation;
import com.alvotor.translation.CallTranslationListener;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.google.android.flexbox.FlexboxLayout;

import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.video.StreamPlayer;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.chat.ChatAdapter;
import app.chat.ChatMessage;
import app.chat.ChatMsgFormatter;
import app.chat.FreeTrialMeetingRequest;
import app.chat.JoinMeetingRequest;
import app.chat.LeaveMeetingRequest;
import app.chat.LiveChatTokenRequest;
import app.chat.SaveMeetingRequest;
import app.chat.SpeechConfigRequest;
import app.chat.StartCallRequest;
import app.chat.TranslateRequest;

import app.country.InfoRecord;
import app.country.LocaleResources;
import app.country.TimeZoneTable;

import userprofile.ChatMessageBox;
import userprofile.ChatMessageRef;
import userprofile.PacketType;

import app.callback.RequestCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * inflateCallViews adds the inflated call layout as this view's child. The view's own tag is 1 in
 * full screen and 0 while zoomed; the zoom click, speakerVolume and restoreFullCall read it to
 * decide what to do.
 */
public class GroupCallView extends FrameLayout {

    /**
     * Callbacks the hosting screen implements. The view only reports events and requests through
     * it, so closing, rotating, casting, inviting and placing the zoomed view are decided by the
     * host.
     */
    public interface CallViewListener {
        void onTranslationStart();
        void onTranslationConfigLoading();
        void onCallStatus(String statusText);
        void close();
        void onTranslationUnavailable();
        /**
         * Returning false refuses the zoomed position, and the zoom click then puts the view's tag
         * back to 1.
         */
        boolean onVideoPositionChanged(int x, int y, int width, int height);
        void onWaitingForJoin();
        void onTranslationStop();
        void onFreeTrialClick();
        void onLangSelect();
        void onErrorMessage(String message);
        void onVolumeChanged(int width, int height);
        void onDragged(int dx, int dy);
        void onCallFinished();
        void onRotate(int orientation);
        void onCastClick();
        /**
         * Both call sites in this class pass type 11 and differ only in the isBlack value of the
         * entries.
         */
        void onInvite(ArrayList<UserEntity> members, int type);
    }
    public CallViewListener callViewListener;
    public Context context;
    /**
     * Current orientation as a Configuration constant. applyLayoutMode sets it, and getVideoSize
     * reads it to choose six tiles per row in landscape or three in portrait.
     */
    public int layoutMode = Configuration.ORIENTATION_PORTRAIT;
    public View rootView;
    public View freeTrialLayout;
    public ASWTextView freeTrialContentView;
    public com.alvotor.ui.ASWButton freeTrialButton;
    public com.alvotor.ui.ASWButton vipButton;
    public com.alvotor.ui.ASWButton exitButton;
    public LinearLayout zoomCallingLayout;
    public LinearLayout meetingHeaderLayout;
    public LinearLayout custLayout;
    public ASWTextView exitView;
    public View callLayout;
    public View meetingLayout;
    /**
     * Last quota received. showTrialExpired passes it to showFreeTrialPrompt, which offers the
     * free-trial button only when it is above zero.
     */
    public int trialQuota;
    /**
     * Label for the free-trial button; when it is empty, the prompt falls back to the free_trial
     * string.
     */
    public String freeTrialText;
    public View meetingBottomLayout;
    public View langLayout;
    public ASWTextView nameView;
    public ASWTextView lang2View;
    public ASWTextView langView;
    public ASWImageView zoomImage;
    public ASWImageView castImage;
    public ASWImageView rotateImage;
    public ASWTextView inviteView;
    public ASWTextView cameraToggle;
    public MaskImageView langImage;
    public RoundedImageView callAvatar;
    public ASWTextView callName;
    public ASWTextView hangupView;
    public ASWTextView answerView;
    public com.alvotor.ui.ASWButton startButton;
    public ASWTextView trialTimeView;
    public ASWImageView startLoadingImage;
    public ASWImageView cancelImage;
    public View startLayout;
    public RecyclerView recyclerView;
    /**
     * Holds one tile per participant. Each tile's tag is the user id as a Long, and every lookup
     * finds a participant by comparing that tag.
     */
    public FlexboxLayout videoFlow;
    public ScrollView videoScroll;
    public ASWTextView statusView;
    public ASWTextView callTimeView;
    public ASWTextView micView;

    public GestureDetector gestureDetector;
    /**
     * Raw screen position of the previous touch event, updated on down and on each scroll step so
     * drags report only the step since then.
     */
    public float lastTouchX, lastTouchY;
    /**
     * Size of the meeting panel measured after its first layout; getVideoSize derives the tile
     * sizes from it.
     */
    public int screenWidth, screenHeight;

    /**
     * Set from the invitation or from the meeting-creation reply. getToken renews the engine token
     * in place only when this is 0 and the engine is already initialized.
     */
    public int serviceId;
    /**
     * Meeting id. Every outgoing message carries it, and incoming messages whose group_id differs
     * are ignored.
     */
    public long groupId;
    /**
     * The token, area code and app id from the token reply; startCallEngine passes them to
     * InitCall.
     */
    public String rtcToken;
    public String translationToken;
    public String rtcChannel;
    public String rtcAppId;
    /**
     * Empty means this user is starting a quick meeting, and non-empty means an invitation.
     * applyCallState and refreshCallHeader branch on it, and a token reply can replace it with its
     * channel.
     */
    public String serverName;
    /**
     * Speech settings copied from the config reply. An empty translationKey is what makes
     * checkTranslationEnabled fetch the config before starting.
     */
    public String translationAppId;
    public String translationKey;
    public String translationChannel;
    public String translationRegion;
    public String translationVoice;
    public String translationSession;
    public int translationFlags;

    public String creatorName;
    public long hostCustId;
    public long fromCustId;

    /**
     * 0 once the meeting panel is shown, 1 while the starter is still picking members, and 2 while
     * an invitation waits for an answer. hangUp sends a refusal only in mode 2, and
     * onMembersUpdated replaces the member list only in mode 1.
     */
    public int callMode;
    public String myName;

    /**
     * Call and translation engine created in the constructor. Joins, mutes, speaker routing and
     * speech settings all go through it.
     */
    public CallTranslation translator;
    public long myCustId;
    /**
     * Random lowercase UUID that identifies this attempt in reportCallStart and in releaseCall's
     * report. It is regenerated when a call resumes after the trial prompt.
     */
    public String callSessionId;

    /**
     * Normalized locale of this user. It is compared case-insensitively with member languages to
     * decide which targets and translations are needed.
     */
    public String myLang;

    public ChatAdapter messageAdapter;
    public LinearLayoutManager layoutManager;
    /**
     * The invitation, or, for a starter, a message built after the meeting is created.
     * sendCallMessage reads the meeting details for chat invitations from its contentJson, so it
     * must be set before any invitation goes out.
     */
    public ChatMsg inviteMsg;
    public ChatDao chatStore;
    /**
     * Ids of messages already processed by either EventBus handler, so a message delivered twice
     * is acted on once. Entries are never removed during the call.
     */
    public HashMap<String, Boolean> handledMsgIds;
    /**
     * Remote participants only. addMember skips myCustId and merges entries with the same user id.
     */
    public ArrayList<CallMember> members;
    /**
     * Languages the engine translates into: at most one per base language, with zh-CN and zh-TW
     * kept separately. addTranslationTarget builds the list.
     */
    public ArrayList<String> targetLanguages;
    /**
     * ended makes releaseCall close the view, started tells getToken's reply to start the engine,
     * and tokenRequesting stops a second token request from starting while one is pending.
     */
    public boolean ended, started, tokenRequesting;
    public boolean translationStarted;
    public boolean translationDisabled;
    /**
     * True when no invitation came in. It decides whether the own join sends invitations (message
     * 1) or only re-enables the controls (message 2).
     */
    public boolean startingCall;
    /**
     * Makes releaseCall run only once.
     */
    public boolean released;
    /**
     * Taken from the is_auto_join extra. When set, the start button answers instead of creating a
     * meeting, and no ringtone plays.
     */
    public boolean autoJoin;
    /**
     * Initial camera and microphone state from the intent. The toggles show as selected when
     * muted.
     */
    public boolean cameraOn, micOn;
    /**
     * Keys used by stopCall to cancel pending requests. callRequestTag covers meeting creation,
     * joining and the speech config, and tokenRequestTag covers getToken.
     */
    public Object callRequestTag;
    public Object tokenRequestTag;
    /**
     * Set by the first remote video or audio frame; releaseCall reports it as 1 or 0.
     */
    public boolean remoteMediaReady;

    /**
     * Speech detection defaults used until getTranslationConfig overwrites them with server
     * values. likeCutoff is also the confidence below which a result is marked low confidence.
     */
    public int maxVolume;
    public int minVolume;
    public int stopVolume;
    public double recognizingSeconds;
    public double speakPauseSeconds;
    public double speakPauseMaxSeconds;
    public int recognizeFrames;
    public int maxFrames;
    public int minFrames;
    public int maxSilenceMillis;
    public double confidence;
    public int gainVolumeFactor;
    public double likeCutoff;
    public double likePercent;

    /**
     * Trial seconds left, counted down by timerTask; 0 means there is no countdown.
     */
    public int remainingSeconds;
    public AudioManager audioManager;
    public Handler uiHandler;
    /**
     * One-second ticker started when the meeting panel appears.
     */
    public Runnable timerTask;
    /**
     * Clears tokenRequesting and asks for a token again; it is scheduled 3 s after a token request
     * fails.
     */
    public Runnable retryJoinTask;
    /**
     * Seconds since the ticker started. It is shown as mm:ss and sent in disconnect notices.
     */
    public int elapsedSeconds;
    /**
     * Runs engine events on the thread that built the handler. It holds the view weakly, so a
     * message still queued after the view is gone finds null and does nothing. what 1 and 2 mean
     * this user joined, as starter or not; 3 carries a remote uid as obj; 4 carries a
     * TranslationResult.
     */
    public static class CallHandler extends Handler {
        public final WeakReference<GroupCallView> viewRef;

        public CallHandler(GroupCallView view) {
            super();
            viewRef = new WeakReference<GroupCallView>(view);
        }

        @Override
        public void handleMessage(Message message) {
            GroupCallView view = viewRef.get();
            if (view != null) {
                // Own join as starter: re-enables the call controls, sends a chat invitation to
                // every member and mirrors the own mute state on the own tile.
                if (message.what == 1) {
                    view.micView.setEnabled(true);
                    view.cameraToggle.setEnabled(true);
                    view.hangupView.setEnabled(true);
                    view.inviteView.setEnabled(true);
                    view.exitView.setEnabled(true);
                    long now = ScreenUtils.getCurrentTimeMillis();
                    // Each recipient gets its own msgNo (now, now+1, now+2 and so on), so messages
                    // sent in the same millisecond stay distinct and ordered.
                    int index = 0;
                    int count = view.members.size();
                    while (index < count) {
                        view.sendCallMessage("chat", view.members.get(index).userId, now + index);
                        ++index;
                    }
                    // The own tile shows the muted state, which is the inverse of cameraOn and
                    // micOn.
                    view.setRemoteVideoMuted(view.myCustId, !view.cameraOn);
                    view.setRemoteAudioMuted(view.myCustId, !view.micOn);
                } else if (message.what == 2) {
                    view.micView.setEnabled(true);
                    view.cameraToggle.setEnabled(true);
                    view.hangupView.setEnabled(true);
                    view.inviteView.setEnabled(true);
                    view.exitView.setEnabled(true);
                    view.setRemoteVideoMuted(view.myCustId, !view.cameraOn);
                    view.setRemoteAudioMuted(view.myCustId, !view.micOn);
                } else if (message.what == 3) {
                    // A remote user appeared. Audio goes to the speakerphone unless a Bluetooth
                    // headset is connected.
                    if (APP.bluetoothHeadsetConnected) {
                        if (view.translator != null) view.translator.SetEnableSpeakerphone(false);
                    } else {
                        if (view.translator != null) view.translator.SetEnableSpeakerphone(true);
                    }
                    // The senders box obj as an Integer; uid 0 is skipped.
                    int uid = (int)message.obj;
                    if (uid > 0) {
                        // Name and language stay blank here; the language arrives later in that
                        // user's connect notice.
                        view.addMember(uid, "", "");

                        ViewGroup videoLL = (ViewGroup)view.getMemberView(uid).findViewById(R.id.videoLL);
                        // Tag 0 tells the timer never to drop this tile, even if no video arrives.
                        if (videoLL != null) videoLL.setTag(0);

                        // Tells the new user this user's language so it can add it as a
                        // translation target.
                        view.sendConnectionNotice("connect", uid, true, ScreenUtils.getCurrentTimeMillis());
                    }
                } else if (message.what == 4) {
                    // Results from the engine callbacks. isFinal comes from the engine's errorType
                    // flag and picks the side of the row through isMe.
                    TranslationResult translationResult = (TranslationResult) message.obj;
                    if (translationResult == null) return;
                    // A finished result with no text means the utterance produced nothing, so the
                    // live row is removed instead of updated.
                    if (translationResult.isComplete && TextUtils.isEmpty(translationResult.text)) {
                        if (view.messageAdapter != null) {
                            ChatMessage cm = new ChatMessage();
                            cm.isMe = translationResult.isFinal;
                            view.messageAdapter.removeMessage(cm);
                            view.scrollToLatestMessage();
                        }
                        return;
                    }

                    // Only finished, confident results are sent to the members and stored; partial
                    // and low-confidence results are shown only locally.
                    if (translationResult.isComplete && !translationResult.isLowConfidence) {
                        String lang = view.myLang;
                        long custId = view.myCustId;
                        String name = view.myName;
                        long now = ScreenUtils.getCurrentTimeMillis();
                        int length = view.members.size();
                        for (int i = 0; i < length; i++) {
                            String toLang = view.members.get(i).language;
                            long userId = view.members.get(i).userId;
                            String msgId = ChatMsgFormatter.generateUniqueKey();

                            // pick the translation that matches the member's language
                            String trans = "";
                            // Chooses, for each member, the translation whose key fits that
                            // member's language. Simplified Chinese members accept zh-CN,
                            // zh-cmn-Hans or zh-Hans. zh-HK and zh-TW members accept the
                            // traditional keys. Other keys with a region match on the base prefix,
                            // and plain keys must equal the base. Example: toLang pt-BR with keys
                            // {pt-PT, fr} gives langs[0] pt, and pt-PT contains pt-, so its text
                            // is sent. With no match, trans stays empty and only the original goes
                            // out.
                            if (!TextUtils.isEmpty(toLang)) {
                                String[] langs = toLang.split("-");
                                for (String key : translationResult.translations.keySet()) {
                                    if (key.contains("-")) {
                                        if (toLang.equalsIgnoreCase("zh-CN")) {
                                            if (key.equalsIgnoreCase("zh-CN") ||
                                                    key.equalsIgnoreCase("zh-cmn-Hans") ||
                                                    key.equalsIgnoreCase("zh-Hans")) {
                                                trans = translationResult.translations.get(key);
                                                break;
                                            }
                                        } else if (toLang.equalsIgnoreCase("zh-HK") || toLang.equalsIgnoreCase("zh-TW")) {
                                            if (key.equalsIgnoreCase("zh-TW") ||
                                                    key.equalsIgnoreCase("zh-cmn-Hant") ||
                                                    key.equalsIgnoreCase("zh-Hant")) {
                                                trans = translationResult.translations.get(key);
                                                break;
                                            }
                                        } else {
                                            if (key.indexOf(langs[0] + "-") > -1) {
                                                trans = translationResult.translations.get(key);
                                                break;
                                            }
                                        }
                                    } else {
                                        if (key.equalsIgnoreCase(langs[0])) {
                                            trans = translationResult.translations.get(key);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Each member gets its own message id and msgNo now+i.
                            view.sendTranslationMessage(custId, name, userId, msgId, translationResult.text, trans, lang, toLang, now + i);
                        }

                        // Stores one copy of the original speech in this user's meeting history,
                        // addressed to this user.
                        ChatMsg cm = new ChatMsg();
                        cm.fromCustId = view.myCustId;
                        cm.fromCustName = view.myName;
                        cm.toCustId = view.myCustId;
                        cm.type = 50;
                        JsonBuilder json = new JsonBuilder();
                        try {
                            json.putLong("group_id", view.groupId);
                            json.putInt("type", cm.type);
                            json.putString("content", translationResult.text);
                            json.putString("from_lang", view.myLang);
                            cm.contentJson = json;
                            cm.content = json.toString();
                            view.chatStore.saveMeetingMsg(view.context, view.groupId, cm);
                        } catch (JSONException e) {
                        }
                    }

                    // The live row is upserted on every result, so partial text grows in place.
                    if (view.messageAdapter != null) {
                        ChatMessage cm = new ChatMessage();
                        cm.timestamp = view.myCustId;
                        cm.messageId = view.myName;
                        cm.isMe = translationResult.isFinal;
                        cm.isTranslated = translationResult.isComplete;
                        cm.isLowConfidence = translationResult.isLowConfidence;
                        cm.translatedKeys = new ArrayList<String>();

                        // A translation is shown on the row only when at most one key has text.
                        // With several, translation stays empty and translatedKeys lists them.
                        // Example: {es: hola, fr: empty} gives translation hola and one key; with
                        // none, translation is empty.
                        String trans = "";
                        for (String key : translationResult.translations.keySet()) {
                            if (!TextUtils.isEmpty(translationResult.translations.get(key))) {
                                if (TextUtils.isEmpty(trans)) trans = translationResult.translations.get(key);

                                cm.translatedKeys.add(key);
                            }
                        }
                        if (cm.translatedKeys.size() <= 1) {
                            cm.translation = trans;
                        } else {
                            cm.translation = "";
                        }
                        cm.content = translationResult.text;
                        view.messageAdapter.upsertMessage(cm);
                        view.scrollToLatestMessage();

                    }
                }
            }
        }
    }
    public CallHandler callHandler;

    /**
     * Sets the defaults, builds the two timers, the handler and the gesture hooks, then creates
     * the engine with a listener that forwards every engine event. The view fields stay null until
     * initFromIntent inflates them.
     */
    public GroupCallView(Context context, CallViewListener listener) {
        super(context);
        setTag(1);// full screen currently
        callViewListener = listener;
        this.context = context;
        ended = started = tokenRequesting = false;
        translationStarted = false;
        translationDisabled = false;
        startingCall = false;
        released = false;
        autoJoin = false;
        cameraOn = false;
        // The microphone starts on and the camera off unless the intent says otherwise.
        micOn = true;
        handledMsgIds = new HashMap<>();
        callRequestTag = new Object();
        tokenRequestTag = new Object();
        remoteMediaReady = false;
        myCustId = 0L;
        members = new ArrayList<CallMember>();
        targetLanguages = new ArrayList<String>();
        chatStore = new ChatDao();
        // Handler on the constructing thread's looper. Engine callbacks that touch views are
        // posted here.
        uiHandler = new Handler();

        maxVolume = 55;
        minVolume = 40;
        stopVolume = 50;
        recognizingSeconds = 1.5;
        speakPauseSeconds = 1;
        speakPauseMaxSeconds = 3;
        confidence = 0.5;
        gainVolumeFactor = 0;
        likeCutoff = 0.6;
        likePercent = 0.8;

        recognizeFrames = 5;
        maxFrames = 50;
        minFrames = 10;
        maxSilenceMillis = 0;
        remainingSeconds = 0;

        // Ticks once a second by posting itself again. It stops when it returns without posting or
        // when its callbacks are removed.
        timerTask = new Runnable() {
            @Override
            public void run() {
                ++elapsedSeconds;
                // every 20 seconds drop members whose video has not arrived 30 seconds after being added
                if (elapsedSeconds > 0 && elapsedSeconds % 20 == 0) {
                    int childs = videoFlow.getChildCount();
                    // Walks the tiles backwards so removing one does not shift the tiles still to
                    // visit. A tag of 0 (own tile, or video already arrived) is never dropped; any
                    // other tag is the second the tile was added. Example: added at second 1000
                    // and checked when the clock reads 1031, 31 >= 30, so the tile and its member
                    // are removed.
                    for (int i=childs-1; i>=0; i--) {
                        View cview = videoFlow.getChildAt(i);
                        if (cview != null) {
                            ViewGroup videoLL = (ViewGroup)cview.findViewById(R.id.videoLL);
                            if (videoLL != null) {
                                int seconds = (int)videoLL.getTag();
                                if (seconds > 0 && ScreenUtils.getCurrentTimeSeconds() - seconds >= 30) {
                                    long userId = (long)cview.getTag();
                                    videoFlow.removeView(cview);
                                    int length = members.size();
                                    for (int j = 0; j < length; j++) {
                                        if (members.get(j).userId == userId) {
                                            members.remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Example: elapsedSeconds 125 shows 02:05. Minutes are not capped at 59, so 3725
                // shows 62:05.
                callTimeView.setText(String.format(Locale.US, "%02d", elapsedSeconds/60) + ":" + String.format(Locale.US, "%02d", (elapsedSeconds % 60)));
                // The trial countdown. Every tenth second polls the trial status with 3 tries and
                // quota 10, and the countdown becomes visible below an hour. Example: 3601 ticks
                // to 3600, which polls but stays hidden; the next tick, 3599, shows it.
                if (remainingSeconds > 0) {
                    --remainingSeconds;
                    if (remainingSeconds % 10 == 0) pollTrialTime(3, 10);
                    if (remainingSeconds < 3600) showTrialTimer();
                    // When the countdown reaches zero while visible, the call is hung up and the
                    // trial prompt shown. Returning here without posting stops the ticker.
                    if (remainingSeconds <= 0) {
                        if (trialTimeView.getVisibility() == View.VISIBLE) {
                            showTrialExpired();
                            return;
                        }
                    }
                }
                uiHandler.postDelayed(timerTask, 1000);
            }
        };
        retryJoinTask = new Runnable() {
            @Override
            public void run() {
                tokenRequesting = false;
                getToken();
            }
        };

        callHandler = new CallHandler(this);
        gestureListener = new CallGestureListener();
        // Feeds every touch on the compact layout to the gesture detector and consumes it.
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        };

        // Each callback that touches views does so through uiHandler or callHandler, never
        // directly.
        translator = new CallTranslation(context, new CallTranslationListener() {
            @Override
            public void callRequestToken() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        getToken();
                    }
                });
            }
            @Override
            public void didJoinChannel(String channel, int uid) {
                // Once joined, the meeting starter invites members and anyone else confirms its
                // own join; a remote uid gets a tile.
                if (uid == myCustId) {
                    callHandler.sendEmptyMessage(startingCall ? 1 : 2);
                } else {
                    Message msg = callHandler.obtainMessage();
                    msg.obj = uid;
                    msg.what = 3; // generate video flow
                    callHandler.sendMessage(msg);
                }
            }
            @Override
            public void didOfflineOfUid(final int uid) {
                // participant exited
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Own connection dropped. After a hang-up the view is released. Otherwise
                        // the engine is released and joined again as a non-starter, so no second
                        // round of invitations goes out.
                        if (uid == myCustId) {
                            // self is offline
                            if (ended) {
                                statusView.setText(R.string.live_chat_end);
                                releaseCall();
                            } else {
                                if (translator != null) translator.Release();
                                micView.setEnabled(false);
                                cameraToggle.setEnabled(false);
                                startingCall = false;
                                callMode = 0;
                                startCallEngine();
                            }
                        } else {
                            // Another participant left, so its member entry and tile are removed.
                            removeMember(uid);
                        }
                    }
                });
            }
            @Override
            public void didOccurError(int error) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any engine error ends this user's part. It hangs up if the hang-up
                        // button is showing; otherwise it takes the exit path, which asks the
                        // listener to stop translation.
                        if (hangupView.getVisibility() == View.VISIBLE) {
                            hangupView.performClick();
                        } else {
                            exitView.performClick();
                        }
                    }
                });
            }
            @Override
            public int[] getVideoSize(int uid) {
                // Fixed 160x120 size for every uid; getVideoSize uses the same 4:3 ratio for the
                // tiles.
                return new int[] {160, 120};
            }
            @Override
            public void didAudioRouteChanged(int routing) {
            }
            // Places the local preview in the own tile, creating the tile if needed; the container
            // stays invisible while the camera is off.
            @Override
            public void firstLocalVideoDecoded(final View video) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup videoLL = (ViewGroup)getMemberView(myCustId).findViewById(R.id.videoLL);
                        videoLL.removeAllViews();
                        if (!cameraOn) {
                            videoLL.setVisibility(View.INVISIBLE);
                        } else {
                            videoLL.setVisibility(View.VISIBLE);
                        }
                        // A view can have only one parent, so the video is detached from any
                        // earlier container; addView would otherwise throw.
                        if (video.getParent() instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup)video.getParent();
                            group.removeView(video);
                        }
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        video.setLayoutParams(params);
                        videoLL.addView(video);
                    }
                });
            }
            @Override
            public void firstRemoteVideoDecodedOfUid(int uid, final View video) {
                // Marks that remote media arrived, which releaseCall reports.
                remoteMediaReady = true;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup videoLL = (ViewGroup)getMemberView(uid).findViewById(R.id.videoLL);
                        // Tag 0 keeps the timer from dropping this tile.
                        if (videoLL != null) videoLL.setTag(0);
                        videoLL.removeAllViews();
                        if (video.getParent() instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup)video.getParent();
                            group.removeView(video);
                        }
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        video.setLayoutParams(params);
                        videoLL.addView(video);
                    }
                });
            }
            @Override
            public void firstRemoteAudioFrameOfUid(int uid) {
                remoteMediaReady = true;
                // Audio alone also gives the remote user a tile and a member entry. A repeated
                // message 3 for the same uid reuses both.
                if (uid != myCustId) {
                    Message msg = callHandler.obtainMessage();
                    msg.obj = uid;
                    msg.what = 3;
                    callHandler.sendMessage(msg);
                }
            }
            @Override
            public void muteAudio(final int uid, final boolean mute) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRemoteAudioMuted(uid, mute);
                    }
                });
            }
            @Override
            public void muteVideo(final int uid, final boolean mute) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRemoteVideoMuted(uid, mute);
                    }
                });
            }
            @Override
            public void speakerVolume(final int uid, final int volume) {
                // uid 0 is ignored.
                if (uid == 0) return;

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int childs = videoFlow.getChildCount();
                        for (int i=0; i<childs; i++) {
                            View cview = videoFlow.getChildAt(i);
                            long uId = (long)cview.getTag();
                            if (uId != uid) continue;

                            ImageView iv = (ImageView) cview.findViewById(R.id.voiceOnIV);
                            if (iv != null) {
                                Object obj = iv.getTag();
                                int activeFlag = 0;
                                if (obj != null) {
                                    activeFlag = (int)obj;
                                }
                                // A volume of 120 or more counts as speaking. The icon's tag
                                // remembers the animation state, so the animation starts or stops
                                // only on a change. While zoomed (view tag 0), the speaker's tile
                                // is moved to the front of the row with its left margin cleared.
                                if (volume >= 120) {
                                    if (activeFlag != 1) {
                                        iv.setTag(1);
                                        startSpeakingAnim(iv);
                                        int currentIndex = (int)GroupCallView.this.getTag();
                                        if (currentIndex == 0) {
                                            videoFlow.removeView(cview);
                                            // The margin is cleared through whichever LayoutParams
                                            // type the tile has.
                                            if (cview.getLayoutParams() instanceof FlexboxLayout.LayoutParams) {
                                                FlexboxLayout.LayoutParams fp = (FlexboxLayout.LayoutParams)cview.getLayoutParams();
                                                fp.leftMargin = 0;
                                                cview.setLayoutParams(fp);
                                            } else if (cview.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                                LinearLayout.LayoutParams fp = (LinearLayout.LayoutParams)cview.getLayoutParams();
                                                fp.leftMargin = 0;
                                                cview.setLayoutParams(fp);
                                            } else if (cview.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                                RelativeLayout.LayoutParams fp = (RelativeLayout.LayoutParams)cview.getLayoutParams();
                                                fp.leftMargin = 0;
                                                cview.setLayoutParams(fp);
                                            } else if (cview.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                                FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)cview.getLayoutParams();
                                                fp.leftMargin = 0;
                                                cview.setLayoutParams(fp);
                                            }
                                            videoFlow.addView(cview, 0);// move to 1st
                                        }
                                    }
                                } else {
                                    if (activeFlag != 0) {
                                        iv.setTag(0);
                                        clearSpeakingAnim(iv);
                                    }
                                }
                            }
                            break;
                        }
                    }
                });
            }
            @Override
            public void tokenPrivilegeWillExpire(final String token) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A token about to expire is fetched again. With serviceId 0 and the
                        // engine initialized, getToken's reply renews it in place.
                        getToken();
                    }
                });
            }
            @Override
            public void networkQuality(final int uid, final int txQuality, final int rxQuality) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int childs = videoFlow.getChildCount();
                        for (int i=0; i<childs; i++) {
                            View cview = videoFlow.getChildAt(i);
                            long uId = (long)cview.getTag();
                            if (uId != uid) continue;

                            View vw = cview.findViewById(R.id.netIV);
                            if (vw != null) {
                                // The weak-network icon shows unless both send and receive quality
                                // are 2 or lower.
                                if (txQuality <= 2 && rxQuality <= 2) {
                                    vw.setVisibility(View.GONE);
                                } else {
                                    vw.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                    }
                });
            }
            @Override
            public void translation(String originText, String translatedText, double confidence, boolean errorType) {
                // The single-string variants need a member because the text is filed under the
                // first member's language.
                if (members.size() == 0) return;
                TranslationResult result = new TranslationResult();
                result.text = originText;
                result.translations = new HashMap<>();
                result.translations.put(members.get(0).language, translatedText);
                result.isFinal = errorType;
                // Confidence below likeCutoff (0.6 until the server config replaces it) marks the
                // result low confidence, so it is shown but not sent.
                result.isLowConfidence = confidence < likeCutoff;
                result.isComplete = true;
                Message msg = callHandler.obtainMessage();
                msg.obj = result;
                msg.what = 4;
                callHandler.sendMessage(msg);
            }
            @Override
            public void translating(String originText, String translatedText, double confidence, boolean errorType) {
                if (TextUtils.isEmpty(originText)) return;

                // Partial results are limited to one every 500 ms through lastSpeakTime; finished
                // results are never limited.
                if (ScreenUtils.getCurrentTimeMillis() - lastSpeakTime < 500) return;
                if (members.size() == 0) return;
                lastSpeakTime = ScreenUtils.getCurrentTimeMillis();

                TranslationResult result = new TranslationResult();
                result.text = originText;
                result.translations = new HashMap<>();
                result.translations.put(members.get(0).language, translatedText);
                result.isFinal = errorType;
                result.isLowConfidence = confidence < likeCutoff;
                result.isComplete = false;
                Message msg = callHandler.obtainMessage();
                msg.obj = result;
                msg.what = 4;
                callHandler.sendMessage(msg);
            }
            @Override
            public void translation(String originText, Map<String, String> translations, double confidence, boolean errorType) {
                // The multi-language variants pass the engine's map as it is, keyed by language.
                TranslationResult result = new TranslationResult();
                result.text = originText;
                result.translations = translations;
                result.isFinal = errorType;
                result.isLowConfidence = confidence < likeCutoff;
                result.isComplete = true;
                Message msg = callHandler.obtainMessage();
                msg.obj = result;
                msg.what = 4;
                callHandler.sendMessage(msg);
            }
            @Override
            public void translating(String originText, Map<String, String> translations, double confidence, boolean errorType) {
                // Shares the 500 ms limit with the single-string variant.
                if (ScreenUtils.getCurrentTimeMillis() - lastSpeakTime < 500) return;
                lastSpeakTime = ScreenUtils.getCurrentTimeMillis();

                TranslationResult result = new TranslationResult();
                result.text = originText;
                result.translations = translations;
                result.isFinal = errorType;
                result.isComplete = false;
                result.isLowConfidence = confidence < likeCutoff;
                Message msg = callHandler.obtainMessage();
                msg.obj = result;
                msg.what = 4;
                callHandler.sendMessage(msg);
            }
        });
        // Volume thresholds start from the defaults above; getTranslationConfig applies the server
        // values later.
        translator.SetDebug(false);
        translator.SetMinVolume(minVolume);
        translator.SetMaxVolume(maxVolume);
        translator.SetStopVolume(stopVolume);
    }

    /**
     * Time of the last partial result forwarded, on the ScreenUtils.getCurrentTimeMillis clock.
     */
    public long lastSpeakTime = 0L;
    /**
     * One engine result as handed to CallHandler message 4. It holds the original text and
     * translations keyed by language. isComplete marks a finished utterance, isFinal comes from
     * the engine's errorType flag, and isLowConfidence comes from likeCutoff.
     */
    public class TranslationResult {
        public String text;
        public Map<String, String> translations;
        public boolean isFinal;
        public boolean isComplete;
        public boolean isLowConfidence;
    }

    /**
     * Starts translation when a usable session exists. setTranslationViewEnable(false) also sets
     * translationDisabled, so later calls return at once until startTranslation turns it back on;
     * the unavailable path leaves it set. Example: an APP.sessionId 4000 seconds in the past gives
     * 4000 > 3600, so the listener gets onTranslationUnavailable. The same happens when
     * volumeLevel and playbackRate are both zero or below. Without a key, the config is fetched
     * first, and that fetch ends in startTranslation.
     */
    public void checkTranslationEnabled() {
        if (translationDisabled) return;

        setTranslationViewEnable(false);
        int seconds = ScreenUtils.getCurrentTimeSeconds() - APP.sessionId;
        if (seconds < 0 || seconds > 3600 || (APP.volumeLevel <= 0.0 && APP.playbackRate <= 0.0)) {
            if (callViewListener != null) callViewListener.onTranslationUnavailable();
            return;
        }
        if (TextUtils.isEmpty(translationKey)) {
            getTranslationConfig();
        } else {
            startTranslation();
        }
    }

    /**
     * Reports trial usage with the given quota. It retries at once on failure, or on any reply
     * code other than 2000, 2001 or 2007, up to leftTimes requests in total. Example: leftTimes 3
     * with three failures sends three requests and then stops.
     */
    public final void pollTrialTime(final int leftTimes, final int quota) {
        if (leftTimes <= 0) return;

        FreeTrialMeetingRequest request = new FreeTrialMeetingRequest(quota);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            FreeTrialMeetingRequest tk = (FreeTrialMeetingRequest)data;
                            if (tk != null && tk.code == 2000) {
                                return;
                            }
                            if (tk != null && (tk.code == 2007 || tk.code == 2001)) {
                                return;
                            }
                            grpCallView.pollTrialTime(leftTimes - 1, quota);
                        }
                    }
                    @Override
                    public void onProgress(final Object targetRef, final long loaded, final long total, final String refId) {}
                    @Override
                    public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            ((GroupCallView)targetRef).pollTrialTime(leftTimes - 1, quota);
                        }
                    }
                });
    }

    /**
     * Records the trial time and quota and shows the first screen; it needs the views from
     * initFromIntent. It registers for EventBus only once, however often it is called. An empty
     * serverName means a quick start (mode 1) with the start button ready. Otherwise it is an
     * invitation (mode 2): answer, hang-up and the ringtone, or with autoJoin the start button,
     * which then answers.
     */
    public void applyCallState(int timeLeft, int quota) {
        remainingSeconds = timeLeft;
        trialQuota = quota;
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (TextUtils.isEmpty(serverName)) {
            // it's quick start, set to invite state
            callMode = 1;
            hangupView.setVisibility(View.GONE);
            answerView.setVisibility(View.GONE);
            startLayout.setVisibility(View.VISIBLE);
            stopStartLoading(startLoadingImage);
        } else {
            // it's invitation
            callMode = 2;
            if (!autoJoin) {
                startLayout.setVisibility(View.GONE);
                answerView.setVisibility(View.VISIBLE);
                answerView.setEnabled(true);
                answerView.setAlpha(1);
                hangupView.setVisibility(View.VISIBLE);
                cancelImage.setVisibility(View.GONE);// remove cancel button
                playCallRingtone();
            } else {
                hangupView.setVisibility(View.GONE);
                answerView.setVisibility(View.GONE);
                startLayout.setVisibility(View.VISIBLE);
                stopStartLoading(startLoadingImage);
            }
        }
    }

    /**
     * Inflates and wires the views, then reads the call's inputs from the intent. These are the
     * inviter id, the optional invitation in the data bundle, the auto-join, camera and mic flags,
     * and the display name. No invitation makes this user the starter in mode 1. An invitation
     * supplies the server, host, service id, group id and group name. It also sets up the message
     * list and the language header.
     */
    public void initFromIntent(Intent intent) {
        inflateCallViews();
        bindClickListeners();

        gestureDetector = new GestureDetector(context, gestureListener);

        // Cleared for the whole call; stopCall sets it back to true.
        APP.isForeground = false;
        callSessionId = UUID.randomUUID().toString().toLowerCase();

        fromCustId = intent.getLongExtra("from_cust_id", 0L);
        Bundle callBundle = intent.getBundleExtra("data");
        if (callBundle != null) {
            inviteMsg = (ChatMsg) callBundle.getParcelable("data");
        }
        if (inviteMsg == null) {
            // no invitation: this user starts the call
            startingCall = true;
            callMode = 1;
        } else {
            // getting invited, reject or answer
            serverName = inviteMsg.contentJson.getString("server");
            hostCustId = inviteMsg.fromCustId;
            creatorName = inviteMsg.fromCustName;

            serviceId = inviteMsg.contentJson.getInt("service_id");
            groupId = inviteMsg.chatId;
            String groupName = inviteMsg.contentJson.getString("name");
            if (!TextUtils.isEmpty(groupName)) {
                nameView.setText(groupName);
                nameView.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
            }
        }
        if (creatorName == null) creatorName = "";
        autoJoin = intent.getBooleanExtra("is_auto_join", false);
        cameraOn = intent.getBooleanExtra("is_open_camera", false);
        micOn = intent.getBooleanExtra("is_open_mic", true);
        // A selected toggle means muted, hence the negation.
        cameraToggle.setSelected(!cameraOn);
        micView.setSelected(!micOn);

        myName = intent.getStringExtra("me_name");
        if (TextUtils.isEmpty(myName)) myName = APP.getCurrentActivity.getUserName();
        myCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        myLang = APP.getCurrentActivity.getLanguage();
        if (TextUtils.isEmpty(myLang)) {
            // Without a saved language the device locale is used. A saved one is normalized so
            // comparisons with member languages line up.
            myLang = LocaleResources.getCurrentLocale();
        } else {
            myLang = LocaleResources.normalizeLocale(myLang);
        }

        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // Rows stack from the bottom, so a short list sits next to the lower edge.
            layoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(layoutManager);
            messageAdapter = new ChatAdapter(context);
            recyclerView.setAdapter(messageAdapter);
        }

        // show current user language
        if (!TextUtils.isEmpty(myLang)) {
            langView.setText(LocaleResources.getLocaleNameRes(myLang));
            lang2View.setText(LocaleResources.getLocaleNameRes(myLang));
            langImage.setImageResource(LocaleResources.getFlagResByLocale(myLang));

            refreshCallHeader();
        }
    }

    /**
     * Joins the channel with the current token and ids. The engine gets myCustId cut to int as its
     * own uid, which the join callbacks compare against. The last two flags are inverted because
     * the engine takes mute states. The start is then reported to the server without waiting for
     * the reply.
     */
    public final void startCallEngine() {
        translator.InitCall(serviceId, rtcAppId, rtcChannel, serverName, (int)myCustId, rtcToken, true, startingCall, !cameraOn, !micOn);
        reportCallStart();

    }

    /**
     * Shows the ended status and hangs up with ended set, so releaseCall closes the view.
     */
    public void showCallEnded() {
        statusView.setText(R.string.live_chat_end);
        markCallEnded();
    }

    /**
     * Setting ended first makes releaseCall, reached through hangUp, call stopCall.
     */
    public void markCallEnded() {
        ended = true;
        exitView.setEnabled(false);
        hangupView.setEnabled(false);
        hangUp();
    }

    /**
     * hangUp releases the call without setting ended, so the view stays open to show the trial
     * prompt with no time left.
     */
    public final void showTrialExpired() {
        hangUp();
        showFreeTrialPrompt(0, trialQuota);
    }

    /**
     * Example: remainingSeconds 605 gives min 10, sec 5 and 10:05; 59 gives 00:59.
     */
    public final void updateTrialTimeText() {
        int min = remainingSeconds  / 60;
        int sec = remainingSeconds  - min * 60;
        String text = "";
        if(min <10) text += "0"+ min + ":";
        else text += min + ":";
        if(sec <10) text += "0"+ sec;
        else text += sec;
        trialTimeView.setText(text);
    }

    /**
     * The trial countdown takes the place of the zoom and rotate buttons.
     */
    public final void showTrialTimer() {
        if (trialTimeView.getVisibility() != View.VISIBLE) {
            zoomImage.setVisibility(View.INVISIBLE);
            rotateImage.setVisibility(View.INVISIBLE);
            trialTimeView.setVisibility(View.VISIBLE);
        }
        updateTrialTimeText();
    }

    /**
     * Undoes showTrialTimer.
     */
    public final void restoreControls() {
        trialTimeView.setVisibility(View.GONE);
        zoomImage.setVisibility(View.VISIBLE);
        rotateImage.setVisibility(View.VISIBLE);
    }


    /**
     * Takes new trial values and, if the trial prompt was showing, resumes. When the countdown was
     * visible, the call had been released, so the flags and session id are reset for a fresh join
     * as a non-starter in mode 0, and the answer path rejoins. A starter whose countdown was
     * hidden finishes through onCallFinished instead.
     */
    public void showCallAborted(int timeLeft, int quota, String trialText) {
        trialQuota = quota;
        remainingSeconds = timeLeft;
        freeTrialText = trialText;
        if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
            freeTrialLayout.setVisibility(View.GONE);
            if (trialTimeView != null && trialTimeView.getVisibility() == View.VISIBLE) {
                // reset view state
                ended = false;
                released = false;
                remoteMediaReady = false;
                callSessionId = UUID.randomUUID().toString().toLowerCase();// reset session id
                startingCall = false;
                callMode = 0;
            }
            if (startingCall) {
                if (callViewListener != null) callViewListener.onCallFinished();
            } else {
                answerView.performClick();
            }
        }
        if (trialTimeView != null && trialTimeView.getVisibility() == View.VISIBLE) {
            restoreControls();
        }
    }

    /**
     * Lists the paid features and offers the free-trial button only when no time is left and quota
     * remains. Example: showTrialExpired passes 0 and a quota of 10, so the button appears with
     * freeTrialText or the default label.
     */
    public void showFreeTrialPrompt(int timeLeft, int quota) {
        trialQuota = quota;
        freeTrialLayout.setVisibility(View.VISIBLE);
        String on = context.getString(R.string.can_add_member_accounts);
        String two = context.getString(R.string.one_price_shared_people);
        String three = context.getString(R.string.translate_each_other);
        String four = context.getString(R.string.support_languages);
        String five = context.getString(R.string.translation_accurate_fast);
        String six = context.getString(R.string.support_tv_mirroring);
        String seven = context.getString(R.string.unlimited_translation);
        freeTrialContentView.setText(on + "\n" + two + "\n" + three + "\n" + four + "\n" + five + "\n" + six + "\n" + seven);
        if (timeLeft <= 0 && quota > 0) {
            if (TextUtils.isEmpty(freeTrialText)) freeTrialText = context.getString(R.string.free_trial);
            freeTrialButton.setText(freeTrialText);
            freeTrialButton.setVisibility(View.VISIBLE);
        } else {
            freeTrialButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the call layout into this view and looks up every control. The free-trial layout
     * gets top padding for the status bar plus 32 dp and bottom padding for the navigation bar.
     */
    public final void inflateCallViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_group_call, null, false);
        this.addView(rootView);

        freeTrialLayout = findViewById(R.id.freeTrialLL);
        freeTrialLayout.setPadding(0, ScreenUtils.getStatusBarHeightCompat(context) + ScreenUtils.dpToPx(32), 0, ScreenUtils.getNavigationBarHeightCompat(context));
        freeTrialContentView = (ASWTextView) findViewById(R.id.freeTrialContentTV);
        freeTrialButton = (com.alvotor.ui.ASWButton)findViewById(R.id.freeTrialBtn);
        vipButton = (com.alvotor.ui.ASWButton)findViewById(R.id.vipBtn);
        exitButton = (com.alvotor.ui.ASWButton)findViewById(R.id.exitBtn);
        trialTimeView = (ASWTextView) rootView.findViewById(R.id.trialTimeBuyTV);
        zoomCallingLayout = (LinearLayout) rootView.findViewById(R.id.zoomCallingLL);
        meetingHeaderLayout = (LinearLayout) rootView.findViewById(R.id.meetingHeaderLL);
        custLayout = (LinearLayout) rootView.findViewById(R.id.custLL);
        exitView = (ASWTextView) rootView.findViewById(R.id.exitTV);

        callLayout = rootView.findViewById(R.id.callLL);
        meetingLayout = rootView.findViewById(R.id.meetingLL);
        meetingBottomLayout =  rootView.findViewById(R.id.meetingBottomLL);

        langLayout = rootView.findViewById(R.id.langLL);
        nameView= (ASWTextView) rootView.findViewById(R.id.nameTV);
        lang2View = (ASWTextView) rootView.findViewById(R.id.lang2TV);
        langView= (ASWTextView) rootView.findViewById(R.id.langTV);
        langImage = (MaskImageView) rootView.findViewById(R.id.langIV);
        callAvatar = (RoundedImageView) rootView.findViewById(R.id.callAvatarIV);
        callName = (ASWTextView) rootView.findViewById(R.id.callNameTV);
        hangupView= (ASWTextView) rootView.findViewById(R.id.hangupTV);
        answerView = (ASWTextView) rootView.findViewById(R.id.answerTV);
        startButton = (com.alvotor.ui.ASWButton) rootView.findViewById(R.id.startBtn);
        startLoadingImage= (ASWImageView) rootView.findViewById(R.id.startLoadingIV);
        cancelImage= (ASWImageView) rootView.findViewById(R.id.cancelIV);
        startLayout = rootView.findViewById(R.id.startLL);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        videoFlow= (FlexboxLayout) rootView.findViewById(R.id.videoFL);
        videoScroll = (ScrollView) rootView.findViewById(R.id.videoScrollLL);
        zoomImage = (ASWImageView) rootView.findViewById(R.id.zoomIV);
        castImage = (ASWImageView) rootView.findViewById(R.id.castIV);
        rotateImage = (ASWImageView) rootView.findViewById(R.id.rotateScreenIV);
        inviteView = (ASWTextView) rootView.findViewById(R.id.inviteTV);
        cameraToggle = (ASWTextView) rootView.findViewById(R.id.cameraTV);

        statusView = (ASWTextView) rootView.findViewById(R.id.statusTV);
        callTimeView = (ASWTextView) rootView.findViewById(R.id.callTimeTV);
        micView = (ASWTextView) rootView.findViewById(R.id.micTV);

        // Portrait margins apply until onConfigurationChanged reports otherwise.
        applyLayoutMode(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Wires every control. The trial screen's exit button and the cancel icon close the view
     * through stopCall, hang-up ends the call, and answer joins the meeting.
     */
    public final void bindClickListeners() {
        exitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stopCall();
            }
        });

        freeTrialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callViewListener != null) callViewListener.onFreeTrialClick();
            }
        });
        vipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });
        // Tapping the countdown opens the same VIP page as the VIP button.
        trialTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });
        castImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callViewListener != null) callViewListener.onCastClick();
            }
        });
        rotateImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener decides the rotation; this view only adjusts its margins when
                // onConfigurationChanged arrives.
                if(callViewListener != null) callViewListener.onRotate(layoutMode);
            }
        });
        zoomImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view tag blocks a second zoom. It is set to 0 before asking the listener, so
                // speakerVolume already treats the view as zoomed.
                int currentIndex = (int)GroupCallView.this.getTag();
                if (currentIndex == 0) return;// call zoom twice is not allowed

                setTag(0);

                // The zoomed tile uses the portrait tile size. Example: a 1080 x 2000 area with 1
                // dp = 3 px gives width (1080 - 12) / 3 = 356 and height 267. On a 1080 x 2000
                // screen with 8 dp = 24 px and a 72 px status bar, x = 540 - 24 - 178 = 338 and y
                // = -1000 + 133 + 36 = -831.
                int width = (Math.min(screenWidth, screenHeight) - ScreenUtils.dpToPx(1) * 4)/3;
                int height = width * 120/160;
                int x = APP.getInstance().getScreenWidth()/2 - ScreenUtils.dpToPx(8) - width/2;
                int y = 0 - APP.getInstance().getScreenHeight()/2 + height/2 + ScreenUtils.getStatusBarHeightCompat(context)/2;

                if (callViewListener != null && !callViewListener.onVideoPositionChanged(x, y, width, height)) {
                    setTag(1);// zooming was refused, stay full screen
                }
            }
        });
        custLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the member list for the invite screen. The two entry points differ only
                // in isBlack: 0 here, 1 in inviteView.
                final ArrayList<UserEntity> userList = new ArrayList<UserEntity>();
                int length = members.size();
                for (int i = 0; i < length; i++) {
                    UserEntity userEntity = new UserEntity();
                    userEntity.custId = members.get(i).userId;
                    userEntity.custName = members.get(i).userName;
                    userEntity.isBlack = 0;
                    userList.add(userEntity);
                }
                callViewListener.onInvite(userList, 11);
            }
        });
        langLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callViewListener != null) callViewListener.onLangSelect();
            }
        });

        inviteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callViewListener != null) {
                    final ArrayList<UserEntity> userList = new ArrayList<UserEntity>();
                    int length = members.size();
                    for (int i = 0; i < length; i++) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.custId = members.get(i).userId;
                        userEntity.custName = members.get(i).userName;
                        userEntity.isBlack = 1;
                        userList.add(userEntity);
                    }
                    callViewListener.onInvite(userList, 11);
                }
            }
        });

        cameraToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means muted. A click on a selected toggle unmutes and clears it, and
                // the reverse.
                if (cameraToggle.isSelected()) {
                    cameraToggle.setSelected(false);
                    translator.MuteVideo(false);
                } else {
                    cameraToggle.setSelected(true);
                    translator.MuteVideo(true);
                }
            }
        });
        micView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (micView.isSelected()) {
                    micView.setSelected(false);
                    translator.MuteAudio(false);
                } else {
                    micView.setSelected(true);
                    translator.MuteAudio(true);
                }
            }
        });
        cancelImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCall();
            }
        });
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With autoJoin the invitation is already known, so starting means answering.
                // Otherwise a quick meeting is created first. The name comes from the
                // who_quick_conference string with this user's name, the zone from the device,
                // with a one-hour duration and up to 10 attempts. The spinner runs until the join
                // ends it.
                if (autoJoin) {
                    answerView.performClick();
                } else {
                    showStartLoading(startLoadingImage);
                    // create group first
                    InfoRecord info = TimeZoneTable.detectZone(context.getApplicationContext());
                    String groupName = MessageFormat.format(context.getString(R.string.who_quick_conference), myName);
                    nameView.setText(groupName);
                    nameView.setVisibility(View.VISIBLE);
                    long timeStamp = ScreenUtils.getCurrentTimeSeconds();
                    requestGroupJoin(0, groupName, myName, info.gmtOffset, info.id, timeStamp, 3600, 10);
                }
            }
        });
        answerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Answering reports the join with 3 tries, switches to the meeting panel and
                // clears the starter's avatar row.
                sendCallHeartbeat(3);
                callLayout.setVisibility(View.GONE);
                meetingLayout.setVisibility(View.VISIBLE);
                custLayout.removeAllViews();
                // Tile sizes come from the measured size of the meeting area, so tiles are built
                // only after the panel's first layout; before that, width and height are 0. The
                // listener removes itself, so this runs once.
                meetingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        meetingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        screenWidth = meetingLayout.getWidth();
                        screenHeight = meetingLayout.getHeight();
                        // The own tile comes first; getMemberView puts it at index 0.
                        getMemberView(myCustId);
                        int length = members.size();
                        for (int i=0; i<length; i++) {
                            getMemberView(members.get(i).userId);
                        }
                        // Stops the ringtone.
                        releaseTts();

                        callMode = 0;

                        uiHandler.postDelayed(timerTask, 1000);
                        // Without a token or server, the engine can start only after getToken's
                        // reply, and started tells that reply to start it.
                        if (TextUtils.isEmpty(rtcToken) || TextUtils.isEmpty(serverName)) {
                            started = true;
                            getToken();
                        } else {
                            startCallEngine();
                        }
                    }
                });
            }
        });
        exitView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(callViewListener != null) callViewListener.onTranslationStop();
            }
        });
        hangupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ended makes releaseCall close the view after hangUp.
                ended = true;
                hangUp();
            }
        });
    }

    /**
     * A non-Activity context counts as never destroyed. Request callbacks use this check to ignore
     * replies after the screen is gone.
     */
    public boolean isActivityDestroyed() {
        if (context instanceof Activity) {
            Activity act = (Activity)context;
            return act.isDestroyed();
        }
        return false;
    }

    /**
     * Sends the join report for groupId under myName. It retries at once on failure or on any code
     * other than success, error-message or dialog, up to leftTimes requests. Replies that arrive
     * after the activity is destroyed are dropped.
     */
    public final void sendCallHeartbeat(final int leftTimes) {
        if (leftTimes <= 0) return;
        JoinMeetingRequest request = new JoinMeetingRequest(groupId + "", myName);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;
                            JoinMeetingRequest response = (JoinMeetingRequest)data;
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                                return;
                            }
                            if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                                return;
                            }
                            grpCallView.sendCallHeartbeat(leftTimes -1);
                        }
                    }
                    @Override
                    public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
                    @Override
                    public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;
                            grpCallView.sendCallHeartbeat(leftTimes -1);
                        }
                    }
                });
    }

    /**
     * Sends a leave request for groupId, retrying at once under the same rules as
     * sendCallHeartbeat.
     */
    public final void notifyCallJoin(final int leftTimes) {
        if (leftTimes <= 0) return;
        LeaveMeetingRequest request = new LeaveMeetingRequest(groupId + "");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;
                            LeaveMeetingRequest response = (LeaveMeetingRequest)data;
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                                return;
                            }
                            if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                                return;
                            }
                            grpCallView.notifyCallJoin(leftTimes -1);
                        }
                    }
                    @Override
                    public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
                    @Override
                    public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;
                            grpCallView.notifyCallJoin(leftTimes -1);
                        }
                    }
                });
    }

    /**
     * Reports the call start with groupId, callSessionId and serviceId; the reply is ignored.
     */
    public final void reportCallStart() {
        StartCallRequest request = new StartCallRequest(groupId + "", "2", callSessionId, serviceId + "");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {}
                    @Override
                    public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
                    @Override
                    public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {}
                });
    }

    /**
     * Finds the user's tile by its tag. For this user only the mic button's selected state
     * changes; for others the muted icon and the speaking icon swap. When no tile matches, nothing
     * changes.
     */
    public final void setRemoteAudioMuted(long userId, boolean mute) {
        int childs = videoFlow.getChildCount();
        for (int i=0; i<childs; i++) {
            View cview = videoFlow.getChildAt(i);
            long uId = (long)cview.getTag();
            if (uId != userId) continue;

            if (userId == myCustId) {
                micView.setSelected(mute);
            } else {
                View audioMuteIV = cview.findViewById(R.id.audioIV);
                View voiceIV = cview.findViewById(R.id.voiceOnIV);
                if (audioMuteIV != null && voiceIV != null) {
                    if (mute) {
                        audioMuteIV.setVisibility(View.VISIBLE);
                        voiceIV.setVisibility(View.GONE);
                    } else {
                        audioMuteIV.setVisibility(View.GONE);
                        voiceIV.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
        }
    }

    /**
     * INVISIBLE hides the video but keeps the tile's size. The own camera button also follows the
     * mute state.
     */
    public final void setRemoteVideoMuted(long userId, boolean mute) {
        int childs = videoFlow.getChildCount();
        for (int i=0; i<childs; i++) {
            View cview = videoFlow.getChildAt(i);
            long uId = (long)cview.getTag();
            if (uId != userId) continue;

            ViewGroup videoLL = (ViewGroup)cview.findViewById(R.id.videoLL);
            if (videoLL != null) {
                if (mute) {
                    videoLL.setVisibility(View.INVISIBLE);
                } else {
                    videoLL.setVisibility(View.VISIBLE);
                }
            }
            if (userId == myCustId) {
                cameraToggle.setSelected(mute);
            }
            break;
        }
    }

    public final void scrollToLatestMessage() {
        if (recyclerView != null && messageAdapter != null)
            recyclerView.scrollToPosition(messageAdapter.getItemCount()-1);
    }

    /**
     * Applies a member list from the invite screen. Before the meeting starts (mode 1), the list
     * replaces members, targets and avatars. During the meeting, new users are added, sent an
     * invitation with msgNo now+index and given a tile. The language passed is null, so invited
     * users get no translation target until their connect notice arrives.
     */
    public void onMembersUpdated(final ArrayList<UserEntity> userEntityList) {
        if (callMode == 1) {
            custLayout.removeAllViews();
            members.clear();
            targetLanguages.clear();
        }

        int index = 0;
        int length = userEntityList.size();
        while (index<length) {
            addMember(userEntityList.get(index).custId, userEntityList.get(index).custName, null);
            ++index;
        }

        if (callMode == 1) {
            // Avatars are 32 dp circles with 4 dp between them, and a user who already has one
            // shown is not added again.
            int dimen = ScreenUtils.dpToPx(32);
            length = userEntityList.size();
            int i = 0;
            while (i<length) {
                long userId = userEntityList.get(i).custId;
                int childs = custLayout.getChildCount();
                int index2 = 0;
                boolean found = false;
                while (index2<childs) {
                    View cview = custLayout.getChildAt(index2);
                    long uId = (long)cview.getTag();
                    if (uId == userId) {
                        found = true;
                        break;
                    }
                    ++index2;
                }
                if (!found) {
                    RoundedImageView rv = new RoundedImageView(context);
                    rv.setOval(true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimen, dimen);
                    if (i > 0) {
                        lp.leftMargin = ScreenUtils.dpToPx(4);
                    }
                    rv.setLayoutParams(lp);
                    rv.setTag(userId);
                    rv.setImageUrl(ApiUrls.getAvatarUrlBySize(userId+"", "300x300"));
                    custLayout.addView(rv);
                }
                ++i;
            }

            // The header is refreshed only while the start screen is hidden.
            if (startLayout.getVisibility() != View.VISIBLE) {
                refreshCallHeader();
            }
        } else {
            // send call message to the new members
            long now = ScreenUtils.getCurrentTimeMillis();
            int length1 = userEntityList.size();
            int index1 = 0;
            while (index1 < length1) {
                long userId = userEntityList.get(index1).custId;
                sendCallMessage("chat", userId, now + index1);
                getMemberView(userId);

                ++index1;
            }
        }
    }

    /**
     * Reapplies the margins and tile sizes for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        applyLayoutMode(config.orientation);
    }

    /**
     * Sends a type 58 message to one user, skipping user 0 and this user. For chat it also copies
     * the meeting details from inviteMsg, so inviteMsg must be set. A JSON error sends nothing.
     * Other contents, such as refuse from hangUp, carry only the common fields.
     */
    public void sendCallMessage(final String content, final long custId, final long msgNo) {
        if (custId == 0 || custId == myCustId) return;

        ChatMsg cmsg = new ChatMsg();
        cmsg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", 58);
            json.putString("from_cust_name", myName);
            json.putString("msg_id", cmsg.msgIdText);
            json.putLong("group_id", groupId);
            json.putString("content", content);
            if (content.equalsIgnoreCase("chat")) {
                json.putString("server", serverName);
                json.putInt("service_id", serviceId);
                json.putString("time_zone", inviteMsg.contentJson.getString("time_zone"));
                json.putInt("time_zone_id", inviteMsg.contentJson.getInt("time_zone_id"));
                json.putInt("type_id", inviteMsg.contentJson.getInt("type_id"));
                json.putInt("duration", inviteMsg.contentJson.getInt("duration"));
                json.putString("group_name", inviteMsg.contentJson.getString("name"));
                json.putLong("start_time", inviteMsg.contentJson.getLong("start_time"));
                json.putString("creator_name", inviteMsg.fromCustName);
                json.putLong("creator_id", inviteMsg.fromCustId);
            }
        } catch (JSONException e) {
            return;
        }
        cmsg.content = json.toString();
        cmsg.contentJson = json;
        cmsg.type = 58;
        cmsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        cmsg.fromCustName = myName;

        cmsg.fromCustId = myCustId;
        cmsg.sendStatus = 0;
        cmsg.downStatus = 1;
        cmsg.readStatus = 1;
        cmsg.chatId = 0L;
        cmsg.toCustId = custId;
        cmsg.msgNo = msgNo;

        APP.getInstance().sendChatMsg(cmsg);
    }

    /**
     * Sends one type 50 message with the original text and source language. The translation and
     * target language are added only when a translation was found. A JSON error still sends
     * whatever was built before it.
     */
    public final void sendTranslationMessage(long fromCustId, String fromCustName, long custId, String refCodeId, String text, String trans, String fromLang, String toLang, long msgNo) {
        ChatMsg cmsg = new ChatMsg();
        cmsg.msgIdText = refCodeId;
        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", 50);
            json.putString("content", text);
            json.putString("from_lang", fromLang);
            if (!TextUtils.isEmpty(trans)) {
                json.putString("translation", trans);
                json.putString("to_lang", toLang);
            }
            json.putString("msg_id", cmsg.msgIdText);
            json.putLong("group_id", groupId);
        } catch (JSONException e) {
        }
        cmsg.content = json.toString();
        cmsg.contentJson = json;
        cmsg.type = 50;
        cmsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        cmsg.fromCustName = fromCustName;

        cmsg.fromCustId = fromCustId;
        cmsg.sendStatus = 1;
        cmsg.downStatus = 1;
        cmsg.readStatus = 1;
        cmsg.chatId = 0L;
        cmsg.toCustId = custId;
        cmsg.msgNo = msgNo;

        APP.getInstance().sendChatMsg(cmsg);
    }

    /**
     * Builds a type 50 notice: connect carries this user's language, and disconnect carries the
     * elapsed seconds. Receivers use connect to add a member and translation target, and
     * disconnect to remove one. The message goes out only when self is true, which both callers
     * here pass.
     */
    public void sendConnectionNotice(final String content, final long custId, boolean self, final long msgNo) {
        if (custId == 0 || custId == myCustId) return;
        ChatMsg cmsg = new ChatMsg();
        cmsg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", 50);
            json.putString("from_cust_name", myName);
            json.putString("msg_id", cmsg.msgIdText);
            json.putLong("group_id", groupId);
            json.putString("content", content);
            if (content.equalsIgnoreCase("connect")) {
                if (!TextUtils.isEmpty(myLang)) json.putString("language", myLang);
            } else if (content.equalsIgnoreCase("disconnect")) {
                json.putInt("second", elapsedSeconds);
            }
        } catch (JSONException e) {
            return;
        }
        cmsg.content = json.toString();
        cmsg.contentJson = json;
        cmsg.type = 50;
        cmsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        cmsg.fromCustName = myName;

        cmsg.fromCustId = myCustId;
        if (self) {
            cmsg.sendStatus = 0;
        } else {
            cmsg.sendStatus = 1;
        }
        cmsg.downStatus = 1;
        cmsg.readStatus = 1;
        cmsg.chatId = 0L;
        cmsg.toCustId = custId;
        cmsg.msgNo = msgNo;
        if (self) {
            APP.getInstance().sendChatMsg(cmsg);
        }
    }

    /**
     * Fetches a token for the current meeting, one request at a time. A success that carries an
     * error text ends here. Otherwise the token, channel and app id are stored; with serviceId 0
     * and an initialized engine the token is renewed in place, or else the engine starts if
     * started is set. Other replies and failures retry after 3 s through retryJoinTask, except
     * error-message and dialog replies, which stop.
     */
    private void getToken() {
        if (tokenRequesting) return;

        tokenRequesting = true;
        LiveChatTokenRequest request = new LiveChatTokenRequest(serviceId, groupId + "", "", "0");
        RequestManager.getInstance().submitTarget(tokenRequestTag, new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.isActivityDestroyed()) return;
                    LiveChatTokenRequest tk = (LiveChatTokenRequest)data;
                    if (tk != null && tk.code == ApiResponse.CODE_SUCCESS) {
                        grpCallView.tokenRequesting = false;
                        if (!TextUtils.isEmpty(tk.error)) {
                            if (grpCallView.callViewListener != null) grpCallView.callViewListener.onErrorMessage(tk.error);
                            else grpCallView.showCallEnded();
                            return;
                        }
                        // The server's channel for the meeting, the one the starter joined.
                        if (!TextUtils.isEmpty(tk.channel)) grpCallView.serverName = tk.channel;
                        grpCallView.rtcToken = tk.token;
                        grpCallView.rtcChannel = tk.areaCode;
                        grpCallView.rtcAppId = tk.appId;

                        if (grpCallView.serviceId == 0 && translator.IsInit()) {
                            translator.RenewToken(grpCallView.rtcToken);
                        } else {
                            if (grpCallView.started) startCallEngine();
                        }
                        return;
                    }
                    // Any retry already scheduled is removed first, so only one is pending.
                    grpCallView.uiHandler.removeCallbacks(grpCallView.retryJoinTask);
                    if (tk != null && (tk.code == ApiResponse.CODE_ERROR_MESSAGE || tk.code == ApiResponse.CODE_DIALOG)) {
                        return;
                    }
                    grpCallView.uiHandler.postDelayed(grpCallView.retryJoinTask, 3000);
                }
            }
            @Override
            public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
            @Override
            public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.isActivityDestroyed()) return;
                    grpCallView.uiHandler.removeCallbacks(grpCallView.retryJoinTask);
                    grpCallView.uiHandler.postDelayed(grpCallView.retryJoinTask, 3000);
                }
            }
        });
    }

    /**
     * The starter's path once the meeting exists: fetches the token and, on success, stores it,
     * records groupId in APP.callEndTime, sends the join report, switches to the meeting panel and
     * starts the engine after the first layout. It makes up to leftTimes requests, 3 s apart, and
     * running out only stops the spinner.
     */
    public final void joinCallRoom(final int leftTimes) {
        if (leftTimes <= 0) {
            stopStartLoading(startLoadingImage);
            return;
        }
        LiveChatTokenRequest request = new LiveChatTokenRequest(serviceId, groupId + "", "", "0");
        RequestManager.getInstance().submitTarget(callRequestTag, new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    final GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.isActivityDestroyed()) return;

                    LiveChatTokenRequest tk = (LiveChatTokenRequest)data;
                    if (tk != null && tk.code == ApiResponse.CODE_SUCCESS) {
                        grpCallView.stopStartLoading(grpCallView.startLoadingImage);

                        if (!TextUtils.isEmpty(tk.error)) {
                            if (grpCallView.callViewListener != null) grpCallView.callViewListener.onErrorMessage(tk.error);
                            else grpCallView.showCallEnded();
                            return;
                        }

                        // Here the channel overwrites serverName even when it is empty, unlike in
                        // getToken.
                        grpCallView.serverName = tk.channel;
                        grpCallView.rtcToken = tk.token;
                        grpCallView.rtcChannel = tk.areaCode;
                        grpCallView.rtcAppId = tk.appId;

                        APP.callEndTime = grpCallView.groupId;
                        grpCallView.sendCallHeartbeat(3);

                        // join channel and switch to the meeting panel
                        grpCallView.callMode = 0;
                        grpCallView.callLayout.setVisibility(View.GONE);
                        grpCallView.meetingLayout.setVisibility(View.VISIBLE);
                        grpCallView.custLayout.removeAllViews();
                        // The same one-shot wait for layout as the answer path, so tiles are sized
                        // from the measured panel.
                        meetingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                grpCallView.meetingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                grpCallView.screenWidth = meetingLayout.getWidth();
                                grpCallView.screenHeight = meetingLayout.getHeight();
                                getMemberView(grpCallView.myCustId);
                                int length = grpCallView.members.size();
                                for (int i=0; i<length; i++) {
                                    getMemberView(grpCallView.members.get(i).userId);
                                }
                                grpCallView.uiHandler.postDelayed(grpCallView.timerTask, 1000);
                                startCallEngine();
                            }
                        });
                        return;
                    }

                    if (tk != null && (tk.code == ApiResponse.CODE_ERROR_MESSAGE || tk.code == ApiResponse.CODE_DIALOG)) {
                        return;
                    }
                    grpCallView.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            grpCallView.joinCallRoom(leftTimes - 1);
                        }
                    }, 3000);
                }
            }
            @Override
            public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
            @Override
            public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    final GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.isActivityDestroyed()) return;
                    grpCallView.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            grpCallView.joinCallRoom(leftTimes - 1);
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Records the orientation and, once the views exist, sets margins and tile sizes. Portrait
     * uses 16 dp on the sides, the status bar height on top, and 16 dp plus the navigation bar
     * below. Landscape uses the status bar height on both sides (28 dp when it reads 0), adds the
     * navigation bar on the right and keeps 16 dp below.
     */
    public final void applyLayoutMode(int mode) {
        layoutMode = mode;
        if (callLayout == null) return;

        int margin = ScreenUtils.dpToPx(16);
        int leftMargin = margin;
        int rightMargin = margin;
        int bottomMargin = margin + ScreenUtils.getNavigationBarHeightCompat(context);
        int topMargin = ScreenUtils.getStatusBarHeightCompat(context);
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            rightMargin = leftMargin = ScreenUtils.getStatusBarHeightCompat(context);
            if (leftMargin == 0) {
                rightMargin = leftMargin = ScreenUtils.dpToPx(28);
            }
            rightMargin += ScreenUtils.getNavigationBarHeightCompat(context);
            bottomMargin = ScreenUtils.dpToPx(16);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) callLayout.getLayoutParams();
        lp.rightMargin = rightMargin ;
        lp.leftMargin = leftMargin ;
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        callLayout.setLayoutParams(lp);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) meetingHeaderLayout.getLayoutParams();
        llp.rightMargin = rightMargin;
        llp.leftMargin = leftMargin;
        llp.topMargin = topMargin;
        meetingHeaderLayout.setLayoutParams(llp);

        llp = (LinearLayout.LayoutParams) meetingBottomLayout.getLayoutParams();
        llp.rightMargin = rightMargin;
        llp.leftMargin = leftMargin;
        llp.bottomMargin = bottomMargin;
        meetingBottomLayout.setLayoutParams(llp);

        // Tiles already shown get the size for the new orientation.
        int[] sizes = getVideoSize();
        int width = sizes[0];
        int height = sizes[1];
        int childs = videoFlow.getChildCount();
        for (int i=0; i<childs; i++) {
            View cview = videoFlow.getChildAt(i);
            ViewGroup.LayoutParams vp = cview.getLayoutParams();
            vp.width = width;
            vp.height = height;
        }

        // one row of videos in landscape, two rows in portrait
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)videoScroll.getLayoutParams();
        // Example: portrait tiles 267 px high give a scroll area 534 px high.
        if(mode == Configuration.ORIENTATION_LANDSCAPE){
            lp2.height = height;
        }else {
            lp2.height = height*2;
        }
        videoScroll.setLayoutParams(lp2);
    }

    /**
     * Saves a new meeting (groupId 0 for a quick start) and hands the reply to
     * MeetingCreateCallback, which joins on success and calls back here with one fewer attempt on
     * failure. At 0 attempts the spinner stops and nothing else happens.
     */
    public final void requestGroupJoin(final long groupId, final String groupName, final String fromCustName, final String timeZone, final int timeZoneId, final long timeStamp, final int duration, final int leftTimes) {
        if (leftTimes <= 0) {
            stopStartLoading(startLoadingImage);
            return;
        }
        SaveMeetingRequest request = new SaveMeetingRequest(groupId, groupName, fromCustName, timeZone, timeZoneId, timeStamp, duration, 0);
        RequestManager.getInstance().submitTarget(callRequestTag, new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),  new MeetingCreateCallback(GroupCallView.this, fromCustName, timeZone, timeZoneId, duration, groupName, timeStamp, groupId, leftTimes));
    }

    /**
     * Reply handler that keeps the request's arguments, so a retry resends the same meeting. It
     * holds the view weakly, so a late reply after the view is gone is dropped.
     */
    public static class MeetingCreateCallback extends RequestCallback {
        private final WeakReference<GroupCallView> pageRef;
        private final long timeStamp;
        private final String timeZone;
        private final int timeZoneId;
        private final int duration;
        private final long groupId;
        private final String groupName;
        private final String fromCustName;
        private final int leftTimes;

        public MeetingCreateCallback(GroupCallView grpCallView, String fromCustName, String timeZone, int timeZoneId, int duration, String groupName, long timeStamp, long groupId, int leftTimes) {
            pageRef = new WeakReference<GroupCallView>(grpCallView);
            this.fromCustName = fromCustName;
            this.timeZone = timeZone;
            this.timeZoneId = timeZoneId;
            this.duration = duration;
            this.groupName = groupName;
            this.timeStamp = timeStamp;
            this.groupId = groupId;
            this.leftTimes = leftTimes;
        }

        @Override
        public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
            final GroupCallView grpCallViewIns = pageRef.get();
            if (grpCallViewIns == null || grpCallViewIns.isActivityDestroyed()) return;
            SaveMeetingRequest response = (SaveMeetingRequest)data;
            // On success, stores the service and meeting ids the server assigned; later requests
            // and messages use them.
            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                grpCallViewIns.serviceId = response.serviceId;
                grpCallViewIns.groupId = response.meetingId;
                // keep the meeting details, they go into the invitations sent to the members
                ChatMsg meetingMsg = new ChatMsg();
                meetingMsg.fromCustId = grpCallViewIns.myCustId;
                meetingMsg.fromCustName = fromCustName;
                meetingMsg.chatId = response.meetingId;
                JsonBuilder json = new JsonBuilder();
                try {
                    json.putString("name", groupName);
                    json.putString("time_zone", timeZone);
                    json.putInt("time_zone_id", timeZoneId);
                    json.putInt("duration", duration);
                    json.putLong("start_time", timeStamp);
                } catch (JSONException e) {
                }
                meetingMsg.contentJson = json;
                meetingMsg.content = json.toString();
                grpCallViewIns.inviteMsg = meetingMsg;
                // The quick meeting is kept locally too, so it shows in the starter's history.
                meetingMsg.toCustId = grpCallViewIns.myCustId;
                new ChatDao().saveMeeting(grpCallViewIns.context, response.meetingId, meetingMsg);
                // Three join attempts.
                grpCallViewIns.joinCallRoom(3);
                return;
            }
            if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                return;
            }
            retry(grpCallViewIns);
        }
        @Override
        public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
        @Override
        public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
            GroupCallView grpCallViewIns = pageRef.get();
            if (grpCallViewIns == null || grpCallViewIns.isActivityDestroyed()) return;
            retry(grpCallViewIns);
        }

        /**
         * Retries after 3 s with one attempt fewer.
         */
        private void retry(final GroupCallView grpCallViewIns) {
            grpCallViewIns.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grpCallViewIns.requestGroupJoin(groupId, groupName, fromCustName, timeZone, timeZoneId, timeStamp, duration, leftTimes - 1);
                }
            }, 3000);
        }
    }

    /**
     * Stops the speaking animation and shows its first frame.
     */
    public final void clearSpeakingAnim(ImageView imgView) {
        if (imgView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable frameAnim = (AnimationDrawable) imgView.getBackground();
            frameAnim.stop();
            frameAnim.selectDrawable(0);
        }
    }

    /**
     * Sets the speaking animation as the background once and starts it.
     */
    public final void startSpeakingAnim(ImageView imgView) {
        if (!(imgView.getBackground() instanceof AnimationDrawable)) {
            imgView.setBackgroundResource(R.drawable.speaking);
        }
        AnimationDrawable frameAnim = (AnimationDrawable) imgView.getBackground();
        frameAnim.start();
    }

    /**
     * Switches to the compact layout: the header is hidden, the compact bar shown, and the bar
     * made draggable.
     */
    public void showZoomCallingView() {
        meetingHeaderLayout.setVisibility(View.GONE);
        zoomCallingLayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFlow.getLayoutParams();
        params.leftMargin = 0 - ScreenUtils.dpToPx(1);// offsets the left margin of the first video
        videoFlow.setLayoutParams(params);

        // Justify 0 packs the tiles to the start of the row; restoreFullCall sets 2, which centres
        // them.
        videoFlow.setJustifyContent(0);

        zoomCallingLayout.setOnTouchListener(touchListener);// allow dragging
    }

    /**
     * Returns to full screen unless already there (tag 1). It removes the drag handler, restores
     * full width and sends -1, -1 to the listener through onVolumeChanged.
     */
    public void restoreFullCall() {
        int currentIndex = (int)GroupCallView.this.getTag();
        if (currentIndex == 1) return;

        setTag(1);
        zoomCallingLayout.setOnTouchListener(null);
        zoomCallingLayout.setVisibility(View.GONE);
        meetingHeaderLayout.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFlow.getLayoutParams();
        params.leftMargin = 0;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        videoFlow.setLayoutParams(params);

        videoFlow.setJustifyContent(2);
        if (callViewListener != null) callViewListener.onVolumeChanged(-1, -1);
    }

    /**
     * Drives the compact bar. Dragging reports movement, a confirmed single tap restores full
     * screen, and flings and long presses are consumed without effect.
     */
    public class CallGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            lastTouchX = event.getRawX();
            lastTouchY = event.getRawY();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(callViewListener != null) {
                int moveX = (int) (e2.getRawX() - lastTouchX);
                int moveY = (int) (e2.getRawY() - lastTouchY);
                lastTouchX = e2.getRawX();
                lastTouchY = e2.getRawY();
                callViewListener.onDragged(moveX, moveY);
            }
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            restoreFullCall();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {}
    }
    public CallGestureListener gestureListener;

    public OnTouchListener touchListener;

    /**
     * One remote participant. language stays empty until a connect notice supplies it.
     */
    public class CallMember {
        public long userId;
        public String userName;
        public String language;
    }

    /**
     * Loops the ringtone only when the ringer is in normal mode. Sound goes to the speakerphone
     * unless a Bluetooth headset is connected. The raw resource is copied into the second cache
     * directory on first use; an error means only that no ringtone plays.
     */
    public final void playCallRingtone() {
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;

        File[] tempDirs = APP.getInstance().getCacheDirs();
        File tempFile = new File(tempDirs[1], "call.wav");
        if (APP.bluetoothHeadsetConnected) {
            StreamPlayer.getInstance().streamType = 0;
            if (translator != null) translator.SetEnableSpeakerphone(false);
        } else {
            StreamPlayer.getInstance().streamType = 0;
            if (translator != null) translator.SetEnableSpeakerphone(true);
        }
        StreamPlayer.getInstance().reportPlayback = false;
        // The ringtone loops until releaseTts or stopCall stops the player.
        StreamPlayer.getInstance().looping = true;
        try {
            if (!tempFile.exists()) {
                // copy the ringtone out of the raw resources on first use
                tempFile.createNewFile();
                try (InputStream input = context.getResources().openRawResource(R.raw.call);
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int size = -1;
                    while ((size = input.read(buffer)) != -1) {
                        output.write(buffer, 0, size);
                    }
                } catch (IOException e) {
                    // The partial file is deleted before rethrowing, so the next attempt does not
                    // find a broken copy and copies again.
                    tempFile.delete();
                    throw e;
                }

                StreamPlayer.getInstance().play(tempFile.getAbsolutePath());
            } else {
                StreamPlayer.getInstance().play(tempFile.getAbsolutePath());
            }
        } catch (IOException e) {
        }
    }

    /**
     * Plays the end sound once and stops the player when it completes. Outside normal ringer mode,
     * or if the file cannot be prepared, stopCall runs at once instead.
     */
    public final void playEndSound() {
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            stopCall();
            return;
        }
        // The end sound uses stream type 3 and plays once, unlike the looping ringtone on type 0.
        StreamPlayer.getInstance().streamType = 3;
        StreamPlayer.getInstance().reportPlayback = false;
        StreamPlayer.getInstance().looping = false;

        File[] tempDirs = APP.getInstance().getCacheDirs();
        File tempFile = new File(tempDirs[1], "playend.wav");
        // This listener replaces any earlier one; stopCall clears it again.
        StreamPlayer.getInstance().setListener(new StreamPlayer.PlayerListener() {
            @Override
            public void onStop() {
            }
            @Override
            public void playComplete() {
                releaseTts();
            }
        });
        try {
            if (!tempFile.exists()) {
                tempFile.createNewFile();
                try (InputStream input = context.getResources().openRawResource(R.raw.playend);
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int size = -1;
                    while ((size = input.read(buffer)) != -1) {
                        output.write(buffer, 0, size);
                    }
                } catch (IOException e) {
                    tempFile.delete();
                    throw e;
                }

                StreamPlayer.getInstance().play(tempFile.getAbsolutePath());
            } else {
                StreamPlayer.getInstance().play(tempFile.getAbsolutePath());
            }
        } catch (IOException e) {
            stopCall();
        }
    }

    /**
     * Fills the calling card. A starter (no server yet) sees its own name and avatar, the start
     * screen with its spinner, and the host gets onWaitingForJoin. An invitee sees the host's name
     * and avatar and the meeting name, with answer and hang-up, unless autoJoin shows the start
     * screen instead.
     */
    public final void refreshCallHeader() {
        if (TextUtils.isEmpty(serverName)) {
            statusView.setText(R.string.initiate_video_conference);
            callName.setText(myName);
            callAvatar.setImageUrl(ApiUrls.getAvatarUrlBySize(myCustId+"", "300x300"));
            startLayout.setVisibility(View.VISIBLE);
            showStartLoading(startLoadingImage);
            if (callViewListener != null) callViewListener.onWaitingForJoin();
        } else {
            callName.setText(creatorName);
            callAvatar.setImageUrl(ApiUrls.getAvatarUrlBySize(hostCustId+"", "300x300"));
            // The meeting name from the invitation, when present, replaces the generic title.
            if (inviteMsg != null && inviteMsg.contentJson.getString("name") != null) {
                statusView.setText(inviteMsg.contentJson.getString("name"));
            } else {
                statusView.setText(R.string.video_conference_invitation);
            }

            if (!autoJoin) {
                hangupView.setVisibility(View.VISIBLE);
                answerView.setVisibility(View.VISIBLE);
                cancelImage.setVisibility(View.GONE); // remove cancel button
            } else {
                startLayout.setVisibility(View.VISIBLE);
            }
            if (callViewListener != null) callViewListener.onCallFinished();
        }
        callLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handles messages relayed as ChatMessageRef. It ignores this user's own messages, those for
     * other groups, and ids either subscriber has already handled. A refuse or busy reply removes
     * that user's member entry and tile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imGroupCallMsgEventBus(ChatMessageRef cmr) {
        if (cmr == null) return;
        ChatMsg cMsg = cmr.message;
        if (myCustId == cMsg.fromCustId) return;
        if (cMsg.content == null) return;
        JsonBuilder json = null;
        try {
            json = cMsg.contentJson = new JsonBuilder(cMsg.content);
        } catch (JSONException e) {
            return;
        }
        if (json.getLong("group_id") != groupId) return;
        if (handledMsgIds.containsKey(cMsg.msgIdText)) {
            return;
        }
        handledMsgIds.put(cMsg.msgIdText, true);

        String content = cMsg.contentJson.getString("content");
        if (content.equalsIgnoreCase("refuse")) {
            removeMember(cMsg.fromCustId);
        } else if (content.equalsIgnoreCase("busy")) {
            removeMember(cMsg.fromCustId);
        }
    }

    /**
     * Enables the translation views and tells the listener, then returns false while no target
     * language is known. Otherwise it hands the current targets to the engine and starts it on
     * every call, so targets added by later connect notices take effect. The usage tip is added
     * once, and only to an empty list.
     */
    public boolean startTranslation() {
        if (callViewListener != null) callViewListener.onTranslationStart();
        setTranslationViewEnable(true);

        if (targetLanguages.size() == 0) return false;
        if (translator != null) {
            translator.SetLanguage(LocaleResources.normalizeLocale(myLang), targetLanguages);
            translator.StartTranslation();
        }

        if (translationStarted) return true;
        translationStarted = true;
        // show the usage tip once when the message list is empty
        if (messageAdapter != null && messageAdapter.getItemCount() == 0) {
            ChatMessage cm = new ChatMessage();
            cm.timestamp = myCustId;
            cm.messageId = myName;
            cm.content = context.getString(R.string.call_translation_use_tip);
            cm.translation = null;
            cm.isMe = true;
            cm.isTranslated = true;
            cm.translatedKeys = new ArrayList<>();
            messageAdapter.upsertMessage(cm);
            scrollToLatestMessage();
        }
        return true;
    }

    /**
     * Handles type 50 messages addressed to this user by others in this meeting, once per id.
     * Nothing is processed once the trial has run out with the countdown showing. Speech rows are
     * shown and stored, and a row with no translation from another language is sent to the server
     * for translation with 3 tries. A connect notice with a language adds the sender, its tile and
     * its target; disconnect removes the sender.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imLocalTTSEventBus(ChatMessageBox cmr) {
        if (cmr == null) return;
        if (remainingSeconds <= 0 && trialTimeView.getVisibility() == View.VISIBLE) return;
        ChatMsg cMsg = cmr.message;
        if (handledMsgIds.containsKey(cMsg.msgIdText)) {
            return;
        }
        if (cMsg.type != 50 || cMsg.content == null) return;
        if (cMsg.toCustId != myCustId || myCustId == cMsg.fromCustId) return;

        JsonBuilder json = null;
        try {
            json = cMsg.contentJson = new JsonBuilder(cMsg.content);
        } catch (JSONException e) {
            return;
        }
        if (json.getLong("group_id") != groupId) return;
        handledMsgIds.put(cMsg.msgIdText, true);

        String fromLang = cMsg.contentJson.getString("from_lang");
        if (fromLang == null) fromLang = "";
        String content = cMsg.contentJson.getString("content");
        String translation = cMsg.contentJson.getString("translation");
        // Anything with a translation, or any content other than connect and disconnect, is
        // treated as speech.
        if (!TextUtils.isEmpty(translation) || (!content.equalsIgnoreCase("connect") && !content.equalsIgnoreCase("disconnect"))) {
            if (!TextUtils.isEmpty(content)) {
                if (messageAdapter != null) {
                    ChatMessage cm = new ChatMessage();
                    cm.timestamp = cMsg.fromCustId;
                    cm.messageId = cMsg.fromCustName;
                    cm.isTranslated = true;
                    cm.isMe = false;
                    cm.content = content;
                    cm.translation = translation;
                    cm.translatedKeys = new ArrayList<>();
                    messageAdapter.upsertMessage(cm);
                    scrollToLatestMessage();

                    chatStore.saveMeetingMsg(context, groupId, cMsg);

                    // Example: fromLang fr-FR, myLang en-US and no translation start
                    // translateAndRetry; a matching language does not.
                    if (TextUtils.isEmpty(translation) && !myLang.equalsIgnoreCase(fromLang)) translateAndRetry(cm, cMsg, 3);
                }
            }
        } else {
            if (content.equalsIgnoreCase("connect")) {
                String lang = cMsg.contentJson.getString("language");
                if (!TextUtils.isEmpty(lang)) {
                    addMember(cMsg.fromCustId, cMsg.fromCustName, lang);
                    ViewGroup videoLL = (ViewGroup)getMemberView(cMsg.fromCustId).findViewById(R.id.videoLL);
                    // Tag 0 keeps the timer from dropping this tile.
                    if (videoLL != null) videoLL.setTag(0);
                    checkTranslationEnabled();// stop or start translation
                }
            } else if (content.equalsIgnoreCase("disconnect")) {
                removeMember(cMsg.fromCustId);
            }
        }
    }

    /**
     * Adds or updates a remote participant; this user is never added. For an existing member, only
     * a non-empty name or language overwrites the stored one. Each newly known language is
     * normalized and passed to addTranslationTarget.
     */
    public final void addMember(long userId, String userName, String language) {
        if (userId == myCustId) return;

        int length = members.size();
        int i = 0;
        while (i < length) {
            if (members.get(i).userId == userId) {
                if (!TextUtils.isEmpty(userName)) members.get(i).userName = userName;
                if (!TextUtils.isEmpty(language)) {
                    members.get(i).language = LocaleResources.normalizeLocale(language);
                    addTranslationTarget(members.get(i).language);
                }
                return;
            }
            ++i;
        }
        CallMember mb = new CallMember();
        mb.userId = userId;
        mb.userName = userName;
        mb.language = "";
        if (!TextUtils.isEmpty(language)) {
            mb.language = LocaleResources.normalizeLocale(language);
            addTranslationTarget(mb.language);
        }
        members.add(mb);
    }

    /**
     * Keeps one target per base language and skips this user's own language. zh-CN stays as it is,
     * and zh-HK and zh-TW both become zh-TW. Other languages are skipped when a target already
     * starts with the same base and a hyphen. Example: with myLang en-US, es-MX is added, and a
     * later es-ES is skipped because es-MX starts with es-.
     */
    public final void addTranslationTarget(String language) {
        if (!TextUtils.isEmpty(language) && !language.equalsIgnoreCase(myLang)) {
            if (language.equalsIgnoreCase("zh-CN")) {
                if (!targetLanguages.contains("zh-CN")) {
                    targetLanguages.add("zh-CN");
                }
            } else {
                if (!language.equalsIgnoreCase("zh-HK") && !language.equalsIgnoreCase("zh-TW")) {
                    // one target per base language
                    String[] parts = language.split("-");
                    int length = targetLanguages.size();
                    for (int i = 0; i < length; i++) {
                        if (targetLanguages.get(i).indexOf(parts[0] + "-") > -1) {
                            return;
                        }
                    }
                    targetLanguages.add(language);
                    return;
                }
                if (!targetLanguages.contains("zh-TW")) {
                    targetLanguages.add("zh-TW");
                }
            }
        }
    }

    /**
     * Removes the first member and the first tile with this user id; either may be absent.
     */
    public final void removeMember(long userId) {
        int length = members.size();
        int i = 0;
        while (i < length) {
            if (members.get(i).userId == userId) {
                members.remove(i);
                break;
            }
            ++i;
        }

        int childs = videoFlow.getChildCount();
        for (i=0; i<childs; i++) {
            View cview = videoFlow.getChildAt(i);
            long uId = (long)cview.getTag();
            if (uId != userId) continue;

            videoFlow.removeViewAt(i);
            break;
        }
    }


    /**
     * Fetches the speech settings. On success it copies them, initializes the engine and starts
     * translation. A 2007 or 2001 reply stops here; anything else asks again after 3 s, until the
     * call has ended.
     */
    public void getTranslationConfig() {
        if (callViewListener != null) callViewListener.onTranslationConfigLoading();
        SpeechConfigRequest request = new SpeechConfigRequest("", "", "call");
        RequestManager.getInstance().submitTarget(callRequestTag, new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.ended) return;
                    SpeechConfigRequest response = (SpeechConfigRequest)data;
                    if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                        // Each reply field is copied into one view field, and the engine setters
                        // below read them back.
                        grpCallView.translationChannel = response.region;
                        grpCallView.translationAppId = response.gregionKey;
                        grpCallView.translationKey = response.regionKey;
                        grpCallView.translationRegion = response.proxyServer;
                        grpCallView.translationVoice = response.proxyUser;
                        grpCallView.translationSession = response.proxyPwd;
                        grpCallView.translationFlags = response.proxyPort;
                        grpCallView.confidence = response.confidence;
                        grpCallView.gainVolumeFactor = response.gainFactor;
                        grpCallView.likeCutoff = response.minConfidence;
                        grpCallView.likePercent = response.likePercent;
                        grpCallView.maxVolume = response.maxVolume;
                        grpCallView.minVolume = response.minVolume;
                        grpCallView.stopVolume = response.stopVolume;

                        grpCallView.recognizingSeconds = response.recognizingSecond;
                        grpCallView.speakPauseSeconds = response.pauseSecond;
                        grpCallView.speakPauseMaxSeconds = response.pauseMaxSecond;

                        grpCallView.minFrames = response.ttsTimeout;
                        grpCallView.maxSilenceMillis = response.ttsIndex;
                        grpCallView.recognizeFrames = response.speechTimeout;
                        grpCallView.maxFrames = response.speechTimeoutVolume;

                        if (grpCallView.translator != null) {
                            // Init uses the app id, key and channel just received; the thresholds
                            // follow, with seconds converted to milliseconds. Example: a
                            // pauseSecond of 1.5 becomes 1500.
                            grpCallView.translator.Init(grpCallView.translationAppId, grpCallView.translationKey, grpCallView.translationChannel);
                            grpCallView.translator.SetMinVolume(grpCallView.minVolume);
                            grpCallView.translator.SetMaxVolume(grpCallView.maxVolume);
                            grpCallView.translator.SetStopVolume(grpCallView.stopVolume);
                            grpCallView.translator.SetConfidence(grpCallView.confidence);
                            grpCallView.translator.SetGainVolumeFactor(grpCallView.gainVolumeFactor);
                            grpCallView.translator.SetLikePercent(grpCallView.likePercent);
                            grpCallView.translator.SetRecognitingMillis((int)(grpCallView.recognizingSeconds * 1000));
                            grpCallView.translator.SetSpeakPauseMillis((int)(grpCallView.speakPauseSeconds * 1000));
                            grpCallView.translator.SetSpeakPauseMaxMillis((int)(grpCallView.speakPauseMaxSeconds * 1000));
                        }
                        startTranslation();
                        return;
                    }
                    if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                        return;
                    }
                    // The delayed retry checks ended again, so a call that ended during the wait
                    // stops asking.
                    grpCallView.uiHandler.postDelayed(() -> { if (!grpCallView.ended) grpCallView.getTranslationConfig(); }, 3000);
                }
            }
            @Override
            public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
            @Override
            public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                if (targetRef instanceof GroupCallView) {
                    GroupCallView grpCallView = (GroupCallView)targetRef;
                    if (grpCallView.ended) return;
                    grpCallView.uiHandler.postDelayed(() -> { if (!grpCallView.ended) grpCallView.getTranslationConfig(); }, 3000);
                }
            }
        });
    }

    /**
     * Asks the server to translate a received row into myLang, skipping rows with no text or with
     * a translation already set. Success updates the row in place and, for a message already
     * stored (id above 0), the stored content too. It makes up to leftTimes requests, retried at
     * once; error-message and dialog replies stop.
     */
    public final void translateAndRetry(final ChatMessage cm, final ChatMsg cMsg, final int leftTimes) {
        if (leftTimes <= 0) return;
        if (TextUtils.isEmpty(cm.content)) return;
        if (!TextUtils.isEmpty(cm.translation)) return;
        final String ct = cm.content;
        TranslateRequest request = new TranslateRequest("", myLang, ct, "meeting");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(GroupCallView.this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(final Object targetRef, final ApiResponse data, final boolean cacheSource, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;

                            TranslateRequest response = (TranslateRequest)data;
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS && !TextUtils.isEmpty(response.content)) {
                                cm.translation = response.content;
                                grpCallView.messageAdapter.notifyDataSetChanged();
                                if (cMsg.id > 0) {
                                    if (cMsg.contentJson != null) {
                                        try {
                                            cMsg.contentJson.putString("translation", response.content);
                                            cMsg.content = cMsg.contentJson.toString();
                                            chatStore.updateMeetingMsgContent(cMsg);
                                        } catch (JSONException e1) {
                                        }
                                    }
                                }
                                return;
                            }
                            if (response != null && (response.code == ApiResponse.CODE_ERROR_MESSAGE || response.code == ApiResponse.CODE_DIALOG)) {
                                return;
                            }
                            grpCallView.translateAndRetry(cm, cMsg, leftTimes - 1);
                        }
                    }
                    @Override
                    public void onProgress(final Object targetRef, final long total, final long current, final String refId) {}
                    @Override
                    public void onFailure(final Object targetRef, final boolean cacheSource, final String error, final String refId) {
                        if (targetRef instanceof GroupCallView) {
                            GroupCallView grpCallView = (GroupCallView)targetRef;
                            if (grpCallView.isActivityDestroyed()) return;
                            grpCallView.translateAndRetry(cm, cMsg, leftTimes - 1);
                        }
                    }
                });
    }

    /**
     * Sends the leave request with 3 tries and ends the call, which closes the view.
     */
    public void onCallTimeout() {
        notifyCallJoin(3);
        markCallEnded();
    }

    /**
     * Reacts to the packet with major 1 and minor 195, the same number openVipPage passes as
     * vip_event_code. It clears the countdown, sets APP.lastCallState, moves the VIP expiry 600
     * seconds ahead and resumes the call the same way showCallAborted does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packetType) {
        if (packetType == null) return;
        if (packetType.minor == 195 && packetType.major == 1) {
            remainingSeconds = 0;
            APP.lastCallState = 1;
            APP.getCurrentActivity.setMeetingVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);

            // user has finished a purchase
            if (freeTrialLayout != null && freeTrialLayout.getVisibility() == View.VISIBLE) {
                freeTrialLayout.setVisibility(View.GONE);
                if (trialTimeView != null && trialTimeView.getVisibility() == View.VISIBLE) {
                    // reset view state
                    ended = false;
                    released = false;
                    remoteMediaReady = false;
                    callSessionId = UUID.randomUUID().toString().toLowerCase();// reset session id
                    startingCall = false;
                    callMode = 0;
                }
                if (startingCall) {
                    if (callViewListener != null) callViewListener.onCallFinished();
                } else {
                    answerView.performClick();
                }
            }
            if (trialTimeView != null && trialTimeView.getVisibility() == View.VISIBLE) {
                restoreControls();
            }
        }
    }

    /**
     * Any MessageEvent posted while the view is registered hangs up the call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent mr) {
        if (mr == null) return;
        if (hangupView != null) hangupView.performClick();
    }

    /**
     * Opens the meeting VIP page in WebViewActivity over the top activity, and does nothing when
     * there is none.
     */
    public final void openVipPage() {
        Activity activity = APP.getInstance().getTopActivity(null);
        if (activity != null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", ApiUrls.getMeetingVipUrl());
            intent.putExtra("is_buy_vip", true);
            intent.putExtra("vip_event_code", 195);
            activity.startActivity(intent);
        }
    }

    /**
     * Stops whatever StreamPlayer is playing, ringtone or end sound.
     */
    public final void releaseTts() {
        StreamPlayer.getInstance().stop();
    }

    /**
     * Clearing translationStarted lets the next startTranslation show the tip again if the list is
     * empty.
     */
    public final void stopTranslation() {
        translationStarted = false;
        if (translator != null) translator.StopTranslation();
    }

    /**
     * Turns the start button into a disabled white button with the loading animation beside it;
     * the animation is started only if it is not already running.
     */
    public final void showStartLoading(ASWImageView aswImageView) {
        startButton.setEnabled(false);
        startButton.setBackgroundResource(R.drawable.bg_white);
        startButton.setTextColor(ContextCompat.getColor(context, R.color.BlackColor));
        startButton.setText("");
        aswImageView.setVisibility(View.VISIBLE);
        if (!(aswImageView.getBackground() instanceof AnimationDrawable)) {
            aswImageView.setBackgroundResource(R.drawable.loading);
        }
        AnimationDrawable frameAnim = (AnimationDrawable) aswImageView.getBackground();
        if (!frameAnim.isRunning()) {
            frameAnim.start();
        }
    }

    /**
     * Restores the start button and resets the animation to its first frame.
     */
    public final void stopStartLoading(ASWImageView aswImageView) {
        aswImageView.setVisibility(View.GONE);
        startButton.setBackgroundResource(R.drawable.bg_face2face_btn);
        startButton.setTextColor(ContextCompat.getColor(context, R.color.WhiteColor));
        startButton.setText(R.string.start_conference);
        startButton.setEnabled(true);
        if (aswImageView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable frameAnim = (AnimationDrawable) aswImageView.getBackground();
            if (frameAnim.isRunning()) {
                frameAnim.stop();
                frameAnim.selectDrawable(0);
            }
        }
    }

    public void setCallViewListener(CallViewListener callViewListener) {
        this.callViewListener = callViewListener;
    }

    public CallViewListener getCallViewListener() {
        return callViewListener;
    }

    /**
     * Changes this user's language in the header and saves it through the current activity. Later
     * startTranslation calls pass the new language to the engine.
     */
    public void setLang(String lang) {
        myLang = lang;
        langView.setText(LocaleResources.getLocaleNameRes(lang));
        lang2View.setText(LocaleResources.getLocaleNameRes(myLang));
        langImage.setImageResource(LocaleResources.getFlagResByLocale(myLang));
        APP.getCurrentActivity.setLanguage(myLang);
    }

    /**
     * Disabling also sets translationDisabled, which makes checkTranslationEnabled return early;
     * zoom is the only view affected.
     */
    public void setTranslationViewEnable(boolean enable) {
        translationDisabled = !enable;
        zoomImage.setEnabled(enable);
    }

    /**
     * Tears the call down. It clears members and targets, cancels both request tags, resets the
     * shared StreamPlayer settings and removes the tiles. It empties both handlers, so no timer,
     * retry or engine message runs later. Then it unregisters from EventBus, releases and closes
     * the engine, and asks the listener to close.
     */
    public void stopCall() {
        if (startLoadingImage != null) stopStartLoading(startLoadingImage);

        members.clear();
        targetLanguages.clear();
        RequestManager.getInstance().cancelTarget(callRequestTag);
        RequestManager.getInstance().cancelTarget(tokenRequestTag);
        StreamPlayer.getInstance().reportPlayback = true;
        StreamPlayer.getInstance().looping = false;
        StreamPlayer.getInstance().streamType = 0;
        StreamPlayer.getInstance().setListener(null);
        videoFlow.removeAllViews();

        releaseTts();
        if (callHandler != null) callHandler.removeCallbacksAndMessages(null);
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        EventBus.getDefault().unregister(GroupCallView.this);
        APP.isForeground = true;
        if (translator != null) {
            translator.Release();
            translator.Close();
        }
        if (callViewListener != null) callViewListener.close();
    }

    /**
     * Tile size for the current orientation, with 1 dp gaps and a 4:3 ratio. Example: a 1080 x
     * 2000 area with 1 dp = 3 px gives portrait width (1080 - 12) / 3 = 356 and height 267, or
     * landscape width (2000 - 21) / 6 = 329 and height 246.
     */
    private int[] getVideoSize() {
        int width, height;
        if (layoutMode == Configuration.ORIENTATION_LANDSCAPE) {
            // six a row
            width = (Math.max(screenWidth, screenHeight) - ScreenUtils.dpToPx(1)*7)/6;
        } else {
            // three a row
            width = (Math.min(screenWidth, screenHeight) - ScreenUtils.dpToPx(1)*4)/3;
        }
        height = width*120/160;
        return new int[]{width, height};
    }
    /**
     * Returns a user's tile, creating it if missing. An existing tile has its avatar moved to the
     * first child, so later children draw over it. A new tile gets the current tile size, 1 dp
     * left and bottom margins, the user's avatar and a videoLL tag: 0 for this user, otherwise the
     * current second for the timer. This user's tile goes first and others go last.
     */
    public final View getMemberView(long userId) {
        int childs = videoFlow.getChildCount();
        for (int i=0; i<childs; i++) {
            ViewGroup cview = (ViewGroup)videoFlow.getChildAt(i);
            long uId = (long)cview.getTag();
            if (uId != userId) continue;

            View avatarIV = cview.findViewById(R.id.avatarIV);
            if (avatarIV != null) {
                cview.removeView(avatarIV);
                cview.addView(avatarIV, 0);
            }
            return cview;
        }
        int[] sizes = getVideoSize();
        int width = sizes[0];
        int height = sizes[1];

        View view = LayoutInflater.from(context).inflate(R.layout.item_group_call_user, null, false);
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(width, height);
        lp.leftMargin = lp.bottomMargin = ScreenUtils.dpToPx(1);
        view.setLayoutParams(lp);
        view.setTag(userId);

        ViewGroup videoLL = (ViewGroup)view.findViewById(R.id.videoLL);
        if (videoLL != null) {
            if (userId == myCustId) {
                videoLL.setTag(0);
                if (!cameraOn) {
                    videoLL.setVisibility(View.INVISIBLE);
                } else {
                    videoLL.setVisibility(View.VISIBLE);
                }
            } else {
                videoLL.setTag(ScreenUtils.getCurrentTimeSeconds());// time the member was added, the timer drops members whose video never arrives
            }
        }

        MaskImageView iv = (MaskImageView)view.findViewById(R.id.avatarIV);
        iv.setImageUrl(ApiUrls.getAvatarUrlBySize(userId+"", "300x300"));

        if (userId == myCustId) videoFlow.addView(view, 0);
        else videoFlow.addView(view);
        return view;
    }
    /**
     * Ends the media side once. It brings every avatar to the front of its tile, reports the call,
     * stops sound, translation and the timer, and disables the controls. It closes the view only
     * when ended is set: at once if the meeting panel never appeared, otherwise by playing the end
     * sound with stopCall 2 s later.
     */
    public final void releaseCall() {
        if (released) return;

        released = true;
        int childs = videoFlow.getChildCount();
        for (int i=0; i<childs; i++) {
            View cview = videoFlow.getChildAt(i);
            if (cview == null) continue;

            View avatarIV = cview.findViewById(R.id.avatarIV);
            if (avatarIV != null) avatarIV.bringToFront();
        }
        // Reports 1 when any remote video or audio frame arrived, else 0.
        APP.getInstance().reportCall(remoteMediaReady ? "1" : "0" , callSessionId, 3);
        releaseTts();
        translationStarted = false;
        if(translator != null) translator.Release();
        inviteView.setEnabled(false);
        micView.setEnabled(false);
        cameraToggle.setEnabled(false);
        exitView.setEnabled(false);
        uiHandler.removeCallbacks(timerTask);
        if (ended) {
            if(meetingLayout.getVisibility()!=View.VISIBLE){
                stopCall();
            }else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopCall();
                    }
                }, 2000);
                playEndSound();
            }
        }
    }

    /**
     * Disables the call controls, then tells the others. An unanswered invitation (mode 2) sends
     * refuse to the inviter; otherwise each member gets a disconnect notice with msgNo now+index.
     * The call is then released.
     */
    public final void hangUp() {
        inviteView.setEnabled(false);
        micView.setEnabled(false);
        cameraToggle.setEnabled(false);
        answerView.setEnabled(false);
        hangupView.setEnabled(false);
        long now = ScreenUtils.getCurrentTimeMillis();
        if (callMode == 2) {
            sendCallMessage("refuse", fromCustId, now);
        } else {
            int index = 0;
            int count = members.size();
            while (index < count) {
                sendConnectionNotice("disconnect", members.get(index).userId, true, now + index);
                ++index;
            }
        }
        releaseCall();
    }
}

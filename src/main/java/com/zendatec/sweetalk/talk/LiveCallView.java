/*
 * Drives one call from setup to teardown as a small state machine. initFromIntent or setCustomer
 * picks ringing or calling, and the host's checks lead to startCall. startCall fetches a token
 * with retries, joins the channel through CallTranslation and opens the call record. Joining sends
 * the first signalling message; onConnected starts a one-second ticker and the speech config fetch
 * that enables translation. Every way out runs through endCall and release, where the released
 * flag, the main-thread handler and one request tag let late callbacks, timers and requests be
 * ignored or cancelled.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.callback.RequestCallback;
import app.chat.ChatMsgFormatter;
import app.chat.FreeTrialCallRequest;
import app.chat.LiveChatTokenRequest;
import app.chat.SpeechConfigRequest;
import app.chat.StartCallRequest;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.CallTranslation;
import com.alvotor.translation.CallTranslationListener;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import userprofile.ChatMessageSlot;

/**
 * The one-to-one call (APP.callView), hosted by FriendCallActivity and, when minimised, by
 * FloatingCallWindow. Signalling goes through IM messages of type 46 between the two accounts:
 * the caller sends "chat" {server, service_id, language, is_audio} once it is in the RTC channel, the
 * callee answers with "connect" {language}, and either side ends with "disconnect" {second}: the
 * call's length, or 0 for a call refused or cancelled before it was answered. A callee already in a
 * call answers "busy" (TabMenuActivity). "all_translation" {content, translation, from_lang, to_lang}
 * carries one translated sentence of the sender to the other side. The RTC channel and token come
 * from chat.getLiveChatToken; call.start opens the server's record of the call and call.stop
 * (APP.reportCall) closes it, connected or not. Speech translation runs through CallTranslation;
 * without VIP it counts down the free trial in 10-second steps (customer.freeTrialCallTranslation).
 */
public class LiveCallView extends FrameLayout {

    /**
     * Callbacks to the hosting screen or window; every call site checks the listener for null
     * first.
     */
    public interface CallViewListener {
        /**
         * Brackets the speech config fetch: started on each attempt, finished on every failure and
         * on each answer that arrives while the view is live.
         */
        void onLoadingStarted();

        void onLoadingFinished();

        /** Translation set up: the host checks permissions and then calls startCall. */
        void onTranslationReady();

        /**
         * Used only for endings the peer caused, that is endCall with byMe false.
         */
        void showToast(String message);

        /**
         * Called from release, which runs at most once, as the last step of every ending.
         */
        void close();

        /** A call segment ended: the host turns translation back on and reloads its config. */
        void onCallEnd();

        /** Back from the small window to the full call. */
        void onWindowSize(int width, int height);

        /**
         * Deltas in raw screen pixels since the last reported move of a small-window drag.
         */
        void onDragMove(int dx, int dy);

        /** Minimise into a small window at x, y of width × height; false when not allowed. */
        boolean onRequestLayout(int x, int y, int width, int height);

        /** The host checks the caller's VIP state before the call starts. */
        void onShowCallUi();

        /** No peer was given: the host lets the user pick one (setCustomer). */
        void onNoCustomer();

        /** The free-trial button: the host opens sharing for more trial time. */
        void onZoomClicked();

        /** The language button. */
        void onSpeakerToggled();

        /** A message that ends the call once the user has read it (onCallFailed). */
        void onTranslationText(String message);
    }

    /**
     * States go from IDLE to CALLING or RINGING, then CONNECTED, then ENDED. An answered incoming
     * call stays RINGING until the engine joins, and ENDED is set only by endCall, just before
     * release.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_RINGING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_ENDED = 4;

    public Context context;
    public CallViewListener callViewListener;
    /**
     * Runs the ticker, the retries and the posted engine callbacks; release removes all its
     * pending work, so no timer outlives the call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public View rootView;
    public TextView nameView, statusView, timeView, translationView, langView, freeTrialContentView;
    public View answerButton, hangupButton, translateButton, zoomView, freeTrialLayout, controlLayout;
    public FrameLayout remoteVideoLayout;
    public MaskImageView avatarView;

    /** The peer. */
    public long custId;
    public String custName = "";
    /**
     * Also passed to the engine as the uid after a cast to int, and didJoinChannel compares
     * against the same cast.
     */
    public long myCustId;
    public String myName;
    /**
     * Derived from whether a channel id came in the intent.
     */
    public boolean incoming;
    public boolean audioOnly;
    /**
     * For an incoming call this is the caller's channel; for an outgoing call the token response
     * supplies it.
     */
    public String channel;
    public int serviceId;
    public String myLang;
    public String peerLang;
    /**
     * A fresh random id per view; the same value goes to call.start and to the closing reportCall.
     */
    public String callSessionId = UUID.randomUUID().toString().toLowerCase();
    public int state = STATE_IDLE;
    /**
     * Guards startCall so the token fetch and channel join happen once per view, even if
     * resumeCall or the host calls again.
     */
    public boolean callStarted;
    /**
     * True only after this account's own join callback; performHangup sends disconnect only if it
     * is set or the call is still ringing.
     */
    public boolean engineJoined;
    /**
     * Once true it stays true, and each asynchronous callback checks it first so nothing runs on a
     * torn-down view.
     */
    public boolean released;
    /**
     * Seconds timestamp taken in onConnected; both the shown timer and the hang-up length are
     * measured from it.
     */
    public long connectTime;
    /**
     * Free translation seconds left; the ticker takes one per second while translation is enabled
     * and configured for a non-VIP.
     */
    public int trialSeconds;
    public int isFree;
    /**
     * Trial seconds used since the last report; sent in batches of 10, when the trial runs out, or
     * at the end of a connected call.
     */
    public int unreportedSeconds;
    public boolean translationEnabled = true;
    /**
     * Set once the speech config succeeds; until then toggling translation only records the
     * choice.
     */
    public boolean translationConfigured;
    /**
     * Switches touch handling to drag-or-tap; showCallingView sets it and refreshUi clears it.
     */
    public boolean smallWindow;
    public CallTranslation translator;
    /**
     * One tag for all requests of this view, so release can cancel them together.
     */
    public final Object requestTag = new Object();

    public LiveCallView(Context context, CallViewListener listener) {
        super(context);
        this.context = context;
        this.callViewListener = listener;
        this.myCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        this.myName = APP.getCurrentActivity.getUserName();
        this.myLang = APP.getCurrentActivity.getCallLang();
        // Falls back to the app language when no call language was saved.
        if (TextUtils.isEmpty(myLang)) {
            myLang = APP.getInstance().getLanguage();
        }
        inflateViews();
        // Registration lets onCallMessage receive the peer's signalling; release undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void inflateViews() {
        // Inflated without attaching and then added explicitly, so the layout fills this frame on
        // both axes.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_live_call, this, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nameView = rootView.findViewById(R.id.nameTV);
        statusView = rootView.findViewById(R.id.statusTV);
        timeView = rootView.findViewById(R.id.timeTV);
        translationView = rootView.findViewById(R.id.translationTV);
        langView = rootView.findViewById(R.id.langTV);
        freeTrialContentView = rootView.findViewById(R.id.freeTrialContentTV);
        answerButton = rootView.findViewById(R.id.answerBtn);
        hangupButton = rootView.findViewById(R.id.hangupBtn);
        translateButton = rootView.findViewById(R.id.translateBtn);
        zoomView = rootView.findViewById(R.id.zoomIV);
        freeTrialLayout = rootView.findViewById(R.id.freeTrialLL);
        controlLayout = rootView.findViewById(R.id.controlLL);
        remoteVideoLayout = rootView.findViewById(R.id.remoteVideoFL);
        avatarView = rootView.findViewById(R.id.avatarIV);

        answerButton.setOnClickListener(v -> answer());
        hangupButton.setOnClickListener(v -> performHangup());
        zoomView.setOnClickListener(v -> clickZoom());
        langView.setOnClickListener(v -> {
            if (callViewListener != null) callViewListener.onSpeakerToggled();
        });
        // Each tap flips translation, and the button's selected state mirrors translationEnabled.
        translateButton.setOnClickListener(v -> setTranslationViewEnable(!translationEnabled));
        rootView.findViewById(R.id.freeBtn).setOnClickListener(v -> {
            if (callViewListener != null) callViewListener.onZoomClicked();
        });
    }

    private float touchX, touchY;
    private boolean dragged;

    /** In the small window every touch is the window's: a drag moves it, a tap goes back to the full call. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true in the small window takes touches from the children, so buttons inside
        // cannot fire while minimised.
        return smallWindow || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!smallWindow) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the window moves under the finger, which would
                // shift coordinates taken relative to the view.
                touchX = event.getRawX();
                touchY = event.getRawY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchX);
                int dy = (int) (event.getRawY() - touchY);
                // Once past the touch slop, the gesture stays a drag. Each move reports the delta
                // from the last reported point and resets it: with slop 8, moving from x 100 to
                // 112 reports dx 12, and the next move is measured from 112.
                if (dragged || Math.abs(dx) > ViewConfiguration.get(context).getScaledTouchSlop()
                        || Math.abs(dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                    dragged = true;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    if (callViewListener != null) callViewListener.onDragMove(dx, dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that never crossed the slop counts as a tap.
                if (!dragged) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consumes every small-window event so that the move and up events keep arriving.
        return true;
    }

    /** A tap on the small window: back to the full call. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (smallWindow && callViewListener != null) {
            // The full-screen controls are shown again before the host is asked to resize the
            // window.
            refreshUi();
            callViewListener.onWindowSize(-1, -1);
        }
        return true;
    }

    public void setCallViewListener(CallViewListener listener) {
        this.callViewListener = listener;
    }

    public CallViewListener getCallViewListener() {
        return callViewListener;
    }

    /**
     * Outgoing: cust_id, cust_name, is_only_audio. Incoming (TabMenuActivity): also channel_id,
     * service_id and the caller's language; the call rings until answered.
     */
    public void initFromIntent(Intent intent) {
        // Without cust_id the call stops after showing the language; the host is asked for a peer,
        // and setCustomer continues from there.
        custId = intent.getLongExtra("cust_id", 0L);
        custName = intent.getStringExtra("cust_name");
        if (custName == null) custName = "";
        audioOnly = intent.getBooleanExtra("is_only_audio", false);
        channel = intent.getStringExtra("channel_id");
        serviceId = intent.getIntExtra("service_id", 0);
        peerLang = intent.getStringExtra("language");
        // The presence of channel_id alone makes a call incoming.
        incoming = !TextUtils.isEmpty(channel);
        langView.setText(myLang);
        if (custId == 0) {
            if (callViewListener != null) callViewListener.onNoCustomer();
            return;
        }
        showPeer();
        if (incoming) {
            // Incoming calls wait in RINGING for answer, while outgoing ones ask the host to run
            // its checks at once.
            state = STATE_RINGING;
            statusView.setText(R.string.call_incoming);
            answerButton.setVisibility(View.VISIBLE);
        } else {
            state = STATE_CALLING;
            statusView.setText(R.string.call_calling);
            answerButton.setVisibility(View.GONE);
            if (callViewListener != null) callViewListener.onShowCallUi();
        }
    }

    private void showPeer() {
        nameView.setText(custName);
        avatarView.setImageUrl(ApiUrls.getAvatarUrlBySize(custId + "", "300x300"));
    }

    /** The peer picked after onNoCustomer. */
    public void setCustomer(long id, String name) {
        // Leaves incoming and channel untouched and always moves to CALLING.
        custId = id;
        custName = name == null ? "" : name;
        showPeer();
        state = STATE_CALLING;
        statusView.setText(R.string.call_calling);
        if (callViewListener != null) callViewListener.onShowCallUi();
    }

    private void answer() {
        // Ignored in any state but RINGING, so a double tap or a tap after connecting does
        // nothing.
        if (state != STATE_RINGING) {
            return;
        }
        answerButton.setVisibility(View.GONE);
        // Answering only hides the button and hands over to the host; the state stays RINGING
        // until the engine joins.
        if (callViewListener != null) callViewListener.onShowCallUi();
    }

    /**
     * Permissions granted and VIP state known: trialSeconds of free translation are left (unused
     * for a VIP), isFree says whether sharing can add more. Fetches the RTC token and joins.
     */
    public void startCall(int trialSeconds, int isFree) {
        // The trial values are stored before the guard, so a repeated call still updates them
        // without rejoining.
        this.trialSeconds = trialSeconds;
        this.isFree = isFree;
        if (callStarted || released) {
            return;
        }
        callStarted = true;
        // Up to three token attempts, 3 seconds apart.
        requestToken(3);
    }

    private void requestToken(final int tries) {
        if (released) return;
        LiveChatTokenRequest request = new LiveChatTokenRequest(serviceId, "0", "" + custId, audioOnly ? "1" : "0");
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse resp, boolean fromCache, String raw) {
                if (released) return;
                LiveChatTokenRequest tk = (LiveChatTokenRequest) resp;
                // On code 2000, an incoming call keeps the caller's channel and only an outgoing
                // one takes the response's channel. The service id is always replaced by the
                // response's.
                if (tk != null && tk.code == 2000) {
                    if (!incoming || TextUtils.isEmpty(channel)) {
                        channel = tk.channel;
                    }
                    serviceId = tk.serviceId;
                    joinChannel(tk);
                    return;
                }
                // Codes 2007 and 2001 stop here with no retry and no failure, leaving the call in
                // its current state.
                if (tk != null && (tk.code == 2007 || tk.code == 2001)) {
                    return;
                }
                // Any other code, or a null response, uses up one try.
                retryToken(tries);
            }

            @Override
            public void onFailure(Object target, boolean b, String msg, String url) {
                retryToken(tries);
            }

            @Override
            public void onProgress(Object target, long total, long current, String s) {
            }
        });
    }

    private void retryToken(int tries) {
        // tries counts the attempts left: starting from 3, failures schedule attempts with 2 and
        // then 1, and a failure at 1 ends the call through onCallFailed.
        if (tries > 1) {
            handler.postDelayed(() -> requestToken(tries - 1), 3000);
        } else {
            onCallFailed();
        }
    }

    private void joinChannel(LiveChatTokenRequest tk) {
        // The same CallTranslation object joins the call here and later does speech translation;
        // release tears both down.
        translator = new CallTranslation(context, translationListener);
        // The uid is the own id cast to int, the same value didJoinChannel checks; video is on
        // unless audioOnly.
        translator.InitCall(serviceId, tk.appId, tk.areaCode, channel, (int) myCustId, tk.token, !audioOnly, false, audioOnly, false);
        // The result of call.start is not checked, so its failure does not stop the call.
        StartCallRequest start = new StartCallRequest("" + custId, "1", callSessionId, "" + serviceId);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, start).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse resp, boolean fromCache, String raw) {
            }

            @Override
            public void onFailure(Object target, boolean b, String msg, String url) {
            }

            @Override
            public void onProgress(Object target, long total, long current, String s) {
            }
        });
    }

    /**
     * Callbacks that touch state or views are posted to the main handler before doing so.
     */
    private final CallTranslationListener translationListener = new CallTranslationListener() {
        @Override
        public void didJoinChannel(String ch, final int uid) {
            handler.post(() -> {
                // Only this account's own join counts, and a join on a released view is dropped.
                if (released || uid != (int) myCustId) return;
                engineJoined = true;
                // The callee announces itself with connect and is connected at once. The caller
                // only sends chat and waits for the peer's connect in onCallMessage.
                if (incoming) {
                    sendCallMessage("connect", 0);
                    onConnected();
                } else {
                    sendCallMessage("chat", 0);
                }
            });
        }

        @Override
        public void didOfflineOfUid(int uid) {
        }

        @Override
        public void translation(String command, String data, double tta, boolean ispcm) {
            // command is the recognised sentence and data its translation; both overloads end in
            // onOwnSentence.
            handler.post(() -> onOwnSentence(command, data));
        }

        @Override
        public void translation(String command, final Map<String, String> data, double tta, boolean ispcm) {
            // From a map of translations, one is picked by the peer's language.
            handler.post(() -> onOwnSentence(command, pickTranslation(data)));
        }

        @Override
        public void translating(String command, String data, double tta, boolean ispcm) {
        }

        @Override
        public void translating(String command, Map<String, String> data, double tta, boolean ispcm) {
        }

        @Override
        public void firstRemoteAudioFrameOfUid(int uid) {
        }

        @Override
        public void didOccurError(int error) {
        }

        @Override
        public void muteAudio(int uid, boolean value) {
        }

        @Override
        public void speakerVolume(int uid, int volume) {
        }

        @Override
        public void tokenPrivilegeWillExpire(String token) {
        }

        @Override
        public void networkQuality(int uid, int txQuality, int rxQuality) {
        }

        @Override
        public int[] getVideoSize(int uid) {
            return new int[]{640, 360};
        }

        @Override
        public void firstRemoteVideoDecodedOfUid(int uid, View view) {
            handler.post(() -> {
                // Added once; a view that already has a parent is left where it is.
                if (view.getParent() == null) remoteVideoLayout.addView(view);
            });
        }

        @Override
        public void firstLocalVideoDecoded(View view) {
        }

        @Override
        public void didAudioRouteChanged(int audioRouting) {
        }

        @Override
        public void callRequestToken() {
        }

        @Override
        public void muteVideo(int uid, boolean value) {
        }
    };

    /** The translation into the peer's language, else the first one. */
    private String pickTranslation(Map<String, String> translations) {
        // With peerLang "fr" and a map {en: A, fr: B}, this gives B. With peerLang "de", it gives
        // the first value in the map's iteration order.
        if (translations == null || translations.isEmpty()) return "";
        if (peerLang != null && translations.containsKey(peerLang)) return translations.get(peerLang);
        return translations.values().iterator().next();
    }

    /** One own final sentence and its translation: shown here and sent to the peer. */
    private void onOwnSentence(String text, String trans) {
        // Sentences are shown and sent only while connected, and empty text is dropped.
        if (released || state != STATE_CONNECTED || TextUtils.isEmpty(text)) return;
        translationView.setText(text);
        JsonBuilder json = new JsonBuilder();
        try {
            json.putString("translation", trans == null ? "" : trans);
            json.putString("from_lang", myLang);
            // An unknown peer language is sent as an empty string.
            json.putString("to_lang", peerLang == null ? "" : peerLang);
            json.putString("text", text);
        } catch (JSONException e) {
            return;
        }
        // This JSON already holds the sentence fields; sendCallMessage adds the signalling fields
        // to the same object.
        sendCallMessage("all_translation", 0, json);
    }

    private void sendCallMessage(String content, int second) {
        // A fresh empty object, so only the common signalling fields are sent.
        sendCallMessage(content, second, new JsonBuilder());
    }

    private void sendCallMessage(String content, int second, JsonBuilder json) {
        ChatMsg msg = new ChatMsg();
        // Each message gets a unique key, used both as msgIdText and as the JSON msg_id.
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.type = 46;
        try {
            // These keys are written after the caller's own fields, so a caller's key of the same
            // name would be overwritten.
            json.putInt("type", 46);
            json.putString("from_cust_name", myName);
            json.putString("msg_id", msg.msgIdText);
            json.putString("content", content);
            json.putString("server", channel == null ? "" : channel);
            json.putInt("service_id", serviceId);
            json.putString("language", myLang);
            json.putBoolean("is_audio", audioOnly);
            // Only disconnect passes a real length here; other messages send 0.
            json.putInt("second", second);
        } catch (JSONException e) {
            return;
        }
        // The message carries both the serialised string and the parsed object, and onCallMessage
        // on the other side can use either.
        msg.content = json.toString();
        msg.contentJson = json;
        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.fromCustName = myName;
        msg.fromCustId = myCustId;
        msg.sendStatus = 0;
        msg.downStatus = 1;
        msg.readStatus = 1;
        msg.chatId = 0;
        msg.toCustId = custId;
        APP.getInstance().sendChatMsg(msg);
    }

    /** Type-46 messages of the peer: answer, hang-up, refusal, busy, translated sentences. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallMessage(ChatMessageSlot slot) {
        if (slot == null || slot.message == null || released) return;
        ChatMsg msg = slot.message;
        // Messages from anyone but the current peer are ignored, as is everything before a peer is
        // chosen (custId 0).
        if (msg.fromCustId != custId || custId == 0) return;
        JsonBuilder json = msg.contentJson;
        // The parsed contentJson is preferred; if it lacks content, the raw string is parsed
        // again, and a malformed one is dropped.
        if (json == null || TextUtils.isEmpty(json.getString("content"))) {
            try {
                json = new JsonBuilder(msg.content);
            } catch (JSONException | RuntimeException e) {
                return;
            }
        }
        String content = json.getString("content");
        if ("connect".equalsIgnoreCase(content)) {
            // Only the caller acts on connect, and only while still CALLING, so a duplicate
            // connect does not restart the ticker.
            if (!incoming && state == STATE_CALLING) {
                String lang = json.getString("language");
                if (!TextUtils.isEmpty(lang)) peerLang = lang;
                onConnected();
            }
        } else if ("disconnect".equalsIgnoreCase(content)) {
            // Connected gives the normal end text. An unanswered incoming call was cancelled by
            // the caller, and an unanswered outgoing one was refused by the callee.
            if (state == STATE_CONNECTED) {
                endCall(context.getString(R.string.live_chat_end), false);
            } else if (incoming) {
                endCall(context.getString(R.string.call_cancelled), false);
            } else {
                endCall(context.getString(R.string.call_refused), false);
            }
        } else if ("busy".equalsIgnoreCase(content)) {
            // Busy ends the call in any state.
            endCall(context.getString(R.string.call_busy), false);
        } else if ("all_translation".equalsIgnoreCase(content)) {
            String trans = json.getString("translation");
            // Shows the peer's translation, or the original text when none came.
            translationView.setText(TextUtils.isEmpty(trans) ? json.getString("text") : trans);
        }
    }

    private void onConnected() {
        state = STATE_CONNECTED;
        // The ticker first runs one second later and then reschedules itself every second.
        connectTime = ScreenUtils.getCurrentTimeSeconds();
        statusView.setText(R.string.connected);
        answerButton.setVisibility(View.GONE);
        handler.postDelayed(ticker, 1000);
        if (translationEnabled) {
            getTranslationConfig();
        }
    }

    private boolean isVip() {
        // VIP means the expiry time in seconds is now or later; it is checked again each tick, so
        // an expiry during the call takes effect.
        return APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds();
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (released || state != STATE_CONNECTED) return;
            // Time elapsed since connectTime; for example, 125 seconds shows 02:05.
            long seconds = ScreenUtils.getCurrentTimeSeconds() - connectTime;
            timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            // Trial time is charged only while translation is enabled and configured, and never
            // for a VIP.
            if (translationEnabled && translationConfigured && !isVip()) {
                trialSeconds--;
                unreportedSeconds++;
                // With 25 trial seconds left, reports go out after 10, 20 and then 5 more used
                // seconds, the last when trialSeconds reaches 0.
                if (unreportedSeconds >= 10 || trialSeconds <= 0) {
                    reportTrial(unreportedSeconds);
                    unreportedSeconds = 0;
                }
                // At zero, translation stops and the trial panel appears, but the call itself goes
                // on.
                if (trialSeconds <= 0) {
                    stopTranslation();
                    showTrialPrompt(0, isFree);
                }
            }
            // Rescheduled while connected; the state check at the top ends the loop after endCall,
            // and release removes it anyway.
            handler.postDelayed(this, 1000);
        }
    };

    private void reportTrial(int seconds) {
        // The server's answer to the trial report is not read.
        FreeTrialCallRequest request = new FreeTrialCallRequest(seconds);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse resp, boolean fromCache, String raw) {
            }

            @Override
            public void onFailure(Object target, boolean b, String msg, String raw) {
            }

            @Override
            public void onProgress(Object target, long cur, long total, String s) {
            }
        });
    }

    /** Speech config (ble.checkBLE from=call), then translation of what this side says. */
    public void getTranslationConfig() {
        if (released) return;
        if (callViewListener != null) callViewListener.onLoadingStarted();
        SpeechConfigRequest request = new SpeechConfigRequest("", "", "call");
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse resp, boolean fromCache, String raw) {
                if (released) return;
                if (callViewListener != null) callViewListener.onLoadingFinished();
                SpeechConfigRequest tk = (SpeechConfigRequest) resp;
                // On success, the translator gets its keys and confidence if it exists.
                // translationConfigured is set either way, and startTranslation returns early
                // without a translator.
                if (tk != null && tk.code == 2000) {
                    if (translator != null) {
                        translator.Init(tk.gregionKey, tk.regionKey, tk.region);
                        translator.SetConfidence(tk.confidence);
                    }
                    translationConfigured = true;
                    startTranslation();
                    return;
                }
                // Codes 2007 and 2001 stop silently, as with the token. Other failures retry every
                // 3 seconds with no limit until the view is released.
                if (tk != null && (tk.code == 2007 || tk.code == 2001)) {
                    return;
                }
                handler.postDelayed(() -> getTranslationConfig(), 3000);
            }

            @Override
            public void onFailure(Object target, boolean b, String msg, String url) {
                if (callViewListener != null) callViewListener.onLoadingFinished();
                if (!released) handler.postDelayed(() -> getTranslationConfig(), 3000);
            }

            @Override
            public void onProgress(Object target, long total, long current, String s) {
            }
        });
    }

    private void startTranslation() {
        // Ignored without a translator, outside a connected call, or with translation turned off.
        if (translator == null || state != STATE_CONNECTED || !translationEnabled) return;
        // A non-VIP with no trial time left gets the panel instead of translation.
        if (!isVip() && trialSeconds <= 0) {
            showTrialPrompt(0, isFree);
            return;
        }
        ArrayList<String> targets = new ArrayList<>();
        // Only a known peer language that differs from mine, ignoring case, becomes a target;
        // otherwise the target list is empty.
        if (!TextUtils.isEmpty(peerLang) && !peerLang.equalsIgnoreCase(myLang)) {
            targets.add(peerLang);
        }
        translator.SetLanguage(myLang, targets);
        translator.StartTranslation();
    }

    private void stopTranslation() {
        if (translator != null) translator.StopTranslation();
    }

    public void setTranslationViewEnable(boolean enable) {
        // Records the choice even before configuration, but startTranslation runs only once the
        // config has arrived.
        translationEnabled = enable;
        translateButton.setSelected(enable);
        if (!enable) {
            stopTranslation();
        } else if (translationConfigured) {
            startTranslation();
        }
    }

    /** My language picked on the language screen. */
    public void setLang(String lang) {
        if (TextUtils.isEmpty(lang)) return;
        myLang = lang;
        // Saved so the next call starts with this language too.
        APP.getCurrentActivity.setCallLang(lang);
        langView.setText(lang);
        // Restarting applies the new source language at once; before connection, it is used when
        // translation first starts.
        if (state == STATE_CONNECTED && translationConfigured) {
            stopTranslation();
            startTranslation();
        }
    }

    /** No trial time left (not VIP): the free-trial panel; isFree > 0 when sharing can add more. */
    public void showTrialPrompt(int isVip, int isFree) {
        // Kept for later prompts; the share button shows only when isFree is positive.
        this.isFree = isFree;
        freeTrialLayout.setVisibility(View.VISIBLE);
        freeTrialContentView.setText(R.string.call_trial_over);
        rootView.findViewById(R.id.freeBtn).setVisibility(isFree > 0 ? View.VISIBLE : View.GONE);
    }

    /** More trial time after sharing: the panel closes and the call (or its translation) goes on. */
    public void resumeCall(int trialSeconds, int isFree, String title) {
        // If the call never started, this starts it with the new trial; otherwise translation
        // restarts only when connected and configured.
        this.trialSeconds = trialSeconds;
        this.isFree = isFree;
        freeTrialLayout.setVisibility(View.GONE);
        if (!callStarted) {
            startCall(trialSeconds, isFree);
        } else if (state == STATE_CONNECTED && translationConfigured) {
            startTranslation();
        }
    }

    /** Minimise into the floating window. */
    public void clickZoom() {
        if (callViewListener == null) return;
        // A 120 by 160 dp window against the right edge, 80 dp from the top; if 120 dp is 360 px
        // on a 1080 px wide screen, x is 720.
        int w = ScreenUtils.dpToPx(120);
        int h = ScreenUtils.dpToPx(160);
        callViewListener.onRequestLayout(APP.getInstance().getScreenWidth() - w, ScreenUtils.dpToPx(80), w, h);
    }

    /** Small-window look: only the peer and the time. */
    public void showCallingView() {
        smallWindow = true;
        controlLayout.setVisibility(View.GONE);
        freeTrialLayout.setVisibility(View.GONE);
        translationView.setVisibility(View.GONE);
    }

    /** Full-screen look again. */
    public void refreshUi() {
        smallWindow = false;
        controlLayout.setVisibility(View.VISIBLE);
        translationView.setVisibility(View.VISIBLE);
        // The answer button comes back only for a call that is still ringing.
        answerButton.setVisibility(state == STATE_RINGING ? View.VISIBLE : View.GONE);
    }

    /** Hang up (or refuse / cancel before the call is answered). */
    public void performHangup() {
        if (released) {
            return;
        }
        int second = 0;
        if (state == STATE_CONNECTED) {
            // A connected call reports at least 1 second, so its length differs from the 0 of an
            // unanswered one.
            second = (int) Math.max(1, ScreenUtils.getCurrentTimeSeconds() - connectTime);
        }
        // disconnect is sent only if the peer can know of the call: as callee while ringing, or
        // after this side joined, which is when chat or connect went out.
        if (custId != 0 && (engineJoined || state == STATE_RINGING)) {
            sendCallMessage("disconnect", second);
        }
        // byMe true, so no toast for one's own hang-up.
        endCall(context.getString(R.string.live_chat_end), true);
    }

    /** A message the user has read ends the call. */
    public void onCallFailed() {
        // A failure ends the call the same way as a user hang-up, including the disconnect
        // message.
        performHangup();
    }

    private void endCall(String text, boolean byMe) {
        if (released) return;
        // Read before the state is overwritten; it decides the trial reporting and the connected
        // flag of the report.
        boolean connected = state == STATE_CONNECTED;
        state = STATE_ENDED;
        statusView.setText(text);
        // Unreported trial seconds are dropped for a call that never connected, and sent for a
        // connected non-VIP call.
        if (!connected && unreportedSeconds > 0) {
            unreportedSeconds = 0;
        } else if (unreportedSeconds > 0 && !isVip()) {
            reportTrial(unreportedSeconds);
            unreportedSeconds = 0;
        }
        if (callStarted) {
            // The server record is closed only if startCall ran: "1" when connected, "0"
            // otherwise.
            APP.getInstance().reportCall(connected ? "1" : "0", callSessionId, 3);
        }
        if (!byMe && callViewListener != null) {
            callViewListener.showToast(text);
        }
        release();
    }

    /** Leaves the channel, stops listening and closes the host (which clears APP.callView). */
    public void release() {
        if (released) return;
        // Set first, so callbacks raised during teardown already see the view as released.
        released = true;
        // A null token removes every pending runnable: the ticker and the token and config
        // retries.
        handler.removeCallbacksAndMessages(null);
        RequestManager.getInstance().cancelTarget(requestTag);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (translator != null) {
            translator.Release();
            // After both teardown calls the reference is dropped, so later translator checks see
            // null.
            translator.Close();
            translator = null;
        }
        if (callViewListener != null) {
            // The host is closed last, after every resource of the call is gone.
            callViewListener.close();
        }
    }
}

package com.zendatec.sweetalk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvotor.activity.AlvoTorApplication;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.talk.FloatingCallWindow;
import com.zendatec.sweetalk.talk.FriendCallActivity;
import com.zendatec.sweetalk.talk.GroupCallActivity;
import com.zendatec.sweetalk.talk.GroupCallView;
import com.zendatec.sweetalk.talk.LiveCallView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import userprofile.PacketType;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.api.AppInfoRequest;
import app.chat.BleStartRequest;
import app.chat.BleStopRequest;
import app.chat.StopCallRequest;
import app.api.EnterBackgroundRequest;
import app.api.EnterForegroundRequest;
import app.api.request.LogoutRequest;
import app.callback.RequestCallback;
import app.chat.ChatMsgFormatter;
import app.chat.ResultListener;
import app.config.AccountConfig;
import app.popup.DialogBuilder;
import app.config.ApiUrls;
import app.config.AppConfig;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.NotificationHelper;
import app.util.TextUtil;
import app.util.ScreenUtils;
import app.video.DualVideoPlayer;

/**
 * The application object (manifest android:name). On top of AlvoTorApplication's folders and
 * screen metrics it holds the two settings stores, the signed-in session, the shared thread pool
 * and the list of live activities.
 */
public class APP extends AlvoTorApplication {

    /** Per-user settings of the signed-in customer (rebuilt when the customer changes). */
    public static AppConfig getCurrentActivity;

    /** Device-wide settings, shared by every user of this install. */
    public static AccountConfig setCurrentActivity;

    /** Background work that is not an HTTP request (friend sync, file work...). */
    public static ExecutorService threadPool = Executors.newCachedThreadPool();

    /** versionName of the installed package; sent as "version" on every API call. */
    public static String appVersion = "";
    public static String versionName = "";

    /** Distribution channel; "GooglePlay" picks the overseas API host. */
    public static String channelName = "GooglePlay";
    public static String channel = "GooglePlay";

    /** WeChat app id, sent as "wxid". */
    public static String setLanguage = AppConfig.WECHAT_APP_ID;
    public static String wxId = AppConfig.WECHAT_APP_ID;

    /** True while at least one activity of the app is started. */
    public static boolean isForeground;

    /** Same pool as threadPool, for AsyncTask.executeOnExecutor. */
    public static ExecutorService executor = threadPool;

    /** Server time minus this device's time, in seconds (from help.getAppInfo). */
    public static long serverTimeOffset;
    /** Last known position (0/0 = unknown) and when it was taken. */
    public static double longitude, latitude;
    public static double playbackRate, volumeLevel;
    public static long locationTime;

    // Call and screen state shared between screens.
    public static boolean inCallScreen;
    public static boolean inCall;
    public static boolean needCallConfirm = true;
    public static boolean bluetoothHeadsetConnected;
    public static boolean videoMuted;
    public static boolean isBusy;
    public static boolean featureLimited;
    public static boolean demandDialogShown;
    public static boolean isPendingUpdate;
    public static int translationMode;
    public static int lastCallState;
    public static int pendingState;
    public static int connectionMode;
    public static int limitState;
    public static int vipState;
    public static int missedCallCount;
    public static int unreadCount;
    public static int momentTab;
    public static int friendsMomentsFlag;
    public static int lastSyncTime;
    public static int sessionId;
    /** The customer of the one-to-one call going on (0 = none). */
    public static long callStartTime;
    /** The group or meeting of the group call going on (0 = none). */
    public static long callEndTime;
    public static String currentCategoryId = "";
    public static String shareAction;
    public static String pendingTag;
    public static String weChatAppId;

    private String custId = "";
    private String displayId = "";
    private String token = "";
    private String key = "";
    private String auth = "";
    private boolean offline;
    private boolean logout = true;

    private Activity resumedActivity;

    /** The chat open on screen (null = none) and its ids: chat id (0 for one-to-one) and peer. */
    private Chat currentChat;
    private PushServiceConnector pushServiceConnector;
    public long currentChatId;
    public long currentFromCustId;

    private app.db.SqlDatabase database;
    private String databaseOwner;

    public static APP getInstance() {
        return (APP) instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stores belong to this Application object: one left by an earlier one (another
        // process start under a test runner) would hold that object's preference files.
        AccountConfig.instance = null;
        AppConfig.instance = null;
        // Likewise the state shared between screens starts cleared, as in a new process.
        isForeground = false;
        inCallScreen = false;
        inCall = false;
        callStartTime = 0;
        callEndTime = 0;
        serverTimeOffset = 0;
        demandDialogShown = false;
        setCurrentActivity = AccountConfig.getInstance(this);
        custId = setCurrentActivity.getCustId();
        displayId = setCurrentActivity.getDisplayId();
        token = setCurrentActivity.getToken();
        key = setCurrentActivity.prefs.getString("session_key", "");
        auth = setCurrentActivity.prefs.getString("auth", "");
        offline = setCurrentActivity.prefs.getBoolean("offline", false);
        logout = setCurrentActivity.isLogout();
        getCurrentActivity = AppConfig.getInstance(this, custId);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                appVersion = info.versionName;
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null && !TextUtils.isEmpty(ai.metaData.getString("CHANNEL"))) {
                channelName = ai.metaData.getString("CHANNEL");
                channel = channelName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        getPushServiceConnector();
        // The channels the notifications post to and the settings screen opens (API 26 up).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(this, "sweetalk_message", getString(R.string.app_name), null);
            NotificationHelper.createChannel(this, "sweetalk_call", getString(R.string.notification_channel_call), null);
            NotificationHelper.createChannel(this, "sweetalk_translation_message", getString(R.string.translation), null);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                if (!isForeground) {
                    onForegroundChanged(true);
                }
                isForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activityCount > 0) {
                    activityCount--;
                }
                boolean wasForeground = isForeground;
                isForeground = activityCount > 0;
                if (wasForeground && !isForeground) {
                    onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }
        });
    }

    /**
     * The app came to the front (PacketType 16: the home screen checks the connection, pages
     * that count on screen enter again) or went to the back (145: a call minimises to its
     * floating window, pages leave). A signed-in customer's server hears enterForeground /
     * enterBackground.
     */
    private void onForegroundChanged(boolean foreground) {
        EventBus.getDefault().post(new PacketType(foreground ? PacketType.TYPE_16 : PacketType.TYPE_145, 0));
        if (isSessionInvalid()) {
            return;
        }
        ApiResponse request = foreground ? new EnterForegroundRequest() : new EnterBackgroundRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
            }
        });
    }

    // ---------------------------------------------------------------- activities

    public static void addActivity(Activity activity) {
        APP app = getInstance();
        if (app != null && activity != null && !app.activities.contains(activity)) {
            app.activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        APP app = getInstance();
        if (app != null) {
            app.activities.remove(activity);
        }
    }

    /** The newest live activity, or fallback when none is alive. */
    public Activity getTopActivity(Activity fallback) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return fallback;
    }

    /** The activity the user sees now (resumed), or fallback when the app is not in front. */
    public Activity getForegroundActivity(Activity fallback) {
        if (resumedActivity != null && !resumedActivity.isFinishing()) {
            return resumedActivity;
        }
        return fallback;
    }

    /** Whether an activity of this class (full or simple name) is alive. */
    public boolean isActivityRunning(String className) {
        for (Activity a : activities) {
            if (!a.isFinishing() && (a.getClass().getName().equals(className) || a.getClass().getSimpleName().equals(className))) {
                return true;
            }
        }
        return false;
    }

    public void finishAllActivities() {
        for (Activity a : new java.util.ArrayList<Activity>(activities)) {
            a.finish();
        }
        activities.clear();
    }

    // ---------------------------------------------------------------- session

    public String getCustId() {
        return custId;
    }

    public String getCustomerId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId == null ? "" : custId;
    }

    public String getCustDisplayId() {
        return displayId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    /** The IM session key. */
    public String getKey() {
        return key;
    }

    /** The device's key that the IM login carries: the install id (PushService stores it as the session key). */
    public String getSessionKey() {
        return setCurrentActivity.getAppInstallKey();
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    /** The 32-character IM login auth handed out by chat.getChatServer. */
    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth == null ? "" : auth;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isLogout() {
        return logout;
    }

    /** In-memory copy of AccountConfig's is_logout (AccountConfig.setLogout calls this). */
    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    /**
     * A login answered by the server: the ids and token are kept in memory and on disk, the
     * install counts as signed in, the per-user store switches to this customer and the URL
     * parameters are reloaded.
     */
    public void saveLoginInfo(String custId, String displayId, String token) {
        setCustId(custId);
        this.displayId = displayId == null ? "" : displayId;
        if (token != null) {
            this.token = token;
        }
        setCurrentActivity.saveLoginInfo(this.custId, this.displayId, this.token);
        setCurrentActivity.setLogout(false);
        switchUserConfig(this.custId);
        ApiUrls.refreshParams(true);
    }

    /** Persists the IM session (cust id, token, key, auth, offline flag). */
    public void saveSession() {
        setCurrentActivity.prefs.edit()
                .putString("cust_id", custId)
                .putString("token", token)
                .putString("session_key", key)
                .putString("auth", auth)
                .putBoolean("offline", offline)
                .commit();
    }

    /**
     * Drops the IM session held in memory (cust id, token, key, auth) and the saved key and auth;
     * PushService calls it when the account changes and sets the new values right after. The
     * saved login (AccountConfig) is left alone.
     */
    public void clearSession() {
        custId = "";
        token = "";
        key = "";
        auth = "";
        setCurrentActivity.prefs.edit().remove("session_key").remove("auth").commit();
    }

    /** True when there is no usable session: no customer id or no token. */
    public boolean isSessionInvalid() {
        return TextUtils.isEmpty(custId) || TextUtils.isEmpty(token);
    }

    /** Signs the install out: the session is forgotten in memory and on disk. */
    public void clearLoginData() {
        clearSession();
        custId = "";
        displayId = "";
        token = "";
        setCurrentActivity.saveLoginInfo("", "", "");
        setCurrentActivity.setLogout(true);
        switchUserConfig("");
        ApiUrls.refreshParams(true);
    }

    /**
     * Tells the server this device signs out (login.loginOut); the listener hears onSuccess on a
     * 2000 reply and onError otherwise. The caller then clears the login data.
     */
    public void logout(int reason, final ResultListener listener) {
        LogoutRequest request = new LogoutRequest(setCurrentActivity.getAppInstallKey());
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                if (listener == null) {
                    return;
                }
                if (response != null && response.code == 2000) {
                    listener.onSuccess();
                } else {
                    listener.onError();
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Points getCurrentActivity at the store of this customer. A store that has no server
     * addresses yet takes the ones of the store it replaces, so the hosts learnt before login
     * stay in force.
     */
    private void switchUserConfig(String custId) {
        AppConfig old = getCurrentActivity;
        AppConfig now = AppConfig.getInstance(this, custId);
        if (old != null && old != now) {
            String servers = old.prefs.getString("apiServer", "");
            if (!TextUtils.isEmpty(servers) && TextUtils.isEmpty(now.prefs.getString("apiServer", ""))) {
                now.applyServerConfig(servers);
            }
        }
        getCurrentActivity = now;
    }

    /** Token index URL of the main API, ending in "&" so a method can be appended. */
    public String getBaseUrl() {
        return ApiUrls.getTokenIndexUrl();
    }

    /** The app language as the API expects it, e.g. "zh-CN" or "en". */
    public String getLanguage() {
        String lang = setCurrentActivity == null ? "" : setCurrentActivity.getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            return lang;
        }
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            return TextUtils.isEmpty(locale.getCountry()) ? "zh-CN" : "zh-" + locale.getCountry();
        }
        return locale.getLanguage();
    }

    public String getLocale() {
        return getLanguage();
    }

    public Chat getCurrentChat() {
        return currentChat;
    }

    /** The chat the chat screen opens (null when it closes); the IM service hears of it at once. */
    public void setCurrentChat(Chat chat) {
        currentChat = chat;
        PushServiceConnector connector = getPushServiceConnector();
        if (connector.pushService != null && connector.bound) {
            connector.syncSession();
        }
    }

    /** The one bridge to the IM service (PushService). */
    public PushServiceConnector getPushServiceConnector() {
        synchronized (this) {
            if (pushServiceConnector == null) {
                pushServiceConnector = new PushServiceConnector();
                pushServiceConnector.setContext(this);
            }
        }
        return pushServiceConnector;
    }

    /** Makes sure the IM service is bound and logged in (it logs in once bound). */
    public void checkConnection() {
        if (!isSessionInvalid()) {
            getPushServiceConnector().connectWhenReady();
        }
    }

    /** Sends a chat message through the IM service; it waits in the connector until the service is bound. */
    public void sendChatMsg(ChatMsg msg) {
        getPushServiceConnector().enqueueMessage(msg);
    }

    /**
     * The IM service hands over the open API address here. The service runs in this process and
     * reads the addresses from ApiUrls itself, so there is nothing to keep.
     */
    public void unsubscribe(String url) {
    }

    public void setCurrentChatIds(long chatId, long peerCustId) {
        currentChatId = chatId;
        currentFromCustId = peerCustId;
    }

    /** Whether this message belongs to the chat open on screen (so it counts as read). */
    public boolean isChattingWith(ChatMsg msg) {
        if (msg == null || (currentChatId == 0 && currentFromCustId == 0)) {
            return false;
        }
        if (msg.chatId != 0) {
            return msg.chatId == currentChatId;
        }
        return currentFromCustId != 0 && (msg.fromCustId == currentFromCustId || msg.toCustId == currentFromCustId);
    }

    /** The signed-in customer's id, for the avatar URL. */
    public String getAvatar() {
        return custId;
    }

    /** The signed-in customer's local store; one file per customer, reopened when the customer changes. */
    public synchronized app.db.SqlDatabase getDatabase() {
        if (TextUtils.isEmpty(custId)) {
            return null;
        }
        if (database == null || !custId.equals(databaseOwner)) {
            if (database != null) {
                database.close();
            }
            databaseOwner = custId;
            database = new app.db.SqlDatabase(this, "sweetalk_" + custId + ".db");
        }
        return database;
    }

    /** A WeChat API for this app id, or null when WeChat is not installed. */
    public static IWXAPI createWeChatApi(Context context, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        if (api == null || !api.isWXAppInstalled()) {
            return null;
        }
        return api;
    }

    // ---------------------------------------------------------------- start-up

    /** Called by the launcher before it routes: reloads the URL parameters and asks for the app info. */
    public void initOnLaunch() {
        ApiUrls.refreshParams(true);
        loadConfig();
    }

    /**
     * Asks the server for the app info (help.getAppInfo): its reply's server block becomes the
     * server setting (AppInfoRequest applies it), its time gives serverTimeOffset and its version
     * is kept as the version on offer (hasNewVersion).
     */
    public void loadConfig() {
        requestAppInfo(null, false);
    }

    /**
     * Asks for the app info and, when a newer version is on offer, shows the update dialog over
     * this activity: on start (manual false) at most once per remind time the server gives, from
     * the about page (manual true) always, saying so when this is the latest version.
     */
    public void checkVersion(Activity activity, boolean manual) {
        requestAppInfo(activity, manual);
    }

    private void requestAppInfo(final Activity activity, final boolean manual) {
        AppInfoRequest request = new AppInfoRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                if (!(response instanceof AppInfoRequest) || response.code != 2000) {
                    return;
                }
                AppInfoRequest info = (AppInfoRequest) response;
                if (info.serverTime > 0) {
                    serverTimeOffset = info.serverTime - ScreenUtils.getCurrentTimeSeconds();
                }
                if (info.appVersion != null) {
                    setCurrentActivity.setNewVersion(info.appVersion);
                    setCurrentActivity.prefs.edit()
                            .putString("new_version_url", info.appUrl == null ? "" : info.appUrl)
                            .putString("new_version_content", info.updateContent == null ? "" : info.updateContent)
                            .putBoolean("new_version_force", info.forceUpdate == 1)
                            .putInt("new_version_remind", info.remindTime)
                            .commit();
                }
                if (activity == null) {
                    return;
                }
                // The survey the reply carries, once at a time (DemandActivity clears the flag when it closes).
                if (info.demands != null && !info.demands.isEmpty() && !demandDialogShown) {
                    demandDialogShown = true;
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("data", info.demands);
                    activity.startActivity(new Intent(activity, com.zendatec.sweetalk.help.DemandActivity.class)
                            .putExtra("title", info.demandTitle).putExtra("demand_id", info.demandId)
                            .putExtra("is_show_close", info.isShowClose).putExtra("min_count", info.minCount)
                            .putExtra("max_count", info.maxCount).putExtra("data", data));
                }
                if (!hasNewVersion()) {
                    if (manual) {
                        showToast(getString(R.string.already_latest_version));
                    }
                    return;
                }
                boolean force = setCurrentActivity.prefs.getBoolean("new_version_force", false);
                int now = ScreenUtils.getCurrentTimeSeconds();
                int remind = setCurrentActivity.prefs.getInt("new_version_remind", 3 * 24 * 60 * 60);
                if (manual || force || now - setCurrentActivity.getViewNewVersionTime() >= remind) {
                    setCurrentActivity.setViewNewVersionTime(now);
                    showUpdateDialog(activity, force);
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                if (manual) {
                    showToast(msg);
                }
            }
        });
    }

    /**
     * The dialog for the version on offer: "Update" opens its download address; a forced update
     * has no "Later" and leaves the app when dismissed without updating.
     */
    public void showUpdateDialog(final Activity activity, final boolean force) {
        if (!hasNewVersion()) {
            return;
        }
        String title = getString(R.string.new_version_title, setCurrentActivity.getNewVersion());
        String content = setCurrentActivity.prefs.getString("new_version_content", "");
        final String url = setCurrentActivity.prefs.getString("new_version_url", "");
        DialogBuilder.getInstance().show(activity, title, content, force ? null : getString(R.string.update_later), 0,
                getString(R.string.update_now), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1 && !TextUtils.isEmpty(url)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                showToast(url);
                            }
                        }
                        if (force) {
                            finishAllActivities();
                        }
                    }
                });
    }

    // ---------------------------------------------------------------- home screen

    /** The home screen is being built: reload the URL parameters of the session. */
    public void prepare() {
        ApiUrls.refreshParams(true);
    }

    /** The home screen listens now: bind the IM service and log in. */
    public void onMainReady() {
        checkConnection();
    }

    /** Brings the IM service in line with the session and the open chat (logs in if not bound yet). */
    public void syncData() {
        PushServiceConnector connector = getPushServiceConnector();
        if (connector.pushService != null && connector.bound) {
            connector.syncSession();
        } else {
            checkConnection();
        }
    }

    /**
     * The server no longer accepts this session (signed in elsewhere or expired): the IM service
     * goes offline and the login is dropped, so the next start lands on the login screen.
     */
    public void onLoginExpired() {
        setOffline(true);
        clearLoginData();
    }

    /** Unseen moments of friends (type 1 of the moments counters). */
    public boolean hasNewMoment() {
        return getCurrentActivity.getUnreadCount(1) > 0;
    }

    /** A call screen is open or a call is going on. */
    public boolean isInCall() {
        return callView != null || groupCallView != null || inCallScreen || inCall;
    }

    // ---------------------------------------------------------------- calls

    /** The live one-to-one call view (FriendCallActivity hosts it); null when no call. */
    public LiveCallView callView;
    /** The live group call / meeting view (GroupCallActivity hosts it); null when none. */
    public GroupCallView groupCallView;
    /** The minimised-call overlay while it is shown. */
    public FloatingCallWindow floatingCallWindow;

    /** Reopens the running call's screen; nothing when no call runs. */
    public void backToCall() {
        Class<?> screen = groupCallView != null ? GroupCallActivity.class
                : callView != null ? FriendCallActivity.class : null;
        if (screen == null) {
            return;
        }
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** The call on screen: meeting id (group call) and peer cust id (one-to-one); (0, 0) clears. */
    public void setCurrentCall(long meetingId, long peerCustId) {
        callEndTime = meetingId;
        callStartTime = peerCustId;
    }

    /** Tells the server the call ended (call.stop; isConnect "1" when media flowed), up to tries times. */
    public void reportCall(final String isConnect, final String guid, int tries) {
        sendWithRetry(new RequestFactory() {
            public ApiResponse create() {
                return new StopCallRequest(isConnect, guid);
            }
        }, tries);
    }

    /** A translation mode's session starts (ble.start), sent up to tries times. */
    public void startSession(final String toCustId, final String guid, final String code, int tries) {
        sendWithRetry(new RequestFactory() {
            public ApiResponse create() {
                return new BleStartRequest(toCustId, guid, code);
            }
        }, tries);
    }

    /** A translation mode's session ends (ble.stop), sent up to tries times. */
    public void endSession(final String guid, int tries) {
        sendWithRetry(new RequestFactory() {
            public ApiResponse create() {
                return new BleStopRequest(guid);
            }
        }, tries);
    }

    private interface RequestFactory {
        ApiResponse create();
    }

    /**
     * Sends a fresh request until the server answers 2000, at most tries times. The reply is not
     * used; an expired session (2001) or a disabled account (2007) ends the tries.
     */
    private void sendWithRetry(final RequestFactory factory, final int tries) {
        if (tries <= 0) {
            return;
        }
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, factory.create()).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                if (response == null || (response.code != 2000 && response.code != 2001 && response.code != 2007)) {
                    sendWithRetry(factory, tries - 1);
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                sendWithRetry(factory, tries - 1);
            }
        });
    }

    private DualVideoPlayer videoPlayer;

    /** The app-wide video player (one video plays at a time), made on first use. */
    public DualVideoPlayer getVideoPlayer() {
        if (videoPlayer == null) {
            videoPlayer = new DualVideoPlayer(this);
        }
        return videoPlayer;
    }

    /**
     * A like ("[心]") of a moment goes to its author as an IM chat message of type 55: the text plus the
     * moment's info_key, its text, its first picture and its category.
     */
    public void sendLikeMessage(int toCustId, String toCustName, String text, String infoKey,
                                String momentContent, String picUrl, int categoryId) {
        ChatMsg msg = new ChatMsg();
        msg.type = 55;
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.fromCustId = TextUtil.toLongOrZero(getCustId());
        msg.fromCustName = getCurrentActivity.getUserName();
        msg.toCustId = toCustId;
        msg.chatName = toCustName;
        msg.chatId = 0L;
        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.msgNo = ScreenUtils.getCurrentTimeMillis();
        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", 55);
            json.putString("content", text == null ? "" : text);
            json.putString("info_key", infoKey == null ? "" : infoKey);
            json.putString("moment_content", momentContent == null ? "" : momentContent);
            json.putString("pic", picUrl == null ? "" : picUrl);
            json.putInt("category_id", categoryId);
            json.putString("from_cust_name", msg.fromCustName == null ? "" : msg.fromCustName);
            json.putString("msg_id", msg.msgIdText);
        } catch (JSONException e) {
            return;
        }
        msg.content = json.toString();
        msg.contentJson = json;
        sendChatMsg(msg);
    }

    /** A reply to a moment goes to its author the same way as a like. */
    public void replyMoment(int toCustId, String toCustName, String text, String infoKey,
                            String momentContent, String picUrl, int categoryId) {
        sendLikeMessage(toCustId, toCustName, text, infoKey, momentContent, picUrl, categoryId);
    }

    /** A message the user deleted before it was sent is no longer sent. */
    public void notifyMessageRemoved(ChatMsg msg) {
        getPushServiceConnector().cancelMessage(msg);
    }

    /** Tells the user that a call is going on, so another call or mode can't start now. */
    public void showInCallTip() {
        showToast(getString(R.string.in_call_tip));
    }

    /** Scanning needs the camera, which a call holds: barred while in a call. */
    public boolean isScanBlocked() {
        return isInCall();
    }

    public void showScanBlockedTip() {
        showInCallTip();
    }

    /** The page on screen that counts (e.g. 10 = my QR code), 0 when none. */
    public int currentPage;

    public void enterPage(int page) {
        currentPage = page;
    }

    /** Leaves the page only if it is still the current one. */
    public void leavePage(int page) {
        if (currentPage == page) {
            currentPage = 0;
        }
    }

    /** Version the server offers (help.getAppInfo) is newer than this one. */
    public boolean hasNewVersion() {
        String offered = setCurrentActivity.getNewVersion();
        return !TextUtils.isEmpty(offered) && compareVersions(offered, appVersion) > 0;
    }

    /** The settings entry shows its "new" mark while a newer version is on offer. */
    public boolean isSettingNew() {
        return hasNewVersion();
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9". */
    public static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? app.util.TextUtil.toIntOrZero(x[i].replaceAll("\\D", "")) : 0;
            int q = i < y.length ? app.util.TextUtil.toIntOrZero(y[i].replaceAll("\\D", "")) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Width of the app's centred dialogs: 80% of the screen width. */
    public int getDialogWidth() {
        return getScreenWidth() * 4 / 5;
    }

    /** Side of the square a picked avatar is cropped to, in pixels. */
    public int getCropSize() {
        return 300;
    }

    /** Milliseconds now, as text, for unique file names. */
    public String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- folders

    private File subDir(String name) {
        File base = getAppDirs()[1];
        if (base == null) {
            base = getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** [external app folder or null, internal app folder]. */
    public File[] getStorageDirs() {
        return getAppDirs();
    }

    public File[] getCacheDirs() {
        return new File[]{getExternalCacheDir(), getCacheDir()};
    }

    public File getTempDir() {
        return subDir("temp");
    }

    public File getTempDirectory() {
        return getTempDir();
    }

    public File getCacheFolder() {
        return subDir("cache");
    }

    public File getCacheDirectory() {
        return getCacheFolder();
    }

    public File getCachePath() {
        return getCacheFolder();
    }

    public File getMediaDir() {
        return subDir("media");
    }

    public File getVideoDir() {
        return subDir("video");
    }

    public File getAudioDir() {
        return subDir("audio");
    }

    public File getSoundDir() {
        return subDir("sound");
    }

    public File getImageDir() {
        return subDir("image");
    }

    public File getPhotoDir() {
        File dir = getPicturesDir();
        return dir != null ? dir : subDir("photo");
    }

    public File getSaveDir() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir != null ? dir : subDir("save");
    }

    public File getTranslationCacheDir() {
        return subDir("translation");
    }

    public File getMomentsCacheDir() {
        return subDir("moments");
    }

    // ---------------------------------------------------------------- small helpers

    public static void showToast(String text) {
        APP app = getInstance();
        if (app != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- metered features

    /**
     * Asks the server whether a metered feature ("translator": spoken conversation translation) may be used now:
     * it is limited (featureLimited) when the account is no VIP and its free trial time is used up.
     */
    public void checkFeatureUsage(String custId, String feature, int type) {
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new app.chat.ConversationTranslationVipRequest()).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                app.chat.ConversationTranslationVipRequest vip = (app.chat.ConversationTranslationVipRequest) response;
                if (vip != null && vip.code == ApiResponse.CODE_SUCCESS) {
                    featureLimited = vip.isVip != 1 && vip.trialTime <= 0;
                }
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
            }
        });
    }

    /** Tells the user the feature needs VIP; upgrading opens the VIP page, whose purchase posts PacketType(184, 1). */
    public void showFeatureLimitDialog(final Activity activity, final String feature) {
        DialogBuilder.getInstance().show(activity, null, getString(R.string.translation_vip_needed), getString(R.string.cancel), 0,
                getString(R.string.upgrade), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url", ApiUrls.getVipUrl() + "from=" + feature);
                            intent.putExtra("is_buy_vip", true);
                            intent.putExtra("vip_event_code", 184);
                            activity.startActivity(intent);
                        }
                    }
                });
    }


    // ---------------------------------------------------------------- calls of another version (FriendVoiceCallActivity)

    /**
     * Whether the customer may make this call now ("call": a call with translation, asked as
     * customer.getCallTranslationVIP), asked up to tries times. A VIP or trial time left lets it go on
     * without asking (needCallConfirm false); the call view learns its trial time, and
     * PacketType(183, 1 allowed / 0 not) follows. Without an answer, PacketType(184, 0) ends the call.
     */
    public void handleUserAction(final String toCustId, final String action, final int tries) {
        if (tries <= 0) {
            EventBus.getDefault().post(new PacketType(184, 0));
            return;
        }
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new app.chat.CallTranslationVipRequest()).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                        app.chat.CallTranslationVipRequest reply = (app.chat.CallTranslationVipRequest) response;
                        if (reply == null || reply.code != 2000) {
                            if (reply == null || (reply.code != 2001 && reply.code != 2007)) {
                                handleUserAction(toCustId, action, tries - 1);
                            }
                            return;
                        }
                        getCurrentActivity.setVipExpireTime(reply.isVip > 0 ? ScreenUtils.getCurrentTimeSeconds() + 600 : Math.min(reply.isVip, 0));
                        if (callView != null) {
                            callView.trialSeconds = reply.trialTime;
                            callView.isFree = reply.isFree;
                        }
                        boolean allowed = reply.isVip > 0 || reply.trialTime > 0;
                        needCallConfirm = !allowed;
                        EventBus.getDefault().post(new PacketType(183, allowed ? 1 : 0));
                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                        handleUserAction(toCustId, action, tries - 1);
                    }
                });
    }

    /**
     * The call needs VIP: the customer is asked to buy it. Upgrade opens the VIP page, which answers
     * PacketType(184, 1) once paid (0 when left unpaid); cancel answers PacketType(184, 0), which ends
     * the call.
     */
    public void showCallConfirm(final Activity activity, String action) {
        DialogBuilder.getInstance().show(activity, null, getString(R.string.call_need_vip), getString(R.string.cancel), 0,
                getString(R.string.upgrade), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url", ApiUrls.getVipUrl());
                            intent.putExtra("is_buy_vip", true);
                            intent.putExtra("vip_event_code", 184);
                            activity.startActivity(intent);
                        } else {
                            EventBus.getDefault().post(new PacketType(184, 0));
                        }
                    }
                });
    }

    /** The profile screen of a user, by cust id (the older screens open profiles through this). */
    public Intent getUserInfoIntent(String custId) {
        Intent intent = new Intent(this, com.zendatec.sweetalk.personal.UserDetail2Activity.class);
        intent.putExtra("cust_id", custId);
        return intent;
    }

    /** The fade the app's screens leave with, played after finish(). */
    public static void playExitAnimation(android.app.Activity activity) {
        activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /** A user action worth counting (the older screens' usage events); kept in the log. */
    public void logEvent(String event) {
        android.util.Log.i("SweeTalkEvent", event);
    }
}

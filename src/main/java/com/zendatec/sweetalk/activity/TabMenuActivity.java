package com.zendatec.sweetalk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.country2.AdItem;
import adapter.TabPagerAdapter;
import app.api.AdListRequest;
import app.api.CrashUploadRequest;
import badge.BadgeManager;
import cache.CacheManager;
import app.chat.ChatMsgFormatter;
import app.chat.RegisterDeviceRequest;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextDownloadTask;
import app.download.TextHolder;
import app.download.TextRequestBuilder;
import app.moments2.FriendListRequest;
import app.country.LogFileReader;
import valrara.ValraRaRequest;
import app.moments.ChatListFragment;
import app.moments.MeFragment;
import moments.TranslationFragment;
import app.popup.DialogBuilder;
import app.callback.RequestCallback;
import app.util.ScreenUtils;
import util.PushVendor;
import app.util.TextUtil;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.ASWViewPager;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.login.AccountDisableActivity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.talk.FriendCallActivity;
import com.zendatec.sweetalk.talk.GroupCallActivity;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import userprofile.ChatMessageNode;
import userprofile.ChatMessageRef;
import userprofile.ChatMessageSlot;
import userprofile.ChatMessageTile;
import userprofile.CountHolder;
import userprofile.PacketType;
import userprofile.StringEvent;

public class TabMenuActivity extends BaseActivity {
    private PushReceiver registerPushBroadCast;
    private LayoutInflater mInflater;
    private LinearLayout mTabmenu;
    private ASWViewPager mViewPager;
    private TabPagerAdapter mTabPagerAdapter;
    private ChatDao chatDao = new ChatDao();
    private final int CHAT_INDEX = 0;
    private final int TRANSLATION_INDEX = 1;
    private final int ME_INDEX = 2;
    private int mCount = 3;
    ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    ArrayList<String> mTitles = new ArrayList<String>();
    private int lastFinishedTime = 0;
    private int lastTime = 0;
    private boolean firsCreatecome = false;
    private boolean isGetSettings = false;
    private boolean isFirsFocus = false;

    /**
     * The order of the adds must match CHAT_INDEX, TRANSLATION_INDEX and ME_INDEX. It must also
     * match the getChildAt indexes used by the unread markers: 0 chat, 1 translation, 2 me.
     */
    private void setTab() {
        this.mFragments.clear();
        this.mTitles.clear();
        Fragment ChatListFragment_ = new ChatListFragment();
        this.mFragments.add(ChatListFragment_);
        this.mTitles.add("chat");
        this.mTabmenu.addView(this.getTabView(R.drawable.chat_tab_selector));

        Fragment translationFragment = new TranslationFragment();
        this.mFragments.add(translationFragment);
        this.mTitles.add("translation");
        this.mTabmenu.addView(this.getTabView(R.drawable.translation_tab_selector));

        Fragment MeFragment_ = new MeFragment();
        this.mFragments.add(MeFragment_);
        this.mTitles.add("me");
        this.mTabmenu.addView(this.getTabView(R.drawable.me_tab_selector));

        this.mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.mFragments,this.mTitles);

        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mTabPagerAdapter);
        mViewPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        updateTab(position);
                    }

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {

                    }
                });
        this.mViewPager.setSwipeEnabled(true);
    }

    @Override
    public void onBackAction() {
        // Back sends the task to the background instead of finishing. This activity and its event
        // subscriptions stay alive.
        this.moveTaskToBack(true);
    }

    private void checkTime() {
        int n = ScreenUtils.getCurrentTimeSeconds();
        // Reconnects at most once per 60 s of resumes. The check is strict, so exactly 60 s does
        // not trigger it.
        if (n - this.lastFinishedTime > 60) {
            this.lastFinishedTime = ScreenUtils.getCurrentTimeSeconds();
            // some time has passed
            APP.getInstance().checkConnection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.checkTime();
        this.checkCount();
    }

    private void checkCount() {
        int currentTimeSeconds = ScreenUtils.getCurrentTimeSeconds();
        // Settings are requested again when a resume comes more than 3600 s after the last
        // request. A resume 3601 s after onCreate triggers it.
        if(currentTimeSeconds - this.lastTime > 3600) {
            this.lastTime = ScreenUtils.getCurrentTimeSeconds();
            this.getSettings();
        }
    }

    private void requestPermissionOfPostNotifications() {
        // The runtime notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked at most once. The flag is set in onRequestPermissionsResult whatever the user
            // chose, so a denial is not asked again.
            if (!APP.getCurrentActivity.isRequestPostNotificationsPermission()) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, ScreenUtils.NOTIFICATION_PERMISSION_REQUEST);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ScreenUtils.NOTIFICATION_PERMISSION_REQUEST) {
	        APP.getCurrentActivity.setRequestPostNotificationsPermission(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        }
        APP.getInstance().prepare();

        this.setContentView(R.layout.activity_tab_menu);

        //Pad the root view by the window insets
        View parentLayout = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(parentLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // Both timers start at creation, so the first onResume does neither check. The first
        // settings request comes from onWindowFocusChanged.
        lastFinishedTime = lastTime = ScreenUtils.getCurrentTimeSeconds();

        this.mInflater = LayoutInflater.from(this);
        this.mTabmenu = (LinearLayout) this
                .findViewById(R.id.mTabmenu);
        this.mViewPager = (ASWViewPager) this
                .findViewById(R.id.mViewPager);
        setTab();

        this.selectTab(CHAT_INDEX, true);

        //upload locally stored records
        this.getPushConfig();

        //load friend list
        getAllFriends();

        if(APP.getCurrentActivity.isFirstLogin()){
            sendFirstMsg();
        }

        updateUnreadChatMsg();
        updateUnreadSystemMsg();
        hideUnreadSystemMsg();

        // EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        APP.getInstance().onMainReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.registerPushBroadCast != null) {
            this.unregisterReceiver(this.registerPushBroadCast);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This block runs only on the first time the window gains focus in this instance.
        if (hasFocus && !isFirsFocus) {
            isFirsFocus = true;
            this.registerBroadCast();
            APP.getInstance().loadConfig();
            APP.getInstance().syncData();
            this.checkAndShowAd();
            APP.getInstance().checkVersion(this, false);

            //request for permission of post notifications
            requestPermissionOfPostNotifications();

            this.getSettings();
        }
    }

    /**
     * Register the push token receiver and the push service of the device's vendor
     */
    private void registerBroadCast() {
        // The null check keeps the receiver and the vendor push registration to once per activity
        // instance. onDestroy unregisters the receiver only when it was set.
        if (this.registerPushBroadCast == null) {
            //send the push token saved earlier
            this.RegisterPush();
            IntentFilter filter = new IntentFilter();
            filter.addAction("PUSH_MSG_TOKEN");
            this.registerPushBroadCast = new PushReceiver();
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            ContextCompat.registerReceiver(this, registerPushBroadCast, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Only the first matching vendor branch runs. Honor is tested before Huawei, and Oppo,
            // OnePlus and Realme share one branch.
            if (PushVendor.isHonor()) {
                this.RegisterHonor();
            } else if (PushVendor.isOppo() || PushVendor.isOnePlus() || PushVendor.isRealme()) {
                this.RegisterOppo();
            } else if (PushVendor.isVivo()) {
                this.RegisterVivo();
            } else if (PushVendor.isHuawei()) {
                this.RegisterHMD();
            } else if (PushVendor.isXiaomi()) {
                this.RegisterMIUI();
            }
        }
    }

    /**
     * Upload up to five locally stored records on a background thread
     */
    public void getPushConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. At most five stored records go out per call, in the
                // map's iteration order.
                Map<String, String> allLogs = new LogFileReader().readLogs();
                if (allLogs.size() > 0) {
                    Iterator<Map.Entry<String, String>> iterator = allLogs.entrySet().iterator();
                    int c = 5;
                    while (c-- > 0 && iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        sendPushRecord(next.getKey(), next.getValue());
                    }
                }
            }
        }).start();
    }

    private void sendPushRecord(final String key, final String value) {
        final CrashUploadRequest request = new CrashUploadRequest(key, value);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse mRequest, boolean fromCache, String raw) {
                if (target instanceof TabMenuActivity) {
                    // Once the activity is destroyed the response is ignored, so the record is
                    // kept.
                    if (((TabMenuActivity) target).isActivityDestroyed())
                        return;
                    CrashUploadRequest mMyFanRequest = (CrashUploadRequest) mRequest;
                    if (mMyFanRequest != null && mMyFanRequest.code == 2000) {
                        // A record is deleted only after a 2000 response. Failed or ignored
                        // uploads stay on disk and are picked up by a later getPushConfig.
                        new LogFileReader().deleteLog(key);
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
            }
        });
    }

    class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (action
                    .equals("PUSH_MSG_TOKEN")) {
                String token = intent.getStringExtra("token");
                final String from = intent.getStringExtra("from");
                // A broadcast missing either the token or its source is ignored. The uploaded
                // value is source + "_" + token.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(from)) {
                    return;
                }
                new Thread() {
                    public void run() {
                        registerPush(from + "_" + token);
                    }
                }.start();
            }
        }
    }

    /**
     * Return Display Name From Local DataBase Based on Conditions
     * If the saved Chat information does not exist or the display name is empty, then it will search whether the Friend information is cached.
     * @param msg ChatMsg
     * @return String
     */
    public String name(ChatMsg msg) {
        if (chatDao == null) {
            return msg.fromCustName;
        } else {
            Chat mChat = chatDao.getChat(0, msg.fromCustId, TextUtil.toLongOrZero(APP.getInstance().getCustId()));
            if (mChat != null && !TextUtils.isEmpty(mChat.getDisplayName())) {
                return mChat.getDisplayName();
            } else {
                FriendInfo friendInfo = chatDao.getFriend("" + msg.fromCustId);

                if (friendInfo != null && !TextUtils.isEmpty(friendInfo.getDisplayName())) {
                    return friendInfo.getDisplayName();
                } else {
                    return msg.fromCustName;
                }
            }
        }
    }

    private void RegisterVivo() {
        try {
            PushClient.getInstance(this.getApplicationContext()).initialize();
        } catch (VivoPushException e) {

        }
        PushClient.getInstance(this.getApplicationContext()).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int i) {
                // Only state 0 with a non-empty regId is uploaded, with the "vivooo_" prefix.
                if (i == 0) {
                    String regId = PushClient.getInstance(TabMenuActivity.this.getApplicationContext()).getRegId();
                    if (!TextUtils.isEmpty(regId)) {
                        new Thread() {
                            public void run() {
                                registerPush("vivooo_" + regId);
                            }
                        }.start();
                    }
                }
            }
        });
    }

    private void RegisterMIUI() {
        MiPushClient.registerPush(this.getApplicationContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
    }

    public void RegisterOppo() {
        if (HeytapPushManager.isSupportPush(getApplicationContext())) {
            String appkey = "";
            String appSecert = "";
            try {
                PackageManager pm = this.getPackageManager();
                // Any missing piece of the package metadata ends registration without initialising
                // the push SDK.
                if (pm == null) return;
                String packageName = this.getPackageName();
                if (packageName == null) return;
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (info == null) return;
                Bundle bundle = info.metaData;
                if (bundle == null) return;
                appkey = info.metaData.getString("com.oppo.push.key");
                appSecert = info.metaData.getString("com.oppo.push.secret");
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Both values come from manifest meta-data. If either is missing or empty, the push
            // manager is never initialised.
            if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appSecert)) {
                return;
            }
            HeytapPushManager.init(this.getApplicationContext(), false);
            HeytapPushManager.register(getApplicationContext(), appkey, appSecert, new ICallBackResultService() {
                @Override
                public void onRegister(int code, String regid, String packageName, String appName) {
                    // Only code 0 with a non-empty regid is uploaded, with the "oppooo_" prefix.
                    if (code == 0 && !(TextUtils.isEmpty(regid))) {
                        new Thread() {
                            public void run() {
                                registerPush("oppooo_" + regid);
                            }
                        }.start();
                    }
                }

                @Override
                public void onGetPushStatus(int i, int i1) {

                }

                @Override
                public void onGetNotificationStatus(int i, int i1) {

                }

                @Override
                public void onError(int i, String s, String s1, String s2) {

                }

                @Override
                public void onUnRegister(int i, String s, String s1) {

                }

                @Override
                public void onSetPushTime(int i, String s) {

                }
            });
        }
    }

    private void RegisterHMD() {
        HmsMessaging.getInstance(this.getApplicationContext()).setAutoInitEnabled(true);
    }

    public void RegisterHonor() {
        if (HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext())) {
            HonorPushClient.getInstance().init(getApplicationContext(), true);
        }
    }

    /**
     * Request For User's Settings
     */
    private void getSettings() {
        // Only one settings request runs at a time. The flag is cleared on success and on failure,
        // but only while the activity is alive.
        if (isGetSettings) return;
        isGetSettings = true;
        final ValraRaRequest request = new ValraRaRequest(APP.getCurrentActivity.getNewNotice());
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse mRequest, boolean fromCache, String raw) {
                if (target instanceof TabMenuActivity) {
                    TabMenuActivity mainActivity = (TabMenuActivity) target;
                    if (mainActivity.isActivityDestroyed())
                        return;
                    mainActivity.isGetSettings = false;
                    ValraRaRequest mMyFanRequest = (ValraRaRequest) mRequest;
                    if (mMyFanRequest != null && mMyFanRequest.code == 2000) {

                        // A successful settings response refreshes the me tab through the type-12
                        // branch of intEventBus.
                        EventBus.getDefault().post(new PacketType(12, 0));

                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                if (target instanceof TabMenuActivity) {
                    TabMenuActivity mainActivity = (TabMenuActivity) target;
                    if (mainActivity.isActivityDestroyed())
                        return;

                    mainActivity.isGetSettings = false;
                }
            }
        });
    }

    private void sendFirstMsg() {
        // The first-login flag is cleared before anything else, so the welcome message is
        // attempted only once, even if building it fails.
        APP.getCurrentActivity.setFirstLogin(false);
        ChatDao mChatDao = new ChatDao();
        ChatMsg content = new ChatMsg();
        JsonBuilder txtContent = new JsonBuilder();
        try {
            txtContent.putString("content", this.getResources().getString(R.string.welcome_use_app));
            txtContent.putInt("type", 1);
        } catch (JSONException e) {
            return;
        }

        content.content = txtContent.toString();
        content.contentJson = txtContent;
        content.type = 1;
        content.fromCustName = this.getResources().getString(R.string.service_team);
        // The welcome message and its chat use the same sender id, 100000. saveChat and
        // saveMsg (which also refreshes the chat row) find the conversation by that id.
        content.fromCustId = 100000L;
        content.readStatus = 1;
        content.sendStatus = 1;
        content.chatId = 0L;
        content.msgTime = ScreenUtils.getCurrentTimeSeconds();
        content.msgNo = ScreenUtils.getCurrentTimeMillis();
        String msgid = ChatMsgFormatter.generateUniqueKey();
        content.msgIdText = msgid;
        content.toCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        mChatDao.saveMsg(this, content);
        Chat chat = new Chat();
        chat.fromCustId = content.chatId;
        chat.toCustId = content.toCustId;
        chat.ownerId = 100000L;
        chat.name = this.getResources().getString(R.string.service_team);
        JsonBuilder other = new JsonBuilder();
        try {
            other.putString("from_lang", "zh-CN");
            other.putString("to_lang", "zh-CN");
            other.putString("country_id", "999");

        } catch (JSONException e) {

        }
        chat.lastContent = other.toString();
        chat.extraJson = other;
        mChatDao.saveChat(chat);
        // The unread count is set to 1 for the single welcome message.
        APP.getCurrentActivity.setUnreadChatMsgCount(1);
    }

    private View getTabView(int resource) {
        View view = this.mInflater.inflate(R.layout.item_tab_menu, null, false);
        // Each tab gets an equal share of the screen width. A 1080 px screen with three tabs gives
        // 360 px each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (APP.getInstance().getScreenWidth()) / this.mCount,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        view.setLayoutParams(params);
        view.setOnClickListener(mOnClickListener);
        ASWTextView tabRes = (ASWTextView) view
                .findViewById(R.id.titleTextView);

        ASWTextView tabDesc = (ASWTextView) view
                .findViewById(R.id.descTextView);

        if (resource == R.drawable.chat_tab_selector) {
            // The tag is the page index that mOnClickListener casts back to an Integer. Every tab
            // view must set one.
            view.setTag(CHAT_INDEX);
            tabDesc.setText(R.string.main_chat);
        } else if (resource == R.drawable.me_tab_selector) {
            view.setTag(ME_INDEX);
            tabDesc.setText(R.string.me);
        } else if (resource == R.drawable.translation_tab_selector) {
            view.setTag(TRANSLATION_INDEX);
            tabDesc.setText(R.string.translation);
        }
        tabRes.setBackgroundResource(resource);
        return view;
    }

    /**
     * update tab by position.
     *
     * @param position
     */
    private void updateTab(int position) {
        for (int i = 0; i < this.mCount; i++) {
            this.mTabmenu.getChildAt(i).setSelected(false);
            ((ASWTextView) this.mTabmenu.getChildAt(i).findViewById(R.id.descTextView)).setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        }
        this.mTabmenu.getChildAt(position).setSelected(true);
        ((ASWTextView) this.mTabmenu.getChildAt(position).findViewById(R.id.descTextView)).setTextColor(ContextCompat.getColor(this, R.color.NormalColor));
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            selectTab(position, false);
        }
    };

    private void selectTab(final int position, boolean isAnimation) {
        this.mViewPager.setCurrentItem(position, false);
        this.updateTab(position);
    }

    /**
     * Request the friends changed since the last synced id and save them in the background
     */
    public void getAllFriends() {
        // Blocks overlapping requests. The flag is cleared only by refreshFriendsTask. After a
        // success, later calls do nothing for the life of this activity.
        if (this.isGetFriendList)
            return;
        this.isGetFriendList = true;
        final long lastSyncId = APP.getCurrentActivity.getSyncFriendId();
        final FriendListRequest friendListRequest = new FriendListRequest("" + lastSyncId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, friendListRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse mRequest, boolean fromCache, String raw) {
                if (target instanceof TabMenuActivity) {
                    TabMenuActivity mainActivity = (TabMenuActivity) target;
                    if (mainActivity.isActivityDestroyed())
                        return;
                    FriendListRequest mFriendListRequest = (FriendListRequest) mRequest;
                    if (mFriendListRequest != null && mFriendListRequest.code == 2000) {
                        if (mFriendListRequest.friends != null && mFriendListRequest.friends.size() != 0) {
                            APP.threadPool.submit(() -> syncFriends(mFriendListRequest, mainActivity));
                        }
                        return;
                    }
                    // Codes 2007 and 2001 end the attempt without a retry. Any other non-2000
                    // result retries after 3 s.
                    if (mFriendListRequest != null && (mFriendListRequest.code == 2007 || mFriendListRequest.code == 2001))
                        return;
                    mainActivity.handler.postDelayed(mainActivity.refreshFriendsTask, 3000);
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                if (target instanceof TabMenuActivity) {
                    TabMenuActivity mainActivity = (TabMenuActivity) target;
                    if (mainActivity.isActivityDestroyed())
                        return;
                    // A failed request retries after 3 s through refreshFriendsTask, which clears
                    // the guard first.
                    mainActivity.handler.postDelayed(mainActivity.refreshFriendsTask, 3000);
                }
            }
        });
    }

    private final Handler handler = new Handler();
    private boolean isGetFriendList = false;
    /**
     * Clears the in-flight flag before calling again, or getAllFriends would return at once.
     */
    private Runnable refreshFriendsTask = new Runnable() {
        @Override
        public void run() {
            isGetFriendList = false;
            getAllFriends();
        }
    };

    /**
     * sync friends
     *
     * @param mFriendListRequest
     * @param mainActivity
     */
    private static void syncFriends(FriendListRequest mFriendListRequest, TabMenuActivity mainActivity) {

        // Runs on the thread pool. Each friend gets up to seven save attempts, the first plus six
        // retries.
        long lastSyncId = APP.getCurrentActivity.getSyncFriendId();
        long newSyncId = lastSyncId;
        int count = mFriendListRequest.friends.size();
        for (int i = 0; i < count; i++) {
            FriendInfo info = mFriendListRequest.friends.get(i);

            // retry saving up to six more times
            for (int t = 0; !mainActivity.chatDao.saveFriend(info) && t < 6; t++) {

            }

            // The stored sync id only moves forward. From a last id of 10 and friends with ids 12,
            // 15 and 11, 15 is stored. The next request then starts from there.
            if (info.id > newSyncId) {
                newSyncId = info.id;
            }

        }
        if (count > 0 && newSyncId > lastSyncId) {
            APP.getCurrentActivity.setSyncFriendId(newSyncId);
        }
    }

    /**
     * Save the push token and send it to the server, trying up to ten times
     *
     * @param token
     */
    private void registerPush(String token) {
        // The token is stored before the upload. RegisterPush can then send it again on a later
        // start, even if all attempts here fail.
        APP.setCurrentActivity.setDeviceToken(token);
        // This method blocks: up to ten attempts, with a 3 s sleep after each failure, including
        // the last. The worst case is about 30 s. Callers run it on their own thread.
        int failCount = 10;
        ApiResponse request;
        while (failCount > 0) {
            failCount--;
            request = new RegisterDeviceRequest(token);
            TextDownloadTask task = new TextDownloadTask(request);
            task.fetchAndStore();
            request.parse();
            // Only code 2000 ends the retries early.
            if (request.code == 2000) {
                break;
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Start Register Push
     */
    private void RegisterPush() {
        // Resends a token saved earlier, on a new thread because registerPush sleeps between
        // attempts.
        final String token = APP.setCurrentActivity.getDeviceToken();
        if (TextUtils.isEmpty(token)) {
            return;
        } else {
            new Thread() {
                public void run() {
                    registerPush(token);
                }
            }.start();
        }
    }

    /**
     * Whether a call was queued within the last 60 seconds; older entries are cleared
     *
     * @return
     */
    private boolean inPending() {
        // True if any queued call is under 60 s old. Older entries passed on the way get timestamp
        // 0, so the next sweep removes them. The loop stops at the first recent entry.
        for (PendingCall call : this.pendingCalls) {
            if (ScreenUtils.getCurrentTimeSeconds() - call.timestamp < 60) {
                return true;
            } else {
                call.timestamp = 0;
            }
        }
        return false;
    }

    /**
     * A queued incoming call. timestamp is in seconds, and 0 marks it as finished or stale.
     */
    class PendingCall {
        Intent intent;
        int timestamp;
        ChatMsg msg;
    }

    ArrayList<PendingCall> pendingCalls = new ArrayList<PendingCall>();

    /**
     * Runs one second after the latest queued call. A queued call whose screen is not running is
     * turned into a message notification. One whose screen is running gets timestamp 0, so the
     * sweep below drops it.
     */
    private Runnable goOncall = new Runnable() {
        @Override
        public void run() {
            for (PendingCall call : pendingCalls) {
                ComponentName com = call.intent.getComponent();
                if (com == null) {
                    call.timestamp = 0;
                    continue;
                }
                String className = com.getClassName();
                if (APP.getInstance().isActivityRunning(className)) {
                    call.timestamp = 0;
                } else {
                    call.msg.fromCustName = name(call.msg);
                    NotificationHelper.showMessageNotification(getApplicationContext(), call.msg);
                }
            }

            // Walks backwards so that removing an entry does not skip the next one. An entry is
            // dropped once it is more than 60 s old. A timestamp of 0 always counts as old: at a
            // current time of 1,000,000 s the difference is 1,000,000.
            for (int i = pendingCalls.size() - 1; i >= 0; i--) {
                if (ScreenUtils.getCurrentTimeSeconds() - pendingCalls.get(i).timestamp > 60) {
                    pendingCalls.remove(i);
                }
            }
        }
    };

    /**
     * Add Pending Call
     *
     * @param intent
     * @param msg
     */
    private void addPendingCall(Intent intent, ChatMsg msg) {
        // Calls are queued only while no activity is counted. goOncall can then show a
        // notification if the call screen did not come up.
        if (APP.getInstance().activityCount == 0) {
            PendingCall call = new PendingCall();
            call.intent = intent;
            call.msg = msg;
            call.timestamp = ScreenUtils.getCurrentTimeSeconds();
            pendingCalls.add(call);
            // Removing before posting keeps a single goOncall pending, due one second after the
            // most recent call.
            handler.removeCallbacks(goOncall);
            handler.postDelayed(goOncall, 1000);
        }
    }

    private TextHolder loginExpired = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginExpiredEventBus(TextHolder event) {
        if (event == null) return;
        // Only the first expiry event is kept. If no activity is counted, the dialog waits for a
        // type-16 event.
        if (this.loginExpired == null) {
            this.loginExpired = event;
            APP.getInstance().onLoginExpired();
            if (APP.getInstance().activityCount > 0)
                showLoginExpiredDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent event) {
        if (event == null) return;
        if (APP.getInstance().activityCount > 0) {
            // isPendingUpdate is never reset here, so only the first event opens the
            // disabled-account screen.
            if(APP.isPendingUpdate){
                return;
            }
            APP.isPendingUpdate = true;
            Intent intent = new Intent();
            intent.setClass(this, AccountDisableActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("title", event.message);
            intent.putExtra("content", event.dialog);
            this.startActivity(intent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEventBus(StringEvent event) {
        if (event == null) return;

        if (event.type == 19) {
            // An empty text falls back to the default message.
            if (TextUtils.isEmpty(event.value)) {
                event.value = this.getString(R.string.cannot_add_verified_person);
            }
            Activity currentActivity = APP.getInstance().getTopActivity(this);
            DialogBuilder.getInstance().show(currentActivity, null, event.value, this.getString(R.string.cancel), 0, this.getString(R.string.ok), 0, new DialogBuilder.DialogListener() {

                @Override
                public void onClick(int which) {

                }
            });
        }
    }

    private void showLoginExpiredDialog() {
        String msg = null;
        if (this.loginExpired != null) {
            msg = this.loginExpired.text;
        }
        if (TextUtils.isEmpty(msg)) {
            msg = this.getString(R.string.already_login_in_other_device);
        }
        Activity currentActivity = APP.getInstance().getTopActivity(this);
        DialogBuilder.getInstance().show(currentActivity, null, msg, null, 0, this.getString(R.string.sure), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int which) {
                // Confirming clears the app badge before the restart.
                BadgeManager.clearBadge(TabMenuActivity.this);
                APP.getInstance().restartApp();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imConnStatusEventBus(CountHolder chatConnStatusEvent) {
        if (chatConnStatusEvent == null)
            return;

        APP.connectionMode = chatConnStatusEvent.count;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imLiveChatMsgEventBus(ChatMessageSlot chatMsgEvent) {
        if (chatMsgEvent == null)
            return;
        ChatMsg content = chatMsgEvent.message;
        // Drops calls sent 60 s or more ago, using the server time offset. With now 1000, sendTime
        // 930 and offset 5, the age is 65 and the call is ignored.
        if ((ScreenUtils.getCurrentTimeSeconds() - content.msgTime - APP.serverTimeOffset) >= 60) {
            return;
        }
        String customer = APP.getInstance().getCustId();
        // The user's own call messages are ignored.
        if (customer.equalsIgnoreCase("" + content.fromCustId)) {
            return;
        }

        if (TextUtils.isEmpty(content.content)) {
            return;
        }
        JsonBuilder mJson = null;
        try {
            mJson = content.contentJson = new JsonBuilder(content.content);
        } catch (JSONException e) {
            return;
        }
        String innerContent = mJson.getString("content");
        // Only bodies whose "content" equals "chat", ignoring case, start a call.
        if (!innerContent.equalsIgnoreCase("chat"))
            return;
        boolean isAudio = content.contentJson.getBoolean("is_audio");
        // While a call is active or queued, a repeat from the same caller is dropped. Any other
        // caller gets a busy reply instead of a second call screen.
        if (APP.getInstance().isInCall() || this.inPending()) {
            if (APP.callStartTime == content.fromCustId) {
                return;
            }
            sendBusyCallReply(content.fromCustId, isAudio);
            return;
        }

        //mark the incoming call
        APP.inCallScreen = true;
        // callStartTime holds the caller's id here. The duplicate check above compares against it.
        APP.callStartTime = content.fromCustId;
        // translationMode is 1 for audio-only calls and 2 otherwise.
        APP.translationMode = isAudio ? 1 : 2;

        String channelId = content.contentJson.getString("server");
        int serviceId = content.contentJson.optInt("service_id", 0);
        Activity currentActivity = APP.getInstance().getTopActivity(this);
        Intent intent = new Intent(currentActivity, FriendCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("cust_name", content.fromCustName);
        intent.putExtra("cust_id", APP.callStartTime);
        intent.putExtra("language", content.contentJson.getString("language"));
        intent.putExtra("is_only_audio", isAudio);
        // Queued before the screen starts, so goOncall can fall back to a notification.
        addPendingCall(intent, content);

        currentActivity.startActivity(intent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            currentActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imGroupCallMsgEventBus(ChatMessageRef chatMsgEvent) {
        if (chatMsgEvent == null)
            return;
        ChatMsg content = chatMsgEvent.message;
        if ((ScreenUtils.getCurrentTimeSeconds() - content.msgTime - APP.serverTimeOffset) >= 60) {
            return;
        }
        String customer = APP.getInstance().getCustId();
        if (customer.equalsIgnoreCase("" + content.fromCustId)) {
            return;
        }

        if (TextUtils.isEmpty(content.content)) {
            return;
        }
        JsonBuilder mJson = null;
        try {
            mJson = content.contentJson = new JsonBuilder(content.content);
        } catch (JSONException e) {
            return;
        }
        String innerContent = mJson.getString("content");
        if (!innerContent.equalsIgnoreCase("chat"))
            return;

        long groupId = content.contentJson.getLong("group_id");
        String channelId = content.contentJson.getString("server");
        String groupName = content.contentJson.getString("group_name");
        String creatorName = content.contentJson.getString("creator_name");
        long creatorId = content.contentJson.getLong("creator_id");
        String timeZone = content.contentJson.getString("time_zone");
        int serviceId = content.contentJson.optInt("service_id", 0);
        int duration = content.contentJson.optInt("duration", 0);
        int timeZoneId = content.contentJson.optInt("time_zone_id", 0);
        long startTime = content.contentJson.optLong("start_time", 0);

        ChatMsg newContent = new ChatMsg();
        newContent.chatId = groupId;
        newContent.fromCustId = creatorId;
        newContent.fromCustName = creatorName;
        newContent.toCustId = content.toCustId;
        newContent.msgTime = ScreenUtils.getCurrentTimeSeconds();
        JsonBuilder txtContent = new JsonBuilder();
        try {
            txtContent.putInt("service_id", serviceId);
            txtContent.putString("server", channelId);
            txtContent.putString("time_zone", timeZone);
            txtContent.putInt("time_zone_id", timeZoneId);
            txtContent.putInt("duration", duration);
            txtContent.putString("name", groupName);
            txtContent.putLong("start_time", startTime);
            txtContent.putInt("type_id", content.contentJson.optInt("type_id", 0));
            newContent.contentJson = txtContent;
            newContent.content = txtContent.toString();
            // The group call is saved to chat history before the busy check. It is recorded even
            // when the user is busy and no screen opens.
            chatDao.saveMeeting(this, groupId, newContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (APP.getInstance().isInCall() || this.inPending()) {
            // callEndTime holds the group id here. A repeat invite for the same group while busy
            // is ignored.
            if (APP.callEndTime == groupId) {
                return;
            }
            sendBusyGroupCallReply(content.fromCustId, groupId);
            return;
        }

        //mark the incoming group call
        APP.inCallScreen = true;
        APP.callEndTime = groupId;
        // Group calls always use translationMode 2.
        APP.translationMode = 2;

        Activity currentActivity = APP.getInstance().getTopActivity(this);
        Intent intent = new Intent(currentActivity, GroupCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", newContent);
        intent.putExtra("data", bundle);
        intent.putExtra("from_cust_id", content.fromCustId);
        intent.putExtra("is_open_mic", true);
        intent.putExtra("is_open_camera", false);
        addPendingCall(intent, content);

        currentActivity.startActivity(intent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            currentActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    //1to1 call busy response
    public void sendBusyCallReply(long destCustomer, boolean isAudio) {
        long myCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        ChatMsg msg = new ChatMsg();
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.type = 46;

        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", msg.type);
            json.putString("from_cust_name", APP.getCurrentActivity.getUserName());
            json.putString("msg_id", msg.msgIdText);
            json.putString("content", "busy");
            json.putBoolean("is_audio", isAudio);
        } catch (JSONException e) {
            return;
        }
        msg.content = json.toString();
        msg.contentJson = json;

        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.fromCustName = APP.getCurrentActivity.getUserName();
        msg.fromCustId = myCustId;
        msg.sendStatus = 1;
        msg.readStatus = 1;
        msg.chatId = 0;
        msg.toCustId = destCustomer;

        APP.getInstance().sendChatMsg(msg);
    }

    //group call busy response
    public void sendBusyGroupCallReply(long destCustomer, long groupId) {
        long myCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        ChatMsg msg = new ChatMsg();
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.type = 58;

        JsonBuilder json = new JsonBuilder();
        try {
            json.putInt("type", msg.type);
            json.putString("from_cust_name", APP.getCurrentActivity.getUserName());
            json.putString("msg_id", msg.msgIdText);
            json.putLong("group_id", groupId);
            json.putString("content", "busy");
        } catch (JSONException e) {
            return;
        }
        msg.content = json.toString();
        msg.contentJson = json;

        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.fromCustName = APP.getCurrentActivity.getUserName();
        msg.fromCustId = myCustId;
        msg.sendStatus = 1;
        msg.readStatus = 1;
        // The group id travels only in the JSON body. msg.groupId stays 0, as in the one-to-one
        // reply.
        msg.chatId = 0;
        msg.toCustId = destCustomer;

        APP.getInstance().sendChatMsg(msg);
    }

    /**
     * show chat unread count.
     */
    private void updateUnreadChatMsg() {
        this.updateUnreadCount(APP.getCurrentActivity.getUnreadChatMsgCount());
    }

    /**
     * update unread count.
     *
     * @param count
     */
    private void updateUnreadCount(int count) {
        if (this.mTabmenu == null || this.isActivityDestroyed()) {
            return;
        }
        ASWTextView unread_count_text = (ASWTextView) this.mTabmenu
                .getChildAt(0).findViewById(R.id.unread_count);
        // Counts above 99 show "99+", so 150 shows "99+". Zero or a negative count hides the
        // marker.
        if (count > 0) {
            if (count <= 99) {
                unread_count_text.setText("" + count);
            } else {
                unread_count_text.setText("99+");
            }
            unread_count_text.setVisibility(View.VISIBLE);
        } else {
            unread_count_text.setVisibility(View.GONE);
        }
    }

    /**
     * set the app icon badge to the unread chat and new friend counts.
     */
    private void updateBadge() {
        int newFriendCount = APP.getCurrentActivity.getNewFriendCount();
        int count = APP.getCurrentActivity.getUnreadChatMsgCount() + newFriendCount;
        // The badge is cleared first and set only for a positive total, so a total of 0 leaves no
        // badge.
        BadgeManager.clearBadge(this);
        if (count > 0) {
            BadgeManager.setBadgeCount(this, count);
        }
    }

    /**
     * update the new friend count on the me tab.
     */
    private void updateUnreadSystemMsg() {
        int unReadCount = APP.getCurrentActivity.getNewFriendCount();
        // A negative stored count is treated as 0.
        if (unReadCount < 0) {
            unReadCount = 0;
        }
        this.updateBadge();
        if (this.mTabmenu == null || this.isActivityDestroyed()) {
            return;
        }
        ASWImageView unread_count_image = (ASWImageView) this.mTabmenu
                .getChildAt(2).findViewById(R.id.unread_count_discover);
        ASWTextView unread_count_text = (ASWTextView) this.mTabmenu
                .getChildAt(2).findViewById(R.id.unread_count);

        if (unReadCount > 0) {
            if (unReadCount <= 99) {
                unread_count_text.setText("" + unReadCount);
            } else {
                unread_count_text.setText("99+");
            }
            unread_count_image.setVisibility(View.GONE);
            unread_count_text.setVisibility(View.VISIBLE);
        } else {
            // With no new friends, a dot shows instead when there is a new moment or a notice
            // flag.
            int newNotice = APP.getCurrentActivity.getNewNoticeFlag(2);
            if (APP.getInstance().hasNewMoment() || newNotice > 0) {
                unread_count_image.setVisibility(View.VISIBLE);
                unread_count_text.setVisibility(View.GONE);
            } else {
                unread_count_image.setVisibility(View.GONE);
                unread_count_text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * hide the unread marks of the translation tab.
     */
    private void hideUnreadSystemMsg() {
        if (this.mTabmenu == null || this.isActivityDestroyed()) {
            return;
        }
        ASWImageView unread_count_image = (ASWImageView) this.mTabmenu
                .getChildAt(1).findViewById(R.id.unread_count_discover);
        ASWTextView unread_count_text = (ASWTextView) this.mTabmenu
                .getChildAt(1).findViewById(R.id.unread_count);
        unread_count_image.setVisibility(View.GONE);
        unread_count_text.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType eventType) {
        if (eventType == null)
            return;
        if (this.isActivityDestroyed())
            return;
        // Types 184/194 and 195 set their limit times 600 s, ten minutes, ahead of now.
        if (eventType.minor == 184 || eventType.minor == 194) {
            if (eventType.major == 1) {
                APP.limitState = 1;
                APP.getCurrentActivity.setLimitTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                APP.getCurrentActivity.setLimitNoticeTime(ScreenUtils.getCurrentTimeSeconds() + 600);
            }
        } else if (eventType.minor == 195) {
            if (eventType.major == 1) {
                APP.lastCallState = 1;
                APP.getCurrentActivity.setCallLimitTime(ScreenUtils.getCurrentTimeSeconds() + 600);
            }
        } else if (eventType.minor == 12) {
            updateUnreadSystemMsg();
        } else if (eventType.minor == 36 || eventType.minor == 158) {
            updateUnreadSystemMsg();
        } else if (eventType.minor == 172) {
            updateUnreadSystemMsg();
        } else if (eventType.minor == 14) {
            // Types 14 and 23 carry the unread chat count in value.
            updateUnreadCount(eventType.major);
        } else if (eventType.minor == 15) {
            // clear
            if (this.mTabmenu == null || this.isActivityDestroyed()) {
                return;
            }
            ASWTextView unread_count_text = (ASWTextView) this.mTabmenu
                    .getChildAt(0).findViewById(R.id.unread_count);
            unread_count_text.setVisibility(View.GONE);
        } else if (eventType.minor == 16) {
            // A pending login expiry takes priority. Otherwise, after the first focus, the
            // connection is checked and a queued call is started.
            if (this.loginExpired != null) {
                showLoginExpiredDialog();
            } else {
                if (this.isFirsFocus) {
                    this.lastFinishedTime = ScreenUtils.getCurrentTimeSeconds();
                    APP.getInstance().checkConnection();

                    this.flushPendingCalls();
                }
            }
        } else if (eventType.minor == 21) {
            updateUnreadSystemMsg();
        } else if (eventType.minor == 217) {
            hideUnreadSystemMsg();
        } else if (eventType.minor == 23) {
            updateBadge();
            updateUnreadCount(eventType.major);
        }
    }

    /**
     * Show the cached ad if its image is ready, otherwise load the ad list.
     *
     * @return whether the ad screen was started
     */
    private boolean checkAndShowAd() {
        // The second argument is one day in milliseconds, 86,400,000. It matches the arguments in
        // loadAdImage.
        AdListRequest mRequest = new AdListRequest(6, 24 * 3600 * 1000);
        TextDownloadTask task = new TextDownloadTask(mRequest);
        Object cacheData = task.loadCachedBytes(7 * 24 * 60 * 60 * 1000L);
        if (cacheData == null) {
            this.loadAdImage();
            return false;
        } else {
            try {
                mRequest
                        .setBody((String) cacheData);
                mRequest.parse();
            } catch (Exception e) {
                this.loadAdImage();
                return false;
            }
            // The ad screen opens only when the cached list parses with code 2000 and the first
            // ad's image is cached. Every other path loads the list again.
            if (mRequest.code == 2000 && mRequest.ads != null) {
                if (mRequest.ads.size() > 0) {
                    AdItem item = mRequest.ads.get(0);
                    if (CacheManager.getInstance()
                            .isCached(item.imageUrl)) {
                        Activity currentActivity = APP
                                .getInstance().getTopActivity(this);
                        Intent intent = new Intent(currentActivity,
                                ADActivity.class);
                        currentActivity.startActivity(intent);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            currentActivity.overridePendingTransition(0, 0);
                        }
                        return true;
                    }
                }
            }
        }
        this.loadAdImage();
        return false;
    }

    /**
     * Load the ad list and preload the first ad image
     */
    private void loadAdImage() {
        AdListRequest mRequest = new AdListRequest(6, 24 * 3600 * 1000);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mRequest).setMaxLength(0), new RequestCallback() {

            @Override
            public void onSuccess(Object target, ApiResponse mRequest,
                          boolean fromCache, String raw) {
                if (target instanceof TabMenuActivity) {
                    if (((TabMenuActivity) target).isActivityDestroyed())
                        return;
                    AdListRequest mActivityRequest = (AdListRequest) mRequest;
                    if (mActivityRequest != null && mActivityRequest.code == 2000 && mActivityRequest.ads != null) {
                        if (mActivityRequest.ads.size() > 0) {
                            AdItem item = mActivityRequest.ads.get(0);

                            // The view is never added to a layout; setImageUrl is the only call
                            // made on it.
                            MaskImageView adImage = new MaskImageView(TabMenuActivity.this);
                            adImage.loadUrlSimple(item.imageUrl);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total,
                          long current, String url) {

            }

            @Override
            public void onFailure(Object target,
                          boolean fromCache, String msg, String url) {
            }
        });
    }

    /**
     * Starts at most one queued call, the first one under 60 s old. Every entry visited gets
     * timestamp 0, so goOncall's sweep removes it. goOncall is rescheduled for one second later.
     */
    private void flushPendingCalls() {
        int n = this.pendingCalls.size();
        for (int c = 0; c < n; c++) {
            if (ScreenUtils.getCurrentTimeSeconds() - pendingCalls.get(c).timestamp > 60) {
                pendingCalls.get(c).timestamp = 0;
            } else {
                pendingCalls.get(c).timestamp = 0;
                Activity currentActivity = APP.getInstance().getTopActivity(this);
                currentActivity.startActivity(pendingCalls.get(c).intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    currentActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
                handler.removeCallbacks(goOncall);
                handler.postDelayed(goOncall, 1000);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imUnSaveEventBus(ChatMessageNode chatMsgEvent) {
        if (chatMsgEvent == null)
            return;
        if (chatMsgEvent.message.type == 8) {
            // A notification appears only in the foreground, at most once per whole second,
            // through APP.lastSyncTime.
            if (APP.isForeground)
                if (ScreenUtils.getCurrentTimeSeconds() > APP.lastSyncTime) {
                    APP.lastSyncTime = ScreenUtils.getCurrentTimeSeconds();
                    NotificationHelper.showMessageNotification(this.getApplicationContext(), chatMsgEvent.message);
                }
        }

        if (chatMsgEvent.message.type == 8) {
            int unReadCount = APP.getCurrentActivity.getNewFriendCount();
            APP.getCurrentActivity.setNewFriendCount(unReadCount + 1);
            this.updateUnreadSystemMsg();
            // The friend count is raised before the update and the type-9 event, so both see the
            // new value.
            EventBus.getDefault().post(new PacketType(9, 1));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imMsgEventBus(ChatMessageTile chatMsgEvent) {
        if (chatMsgEvent == null)
            return;
        if (this.isActivityDestroyed())
            return;
        ChatMsg newContent = chatMsgEvent.message;
        if (newContent == null)
            return;

        if (APP.isForeground) {
            // The same once-per-second limit as above, shared through APP.lastSyncTime.
            if (ScreenUtils.getCurrentTimeSeconds() > APP.lastSyncTime) {
                APP.lastSyncTime = ScreenUtils.getCurrentTimeSeconds();
                newContent.fromCustName = name(newContent);
                NotificationHelper.showMessageNotification(this.getApplicationContext(), newContent);
            }
        }

        boolean saved = APP.getInstance().isChattingWith(newContent);

        // Only unread messages outside the chat currently open raise the count.
        if (newContent.readStatus == 0 && APP.getCurrentActivity != null && !saved) {
            int count = APP.getCurrentActivity.getUnreadChatMsgCount();
            APP.getCurrentActivity.setUnreadChatMsgCount(++count);
            this.updateBadge();
            this.updateUnreadCount(count);
        }
    }
}

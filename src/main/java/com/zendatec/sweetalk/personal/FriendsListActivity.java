/*
 * Shows the user's friends grouped under header rows, filled first from the local ChatDao and then
 * brought up to date from the server. LoadFriendsTask reads stored friends off the main thread. If
 * autoRetry is still set, it starts loadFriends, which requests changes since the stored sync id.
 * On success, SaveFriendsTask writes the results, raises the sync id and, for incremental syncs,
 * reloads from the database. Message 3 on UiHandler hides the loading view and rebuilds the
 * grouped adapter rows from friends. The fields loading and autoRetry decide whether a server
 * fetch may start. EventBus events trigger a reload, a refresh, or removal of a single friend.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments2.FriendListRequest;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.fragment.SearchFriendsActivity;
import com.zendatec.sweetalk.protocol.FriendInfo;

import com.alvotor.json.JsonBuilder;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.db.ChatDao;

import userprofile.TimedValue;
import userprofile.ChatMessageNode;
import userprofile.ChatMessageTile;
import userprofile.PacketType;

import app.moments.FriendListAdapter;

public class FriendsListActivity extends SlideActivity {

    private FriendListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatDao friendsStore = new ChatDao();
    /**
     * In-memory friend list behind the grouped rows. setFriends replaces it with the list the DAO
     * returns, and the search screen receives it as an extra.
     */
    private ArrayList<FriendInfo> friends = new ArrayList<>();
    private LoadFriendsTask loadTask = null;
    /**
     * Cleared after a successful server fetch, or when a response arrives after destroy. Once
     * false, later database reloads no longer start a server fetch.
     */
    private boolean autoRetry = true;

    private View loadingLayout;
    private View contentLayout;
    private ASWImageView loadingImage;

    /**
     * Set while a server fetch is in flight. It is cleared by setLoading on error or failure and
     * by retryRunnable.
     */
    private boolean loading = false;

    private final UiHandler handler = new UiHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance finishes before setContentView and before EventBus registration, so
        // none of the views or subscriptions exist on that path.
        if (savedInstanceState != null) {
            // 被系统回收后重建时直接关闭页面
            finish();
            return;
        }

        setContentView(R.layout.activity_friends_list);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadingLayout = findViewById(R.id.loadingLL);
        contentLayout = findViewById(R.id.contentLL);
        loadingImage = (ASWImageView) findViewById(R.id.loadingIV);
        showLoadingAnimation();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FriendListAdapter(this, true, null);
        recyclerView.setAdapter(adapter);

        setupListeners();

        // The database load starts first; the server fetch is started from its onPostExecute, not
        // from here.
        startLoadTask();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so pending messages don't keep a closed screen alive. Message 3 is
     * the only one handled, and it is sent both after a database load and after the first server
     * fill.
     */
    public static class UiHandler extends Handler {
        private final WeakReference<FriendsListActivity> activityRef;
        public UiHandler(FriendsListActivity activity) { activityRef = new WeakReference<>(activity); }
        @Override
        public void handleMessage(Message msg) {
            FriendsListActivity activity = activityRef.get();
            if (activity == null) return;
            if (msg.what == 3) {//读取数据成功而更新页面消除load
                dismissLoading(activity);
                regroupFriends(activity);//重新排序组
            }
        }
    }

    public static class LoadFriendsTask extends AsyncTask<Void, Integer, ArrayList<FriendInfo>> {
        private WeakReference<FriendsListActivity> activityRef;
        public LoadFriendsTask(FriendsListActivity activity) { activityRef = new WeakReference<>(activity); }

        @Override
        public ArrayList<FriendInfo> doInBackground(Void... params) {
            FriendsListActivity activity = activityRef.get();
            if (activity == null) return null;
            return getFriendsStore(activity).getFriends();
        }

        @Override
        public void onPostExecute(ArrayList<FriendInfo> data) {
            FriendsListActivity activity = activityRef.get();
            // A null result means the activity was gone when the background read ran; in that case
            // the current list is left unchanged.
            if (activity == null || data == null) return;
            setFriends(activity, data);
            if (getFriends(activity).size() > 0) {
                if (isAutoRetry(activity)) {//如果自动拉取未关闭则查询最新状态
                    // Any scheduled retry is removed before fetching directly, so two fetch paths
                    // don't start from the same load.
                    getHandler(activity).removeCallbacks(activity.retryRunnable);
                    activity.loadFriends();
                }
                Message msg = getHandler(activity).obtainMessage();
                msg.what = 3;
                getHandler(activity).sendMessage(msg);
            } else {
                // With no stored friends the list is regrouped as empty, but the loading view
                // stays visible until a later message 3 arrives.
                regroupFriends(activity);
                if (isAutoRetry(activity)) {//如果首条拉取失败一定要拉接口取数据
                    getHandler(activity).removeCallbacks(activity.retryRunnable);
                    activity.loadFriends();
                }
            }
        }
    }

    public static class SaveFriendsTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<FriendsListActivity> activityRef;
        private ArrayList<FriendInfo> data;

        public SaveFriendsTask(FriendsListActivity activity, ArrayList<FriendInfo> data) {
            activityRef = new WeakReference<>(activity);
            this.data = data;
        }

        @Override
        public Integer doInBackground(Void... params) {
            FriendsListActivity activity = activityRef.get();
            if (activity != null) {
                // Each friend is saved one at a time on the executor thread; the returned Integer
                // is always null and unused.
                int size = data.size();
                for (int i = 0; i < size; i++) {
                    getFriendsStore(activity).saveFriend(data.get(i));
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Integer result) {
            long oldVersion = APP.getCurrentActivity.getSyncFriendId();
            int count2 = data.size();
            // The new sync id is the largest syncId among the saved friends, starting from the
            // stored one. Example: stored 100, rows 120 and 90, new 120.
            long newVersion = oldVersion ;
            for (int x = 0; x < count2; x++) {
                long rowUpdateTime = data.get(x).syncId;
                if (rowUpdateTime > newVersion) {
                    newVersion = rowUpdateTime;
                }
            }
            FriendsListActivity activity = activityRef.get();
            if (activity != null && count2 > 0) {
                if (newVersion > oldVersion) {
                    APP.getCurrentActivity.setSyncFriendId(newVersion);
                }
                // With a zero starting sync id the first server response was already put in memory
                // by loadFriends, so no reload is needed. For later syncs the list is re-read from
                // the database to merge the changes.
                if (oldVersion > 0) {
                    restartLoadTask(activity);
                }
            }
        }
    }

    /**
     * Posted 3 seconds after a failed fetch. It clears loading itself before calling loadFriends,
     * so the guard in loadFriends passes.
     */
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loading = false;
            loadFriends();
        }
    };

    private void startLoadTask() {
        // Any running load is cancelled and replaced, so only the newest database read updates
        // friends.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadFriendsTask(this);
        loadTask.executeOnExecutor(APP.executor);
    }

    /**
     * Friends are grouped in order of each non-zero group's first appearance, with the ungrouped
     * friends (id 0) always last. A later friend's groupName overwrites the earlier one for the
     * same id. Example: group ids [2, 0, 5, 2] give header 2, f0, f3, header 5, f2, header 0, f1,
     * with f3, f2 and f1 flagged lastInGroup.
     */
    private void buildGroupedList() {
        int count1 = friends.size();
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<Integer, String>();
        FriendInfo item = null;
        boolean hasUngroupedFriend = false;
        for (int i = 0; i < count1; i++) {
            item = friends.get(i);
            int gid = (int) item.groupId;
            if (gid == 0) {
                hasUngroupedFriend = true;
            } else {
                groups.put(gid, item.groupName);
            }
        }
        if (hasUngroupedFriend) {
            groups.put(0, "");
        }

        ArrayList<FriendInfo> data = new ArrayList<FriendInfo>();
        for (Map.Entry<Integer, String> entry : groups.entrySet()) {
            Integer gid = entry.getKey();
            String gname = entry.getValue();
            // Header rows are FriendInfo objects with custId 0 that carry only the group id and
            // name.
            FriendInfo group = new FriendInfo();
            group.custId = 0;
            group.groupId = gid;
            group.groupName = gname;
            data.add(group);
            for (int i = 0; i < count1; i++) {
                if (friends.get(i).groupId == gid) {
                    item = friends.get(i);
                    data.add(item);
                }
            }
            // After the inner loop, item is the final friend matched for this group. Each group
            // key comes from at least one friend, so there is always a match.
            if (item != null) item.lastInGroup = true;//设置组中的最后一条item
        }
        adapter.setFriends(data);
        // The footer count is the number of real friends, without the header rows.
        adapter.setFooterCount(count1);
    }

    private void showLoadingAnimation() {
        // The data_loading drawable is set only if the background is not already an
        // AnimationDrawable, so the cast on the next line holds.
        if (!(loadingImage.getBackground() instanceof AnimationDrawable)) {
            loadingImage.setBackgroundResource(R.drawable.data_loading);
        }
        ((AnimationDrawable) loadingImage.getBackground()).start();
    }

    /**
     * The animation is stopped and reset to frame 0. The loading layout is then removed from its
     * parent and both references are nulled, so later calls skip straight to showing the content
     * layout.
     */
    private void hideLoadingView() {
        if (loadingLayout != null) {
            if (loadingImage.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable aniDraw = (AnimationDrawable) loadingImage.getBackground();
                aniDraw.stop();
                aniDraw.selectDrawable(0);
            }
            loadingLayout.setVisibility(View.GONE);
            if (loadingLayout.getParent() instanceof ViewGroup) {//移除布局
                ((ViewGroup) loadingLayout.getParent()).removeView(loadingLayout);
            }
            loadingLayout = null;
            loadingImage = null;
        }
        if (contentLayout != null && contentLayout.getVisibility() != View.VISIBLE) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    public void loadFriends() {
        // Only one server fetch runs at a time. The flag is cleared only when a retry is
        // scheduled, so after a success any further call returns here.
        if (loading) return;
        loading = true;
        // A sync id of 0 asks for the full list; a larger value asks for changes since that id.
        final long lastVersion = APP.getCurrentActivity.getSyncFriendId();
        FriendListRequest req = new FriendListRequest(lastVersion + "");
        TextRequestBuilder request = new TextRequestBuilder(FriendsListActivity.this, req);
        RequestManager.getInstance().submitUrl(request.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(final Object o, ApiResponse br, boolean fromCache, final String raw) {
                if (o instanceof FriendsListActivity) {
                    FriendsListActivity activity = (FriendsListActivity) o;
                    if (activity.isActivityDestroyed()) {//如果当前界面没有激活
                        setAutoRetry(activity, false);
                        return;
                    }
                    FriendListRequest response = (FriendListRequest) br;
                    if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                        // On a first sync the response is shown at once through message 3, before
                        // SaveFriendsTask has written it to the database.
                        if (lastVersion == 0) {//第一次接口数据填充到内存中加快显示
                            getFriends(activity).clear();
                            getFriends(activity).addAll(response.friends);
                            Message msg = getHandler(activity).obtainMessage();
                            msg.what = 3;
                            getHandler(activity).sendMessage(msg);
                        }
                        // The loading flag stays true after success, so further calls to
                        // loadFriends from this instance return without fetching.
                        setAutoRetry(activity, false);
                        SaveFriendsTask task = new SaveFriendsTask(FriendsListActivity.this, response.friends);
                        task.executeOnExecutor(APP.executor);
                    } else {
                        setLoading(activity, false);
                        // A non-success code clears loading and retries after 3000 ms. The retries
                        // keep going every 3 seconds for as long as responses fail and the
                        // activity is alive.
                        getHandler(activity).postDelayed(activity.retryRunnable, 3000);//失败后延迟3秒重试
                    }
                }
            }

            @Override
            public void onProgress(Object o, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object o, boolean fromCache, String msg, String url) {
                if (o instanceof FriendsListActivity) {
                    FriendsListActivity activity = (FriendsListActivity) o;
                    // A response that arrives after destroy turns off autoRetry and schedules no
                    // retry.
                    if (activity.isActivityDestroyed()) {//如果当前界面没有激活
                        setAutoRetry(activity, false);
                        return;
                    }
                    setLoading(activity, false);
                    getHandler(activity).postDelayed(activity.retryRunnable, 3000);//失败后延迟3秒重试
                }
            }
        });
    }

    public void setupListeners() {
        findViewById(R.id.rightImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start to find phone contacts
                Intent intent = new Intent(FriendsListActivity.this, PhoneContactsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.searchChatLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsListActivity.this, SearchFriendsActivity.class);
                // CLEAR_TOP plus a zero-zero transition opens the search screen without animation,
                // and passes the current friends list as "top_list".
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("top_list", getFriends(FriendsListActivity.this));
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imFriendInfoEventBus(ChatMessageNode event) {
        if (event == null) return;
        startLoadTask();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imLiveChatMsgEventBus(ChatMessageTile event) {
        if(event == null) return;

        final JsonBuilder tempChatMsg = event.message.contentJson;
        if(tempChatMsg == null)	return;

        String nContent = tempChatMsg.getString("content");

        // Only a message whose content is "all_status", compared case-insensitively, triggers a
        // reload.
        if (!TextUtils.isEmpty(nContent) && nContent.equalsIgnoreCase("all_status")) {
            startLoadTask();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType event) {
        if(event == null) return;
        // PacketType minor 9 or 36 only redraws the existing rows; it does not regroup or reload
        // them.
        if (event.minor == 9
                || event.minor == 36) {
            if (null == adapter)
                return;

            adapter.notifyDataSetChanged();//刷新状态好
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void longEventBus(TimedValue event) {
        if (event == null) return;
        // Types 3000 and 4000 reload from the database. Type 1000 removes the friend with the
        // matching custId from memory and regroups; a custId of 0 is ignored.
        if (event.type == 3000 || event.type == 4000) {
            startLoadTask();
        } else if (event.type == 1000) {
            long tagetId = event.custId;
            if (tagetId == 0) return;
            if (friends != null) {
                int count = friends.size();
                for (int i = 0; i < count; i++) {
                    FriendInfo user = friends.get(i);
                    if (tagetId == user.custId) {
                        // The break is needed because the loop runs on a cached count; going on
                        // after remove would index past the shrunken list.
                        friends.remove(user);
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static accessors let the nested tasks, the handler and the request callbacks read and write
     * this activity's private state through an explicit instance.
     */
    public static ArrayList getFriends(FriendsListActivity activity) {
        return activity.friends;
    }

    public static ArrayList setFriends(FriendsListActivity activity, ArrayList data) {
        activity.friends = data;
        return data;
    }

    public static void dismissLoading(FriendsListActivity activity) {
        activity.hideLoadingView();
    }

    public static void regroupFriends(FriendsListActivity activity) {
        activity.buildGroupedList();
    }

    public static ChatDao getFriendsStore(FriendsListActivity activity) {
        return activity.friendsStore;
    }

    public static boolean isAutoRetry(FriendsListActivity activity) {
        return activity.autoRetry;
    }

    public static boolean setAutoRetry(FriendsListActivity activity, boolean status) {
        activity.autoRetry = status;
        return status;
    }

    public static UiHandler getHandler(FriendsListActivity activity) {
        return activity.handler;
    }

    public static boolean setLoading(FriendsListActivity activity, boolean status) {
        activity.loading = status;
        return status;
    }

    public static void restartLoadTask(FriendsListActivity activity) {
        activity.startLoadTask();
    }
}

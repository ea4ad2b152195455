/*
 * Shows the signed-in user's friends as a grouped list, filled first from the local ChatDao cache
 * and then kept current from the server. Each cache read runs on APP.threadPool and is published
 * on the main thread through MainHandler, tagged with loadVersion so that only the newest read
 * applies. A successful server answer either replaces the list outright on the first sync or is
 * written to the cache, after which message 4 starts a fresh cache read. Message 3 hides the
 * spinner and rebuilds the rows. EventBus events re-read the cache, drop one friend, or ask the
 * adapter to redraw.
 */
package app.moments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.db.ChatDao;
import app.moments2.FriendListRequest;
import app.popup.BaseFragment;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.FriendInfo;

import app.callback.RequestCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.ChatMessageSlot;
import userprofile.FriendHolder;
import userprofile.PacketType;
import userprofile.TimedText;
import userprofile.TimedValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContactsFragment extends BaseFragment {
    public View rootView;
    public View loadingLayout;
    public View contentLayout;
    public ASWImageView loadingImage;

    public FriendListAdapter adapter;

    /**
     * Local store of friends, read whole by loadFriends and written one friend at a time by
     * saveFriends.
     */
    public ChatDao friendCache = new ChatDao();
    /**
     * Friends as last loaded, in cache or server order; buildFriendList turns it into header and
     * friend rows. It is replaced wholesale on each applied load and shrunk in place by a
     * type-1000 event.
     */
    public ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
    /**
     * Pending cache read, cancelled by scheduleLoad before a new one is submitted.
     */
    public Future<?> loadTask = null;
    /**
     * Incremented for every requested cache read. A read whose captured version no longer matches
     * is discarded on the main thread, so an older, slower read cannot overwrite a newer one.
     */
    public int loadVersion = 0;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Cleared after the first server answer or after detach or removal, so later cache reloads do
     * not ask the server again.
     */
    public boolean refreshEnabled = true;
    /**
     * Blocks overlapping requests in refresh(); in the shown code only retryRunnable clears it
     * before trying again.
     */
    public boolean loading = false;
    /**
     * Seconds timestamp of the last full redraw in onResume, starting at construction.
     */
    public int lastResumeTime = ScreenUtils.getCurrentTimeSeconds();
    public Activity activity;

    /**
     * Receives message 3 (hide spinner, rebuild rows) and message 4 (bump version, re-read cache).
     */
    public final MainHandler handler = new MainHandler(this);

    /**
     * Posted 3 s after a failed or unsuccessful request. loading must be cleared first, or
     * refresh() would return without asking again.
     */
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loading = false;
            refresh();
        }
    };

    /**
     * Remembers the host activity, which bindViews hands to the layout manager and adapter and
     * which isActivityGone checks before a cache read.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated, bound and registered only once; later calls return the same tree,
        // so the list and its state survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_contacts, null);
            bindViews();
            // Starts the first cache read at once; the spinner started in bindViews stays until
            // message 3 arrives.
            scheduleLoad(++loadVersion);
            // The guard avoids a second registration, which EventBus rejects with an exception.
            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        // A view can have only one parent, so the reused tree is detached from its previous
        // container before being handed back.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this isActivityGone returns true, so a cache read still queued returns without
        // touching the view.
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        int now = ScreenUtils.getCurrentTimeSeconds();
        // Example: resumed 3600 s or more after lastResumeTime, every row is redrawn once and the
        // clock restarts; shorter gaps do nothing.
        if (now - lastResumeTime >= 60 * 60) {
            lastResumeTime = now;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void refresh() {
        // Drops the call while a request is in progress or awaiting its retry.
        if (loading) return;
        loading = true;
        requestFriends();
    }

    private void requestFriends() {
        // Last sync id stored by saveFriends; 0 means no sync has finished, so the reply is
        // treated as the full list rather than a set of changes.
        final long lastUpdateTime = APP.getCurrentActivity.getSyncFriendId();
        RequestManager.getInstance().submitUrl(
                new TextRequestBuilder(this, new FriendListRequest("" + lastUpdateTime)).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                        // The request tag is the fragment that started it; any other tag is
                        // ignored.
                        if (!(tag instanceof ContactsFragment)) {
                            return;
                        }
                        ContactsFragment fragment = (ContactsFragment) tag;
                        // A fragment no longer in its activity stops asking the server and touches
                        // no views.
                        if (fragment.isDetached() || !fragment.isAdded()) {
                            setRefreshEnabled(fragment, false);
                            return;
                        }
                        FriendListRequest request = (FriendListRequest) response;
                        // A missing or failed response is retried after 3 s through retryRunnable,
                        // which clears loading first.
                        if (request == null || request.code != ApiResponse.CODE_SUCCESS) {
                            getHandler(fragment).postDelayed(fragment.retryRunnable, 3000);
                            return;
                        }
                        // On the first sync the server list is shown at once, without waiting for
                        // the cache write.
                        if (lastUpdateTime == 0) {
                            getFriends(fragment).clear();
                            if (request.friends != null) {
                                getFriends(fragment).addAll(request.friends);
                            }
                            Message message = getHandler(fragment).obtainMessage();
                            message.what = 3;
                            getHandler(fragment).sendMessage(message);
                        }
                        // Any successful answer ends server refreshes for later cache reloads.
                        setRefreshEnabled(fragment, false);
                        // A non-empty answer goes to the cache on the pool thread; an empty one
                        // only hides the spinner and rebuilds from the current list.
                        if (request.friends != null && request.friends.size() != 0) {
                            APP.threadPool.submit(() -> saveFriends(request, fragment));
                        } else {
                            Message message = getHandler(fragment).obtainMessage();
                            message.what = 3;
                            getHandler(fragment).sendMessage(message);
                        }
                    }

                    @Override
                    public void onFailure(Object tag, boolean fromCache, String msg, String url) {
                        if (!(tag instanceof ContactsFragment)) {
                            return;
                        }
                        ContactsFragment fragment = (ContactsFragment) tag;
                        if (fragment.isDetached() || !fragment.isAdded()) {
                            setRefreshEnabled(fragment, false);
                            return;
                        }
                        // loading stays set until the retry runs, so nothing else starts a request
                        // meanwhile.
                        getHandler(fragment).postDelayed(fragment.retryRunnable, 3000);
                    }

                    @Override
                    public void onProgress(Object tag, long total, long current, String url) {
                    }

                    // Writes every returned friend to the cache and advances the stored sync id to
                    // the largest syncId seen. Example: stored id 25, friends with syncIds 30 and
                    // 28, so the id becomes 30, and because 25 > 0 message 4 re-reads the cache so
                    // the changes appear. With stored id 0 the list was already shown, so no
                    // re-read is sent.
                    public final void saveFriends(FriendListRequest request, ContactsFragment fragment) {
                        long storedUpdateTime = APP.getCurrentActivity.getSyncFriendId();
                        long largestTime = storedUpdateTime;
                        int count = request.friends.size();
                        for (int i = 0; i < count; i++) {
                            FriendInfo info = request.friends.get(i);
                            // keep trying to save until it succeeds or the retries run out
                            for (int attempt = 0; !getFriendCache(ContactsFragment.this).saveFriend(info) && attempt < 6; attempt++) {
                            }
                            // saveFriend runs before the attempt < 6 test, so it is called up to
                            // seven times (attempts 0 to 6); this syncId still counts even if
                            // every call failed.
                            if (info.syncId > largestTime) {
                                largestTime = info.syncId;
                            }
                        }
                        if (count > 0) {
                            if (largestTime > storedUpdateTime) {
                                APP.getCurrentActivity.setSyncFriendId(largestTime);
                            }
                            if (storedUpdateTime > 0) {
                                Message message = getHandler(fragment).obtainMessage();
                                message.what = 4;
                                getHandler(fragment).sendMessage(message);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Cancels an unfinished read with interruption and submits a new one. A read that has already
     * posted its result is not stopped, but the version check then drops it.
     */
    public final void scheduleLoad(final int version) {
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        loadTask = APP.threadPool.submit(() -> loadFriends(version));
    }

    /**
     * Reads on a pool thread and publishes on the main thread. A null array leaves friends as it was. With an empty cache only the
     * server request starts, so the spinner stays until it answers.
     */
    public final void loadFriends(int version) {
        if (isActivityGone()) {
            return;
        }
        // The cache query runs off the main thread; its result is captured for the posted block.
        ArrayList<FriendInfo> array = friendCache.getFriends();
        handler.post(() -> {
        // Only the latest scheduled read may replace the list.
        if (version != loadVersion) {
            return;
        }
        if (array != null) {
            friends = array;
            // A non-empty cache is shown at once through message 3 while the server is asked for
            // changes.
            if (array.size() > 0) {
                if (refreshEnabled) {
                    handler.removeCallbacks(retryRunnable);
                    refresh();
                }
                Message message = handler.obtainMessage();
                message.what = 3;
                handler.sendMessage(message);
            } else if (refreshEnabled) {
                handler.removeCallbacks(retryRunnable);
                refresh();
            }
        }
        });
    }

    /**
     * Turns friends into adapter rows: one header per group, in the order groups first appear,
     * then that group's friends in list order, with ungrouped friends (groupId 0) under an
     * empty-named header placed last. The signed-in user gets no row and is left out of the footer
     * count. Example: [A g5, me g5, B g0, C g7] gives H5, A, H7, C, H0, B and footer count 3.
     */
    public final void buildFriendList() {
        long myUserId = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
        int count = friends.size();
        LinkedHashMap<Long, String> groups = new LinkedHashMap<>();
        boolean hasUngrouped = false;
        boolean hasSelf = false;
        for (int i = 0; i < count; i++) {
            FriendInfo friend = friends.get(i);
            if (friend.custId == myUserId) {
                hasSelf = true;
            } else {
                if (friend.groupId == 0) {
                    hasUngrouped = true;
                } else {
                    // Re-putting an existing key keeps its first position in a LinkedHashMap, but
                    // the stored name becomes that of the last friend in the group.
                    groups.put(friend.groupId, friend.groupName);
                }
            }
        }
        // Key 0 is never put inside the loop, so ungrouped friends always come after every named
        // group.
        if (hasUngrouped) {
            groups.put(0L, "");
        }
        ArrayList<FriendInfo> sortedFriends = new ArrayList<>();
        for (Map.Entry<Long, String> entry : groups.entrySet()) {
            long groupId = entry.getKey();
            String groupName = entry.getValue();
            FriendInfo friend = new FriendInfo();
            // custId 0 marks this row as a group header.
            friend.custId = 0;
            friend.groupId = groupId;
            friend.groupName = groupName;
            sortedFriends.add(friend);
            // Rescans the whole list for each group, so the cost grows as groups times friends.
            for (int i = 0; i < count; i++) {
                if (friends.get(i).groupId == groupId) {
                    FriendInfo candidate = friends.get(i);
                    if (candidate.custId == myUserId) {
                        hasSelf = true;
                    } else {
                        friend = candidate;
                        sortedFriends.add(friend);
                    }
                }
            }
            // Flags the last friend listed for this group, or the header if none was listed.
            if (friend != null) {
                friend.lastInGroup = true;
            }
        }
        adapter.setFriends(sortedFriends);
        if (hasSelf) {
            // count includes the user's own entry, which has no row.
            adapter.setFooterCount(count - 1);
        } else {
            adapter.setFooterCount(count);
        }
    }

    private void bindViews() {
        loadingLayout = rootView.findViewById(R.id.loadingLL);
        contentLayout = rootView.findViewById(R.id.contentLL);
        loadingImage = (ASWImageView) rootView.findViewById(R.id.loadingIV);
        startLoadingAnimation();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FriendListAdapter(activity, true, null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The spinner part runs once: the loading views are removed from the tree and their fields
     * nulled, so later message-3 calls only make sure the content is visible.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            if (loadingImage.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
            loadingLayout.setVisibility(View.GONE);
            if (loadingLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) loadingLayout.getParent()).removeView(loadingLayout);
            }
            loadingLayout = null;
            loadingImage = null;
        }
        if (contentLayout != null && contentLayout.getVisibility() != View.VISIBLE) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isActivityGone() {
        // A null activity covers the time before attach and after detach.
        if (activity == null) {
            return true;
        }
        return activity.isDestroyed();
    }

    private void startLoadingAnimation() {
        // Keeps an AnimationDrawable background already present; otherwise sets data_loading,
        // which the cast below requires to be one.
        if (!(loadingImage.getBackground() instanceof AnimationDrawable)) {
            loadingImage.setBackgroundResource(R.drawable.data_loading);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
        animationDrawable.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType info1) {
        if (null == info1) return;
        if (info1.minor == 156) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (info1.minor == 9 ||
                info1.minor == 158 ||
                info1.minor == 36) {
            if (adapter == null) return;
            adapter.refreshNewFriendCount();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void friendMemoEventBus(TimedText friendMessageSlot) {
        if (friendMessageSlot == null) {
            return;
        }
        if (adapter != null) {
            adapter.updateMemo(friendMessageSlot.custId, friendMessageSlot.text);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imFriendInfoEventBus(FriendHolder messageSlot) {
        if (messageSlot == null) {
            return;
        }
        // Any friend update re-reads the whole list from the cache.
        scheduleLoad(++loadVersion);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imLiveChatMsgEventBus(ChatMessageSlot messageSlot) {
        if (messageSlot == null || messageSlot.message.contentJson == null) {
            return;
        }
        // Only a content value equal to all_status, ignoring case, causes a cache re-read.
        String type = messageSlot.message.contentJson.getString("content");
        if (!TextUtils.isEmpty(type)) {
            if (type.equalsIgnoreCase("all_status")) {
                scheduleLoad(++loadVersion);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void longEventBus(TimedValue info1) {
        if (null == info1) return;
        // Types 3000 and 4000 re-read the cache; type 1000 removes one friend in memory only,
        // leaving the cache as it is.
        if (info1.type == 3000 || info1.type == 4000) {
            scheduleLoad(++loadVersion);
        } else if (info1.type == 1000) {
            // For type 1000 a custId of 0 is ignored.
            long custId = info1.custId;
            if (custId == 0) {
                return;
            }
            if (friends == null) {
                return;
            }
            int count = friends.size();
            for (int i = 0; i < count; i++) {
                FriendInfo friendInfo = friends.get(i);
                if (custId == friendInfo.custId) {
                    // Removal shifts later entries, so the loop stops here and only the first
                    // match is removed.
                    friends.remove(friendInfo);
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    handler.sendMessage(message);
                    break;
                }
            }
        }
    }

    /**
     * A non-Activity context leaves activity unchanged.
     */
    public void bindActivity(Context context) {
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }
    /**
     * Holds the fragment weakly, so queued messages do not keep it alive; once it is collected,
     * messages are ignored. The no-argument Handler constructor binds it to the looper of the
     * thread that constructs the fragment.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<ContactsFragment> fragmentRef;

        public MainHandler(ContactsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == 3) {
                    hideLoadingOf(fragment);
                    refreshFriendListOf(fragment);
                } else if (msg.what == 4) {
                    // nextLoadVersion post-increments, so the version read below is already the
                    // new value, and any read in flight is discarded. Example: version 4 becomes
                    // 5, and read 5 is scheduled.
                    nextLoadVersion(fragment);
                    scheduleLoadOf(fragment, getLoadVersion(fragment));
                }
            }
        }
    }

    /**
     * Static helpers reach the fields and private methods of the fragment passed in; MainHandler
     * and the request callback use them.
     */
    public static void hideLoadingOf(ContactsFragment fragment) {
        fragment.hideLoading();
    }

    public static void refreshFriendListOf(ContactsFragment fragment) {
        fragment.buildFriendList();
    }

    public static int getLoadVersion(ContactsFragment fragment) {
        return fragment.loadVersion;
    }

    public static int nextLoadVersion(ContactsFragment fragment) {
        // Returns the old value; callers read getLoadVersion for the new one.
        return fragment.loadVersion++;
    }

    public static void scheduleLoadOf(ContactsFragment fragment, int version) {
        fragment.scheduleLoad(version);
    }

    public static boolean setLoading(ContactsFragment fragment, boolean value) {
        return fragment.loading = value;
    }

    public static boolean setRefreshEnabled(ContactsFragment fragment, boolean value) {
        return fragment.refreshEnabled = value;
    }

    public static ArrayList getFriends(ContactsFragment fragment) {
        return fragment.friends;
    }

    public static MainHandler getHandler(ContactsFragment fragment) {
        return fragment.handler;
    }

    public static ChatDao getFriendCache(ContactsFragment fragment) {
        return fragment.friendCache;
    }
}

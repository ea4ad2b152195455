/*
 * Shows moments as a vertical, page-snapping video feed in which the snapped item plays and the
 * previously selected one is paused. The first items come from the fragment arguments.
 * setupRecyclerView builds the list once, the first time the view exists and the fragment is
 * visible, and defers the RecyclerView wiring to the next global layout. requestVideoList fetches
 * further pages, keeps only category-4 moments with at least two files, wraps each in a StoryInfo,
 * appends them and retries 3 seconds after a failure. The loading, paused, skipNextResume and
 * visibleToUser flags are shared by the lifecycle callbacks, the scroll listener and the adapter
 * listener to decide when currentHolder plays or pauses.
 */
package app.valrara;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import userprofile.PacketType;
import app.popup.BaseFragment;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.StoryInfo;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PlayVideoFragment extends BaseFragment {

    public Activity activity;
    public ASWLinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public PagerSnapHelper snapHelper;
    public ASWTextView noContentView;
    /**
     * The holder last started through setCurrentHolder. It is paused when another holder is
     * selected or the fragment pauses.
     */
    public VideoPlayAdapter.VideoViewHolder currentHolder;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout emptyLayout;
    public View rootView;
    /**
     * Created on the thread that builds the fragment. It runs the delayed loadRunnable retries and
     * the delayed retryRunnable dialog, both of which onDestroy and cancelLoading remove.
     */
    public Handler handler = new Handler();
    /**
     * Identifies this fragment's list requests to RequestManager.submitTarget.
     */
    public Object requestTag = new Object();
    public ArrayList<StoryInfo> videoList = new ArrayList<>();
    public VideoPlayAdapter adapter;
    /**
     * Keeps at most one list request running. Both request callbacks clear it once the activity is
     * still present.
     */
    public boolean loading = false;
    /**
     * Set by onConfigurationChanged. While it is true the layout manager refuses vertical
     * scrolling.
     */
    public boolean landscape = false;
    public KProgressHUD progressHud;
    public String loadingMessage;
    /**
     * Page number sent with the next request. It grows by one after each non-empty page and is
     * reset to 1 by reload.
     */
    public int page = 1;
    public String categoryId;
    public String infoKey;
    public String lastId = "";
    /**
     * Cleared the first time setupRecyclerView runs its body, which makes that body one-shot.
     * setUserVisibleHint also checks it before pausing.
     */
    public boolean firstLoad = true;
    /**
     * Taken from the is_load_more argument. When true, a page is requested right after setup and
     * again whenever the list is scrolled to its end.
     */
    public boolean loadMore = false;
    public boolean hasMore = false;
    public boolean visibleToUser = false;
    public boolean paused = false;
    public boolean viewCreated = false;
    /**
     * Set when the adapter reports that a reply has started, so the next onPause leaves the video
     * running and paused unset. onResume and setUserVisibleHint clear it.
     */
    public boolean skipNextResume = false;
    /**
     * Adapter position to scroll to once the adapter is attached. It is ignored when it lies past
     * the last item.
     */
    public int startIndex = 0;

    /**
     * Stores the context as activity only when it is an Activity. onDetach clears it again, and
     * isActivityGone then reports the activity as gone.
     */
    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs its body at most once, and only when the view is created and the fragment is visible.
     * It is called from both onCreateView and setUserVisibleHint(true), whichever comes last
     * completes the setup. A null or empty list turns on the refresh spinner.
     */
    private void setupRecyclerView() {
        if (firstLoad && visibleToUser && viewCreated) {
            firstLoad = false;
            if (null != adapter) {
                adapter.clearVideos();
            }
            // Bundle.getParcelableArrayList returns null when the key is missing, so an empty list
            // is put in place before the adapter receives it.
            if (null == videoList) {
                videoList = new ArrayList<>();
                setRefreshingState(true);
            }
            else if (videoList.size() == 0) {
                setRefreshingState(true);
            }
            if (null != adapter) {
                adapter.appendVideos(videoList);
            }
            // Waits for the first global layout so the views are measured before the RecyclerView
            // is wired and scrolled. The listener removes itself at once, so this setup runs a
            // single time.
            emptyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PlayVideoFragment.this.emptyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    PlayVideoFragment.this.recyclerView = PlayVideoFragment.this.rootView.findViewById(R.id.rv_play_vedio);
                    // Blocks vertical dragging while landscape is set, so the feed stays on the
                    // current item in that orientation.
                    PlayVideoFragment.this.layoutManager = new ASWLinearLayoutManager(PlayVideoFragment.this.activity) {
                        @Override
                        public boolean canScrollVertically() {
                            return !PlayVideoFragment.this.landscape;
                        }
                    };
                    PlayVideoFragment.this.recyclerView.setLayoutManager(PlayVideoFragment.this.layoutManager);
                    PlayVideoFragment.this.adapter = new VideoPlayAdapter(PlayVideoFragment.this.activity, PlayVideoFragment.this.videoList);
                    PlayVideoFragment.this.adapter.setFullScreen(PlayVideoFragment.this.hasMore);
                    PlayVideoFragment.this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // State 0 is RecyclerView.SCROLL_STATE_IDLE. Once scrolling settles,
                            // the code checks whether to load more and then restarts the fully
                            // visible item.
                            if (newState == 0) {
                                if (!PlayVideoFragment.this.loading) {
                                    int lastVisibleItem = PlayVideoFragment.this.layoutManager.findLastVisibleItemPosition();
                                    // A page is requested only when the last item is visible,
                                    // there are more items than laid-out children and loadMore is
                                    // on. For example, with 10 items and 1 child, reaching
                                    // position 9 triggers a request. A list that fits on screen
                                    // never pages this way.
                                    if ((PlayVideoFragment.this.layoutManager.getChildCount() <= 0 || lastVisibleItem < PlayVideoFragment.this.layoutManager.getItemCount() - 1)) {
                                        //nothing to do;
                                    } else if (PlayVideoFragment.this.layoutManager.getItemCount() > PlayVideoFragment.this.layoutManager.getChildCount() && PlayVideoFragment.this.loadMore) {
                                        PlayVideoFragment.this.requestVideoList();
                                    }
                                }
                                int first = PlayVideoFragment.this.layoutManager.findFirstVisibleItemPosition();
                                // Turns the first fully visible adapter position into a child
                                // index counted from the first visible child. When no item is
                                // fully visible the position is -1, the index is negative,
                                // ViewGroup.getChildAt returns null and nothing is switched.
                                View view = recyclerView.getChildAt(PlayVideoFragment.this.layoutManager.findFirstCompletelyVisibleItemPosition() - first);
                                if (view != null) {
                                    if (PlayVideoFragment.this.currentHolder != null) {
                                        PlayVideoFragment.this.currentHolder.updateProgress(100, 0);
                                    }

                                    // Each item view carries its VideoViewHolder as its tag. Any
                                    // other tag is ignored.
                                    Object object = view.getTag();
                                    if (object instanceof VideoPlayAdapter.VideoViewHolder) {
                                        VideoPlayAdapter.VideoViewHolder holder = (VideoPlayAdapter.VideoViewHolder) object;
                                        PlayVideoFragment.this.toggleHolder(holder);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScrolled(@NonNull @org.jetbrains.annotations.NotNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // While scrolling, the view PagerSnapHelper would settle on becomes
                            // the playing holder, so playback switches as soon as a new page takes
                            // over rather than only once scrolling stops.
                            View view = PlayVideoFragment.this.snapHelper.findSnapView(PlayVideoFragment.this.layoutManager);
                            if (view == null) {
                                return;
                            }

                            Object object = view.getTag();
                            if (object instanceof VideoPlayAdapter.VideoViewHolder) {
                                VideoPlayAdapter.VideoViewHolder holder = (VideoPlayAdapter.VideoViewHolder) object;
                                PlayVideoFragment.this.toggleHolder(holder);
                            }
                        }
                    });
                    // Any existing fling listener is cleared first, because
                    // SnapHelper.attachToRecyclerView throws IllegalStateException when one is
                    // already set.
                    PlayVideoFragment.this.snapHelper = new PagerSnapHelper();
                    PlayVideoFragment.this.recyclerView.setOnFlingListener(null);
                    PlayVideoFragment.this.snapHelper.attachToRecyclerView(PlayVideoFragment.this.recyclerView);
                    PlayVideoFragment.this.adapter.setListener(new VideoPlayAdapter.VideoActionListener() {
                        @Override
                        public void close() {
                        }

                        // The loading dialog appears only if the request is still running 500 ms
                        // later, through scheduleRetry. onRequestFinished cancels that pending
                        // show and dismisses any dialog already shown.
                        @Override
                        public void onRequestStarted() {
                            if (PlayVideoFragment.this.isDetached() || isActivityGone()) {
                                return;
                            }
                            PlayVideoFragment.this.loadingMessage = PlayVideoFragment.this.activity.getString(R.string.loading);
                            PlayVideoFragment.this.scheduleRetry();
                        }

                        @Override
                        public void onRequestFinished() {
                            PlayVideoFragment.this.cancelLoading();
                        }

                        @Override
                        public void onReplyStarted() {
                            PlayVideoFragment.this.skipNextResume = true;
                        }

                        // Moves to the next item when a video ends, unless it is the last one.
                        // With first visible position 3 and 5 items it scrolls to 4; at position 4
                        // the target 5 is out of range and nothing happens.
                        @Override
                        public void onEndReached(VideoPlayAdapter.VideoViewHolder holder) {
                            int offset = 1;
                            int position = PlayVideoFragment.this.layoutManager.findFirstVisibleItemPosition() + offset;
                            if (position < PlayVideoFragment.this.adapter.getItemCount()) {
                                holder.resetProgress();
                                PlayVideoFragment.this.recyclerView.smoothScrollToPosition(position);
                            }
                        }

                        // Starts a newly bound holder only while the fragment is visible and not
                        // paused, and then posts PacketType(188, 1) on the default EventBus.
                        @Override
                        public void onFirstBind(RecyclerView.ViewHolder holder) {
                            if (PlayVideoFragment.this.visibleToUser && !PlayVideoFragment.this.paused) {
                                PlayVideoFragment.this.toggleHolder(holder);
                                EventBus.getDefault().post(new PacketType(188, 1));
                            }
                        }

                        @Override
                        public void onVideoAdvanced(RecyclerView.ViewHolder holder) {
                            if (PlayVideoFragment.this.visibleToUser && !PlayVideoFragment.this.paused) {
                                PlayVideoFragment.this.selectHolder(holder);
                            }
                        }
                    });
                    PlayVideoFragment.this.recyclerView.setAdapter(PlayVideoFragment.this.adapter);
                    // The start_index argument is applied only when it falls inside the adapter's
                    // items.
                    if (PlayVideoFragment.this.startIndex < PlayVideoFragment.this.adapter.getItemCount()) {
                        PlayVideoFragment.this.recyclerView.scrollToPosition(PlayVideoFragment.this.startIndex);
                    }
                    // With loadMore on, the next page is fetched straight after setup, without
                    // waiting for the user to reach the end.
                    if (PlayVideoFragment.this.loadMore) {
                        PlayVideoFragment.this.requestVideoList();
                    }
                }
            });
        }
    }

    /**
     * Treats a cleared activity field (set so by onDetach) or a destroyed activity as gone. The
     * request callbacks use this to drop late responses.
     */
    private boolean isActivityGone() {
        if (activity == null) {
            return true;
        }
        return activity.isDestroyed();
    }

    /**
     * Enables the swipe layout before changing its state. setRefreshing(true) is skipped while it
     * is already refreshing.
     */
    private void setRefreshingState(boolean state) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
            if (state) {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(state);
                }
            }
            else {
                refreshLayout.setRefreshing(state);
            }
        }
    }

    private void pauseCurrentVideoHolder() {
        if (currentHolder != null) {
            currentHolder.pausePlayer();
        }
    }

    /**
     * Restarts the current holder only when it has an entity and its play icon is not visible. A
     * visible play icon leaves the holder untouched.
     */
    public final void resumeCurrentVideo() {
        if (currentHolder != null && currentHolder.currentEntity != null) {
            if (currentHolder.isPlayIconVisible()) {
                // do nothing
            }
            else {
                currentHolder.play();
            }
        }
    }

    /**
     * Returns at once while a request is running, so the scroll listener, the retries and reload
     * never overlap requests.
     */
    public void requestVideoList() {
        if (loading) {
            return;
        }
        loading = true;
        MomentsListRequest req = new MomentsListRequest(page, categoryId, lastId, "", "1",
                "" + APP.longitude, "" + APP.latitude, "", infoKey);
        // The callbacks receive this fragment as owner. They ignore an owner that isn't a
        // PlayVideoFragment and return early when its activity is gone.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {

            @Override
            public void onSuccess(Object owner, ApiResponse response, boolean isCache, String raw) {
                if (owner instanceof PlayVideoFragment) {
                    PlayVideoFragment fragment = (PlayVideoFragment) owner;
                    if (fragment.isActivityGone()) {
                        return;
                    }
                    fragment.loading = false;
                    MomentsListRequest r = (MomentsListRequest) response;
                    if (r != null && r.code == ApiResponse.CODE_SUCCESS) {
                        if (null != r.moments && r.moments.size() > 0) {
                            // Walks backwards so that removing an item doesn't shift the indexes
                            // still to be visited. For example, categories [4, 2, 4] with file
                            // counts [3, 1, 1] leave only the first moment.
                            for (int i = r.moments.size() - 1; i >= 0; i--) {
                                MomentsEntity moment = r.moments.get(i);
                                if (moment.categoryId != 4) {
                                    r.moments.remove(i);
                                }
                                else if (moment.categoryId == 4 && moment.files.size() < 2) {
                                    r.moments.remove(i);
                                }
                            }
                        }
                        if (null != r.moments && r.moments.size() > 0) {
                            PlayVideoFragment.this.noContentView.setVisibility(View.GONE);
                            fragment.setRefreshingState(false);
                            // Each moment gets its own StoryInfo, so the list holds one video
                            // per page.
                            ArrayList<StoryInfo> list = new ArrayList<>();
                            for (int i = 0, count = r.moments.size(); i < count; i++) {
                                StoryInfo entity = new StoryInfo();
                                entity.moments.add(r.moments.get(i));
                                list.add(entity);
                            }
                            fragment.adapter.appendVideos(list);
                            if (fragment.refreshLayout != null) {
                                // Swipe-to-refresh is turned off once items are showing, even
                                // though setRefreshingState just enabled it. An empty page or a
                                // reload enables it again.
                                fragment.refreshLayout.setEnabled(false);
                            }
                            // page advances only after a non-empty page, so empty or failed
                            // responses ask for the same page number again.
                            fragment.page++;
                            // A non-empty infoKey is cleared and the next page is requested at
                            // once. loading was already reset above, so this call passes the
                            // guard, and info_key is sent only until the first non-empty page.
                            if (!TextUtils.isEmpty(fragment.infoKey)) {
                                fragment.infoKey = "";
                                fragment.requestVideoList();
                            }
                        }
                        else {
                            // An empty page after filtering stops the spinner and shows the
                            // no-content text.
                            fragment.setRefreshingState(false);
                            PlayVideoFragment.this.noContentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // A response without the success code, or a null response, retries the
                        // same page 3 seconds later through loadRunnable.
                        handler.postDelayed(loadRunnable, 3000L);
                    }
                }
            }

            @Override
            public void onProgress(Object owner, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object owner, boolean isCache, String msg, String url) {
                if (owner instanceof PlayVideoFragment) {
                    PlayVideoFragment fragment = (PlayVideoFragment) owner;
                    if (fragment.isActivityGone()) {
                        return;
                    }
                    fragment.loading = false;
                    handler.postDelayed(loadRunnable, 3000L);
                }
            }
        });
    }

    /**
     * Posted 3 seconds after a failed or unsuccessful response, and removed in onDestroy so no
     * retry runs after the fragment is destroyed.
     */
    public Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            requestVideoList();
        }
    };

    /**
     * Cancels a dialog show that is still pending and dismisses a shown one, so a request that
     * finishes within 500 ms never shows the dialog.
     */
    public void cancelLoading() {
        handler.removeCallbacks(retryRunnable);
        if (null == progressHud) {
            return;
        }
        progressHud.dismiss();
    }

    public void bindActivity(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Pauses the previous holder before starting the new one. A holder that isn't a
     * VideoViewHolder still pauses the old player but leaves currentHolder unchanged.
     */
    public final void setCurrentHolder(RecyclerView.ViewHolder holder) {
        if (currentHolder != null) {
            currentHolder.pausePlayer();
        }
        if (holder instanceof VideoPlayAdapter.VideoViewHolder) {
            currentHolder = (VideoPlayAdapter.VideoViewHolder) holder;
            currentHolder.play();
        }
    }

    public final void selectHolder(RecyclerView.ViewHolder holder) {
        setCurrentHolder(holder);
    }

    /**
     * Selecting the current holder again only calls play, instead of pausing and restarting it.
     * When both the holder and currentHolder are null, nothing happens.
     */
    public final void toggleHolder(RecyclerView.ViewHolder holder) {
        if (holder == currentHolder) {
            if (currentHolder != null) {
                currentHolder.play();
            }
        }
        else {
            selectHolder(holder);
        }
    }

    /**
     * Starts again from page 1. It is skipped until the layout callback has created the
     * RecyclerView.
     */
    public void reload() {
        if (isDetached()) {
            return;
        }
        if (recyclerView == null) {
            return;
        }
        setRefreshingState(true);
        page = 1;
        requestVideoList();
    }

    /**
     * Shows the progress dialog with loadingMessage. It is posted 500 ms after a request starts.
     */
    public Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            showProgress(PlayVideoFragment.this.loadingMessage);
        }
    };

    public void scheduleRetry() {
        handler.postDelayed(retryRunnable, 500L);
    }

    /**
     * Creates a dialog only when none exists or the last one is no longer showing, so repeated
     * calls don't stack dialogs. The user can cancel it.
     */
    public void showProgress(String message) {
        if (progressHud == null || !progressHud.isShowing()) {
            progressHud = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(message)
                    .setCancellable(true)
                    .setCornerRadius(8)
                    .show();
        }
    }

    /**
     * Only a real switch between portrait and landscape reaches setLayoutMode, since the landscape
     * flag filters repeated events. Any orientation other than landscape counts as portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!landscape) {
                landscape = true;
                if (currentHolder != null) {
                    currentHolder.setLayoutMode(true);
                }
            }
        }
        else {
            if (landscape) {
                landscape = false;
                if (currentHolder != null) {
                    currentHolder.setLayoutMode(false);
                }
            }
        }
    }

    /**
     * Reads the first feed, paging state and start position from the arguments. A missing infoKey
     * defaults to empty and a missing categoryId to "0".
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        if (null != args) {
            videoList = args.getParcelableArrayList("data");
            loadMore = args.getBoolean("is_load_more", false);
            page = args.getInt("page", 1);
            startIndex = args.getInt("start_index", 0);
            infoKey = args.getString("info_key");
            categoryId = args.getString("category_id");
        }
        if (infoKey == null) {
            infoKey = "";
        }
        if (categoryId == null) {
            categoryId = "0";
        }
    }

    /**
     * Inflates and wires the layout only once and keeps rootView. Later calls detach the cached
     * view from its old parent before returning it, since a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.activity_moment_play_vedio, null);
            viewCreated = true;
            noContentView = rootView.findViewById(R.id.noContentTV);
            emptyLayout = rootView.findViewById(R.id.bgLL);
            refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setColorSchemeResources(R.color.NormalColor);
            refreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor
                    (activity, R.color.ItemBgColor));
            // Places the spinner 64 dp plus the status bar height from the top. For example, at
            // density 3 with a 72 px status bar that is 192 + 72 = 264 px.
            int offset = ScreenUtils.dpToPx(64.0F) + ScreenUtils.getStatusBarHeightCompat(activity);
            refreshLayout.setProgressViewOffset(true, offset, offset);
            refreshLayout.setEnabled(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pulls are ignored while the fragment isn't visible to the user.
                    if (!visibleToUser) {
                        return;
                    }
                    reload();
                }
            });
            setupRecyclerView();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Removes the pending retry and dialog callbacks before releasing the players, so no queued
     * runnable runs against the destroyed fragment.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(loadRunnable);
        cancelLoading();
        if (currentHolder != null) {
            currentHolder.recycle();
        }
        if (adapter != null) {
            adapter.releaseHolders();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * While a reply is in progress (skipNextResume), this pause leaves the video playing and
     * paused unset.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (skipNextResume) {
            return;
        }
        paused = true;
        if (visibleToUser) {
            pauseCurrentVideoHolder();
        }
    }

    /**
     * Both branches clear paused and skipNextResume and reset the adapter's pending reply. Only a
     * visible fragment that was not skipping a resume restarts the current video.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (visibleToUser && !skipNextResume) {
            resumeCurrentVideo();
            if (adapter != null) {
                adapter.resetPendingReply();
            }
            skipNextResume = false;
            paused = false;
        }
        else {
            paused = false;
            skipNextResume = false;
            if (adapter != null) {
                adapter.resetPendingReply();
            }
        }
    }

    /**
     * Becoming visible runs the one-shot setup and resumes playback. Becoming hidden pauses the
     * video only after setup has run, that is, once firstLoad is false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            setupRecyclerView();
            resumeCurrentVideo();
            paused = false;
            skipNextResume = false;
            if (adapter != null) {
                adapter.resetPendingReply();
            }
        }
        else if (!firstLoad) {
            pauseCurrentVideoHolder();
        }
    }
}

/*
 * Shows a full-screen video feed that pages vertically: a RecyclerView with a PagerSnapHelper
 * holds one StoryInfo per page, and a single shared SurfaceView and MediaPlayer are moved into
 * whichever page settles fully visible. The first stories come from intent extras. Further pages
 * are fetched with MomentsListRequest, kept only if they are category 4 with at least two files,
 * wrapped as one-moment stories and rebroadcast. Touch handling turns a hold into pause, quick
 * horizontal swipes into close or open-profile, and side taps into moment switching within a
 * story. Sharing goes through ShareHelper, and a share choice arrives back as a broadcast that
 * triggers StoryShareRequest.
 */
package com.zendatec.sweetalk.moments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;
import app.valrara.MomentsListRequest;
import com.zendatec.sweetalk.fragment.StoryShareRequest;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareHelper;

import java.io.IOException;
import java.util.ArrayList;

public class MomentPlayVideoActivity extends Activity {
    private RecyclerView recyclerView;
    private StoryAdapter storyAdapter;
    /**
     * Replaced by the "moments" extra in readIntentExtras and handed to the adapter when it is
     * built.
     */
    private ArrayList<StoryInfo> stories = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private MsgReceiver msgReceiver = null;
    private View loadingView;
    private ShareHelper shareHelper;
    private boolean isLoadingMore = false;
    /**
     * Next page number to request: the intent's page plus one, incremented after every successful
     * load.
     */
    private int page = 1;
    private String categoryId = "";
    /**
     * Id of the last kept moment, sent with the next request so the server continues after it.
     */
    private String toId="0";
    private String cursor = "";
    private String typeId = "";
    private String sexId = "";
    private String countryId = "";
    /**
     * Starts from the "is_load_more" extra and is cleared only when the server returns an empty
     * page.
     */
    private boolean hasMore = false;
    /**
     * Touch-down position in pixels, compared with the ACTION_UP position to classify swipes and
     * taps.
     */
    private int touchDownX;
    private int touchDownY;
    private boolean isStory = false;
    /**
     * Adapter position to show first, applied only when it is within the loaded items.
     */
    private int startIndex = 0;

    private SurfaceHolder surfaceHolder;
    /**
     * The one SurfaceView in the activity; it is removed from the old page's videoContainer and
     * added to the new one on every switch.
     */
    private SurfaceView surfaceView;
    private LinearLayout bgLayout;
    /**
     * Null between releasePlayer and the next playEntityVideo; a new instance is built for each
     * video.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Page whose videoContainer currently hosts surfaceView; null once the adapter reports the
     * holder released.
     */
    private StoryAdapter.StoryViewHolder currentHolder;

    /**
     * True between onPause and onResume; startPlayback refuses to start while it is set.
     */
    private boolean isPaused = false;
    /**
     * Set false only when a new player is created and true in onPrepared, so startPlayback never
     * starts an unprepared player.
     */
    private boolean isPrepared = false;

    private Handler handler = new Handler();
    /**
     * Each run pushes duration and position to the current page, then reschedules itself on the
     * next whole second of uptime, e.g. uptime 12345 gives 13000 and uptime 13000 gives 14000. It
     * keeps running until releasePlayer or onPause removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (currentHolder != null) {
                currentHolder.updateProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
            }

            // 对齐到下一个整秒刷新进度
            long now = SystemClock.uptimeMillis();
            long next = now + (1000 - now % 1000);

            handler.postAtTime(progressUpdater, next);
        }
    };

    // 按住超过200ms时暂停播放
    Runnable pausePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the tap flag here means a release after a 200 ms hold can never count as a
            // swipe.
            isTapPending = false;
            // isTouchPaused is reset on ACTION_UP, so a finger lifted before 200 ms leaves the
            // player running.
            if (isTouchPaused && mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    };

    // 按下超过100ms后不再识别为快速滑动
    Runnable clearTapRunnable = new Runnable() {
        @Override
        public void run() {
            // ACTION_UP only treats a horizontal move as a swipe while this flag is set, so a
            // swipe must end within 100 ms of touch down.
            isTapPending = false;
        }
    };

    private boolean isTouchPaused =false;
    private boolean isTapPending =false;

    /**
     * playEntityVideo never calls setDisplay, so surfaceCreated is where a player gets the surface
     * of a newly added SurfaceView. Removing the SurfaceView from its container destroys the
     * surface, and a playing player is then released.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                releasePlayer();
            }
        }
    }

    /**
     * The list is built inside a one-shot layout listener, because the adapter needs the measured
     * size of bgLayout. If readIntentExtras returns false, the activity is already finishing and
     * nothing is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_moment_play_vedio);
        if (readIntentExtras()) {
            surfaceView = new SurfaceView(this);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setKeepScreenOn(true);
            surfaceHolder.addCallback(new SurfaceCallback());
            bgLayout = (LinearLayout) findViewById(R.id.bgLL);

            bgLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this setup run only once, even though
                    // later layouts fire the same callback.
                    bgLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int bgHeight = bgLayout.getMeasuredHeight();
                    int bgWidth = bgLayout.getMeasuredWidth();

                    // 始化自定义列表
                    recyclerView = (RecyclerView)findViewById(R.id.rv_play_vedio);
                    layoutManager = new LinearLayoutManager(MomentPlayVideoActivity.this);
                    recyclerView.setLayoutManager(layoutManager);
                    // Pages are sized from the measured background, which is only known inside
                    // this callback.
                    storyAdapter = new StoryAdapter(MomentPlayVideoActivity.this, stories, bgWidth, bgHeight);
                    storyAdapter.isStory = isStory;
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Only a settled list triggers loading or a video switch, so no player
                            // is created for pages merely passing by during a fling.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                // 确定没有正在加载更多数据
                                if (!isLoadingMore) {
                                    // 获取最后一个可见的ITEM的Position
                                    int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                                    // 如果最后一个可见Item接近列表末尾，就自动进行加载更多操作。
                                    if (layoutManager.getChildCount() > 0 && lastVisiblePos >= (layoutManager.getItemCount() - 3))
                                    {
                                        // 列表内容多于可见数目且还有更多数据时才加载
                                        int childCount = layoutManager.getChildCount();
                                        // Loading is also skipped unless there are more items than
                                        // children on screen.
                                        if(layoutManager.getItemCount() > childCount)
                                        {
                                            if (hasMore) loadMoreMoments();
                                        }
                                    }
                                }
                                // The child index is the first fully visible position minus the
                                // first visible position. With no fully visible item, the position
                                // is -1, the index goes negative, getChildAt returns null and no
                                // switch happens.
                                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                                View view = recyclerView.getChildAt(layoutManager.findFirstCompletelyVisibleItemPosition() - firstPosition);
                                // Only page views tagged with a StoryViewHolder can host the
                                // video.
                                if (view != null && view.getTag() instanceof StoryAdapter.StoryViewHolder) {
                                    StoryAdapter.StoryViewHolder holder = (StoryAdapter.StoryViewHolder)view.getTag();
                                    switchHolder(holder);
                                }
                            }
                        }
                    });

                    PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
                    // Snapping makes each fling settle on exactly one page, which the idle handler
                    // above then plays.
                    pagerSnapHelper.attachToRecyclerView(recyclerView);

                    storyAdapter.setListener(new StoryAdapter.StoryAdapterListener() {
                        @Override
                        public void onShowLoading() {
                            loadingView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onHideLoading() {
                            loadingView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onShare(MomentsEntity info) {
                            shareMoment(info);
                        }

                        @Override
                        public void onClose() {
                            finish();
                            overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
                        }

                        @Override
                        public void onHolderSelected(StoryAdapter.StoryViewHolder holder) {
                            switchHolder(holder);
                        }

                        @Override
                        public void onStoryRead(String custId) {
                            // The read broadcast is only sent in story mode; plain moment feeds
                            // ignore it.
                            if (isStory) {
                                Intent intent = new Intent();
                                intent.setAction("com.zendatec.sweetalk.READ_CUST_ALL_STORY_ACTION");
                                intent.putExtra("cust_id", custId);
                                sendBroadcast(intent);
                            }
                        }

                        // Removing surfaceView destroys its surface, so SurfaceCallback releases
                        // the player if it was playing; clearing currentHolder lets the next idle
                        // scroll attach the video again.
                        @Override
                        public void onHolderReleased() {
                            if (currentHolder != null) {
                                currentHolder.setCoverVisibility(View.VISIBLE);
                                currentHolder.videoContainer.removeAllViews();
                            }
                            currentHolder = null;
                        }
                    });
                    recyclerView.setAdapter(storyAdapter);

                    // Set active here and inactive in onDestroy, so the two calls pair over the
                    // activity's life.
                    com.alvotor.media.MediaHelper.setActive(MomentPlayVideoActivity.this, true);
                    // Returns false except for consumed swipes, so RecyclerView still receives the
                    // events it needs for scrolling and snapping.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    touchDownX = (int)event.getX();
                                    touchDownY = (int)event.getY();
                                    // Timers are armed only while a page hosts the video; without
                                    // one, there is nothing to pause.
                                    if (currentHolder != null) {
                                        // Old timers are removed first, so a fast second touch
                                        // restarts both delays instead of stacking them.
                                        handler.removeCallbacks(pausePlayerRunnable);
                                        handler.removeCallbacks(clearTapRunnable);
                                        isTouchPaused = true;
                                        isTapPending = true;
                                        handler.postDelayed(pausePlayerRunnable, 200);
                                        handler.postDelayed(clearTapRunnable, 100);
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (currentHolder != null) {
                                        // Example: down at (100, 500) and up at (170, 520) within
                                        // 100 ms gives xLength 70 and yLength 20, which closes the
                                        // activity; an up at (40, 510) gives -60 and opens the
                                        // author's profile.
                                        float xLength = event.getX() - touchDownX;
                                        float yLength = event.getY() - touchDownY;
                                        // The horizontal distance must exceed the vertical
                                        // distance, so diagonal scrolls of the list are not taken
                                        // as swipes.
                                        if (isTapPending && Math.abs(yLength) < Math.abs(xLength)) {
                                            if (xLength >= 50) {
                                                finish();
                                                overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
                                                return true;
                                            } else if (xLength <= -50) {
                                                if (currentHolder != null) {
                                                    Intent intent = new Intent(MomentPlayVideoActivity.this, UserDetail2Activity.class);
                                                    intent.putExtra("cust_id", currentHolder.moment.custId);
                                                    intent.putExtra("cust_name", currentHolder.moment.custName);
                                                    startActivity(intent);
                                                    //重新滑动到当前位置
                                                    if (layoutManager != null) {
                                                        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                                                        layoutManager.scrollToPosition(position);
                                                    }
                                                    return true;
                                                }
                                            }
                                        }

                                        // 按住暂停后抬起时恢复播放
                                        if (isTouchPaused) {
                                            isTouchPaused = false;
                                            // If the hold actually paused the player, lifting only
                                            // resumes it, and the break skips the tap handling
                                            // below. After a shorter hold the player is still
                                            // playing, so the tap check runs.
                                            if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) {
                                                mediaPlayer.start();
                                                break;
                                            }
                                        }
                                        isTouchPaused = false;
                                        // A tap is a move under 10 px on both axes, and it only
                                        // matters in stories with several moments. Pages built by
                                        // loadMoreMoments hold one moment each, so this applies to
                                        // stories passed in through the intent. Example: on a 1080
                                        // px wide screen, a tap at x 700 is past 540 and goes to
                                        // the next moment.
                                        if (Math.abs(xLength) < 10 && Math.abs(yLength) < 10 && currentHolder.moments.size() > 1) {
                                            // 点击左右两侧切换故事中的动态
                                            releasePlayer();
                                            if (event.getX() > (APP.getInstance().getScreenWidth() / 2)) {
                                                currentHolder.switchMoment(true);
                                            } else {
                                                currentHolder.switchMoment(false);
                                            }
                                            if (currentHolder != null) {
                                                currentHolder.setCoverVisibility(View.VISIBLE);
                                                currentHolder.videoContainer.removeAllViews();
                                            }
                                            // Re-adding surfaceView creates a fresh surface, which
                                            // SurfaceCallback hands to the player that
                                            // playEntityVideo builds next.
                                            currentHolder.videoContainer.addView(surfaceView);
                                            currentHolder.setLoadingVisibility(View.VISIBLE);
                                            playEntityVideo(currentHolder.moment);
                                        }
                                    } else {
                                        break;
                                    }
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    // scrollToPosition is used, not smoothScrollToPosition, so the list jumps to
                    // the start page without animating through earlier pages.
                    if (startIndex < storyAdapter.getItemCount()) {
                        recyclerView.scrollToPosition(startIndex);
                    }
                    // The next page is requested at once when the caller says more exist, before
                    // the user nears the end.
                    if (hasMore) {
                        loadMoreMoments();
                    }
                }
            });
            // Assigned synchronously in onCreate, so it is set before the deferred layout callback
            // and any adapter callback that uses it.
            loadingView = findViewById(R.id.dynamic_loading);
        }
    }

    /**
     * Returns false only when there is no intent, after finishing the activity. Null string extras
     * become empty strings so the request always gets non-null values. Example: a "page" extra of
     * 3 means page 4 is requested next. The adapter is null during onCreate, so the clear and
     * addStories branches only act when the adapter already exists.
     */
    private boolean readIntentExtras() {
        boolean ret = true;
        Intent intent = getIntent();
        if (intent != null) {
            if (storyAdapter != null) {
                storyAdapter.clear();
            }
            stories = intent.getParcelableArrayListExtra("moments");
            typeId = intent.getStringExtra("type_id");
            sexId = intent.getStringExtra("sex_id");
            countryId = intent.getStringExtra("country_id");
            hasMore = intent.getBooleanExtra("is_load_more", false);
            isStory = intent.getBooleanExtra("is_story", false);
            categoryId = intent.getStringExtra("category_id");
            toId = intent.getStringExtra("to_id");
            page = intent.getIntExtra("page", 1) + 1;
            startIndex = intent.getIntExtra("start_index", 0);
            if (typeId == null) typeId = "";
            if (sexId == null) sexId = "";
            if (countryId == null) countryId = "";
            if (toId == null) toId = "";
            if (categoryId == null) categoryId = "";

            if (storyAdapter != null) {
                storyAdapter.addStories(stories);
            }
        } else {
            finish();
            overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
            ret = false;
        }
        return ret;
    }

    // 加载更多动态
    public void loadMoreMoments() {
        // Filters, category and toId come from the intent; position comes from the APP coordinates
        // at the time of the call.
        final MomentsListRequest req = new MomentsListRequest(page, categoryId, "", toId, "1", String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "").filter(sexId, countryId, typeId);
        // Set before submitting, so idle scrolls near the end do not send a duplicate request
        // while this one is pending.
        isLoadingMore = true;
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(null, req).setMaxLength(0), new com.alvotor.callback.RequestCallback() {
            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public void onSuccess(ApiResponse response, boolean success,
                          String sError) {
                // Cleared before the destroyed check, so the flag never stays set.
                isLoadingMore = false;
                if (isActivityGone()) {
                    return;
                }
                MomentsListRequest ret = (MomentsListRequest) response;
                if (ret != null && ret.code == ApiResponse.CODE_SUCCESS) {
                    // 剔除非视频类型或资源不全的动态
                    if (ret.moments != null && ret.moments.size() > 0) {
                        // Last received id; replaced below by the last kept one, if any.
                        toId = ret.moments.get(ret.moments.size()-1).infoId;
                        // Iterating backwards keeps the indices still to be visited valid as items
                        // are removed.
                        for (int i = ret.moments.size() -1; i >= 0; i--) {
                            MomentsEntity momentsEntity = ret.moments.get(i);
                            // At least two files are required because playEntityVideo reads the
                            // video address from index 1.
                            if (momentsEntity.categoryId != 4  || momentsEntity.files.size() < 2 ) {
                                ret.moments.remove(i);
                            }
                        }
                    } else {
                        // An empty page is the end of the list.
                        hasMore = false;
                    }
                    if (ret.moments != null && ret.moments.size() > 0) {
                        // toId now points at the last moment that survived the filter, not at the
                        // last one received.
                        toId = ret.moments.get(ret.moments.size()-1).infoId;
                        ArrayList<StoryInfo> infos = new ArrayList<>();

                        // Each kept moment becomes its own one-moment StoryInfo carrying the
                        // author id, name and story type.
                        for (int i = 0, size = ret.moments.size(); i < size; ++i) {
                            ArrayList<MomentsEntity> temp = new ArrayList<>();
                            temp.add(ret.moments.get(i));
                            StoryInfo storyInfo = new StoryInfo();
                            storyInfo.custId = ret.moments.get(i).custId;
                            storyInfo.author = ret.moments.get(i).custName;
                            storyInfo.storyType = ret.moments.get(i).storyType;
                            storyInfo.moments = temp;
                            infos.add(storyInfo);
                        }

                        storyAdapter.addStories(infos);
                        // 发送更新数据广播
                        Intent intent = new Intent("com.zendatec.sweetalk.ADD_VIDEO_MOMENTS");
                        intent.putParcelableArrayListExtra("moments", ret.moments);
                        sendBroadcast(intent);

                    }
                    // page advances with every successful response, even when nothing survived
                    // the filter.
                    page++;
                }
            }

            @Override
            public void onFailure(boolean fromCache, String sError) {
                // Page and toId are unchanged on failure, so the next idle scroll near the end
                // retries the same page.
                isLoadingMore = false;
            }
        });
    }


    /**
     * Does nothing when the holder is already current, so repeated idle events on one page do not
     * restart its video. Otherwise, the old page gets its cover back and loses the surface, the
     * new page receives the surface and a spinner, and then a new player starts.
     */
    private void switchHolder(StoryAdapter.StoryViewHolder holder) {
        if (holder != currentHolder) {
            if (currentHolder != null) {
                currentHolder.setCoverVisibility(View.VISIBLE);
                currentHolder.setLoadingVisibility(View.GONE);
                currentHolder.videoContainer.removeAllViews();
            }
            currentHolder = holder;
            currentHolder.videoContainer.addView(surfaceView);
            currentHolder.setLoadingVisibility(View.VISIBLE);
            playEntityVideo(holder.moment);
        }
    }

    private void playEntityVideo(MomentsEntity entity) {
        // releasePlayer normally leaves mediaPlayer null, so each video gets a new player with all
        // four listeners attached.
        releasePlayer();
        if (mediaPlayer == null) {
            isPrepared = false;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
        }
        try {
            // 第二个资源为视频地址
            mediaPlayer.setDataSource(this, Uri.parse(entity.files.get(1).value));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous; playback starts only from preparedListener, and a
            // failed prepare reaches errorListener.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // On an IOException, only the spinner is hidden; the cover stays and no retry is made.
            if (currentHolder != null) {
                currentHolder.setLoadingVisibility(View.GONE);
            }
        }
    }

    /**
     * When prepared is reached while the activity is paused, nothing starts until onResume calls
     * this again. Any exception from start is swallowed, and the progress updates are then not
     * scheduled.
     */
    private void startPlayback() {
        if (!isPaused && isPrepared) {
            try {
                mediaPlayer.start();
                handler.post(progressUpdater);
            }catch (Exception e) {

            }
        }
    }

    /**
     * Listeners are removed before stopping, so stop, reset and release cannot call back into this
     * activity. stop throws IllegalStateException in states such as preparing; that error is
     * ignored so reset and release still run. isPrepared is not touched here; the next
     * playEntityVideo clears it.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            handler.removeCallbacks(progressUpdater);
            try {
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException ignore) {
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {

            }
        }
    }

    // 播放信息返回
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    //开始缓冲
                    if (currentHolder != null) {
                        currentHolder.setLoadingVisibility(View.VISIBLE);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    //缓冲结束
                    if (currentHolder != null) {
                        currentHolder.setLoadingVisibility(View.GONE);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    //视频开始渲染
                    if (currentHolder != null) {
                        currentHolder.setLoadingVisibility(View.GONE);
                        currentHolder.setCoverVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    // 资源准备
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A prepare that finishes after the activity is gone or the page has been released
            // only frees the player.
            if (isActivityGone() || currentHolder == null) {
                releasePlayer();
                return;
            }
            isPrepared = true;
            int frameWidth = mp.getVideoWidth();
            int frameHeight = mp.getVideoHeight();
            // 按容器大小等比缩放视频
            float scaleMultiple = Math.max((float)frameWidth / (float)currentHolder.videoContainer.getWidth(),
                    (float)frameHeight / (float)currentHolder.videoContainer.getHeight());
            int frameHeightScaled = (int)Math.ceil((float)frameHeight/scaleMultiple);
            int frameWidthScaled = (int)Math.ceil((float)frameWidth/scaleMultiple);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameWidthScaled, frameHeightScaled);
            layoutParams.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(layoutParams);
            // 开始播放
            startPlayback();
        }
    };

    // 播放完成
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A story with several moments advances to the next one, rebuilding the surface and
            // player the same way a right-side tap does.
            if (currentHolder != null && currentHolder.moments.size() > 1) {
                releasePlayer();
                currentHolder.switchMoment(true);
                if (currentHolder != null) {
                    currentHolder.setCoverVisibility(View.VISIBLE);
                    currentHolder.videoContainer.removeAllViews();
                }
                currentHolder.videoContainer.addView(surfaceView);
                currentHolder.setLoadingVisibility(View.VISIBLE);
                playEntityVideo(currentHolder.moment);
            } else {
                try {
                    // For single-moment pages, starting a completed player plays it again from the
                    // beginning, so the video loops.
                    mediaPlayer.start();
                }catch (Exception e) {

                }
            }
        }
    };

    // 返回错误处理
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // After an error, the page keeps its spinner and cover and nothing retries;
            // switchHolder ignores the holder that is already current.
            releasePlayer();
            return false;
        }
    };


    // 分享动态
    private void shareMoment(MomentsEntity mInfo) {
        if (mInfo != null) {
            if (shareHelper == null) {
                shareHelper = new ShareHelper();
                ShareDataEntity mainShare = new ShareDataEntity();
                mainShare.url = ApiUrls.getShareUrl(APP.getInstance().getCustDisplayId());
                shareHelper.init(this, mainShare);
            }
            String coverImgUrl = "";
            if (mInfo.files.size() > 0) {
                // The cover comes from the label of the first file; moments with no files share
                // with an empty image URL.
                coverImgUrl = mInfo.files.get(0).label;
            }
            APP.shareAction = "com.zendatec.sweetalk.SHARE_MOMENT_DETAIL_ACTION";
            ShareDataEntity shareContent = new ShareDataEntity();
            String title = mInfo.content;
            if(TextUtils.isEmpty(title))
            {
                shareContent.title = getResources().getString(R.string.share_title);
                shareContent.description = getResources().getString(R.string.share_desc);
            }else
            {
                if(title.length()>30)
                    shareContent.title = title.substring(0,30)+"...";
                else
                    shareContent.title = title;
                shareContent.description = "[Sweetalk]"+title;
            }
            shareContent.url = ApiUrls.getMomentShareUrl(APP.getInstance().getCustDisplayId(), mInfo.infoKey);
            if(!TextUtils.isEmpty(coverImgUrl))
                shareContent.imageUrl = ScreenUtils.addHttpPrefix(coverImgUrl);
            else
                shareContent.imageUrl = "";
            shareHelper.content = shareContent;
            shareHelper.isMoment = true;
            shareHelper.show();
        }
    }

    // 发送滑动返回广播
    private void sendScrollBroadcast() {
        // Sent from onPause, so the list screen is told which moment was last on screen and which
        // page number follows.
        if (currentHolder != null) {
            Intent intent = new Intent("com.zendatec.sweetalk.SCROLL_VIDEO_MOMENTS");
            intent.putExtra("info_key", currentHolder.moment.infoKey);
            intent.putExtra("page", page+1);
            sendBroadcast(intent);
        }
    }

    // 注册广播接收器
    private void registerMsgReceiver() {
        // The null check makes the repeated calls from onResume register only once; unregistering
        // happens only in onDestroy, so sharing results are still received while the activity is
        // in the background.
        if (msgReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zendatec.sweetalk.SHARE_MOMENT_DETAIL_ACTION");
            msgReceiver = new MsgReceiver();
            registerReceiver(msgReceiver, filter);
        }
    }

    // 分享故事
    private void shareStory(String type) {
        loadingView.setVisibility(View.VISIBLE);
        StoryShareRequest request = new StoryShareRequest(type);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(null, request).setMaxLength(0), new com.alvotor.callback.RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response, boolean success, String sError) {
                if (isActivityGone()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                StoryShareRequest.StoryShareResult ret = ((StoryShareRequest)response).getResult();
                if (ret != null && ret.code == ApiResponse.CODE_SUCCESS) {
                    if (ret.shareType == 3) {
                        ShareHelper.showSystemShare(MomentPlayVideoActivity.this);
                    } else {
                        //分享成功
                        APP.showToast(getString(R.string.share_success));
                    }
                }
            }

            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public void onFailure(boolean fromCache, String sError) {
                if (isActivityGone()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                APP.showToast(sError);
            }
        });
    }

    // 分享消息接收器
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zendatec.sweetalk.SHARE_MOMENT_DETAIL_ACTION")) {
                String sType = intent.getStringExtra("share_to");
                if (sType != null)
                    shareStory(sType);
            }
        }
    }

    private boolean isActivityGone() {
        // isDestroyed exists only from API 17, so older devices fall back to isFinishing.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
    }

    @Override
    protected void onPause() {
        // Set before anything else, so a prepare finishing while paused does not start playback.
        isPaused = true;
        super.onPause();
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                // Progress updates stop together with the player, so no updates are posted while
                // the activity is in the background.
                handler.removeCallbacks(progressUpdater);
                mediaPlayer.pause();
            }catch (Exception e) {

            }
        }
        sendScrollBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册广播接收器
        registerMsgReceiver();
        isPaused = false;
        // Playback only resumes for an existing, stopped player; startPlayback still requires it
        // to be prepared.
        if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
            startPlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Releasing the player here also removes the pending progress updates.
        APP.removeActivity(this);
        releasePlayer();
        com.alvotor.media.MediaHelper.setActive(this, false);
        if(msgReceiver!=null)
            unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishing first lets the custom back animation replace the default one.
        finish();
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
        super.onBackPressed();
    }
}

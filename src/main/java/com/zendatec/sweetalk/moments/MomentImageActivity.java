/*
 * Shows a horizontally paged, snap-to-one-item viewer of moments (images or videos) that arrive as
 * a sticky MomentsPage event, with a bottom bar for liking, replying and translating the moment on
 * screen. momentListEventBus takes the list and the start index. setupRecyclerView then builds the
 * pager after the next layout pass, and its scroll listener tracks the centered item as
 * currentMoment and loads more pages through loadMoments once the last item settles. The shared
 * video player from APP is paused, resumed and released around lifecycle and back actions, and
 * suppressResume skips one pause/resume pair while a menu sheet or the reply screen is open. On
 * destroy, and after each loaded page, the current index and page number are posted as a
 * direction-2 MomentsPage, which this activity itself ignores.
 */
package com.zendatec.sweetalk.moments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.callback.RequestCallback;
import app.chat.TranslateRequest;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import menu.MenuSheet;
import app.moments2.MomentPicRequest;
import app.popup.AnchoredPopupMenu;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;


import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.widget.MenuEntity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import userprofile.MomentsPage;
import userprofile.PacketType;

public class MomentImageActivity extends SlideActivity {

    /**
     * The same list reference is passed to MomentsAdapter2 when the pager is built, and each
     * accepted sticky event replaces it.
     */
    private ArrayList<MomentsEntity> moments = new ArrayList<>();
    private int currentIndex = 0;// 当前需要展示第几张
    private int totalCount = 0; // 所有图片的数量
    /**
     * Taken from the event's cursor and sent with every page request and every direction-2
     * MomentsPage post.
     */
    private String momentKey;
    /**
     * Page number for the next MomentPicRequest; seeded from the event's pageSize and incremented
     * after each non-empty page.
     */
    private int pageNumber = 1;
    /**
     * Set while a page request is in flight, so neither loadMoments nor the idle-scroll check
     * starts a second one; either callback clears it.
     */
    private boolean loading = false;
    /**
     * Cleared once a successful page comes back empty, which stops further scroll-triggered loads.
     */
    private boolean hasMore = true;
    /**
     * The moment whose text and like state the bottom bar shows; it changes when a different item
     * snaps to the center.
     */
    private MomentsEntity currentMoment;

    private ASWImageView rightImageView;
    private LinearLayout headerLayout;
    private LinearLayout bottomLayout;
    private RecyclerView recyclerView;
    /**
     * Null until the layout callback in setupRecyclerView runs, which is why onResume,
     * onConfigurationChanged, onDestroy and intEventBus check it first.
     */
    private MomentsAdapter2 adapter;
    /**
     * Both are created inside the global-layout callback and stay null until then;
     * recycleMaskImages returns early while layoutManager is null.
     */
    private ASWLinearLayoutManager layoutManager;
    private PagerSnapHelper snapHelper;

    // 底部信息
    private ASWImageView likeIconView;
    private View operationLayout; // 所有底部元素的容器
    private ASWTextView contentTextView, translateTextView;
    private View replyCountLayout, likeCountLayout;

    /**
     * True while the menu sheet or PopReplyActivity is opened from here, so the next onPause
     * leaves the shared player alone and the next onResume skips resumePlayback; onResume then
     * resets it.
     */
    private boolean suppressResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and up the fade transitions are registered once here; older versions apply
        // them in onBackAction via overridePendingTransition after finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }

        setContentView(R.layout.activity_moment_image);
        if (!initViews()) {
            return;
        }

        // Registering delivers the sticky MomentsPage to momentListEventBus right away, which
        // builds the pager; the guard matters because EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    
    public boolean useDefaultStyle() {
        return false;
    }

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.clearPending();
        }
        // Sticky events are cleared before unregistering so a later subscriber does not receive
        // this viewer's stale MomentsPage.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().unregister(this);

        // 回收所有的 mask image
        recycleMaskImages();

        if (currentMoment != null && moments != null && momentKey != null) {
            // indexOf gives the position of the item last on screen, or -1 if that object is no
            // longer in the list.
            int total = moments.indexOf(currentMoment);
            EventBus.getDefault().post(
                    new MomentsPage(2, momentKey, total, pageNumber, null)
            );
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped when suppressResume is set, so video keeps playing under the menu sheet or reply
        // screen.
        if (!suppressResume) {
            APP.getInstance().getVideoPlayer().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!suppressResume && adapter != null) {
            adapter.resumePlayback();
        }
        suppressResume = false;
    }

    @Override
    public void onBackAction() {
        // In landscape, back only rotates to portrait and stays; a back press in portrait is what
        // leaves.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (recyclerView != null) {
            // Scroll listeners are removed first so a late onScrolled cannot switch moments while
            // the player is being detached and released.
            recyclerView.clearOnScrollListeners();
        }
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        if (adapter != null) {
            adapter.clearPending();
        }
        finish();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void momentListEventBus(MomentsPage event) {
        if (event == null) {
            return;
        }
        // Direction 2 marks the position reports this activity posts itself, so they are skipped
        // here.
        if (event.direction == 2) {
            return;
        }

        moments = event.moments;

        // A missing or empty list leaves nothing to show, so the viewer closes at once.
        if (moments == null) {
            onBackAction();
            return;
        }
        totalCount = moments.size();
        if (totalCount == 0) {
            onBackAction();
            return;
        }

        // pageSize seeds pageNumber, cursor becomes momentKey, and total is the index to open at,
        // which must be a valid position in moments.
        pageNumber = event.pageSize;
        momentKey = event.cursor;
        currentIndex = event.total;
        currentMoment = moments.get(currentIndex);

        // The pager itself is built after the next layout pass, but the bottom bar is filled now
        // from currentMoment.
        setupRecyclerView();
        refreshCurrentMoment();

        // Opening at the last loaded item fetches the next page immediately: with 5 moments and
        // total 4, 4 >= 4 calls loadMoments.
        if (currentIndex >= moments.size() - 1) {
            loadMoments();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Without an adapter the player is relaid out directly, with height and width swapped for
        // landscape and in normal order for portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(adapter != null){
                adapter.onPlaybackChanged(true);
            }else {
                APP.getInstance().getVideoPlayer().relayoutVideo(APP.getInstance().getScreenHeight(), APP.getInstance().getScreenWidth());
            }

            // 隐藏底部信息
            if (operationLayout != null) {
                operationLayout.setVisibility(View.GONE);
            }

            // 横屏时隐藏右上角菜单按钮
            if (rightImageView != null) {
                rightImageView.setVisibility(View.GONE);
            }
        } else {
            if(adapter != null){
                adapter.onPlaybackChanged(false);
            }else {
                APP.getInstance().getVideoPlayer().relayoutVideo(APP.getInstance().getScreenWidth(), APP.getInstance().getScreenHeight());
            }

            // 显示底部信息
            if (operationLayout != null) {
                // Returning to portrait still honors isShowMenu, matching refreshMomentViews.
                operationLayout.setVisibility(currentMoment != null && currentMoment.isShowMenu == 0 ? View.GONE : View.VISIBLE);
            }

            // 显示右上角菜单按钮
            if (rightImageView != null) {
                rightImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packet) {
        if (packet == null) {
            return;
        }
        // Minor 59 is the same id passed to MenuSheet.show in onLongPressed; the adapter then
        // saves whatever URL it holds in pendingUrl.
        if (packet.minor == 59 && packet.major == 0) {
            if (adapter != null)
                adapter.saveMedia(adapter.pendingUrl);
        }
    }

    /**
     * Pushes the header below the status bar and the bottom bar above the navigation bar, using
     * 28dp and 48dp when the reported height is 0. It then wires the back and report buttons and
     * looks up the bottom-bar views, returning true in every path.
     */
    public boolean initViews() {
        headerLayout = findViewById(R.id.headerLL);
        bottomLayout = findViewById(R.id.bottomLL);
        // header layout 需要增加 margin top
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        headerParams.topMargin = ScreenUtils.getStatusBarHeightCompat(this);
        if(headerParams.topMargin == 0){
            headerParams.topMargin = ScreenUtils.dpToPx(28.0F);
        }
        headerLayout.setLayoutParams(headerParams);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomParams.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(this);
        if(bottomParams.bottomMargin == 0){
            bottomParams.bottomMargin = ScreenUtils.dpToPx(48.0F);
        }
        bottomLayout.setLayoutParams(bottomParams);

        recyclerView = findViewById(R.id.recyclerView);
        rightImageView = findViewById(R.id.rightImageView);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackAction();
            }
        });

        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMoment == null) {
                    return;
                }
                // The popup has one item, so index 0 is the only choice; the report screen
                // receives the moment's infoKey and module id "1".
                ArrayList<AnchoredPopupMenu.MenuItem> menu = new ArrayList<>();
                AnchoredPopupMenu.MenuItem ele = new AnchoredPopupMenu.MenuItem();
                ele.iconRes = R.drawable.ic_pop_report;
                ele.title = getString(R.string.report_dynamic);
                menu.add(ele);
                AnchoredPopupMenu.getInstance().create().showWithListener(MomentImageActivity.this, rightImageView, menu, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        if (index == 0) {
                            Intent intent = new Intent(MomentImageActivity.this, InfoReportActivity.class);
                            intent.putExtra("info_id", currentMoment.infoKey);
                            intent.putExtra("module_id", "1");
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        operationLayout = findViewById(R.id.operLL);
        contentTextView = findViewById(R.id.contentTV);
        translateTextView = findViewById(R.id.translateTV);

        likeCountLayout = findViewById(R.id.likeCountLL);
        likeIconView = findViewById(R.id.likeCountIV);
        replyCountLayout = findViewById(R.id.replyCountLL);

        return true;
    }


    public void setupRecyclerView() {
        // The layout manager, adapter and snap helper wait for the first global layout so the
        // RecyclerView has its size; the listener removes itself, so this runs once per call.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                layoutManager = new ASWLinearLayoutManager(MomentImageActivity.this, RecyclerView.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);

                adapter = new MomentsAdapter2(MomentImageActivity.this, moments, new MomentsAdapter2.MomentsListener() {
                    @Override
                    public void close() {
                    }

                    @Override
                    public void onSaveFinished() {
                        hideLoading();
                    }

                    @Override
                    public void onSaveStarted() {
                        showLoading(getString(R.string.loading));
                    }

                    @Override
                    public void onInitialized() {
                    }

                    @Override
                    public void onLongPressed() {
                        // Without storage permission the request or its explanation dialog appears
                        // instead of the menu, and the user long-presses again after granting.
                        if (!requestStoragePermission()) {
                            return;
                        }
                        suppressResume = true;
                        ArrayList<MenuEntity> menu = new ArrayList<>();
                        MenuEntity ele = new MenuEntity();
                        ele.textColor = ContextCompat.getColor(MomentImageActivity.this, R.color.TextColor);
                        ele.text = getString(R.string.save_to_phone);
                        menu.add(ele);
                        MenuSheet.show(MomentImageActivity.this, 59, menu);
                    }
                });

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Loads when scrolling stops with the last item visible: with 10 items and
                        // last visible position 9, 9 >= 10 - 1 passes, and the loading and hasMore
                        // flags block duplicate or pointless requests.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (loading ) {
                                return;
                            }
                            int position = layoutManager.findLastVisibleItemPosition();

                            int itemCount = layoutManager.getChildCount();
                            if (itemCount > 0 && hasMore  &&
                                    position >= layoutManager.getItemCount() - 1
                                    &&
                                    layoutManager.getItemCount() >= layoutManager.getChildCount()) {
                                loadMoments();
                            }
                        }
                    }

                    // 吸附居中的条目变化时，切换当前动态
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // The snap view is the item PagerSnapHelper would settle on; its tag is
                        // expected to be an image or video holder, and any other tag is ignored.
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView == null) {
                            return;
                        }
                        if (centerView.getTag() instanceof MomentsAdapter2.ImageViewHolder) {
                            MomentsAdapter2.ImageViewHolder holder = (MomentsAdapter2.ImageViewHolder) centerView.getTag();
                            // currentMoment switches only when releaseHolder returns true for the
                            // centered holder.
                            if (adapter.releaseHolder(holder)) {
                                currentMoment = holder.moment;
                                refreshCurrentMoment();
                            }
                        } else if (centerView.getTag() instanceof MomentsAdapter2.VideoViewHolder) {
                            MomentsAdapter2.VideoViewHolder holder = (MomentsAdapter2.VideoViewHolder) centerView.getTag();
                            if (adapter.releaseHolder(holder)) {
                                currentMoment = holder.moment;
                                refreshCurrentMoment();
                            }
                        }
                    }

                });

                snapHelper = new PagerSnapHelper();
                // attachToRecyclerView throws if an OnFlingListener is already set, so it is
                // cleared first, which matters when setupRecyclerView runs again for a later
                // event.
                recyclerView.setOnFlingListener(null);
                snapHelper.attachToRecyclerView(recyclerView);

                recyclerView.setAdapter(adapter);
                recyclerView.scrollToPosition(currentIndex);
            }
        });

        likeCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMoment == null) {
                    return;
                }
                // Moments with a positive momentId but no infoId accept neither likes nor replies
                // here. Liking is one-way: taps on an already liked moment do nothing.
                if (currentMoment.momentId > 0 && TextUtils.isEmpty(currentMoment.infoId)) {
                    return;
                }
                if (currentMoment.isLike == 0) {
                    likeMoment();
                }
            }
        });

        replyCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMoment == null) {
                    return;
                }
                if (currentMoment.momentId > 0 && TextUtils.isEmpty(currentMoment.infoId)) {
                    return;
                }
                // Playback is left untouched while PopReplyActivity covers this screen; the moment
                // goes as a parcelable inside a bundle under "data".
                suppressResume = true;
                Intent intent = new Intent(MomentImageActivity.this, PopReplyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", currentMoment);
                intent.putExtra("data", bundle);
                startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(0, 0);
                }
            }
        });

        translateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTranslation(currentMoment);
            }
        });
    }

    /**
     * 刷新当前动态的显示及点赞状态
     */
    public void refreshCurrentMoment() {
        // Fills the bottom bar, then the like icon: isLike 1 shows the liked icon and any other
        // value shows the plain one.
        if (currentMoment == null) {
            return;
        }

        // 刷新当前正在显示的动态
        refreshMomentViews();

        if (currentMoment.isLike == 1) {
            likeIconView.setImageResource(R.drawable.ic_video_like);
        } else {
            likeIconView.setImageResource(R.drawable.ic_like_white);
        }
    }

    /**
     * 刷新界面显示
     * <p>
     * 文字
     */
    private void refreshMomentViews() {
        if (currentMoment == null) {
            return;
        }

        // 文字
        if (TextUtils.isEmpty(currentMoment.content)) {
            currentMoment.content = "";
            translateTextView.setVisibility(View.GONE);
            contentTextView.setVisibility(View.GONE);
        } else {
            translateTextView.setVisibility(View.VISIBLE);
            contentTextView.setVisibility(View.VISIBLE);
        }
        // A stored translation in extraText takes precedence, so swiping back to a translated
        // moment keeps showing it.
        if (!TextUtils.isEmpty(currentMoment.extraText)) {
            contentTextView.setText(currentMoment.extraText);
        } else {
            contentTextView.setText(currentMoment.content);
        }
        // 菜单
        if (currentMoment.isShowMenu == 0 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            operationLayout.setVisibility(View.GONE);
        } else {
            operationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载更多
     */
    private void loadMoments() {
        if (loading) { // 加载中
            return;
        }
        loading = true;

        MomentPicRequest request = new MomentPicRequest(pageNumber, momentKey);
        RequestManager.getInstance().submitTarget(requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object object, ApiResponse response, boolean fromCache, String raw) {
                        // The callback receives the activity as object; if it was destroyed, the
                        // method returns early and leaves loading set.
                        if (object instanceof MomentImageActivity) {
                            MomentImageActivity request = (MomentImageActivity) object;
                            if (request.isActivityDestroyed())
                                return;
                            MomentPicRequest mRequest = (MomentPicRequest) response;
                            // A non-empty page is appended to the adapter and advances pageNumber,
                            // while an empty successful page ends paging. A non-success code
                            // changes neither, so the next idle scroll at the end retries.
                            if (mRequest != null && mRequest.code == ApiResponse.CODE_SUCCESS) {
                                if (mRequest.moments != null && mRequest.moments.size() > 0) {
                                    request.adapter.addMoments(mRequest.moments);
                                    request.pageNumber++;

                                    if (currentMoment != null) {
                                        int total = moments.indexOf(currentMoment);
                                        // Reports the current index and new page number in the
                                        // same direction-2 form that onDestroy sends.
                                        EventBus.getDefault().post(new MomentsPage(2, momentKey, total, pageNumber, null));
                                    }
                                } else {
                                    request.hasMore = false;
                                }
                            }
                            request.loading = false;
                        }
                    }

                    @Override
                    public void onProgress(Object object, long total, long current, String url) {
                    }

                    @Override
                    public void onFailure(Object object, boolean fromCache, String errorMsg, String url) {
                        if (object instanceof MomentImageActivity) {
                            MomentImageActivity request = (MomentImageActivity) object;
                            if (request.isActivityDestroyed())
                                return;
                            request.loading = false;
                        }
                    }
                });
    }

    /**
     * 翻译动态的文字
     */
    private void loadTranslation(final MomentsEntity moment) {
        // Empty content is not translated. The loading dialog appears only once a request is sent,
        // and both callbacks hide it unless the activity is gone.
        if (TextUtils.isEmpty(moment.content)) {
            return;
        }
        showLoading(getString(R.string.loading));
        String content = moment.content;
        // The target language is the app's current language from APP.
        TranslateRequest request = new TranslateRequest("", APP.getInstance().getLanguage(),
                content, "moment");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(MomentImageActivity.this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object object, ApiResponse response, boolean fromCache, String raw) {
                if (object instanceof MomentImageActivity) {
                    MomentImageActivity request = (MomentImageActivity) object;
                    if (request == null || request.isActivityDestroyed()) {
                        return;
                    }
                    TranslateRequest translated = (TranslateRequest) response;
                    request.hideLoading();
                    if (translated != null && translated.code == ApiResponse.CODE_SUCCESS) {
                        if (!TextUtils.isEmpty(translated.content)) {
                            // The translation is stored on the moment even if the user has swiped
                            // away, but the text view updates only if this moment is still
                            // current.
                            moment.extraText = translated.content;
                            if (moment == request.currentMoment) {
                                request.contentTextView.setText(translated.content);
                            }
                        }
                    }

                }
            }

            @Override
            public void onProgress(Object object, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object object, boolean fromCache, String errorMsg, String url) {
                if (object instanceof MomentImageActivity) {
                    MomentImageActivity request = (MomentImageActivity) object;
                    if (request == null || request.isActivityDestroyed()) {
                        return;
                    }
                    request.hideLoading();
                }
            }


        });
    }

    private boolean requestStoragePermission() {
        // Storage permission is checked only below API 33; from there on the method returns true
        // without asking.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The first time, an explanation dialog comes first, and only its second button
                // (index 1) records the request and asks the system. False is returned either way,
                // so the caller stops.
                if (!APP.setCurrentActivity.isRequestStoragePermission()) { // 第一次申请权限，先弹个解释窗口
                    String msg = getString(R.string.apply_storage_permission_content);
                    String title = getString(R.string.apply_storage_permission);
                    DialogBuilder.getInstance().show(this, title, msg, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int index) {
                            // 解释完了，标记为已经申请过
                            if (index == 1) {
                                APP.setCurrentActivity.setRequestStoragePermission(true);
                                ActivityCompat.requestPermissions(MomentImageActivity.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        }
                                        , ScreenUtils.CODE_1000);
                            }
                        }
                    });
                    return false;
                }

                // Later attempts ask the system directly, again returning false until the user
                // long-presses once more.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }
                        , ScreenUtils.CODE_1000);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty or short result array, as happens when a request is interrupted, goes straight
        // to the settings dialog whatever the request code.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionSettingsDialog();
            return;
        }
        // For the storage request, any single denial leads to the settings dialog; when everything
        // is granted nothing is shown, and the user repeats the long press.
        if (requestCode == ScreenUtils.CODE_1000) {
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionSettingsDialog();
                    return;
                }
            }
        }
    }

    /**
     * 跳转到权限配置页
     */
    private void showPermissionSettingsDialog() {
        // No dialog once the activity is being destroyed; button index 1 opens this app's details
        // page in system settings.
        if (isActivityDestroyed()) {
            return;
        }

        String content = getString(R.string.apply_storage_permission_content);
        DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int index) {
                if (index == 1) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 回收当前屏幕上显示的 mask image
     */
    private void recycleMaskImages() {
        // layoutManager is set only once the pager is built, so nothing is released if the
        // activity closes before its first layout.
        if (layoutManager == null) {
            return;
        }

        // Only children currently attached to the layout manager are visited, and only image
        // holders have their photoView released.
        int count = layoutManager.getChildCount();
        for (int i = 0; i < count; i++) {
            View item = layoutManager.getChildAt(i);
            if (item == null) {
                continue;
            }
            if (item.getTag() instanceof MomentsAdapter2.ImageViewHolder) {
                MomentsAdapter2.ImageViewHolder holder = (MomentsAdapter2.ImageViewHolder) item.getTag();
                if (holder != null && holder.photoView != null) {
                    holder.photoView.release();
                }
            }
        }
    }

    public void likeMoment() {
        if (currentMoment == null) {
            return;
        }

        // The like is applied locally first and never rolled back; the icon changes before the
        // message is sent.
        currentMoment.isLike = 1;
        likeIconView.setImageResource(R.drawable.ic_video_like);

        String iconUrl = "";
        // Category 2 or 4 moments send the first file's label as the icon URL when files exist;
        // other categories send an empty string.
        if (currentMoment.categoryId == 2 || currentMoment.categoryId == 4) {
            if (currentMoment.files.size() > 0) {
                iconUrl = currentMoment.files.get(0).label;
            }
        }
        // custId is converted with toIntOrZero, so an id that is not a number is sent as 0.
        APP.getInstance().sendLikeMessage(TextUtil.toIntOrZero(currentMoment.custId), currentMoment.custName, "[心]",
                currentMoment.infoKey, currentMoment.content, iconUrl, currentMoment.categoryId);
        // The feed shows the like too.
        EventBus.getDefault().post(new userprofile.MomentsRecord(userprofile.MomentsRecord.KIND_UPDATED, currentMoment));
    }


}

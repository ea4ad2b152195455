/*
 * A RecyclerView adapter that shows one full-screen page per StoryInfo, where each page plays that
 * story's moments one after another in a lazily created DualVideoPlayer. Binding a holder rebuilds
 * its progress bars and calls refreshProgress, which fills the text, avatar and flag and then
 * starts playback of the current moment. Player callbacks update the bar for that moment and, on
 * completion, either advance with playNext or report onEndReached. The holders share adapter
 * state: a screen size measured once from the first laid-out player container, the current
 * orientation, the pendingReply flag that loops the current moment while a reply screen is open,
 * and the one-shot firstBind flag. Like, reply, translate and report actions either start
 * activities or send requests, and they report back through the optional VideoActionListener.
 */
package app.valrara;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.RequestCallback;
import app.chat.TranslateRequest;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import org.greenrobot.eventbus.EventBus;
import app.popup.AnchoredPopupMenu;
import toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.TextUtil;
import app.video.DualVideoPlayer;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.PopReplyActivity;
import com.zendatec.sweetalk.moments.StoryInfo;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.views.NumberProgressBar;

import java.util.ArrayList;

import userprofile.MomentsRecord;

/**
 * Pages of videos. Each item is a StoryInfo whose moments play one after another in the same
 * holder, with one progress bar per moment.
 */
public class VideoPlayAdapter extends RecyclerView.Adapter {

    public Activity activity;
    public ArrayList<StoryInfo> videos;
    public LayoutInflater inflater;
    /**
     * Values returned by getItemViewType; onCreateViewHolder ignores the view type and inflates
     * the same layout for both.
     */
    public final int TYPE_SINGLE = 0;
    public final int TYPE_MULTI = 1;

    /**
     * Starts from the activity's configuration and is overwritten by setLayoutMode;
     * updateScaleType and the one-time layout measurement read it to decide which container side
     * counts as height.
     */
    public int orientation;

    /**
     * Start as the app's preferred size and are replaced once by the measured player container
     * size, swapped in landscape so that they always keep their portrait meaning.
     */
    public int screenHeight, screenWidth;
    /**
     * Cleared by the first bind, so onFirstBind fires at most once per adapter instance.
     */
    public boolean firstBind = true;
    public boolean fullScreen = false;
    /**
     * Set by the first global-layout pass of any holder's player container; holders created
     * afterwards skip registering a listener at all.
     */
    public boolean layoutReady = false;

    /**
     * Set when the reply screen is opened; while true, a finished moment restarts instead of
     * advancing or ending the story.
     */
    public boolean pendingReply = false;

    public void resetPendingReply() {
        pendingReply = false;
    }

    /**
     * Every created holder is appended here and kept until releaseHolders, so players can be freed
     * even for holders RecyclerView has detached.
     */
    public ArrayList<RecyclerView.ViewHolder> holders = new ArrayList();

    /**
     * May be null; every call site checks before invoking it.
     */
    public VideoActionListener listener;

    public VideoPlayAdapter(Activity activity, ArrayList<StoryInfo> arrayList) {
        screenWidth = APP.getInstance().getPreferredWidth();
        screenHeight = APP.getInstance().getPreferredHeight();

        this.activity = activity;
        this.videos = arrayList;
        inflater = LayoutInflater.from(activity);
        orientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * A null entity is ignored; otherwise the entity is wrapped as an updated record and posted on
     * the default EventBus.
     */
    public final void postUpdateEvent(MomentsEntity entity) {
        if (null == entity)
            return;

        // 点赞后发送更新事件
        MomentsRecord momentsRecord = new MomentsRecord(MomentsRecord.KIND_UPDATED, entity);
        EventBus.getDefault().post(momentsRecord);
    }

    /**
     * Callbacks from holders: the end of a story's last moment, a close request, the first bind,
     * the start and end of a translation request, opening the reply screen, and a switch to the
     * next moment.
     */
    public interface VideoActionListener {
        void onEndReached(VideoViewHolder holder);

        void close();

        void onFirstBind(RecyclerView.ViewHolder holder);

        void onRequestStarted();

        void onRequestFinished();

        void onReplyStarted();

        void onVideoAdvanced(RecyclerView.ViewHolder holder);
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * The type comes from the categoryId of the story's first moment, so each story must have at
     * least one moment; category 4 maps to TYPE_SINGLE, and anything else maps to TYPE_MULTI.
     */
    @Override
    public int getItemViewType(int position) {
        int category = getVideo(position).moments.get(0).categoryId;
        if (category == 4) {
            return TYPE_SINGLE;
        } else {
            return TYPE_MULTI;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only VideoViewHolder instances are bound; other holder types are left untouched.
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            StoryInfo videoEntity = videos.get(position);
            videoViewHolder.bind(videoEntity);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view's tag holds its holder, so code that only has the item View can get back to the
        // holder.
        View view = inflater.inflate(R.layout.adapter_vedio_play_item_view, parent, false);
        VideoViewHolder videoViewHolder = new VideoViewHolder(view);
        view.setTag(videoViewHolder);
        holders.add(videoViewHolder);
        return videoViewHolder;
    }

    public void appendVideos(ArrayList<StoryInfo> arrayList) {
        // The old size is read before adding so the inserted range starts at the old end, e.g. 5
        // stories plus 3 new ones notifies a range starting at 5 with count 3.
        int len = videos.size();
        videos.addAll(arrayList);
        notifyItemRangeInserted(len, arrayList.size());
    }

    public void clearVideos() {
        videos.clear();
        notifyDataSetChanged();
    }

    /**
     * Releases the loading indicator, thumbnail, container views and player of every recorded
     * holder, then forgets all of them; it does not touch the videos list.
     */
    public void releaseHolders() {
        for (RecyclerView.ViewHolder holder : holders) {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                videoViewHolder.release();
            }
        }

        holders.clear();
    }

    /**
     * Plays one StoryInfo. currentEntity is the moment on screen and must belong to
     * videoEntity.moments, since indexes and bars are looked up from it.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout headerLayout;
        public View operLayout;
        public LinearLayout bottomLayout;
        public View playIcon;
        public MaskImageView loadingImage;

        public MaskImageView avatarImage;
        public ASWTextView nameText;
        public ASWImageView rightImage;
        /**
         * The single bar is used when a story has one moment; progressContainer holds one bar per
         * moment when it has more.
         */
        public NumberProgressBar progressBar;
        public LinearLayout progressContainer;

        public ASWTextView contentText;
        public ASWTextView translateText;

        public MaskImageView thumbImage;
        public DualVideoPlayer player;

        public MaskImageView countryImage;
        public LinearLayout playerContainer;
        public ASWTextView authorText;
        public ASWImageView backImage;

        public MaskImageView likeIcon;
        public ASWTextView likeCountText;
        public MaskImageView replyIcon;
        public ASWTextView replyCountText;

        public MomentsEntity currentEntity;
        public StoryInfo videoEntity;

        /**
         * Handler() with no looper binds to the thread that creates the holder; it only posts and
         * cancels the delayed showControlsTask.
         */
        public Handler handler = new Handler();
        /**
         * Bridges player events to the holder: progress drives updateProgress, buffering start
         * shows the loading indicator, and buffering end or first render hides it.
         */
        public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
            @Override
            public void onProgress(int total, int remain) {
                updateProgress(total, remain);
            }

            @Override
            public void onCompletion() {
                // With a reply pending, the same moment restarts. Otherwise the index of
                // currentEntity decides: with 3 moments, index 2 is last and triggers
                // onEndReached, while index 0 or 1 moves on through playNext.
                if (!isPendingReply(getAdapter())) {
                    if (videoEntity.moments.indexOf(currentEntity) == videoEntity.moments.size() - 1) {
                        if (getListener(getAdapter()) != null) {
                            getListener(getAdapter()).onEndReached(VideoViewHolder.this);
                        }
                    } else {
                        playNext();
                    }
                } else {
                    getPlayer().restart();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onBufferingStart() {
                setControlsVisibility(View.VISIBLE);
            }

            @Override
            public void onBufferingEnd() {
                setControlsVisibility(View.GONE);
            }

            @Override
            public void onRenderStart() {
                setControlsVisibility(View.GONE);
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }
        };


        public VideoViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.headerLL);

            // The header is pushed below the status bar, using 28dp when the reported height is 0.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            params.topMargin = ScreenUtils.getStatusBarHeightCompat(getActivity(getAdapter()));
            if (params.topMargin == 0) {
                params.topMargin = ScreenUtils.dpToPx(28);
            }
            headerLayout.setLayoutParams(params);

            operLayout = itemView.findViewById(R.id.operLL);

            playIcon = itemView.findViewById(R.id.playIV);
            bottomLayout = itemView.findViewById(R.id.bottomLL);

            // The bottom bar is lifted above the navigation bar, using 48dp when the reported
            // height is 0.
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            params2.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(getActivity(getAdapter()));
            if (params2.bottomMargin == 0) {
                params2.bottomMargin = ScreenUtils.dpToPx(48);
            }
            bottomLayout.setLayoutParams(params2);

            authorText = itemView.findViewById(R.id.authTV);
            translateText = itemView.findViewById(R.id.transTV);
            progressContainer = itemView.findViewById(R.id.progressContentLL);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            progressBar.setUnreachedBarColor(ContextCompat.getColor(getActivity(getAdapter()), R.color.ProgressBackgroundColor));

            progressBar.setReachedBarColor(ContextCompat.getColor(getActivity(getAdapter()), R.color.WhiteColor));
            contentText = itemView.findViewById(R.id.contentTV);

            playerContainer = itemView.findViewById(R.id.playerContentLL);
            // Only holders created before the first measurement register; once layoutReady is
            // true, later holders rely on the stored size.
            if (!layoutReady) {
                playerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so each registration runs at most
                        // once.
                        playerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Several holders can register before any layout completes, so this second
                        // check lets only the first callback store the size.
                        if (!layoutReady) {
                            layoutReady = true;
                            // In landscape the container's width is stored as height and its
                            // height as width, which keeps screenWidth and screenHeight in
                            // portrait terms.
                            if (getOrientation(getAdapter()) == Configuration.ORIENTATION_PORTRAIT) {
                                setScreenHeight(getAdapter(), playerContainer.getHeight());
                                setScreenWidth(getAdapter(), playerContainer.getWidth());
                            } else {
                                setScreenHeight(getAdapter(), playerContainer.getWidth());
                                setScreenWidth(getAdapter(), playerContainer.getHeight());
                            }
                        }
                    }
                });
            }
            loadingImage = itemView.findViewById(R.id.loadingIV);
            loadingImage.timeoutEnabled = true;
            likeCountText = itemView.findViewById(R.id.likeCountTV);
            replyCountText = itemView.findViewById(R.id.replyCountTV);
            replyIcon = itemView.findViewById(R.id.replyIV);
            likeIcon = itemView.findViewById(R.id.likeIV);
            avatarImage = itemView.findViewById(R.id.avatarIV);
            thumbImage = itemView.findViewById(R.id.videoThumbIV);
            thumbImage.recycleOld = true;
            countryImage = itemView.findViewById(R.id.countryIV);
            nameText = itemView.findViewById(R.id.nameTV);
            rightImage = itemView.findViewById(R.id.rightImageView);
            backImage = itemView.findViewById(R.id.backImageView);

            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The 1 reaches TextRequestBuilder.setMaxLength; the retry inside translate
                    // passes 0 instead.
                    translate(currentEntity, 1);
                }
            });

            likeCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A like is applied locally right away: isLike becomes 1, an update event is
                    // posted, the icon is refreshed and a like message is sent. There is no
                    // request here to undo a like, and tapping an already liked moment does
                    // nothing.
                    MomentsEntity moment = currentEntity;
                    if (moment.isLike == 0) {
                        moment.isLike = 1;
                        callPostUpdateEvent(getAdapter(), moment);
                        updateLikeState();

                        callShareMoment(getAdapter(), currentEntity);
                    }
                }
            });

            likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon forwards to the count text so both share one handler.
                    likeCountText.performClick();
                }
            });

            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener(getAdapter()) != null) {
                        getListener(getAdapter()).close();
                    }
                }
            });

            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a current moment there is nothing to open, so the tap is ignored.
                    if (null == currentEntity) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(getAdapter()), UserDetail2Activity.class);
                    intent.putExtra("cust_id", currentEntity.custId);
                    intent.putExtra("cust_name", currentEntity.custName);
                    getActivity(getAdapter()).startActivity(intent);
                }
            });

            replyCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told before pendingReply is set and the reply activity
                    // starts, so it can react while the page is still in front.
                    if (getListener(getAdapter()) != null) {
                        getListener(getAdapter()).onReplyStarted();
                    }

                    // Once set, the current moment loops until resetPendingReply or
                    // setPendingReply clears the flag.
                    pendingReply = true;
                    Intent intent = new Intent(getActivity(getAdapter()), PopReplyActivity.class);
                    Bundle args = new Bundle();
                    // The moment is parcelled into a Bundle under "data", and that Bundle is
                    // itself put under the "data" extra, so the receiver must unwrap two levels.
                    args.putParcelable("data", currentEntity);
                    intent.putExtra("data", args);
                    getActivity(getAdapter()).startActivity(intent);
                    // Below API 34 the open transition is suppressed with
                    // overridePendingTransition(0, 0); newer releases skip that call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        getActivity(getAdapter()).overridePendingTransition(0, 0);
                    }
                }
            });

            replyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replyCountText.performClick();
                }
            });

            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAdapter().showReportMenu(view, currentEntity, 0);
                }
            });
        }

        /**
         * Static accessors used from code that holds only a holder reference.
         */
        public static ASWTextView getReplyCountText(VideoViewHolder videoViewHolder) {
            return videoViewHolder.replyCountText;
        }

        public static void refreshTranslateText(VideoViewHolder videoViewHolder) {
            videoViewHolder.updateTranslateText();
        }

        public static ASWTextView getLikeCountText(VideoViewHolder videoViewHolder) {
            return videoViewHolder.likeCountText;
        }

        /**
         * Makes the loading image visible and starts its timeout.
         */
        private void showLoading() {
            if (null != loadingImage) {
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startTimeout();
            }
        }

        private void hideLoading() {
            // The delayed show task is cancelled first, so a pending showControlsTask cannot bring
            // the indicator back after it was hidden.
            handler.removeCallbacks(showControlsTask);
            if (null != loadingImage) {
                loadingImage.setVisibility(View.GONE);
                loadingImage.onReset();
            }
        }

        /**
         * Fills the bar at the current moment's index with remain / total, e.g. total 10000 and
         * remain 2500 give 0.25. Float division by a total of 0 yields Infinity or NaN instead of
         * throwing.
         */
        public void updateProgress(int total, int remain) {
            int index = videoEntity.moments.indexOf(currentEntity);
            // A single-moment story still has one bar in the hidden container at index 0, so that
            // lookup still finds a child.
            NumberProgressBar progressBar = (NumberProgressBar) progressContainer.getChildAt(index);
            float ratio = 1.0F * remain / total;
            progressBar.setProgress(ratio);
            // The single bar mirrors the same ratio only while it is the visible one.
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                this.progressBar.setProgress(ratio);
            }
        }

        /**
         * Resets to the first moment, then rebuilds the bars; refreshProgress fills the content
         * and starts playback, so binding also starts the video.
         */
        public void bind(StoryInfo videoEntity) {
            this.videoEntity = videoEntity;
            currentEntity = videoEntity.moments.get(0);
            playIcon.setVisibility(View.GONE);

            buildProgressBars();
            refreshProgress();

            if (firstBind) {
                firstBind = false;
                if (getListener(getAdapter()) != null) {
                    getListener(getAdapter()).onFirstBind(this);
                }
            }
        }

        public void startPlayback() {
            MomentsEntity moment = currentEntity;
            // A moment needs at least two files: label 0 is the image used for the thumbnail and
            // scale, and label 1 is the video. Moments with fewer files load and play nothing.
            if (null != moment && moment.files.size() > 1) {
                if (screenWidth > 0 && screenHeight > 0) {
                    updateScaleType(screenWidth, screenHeight);
                }

                // The thumbnail URL comes from toThumbnailUrl and may be null when the label does
                // not match its pattern.
                thumbImage.loadUrlIgnoringKey(moment.files.get(0).label, toThumbnailUrl(moment.files.get(0).label));

                // The loading indicator appears only if nothing hides it within 3000 ms; buffering
                // end or first render cancel it through hideLoading.
                handler.postDelayed(showControlsTask, 3000);

                // The listener is attached before playback begins so the first events reach this
                // holder.
                getPlayer().setListener(playerListener);
                getPlayer().playInternal(moment.files.get(1).label, 0L, playerContainer, 3, false, false)
                        .setMuted(false);
            }
        }

        public Runnable showControlsTask = new Runnable() {
            @Override
            public void run() {
                setControlsVisibility(View.VISIBLE);
            }
        };

        public void release() {
            // hideLoading also cancels the delayed show task. The listener is detached before the
            // player is released, so no late callback reaches the holder.
            hideLoading();
            if (null != thumbImage) {
                thumbImage.release();
            }

            if (null != playerContainer) {
                playerContainer.removeAllViews();
            }

            if (null != player) {
                player.setListener(null);
                player.release();
            }
        }

        public void setPlayIconVisible(boolean visible) {
            // Shows or hides the play icon.
            if (visible) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }

        public boolean isPlayIconVisible() {
            return playIcon.getVisibility() == View.VISIBLE;
        }

        public DualVideoPlayer getPlayer() {
            // Created on first use and reused for every moment this holder plays.
            if (null == this.player) {
                this.player = new DualVideoPlayer(getActivity(getAdapter()));
            }
            return this.player;
        }

        public final void updateTranslateText() {
            // Without a translation, the original content is shown with the view-translation
            // label. With a translation, the translated text is shown with the original-text
            // label. Both views hide when the text to show is empty.
            if (TextUtils.isEmpty(currentEntity.extraText)) {
                if (TextUtils.isEmpty(currentEntity.content)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                    contentText.setText(currentEntity.content);
                }
                translateText.setText(R.string.view_translation);
            } else {
                contentText.setText(currentEntity.extraText);
                if (TextUtils.isEmpty(currentEntity.extraText)) {
                    contentText.setVisibility(View.GONE);
                    translateText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    translateText.setVisibility(View.VISIBLE);
                    contentText.setText(currentEntity.extraText);
                }
                translateText.setText(R.string.original_text);
            }
        }

        /**
         * Refreshes like state, text, avatar, flag and name for currentEntity, then ends by
         * calling startPlayback, so every refresh restarts playback of that moment.
         */
        public final void refreshContent() {
            updateLikeState();
            updateTranslateText();

            avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(currentEntity.custId), ApiUrls.getIconSize(), ApiUrls.getIconSize(), true);

            // The flag is hidden when countryId is empty or "0".
            if (TextUtils.isEmpty(currentEntity.countryId) || currentEntity.countryId.equalsIgnoreCase("0")) {
                countryImage.setVisibility(View.GONE);
            } else {
                countryImage.setVisibility(View.VISIBLE);
                countryImage.loadUrlSimple(ApiUrls.getFlagUrl("" + currentEntity.countryId));
            }

            nameText.setText(currentEntity.custName);

            startPlayback();
        }

        public void buildProgressBars() {
            // Old bars are removed first because the moment count can differ between stories bound
            // to the same holder.
            progressContainer.removeAllViews();
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(0);
            }

            int videoCount = videoEntity.moments.size();
            if (videoCount > 1) {
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Each bar is as wide as an equal share of the app screen width minus one 2dp gap per
            // bar and one extra gap. For example, if 2dp is 6px on a 1080px screen with 3 moments,
            // (1080 - 6 * 4) / 3 gives 352. With zero moments the integer division throws
            // ArithmeticException.
            int width = (APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(2) * (videoCount + 1)) / videoCount;
            int height = ScreenUtils.dpToPx(2);
            for (int i = 0; i < videoCount; i++) {
                NumberProgressBar progressBar = new NumberProgressBar(getActivity(getAdapter()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.leftMargin = ScreenUtils.dpToPx(2);
                progressBar.setLayoutParams(params);

                progressBar.setUnreachedBarColor(ContextCompat.getColor(getActivity(getAdapter()), R.color.ProgressBackgroundColor));
                progressBar.setReachedBarColor(ContextCompat.getColor(getActivity(getAdapter()), R.color.WhiteColor));

                progressBar.setTextPreview(false);
                progressBar.setReachedBarHeight(ScreenUtils.dpToPx(2));
                progressBar.setUnreachedBarHeight(ScreenUtils.dpToPx(2));

                progressContainer.addView(progressBar);
            }
        }

        /**
         * Full screen stores landscape in the adapter, hides the bottom bar, menu and thumbnail,
         * and swaps the width and height passed to updateScaleType because the stored sizes are in
         * portrait terms. The player gets the stored orientation at the end.
         */
        public void setLayoutMode(boolean fullScreen) {
            if (fullScreen) {
                setOrientation(getAdapter(), Configuration.ORIENTATION_LANDSCAPE);
                backImage.setImageResource(R.drawable.ic_back_white);
                bottomLayout.setVisibility(View.GONE);
                rightImage.setVisibility(View.GONE);
                thumbImage.setVisibility(View.GONE);

                if (screenWidth > 0 && screenHeight > 0) {
                    updateScaleType(screenHeight, screenWidth);
                }
            } else {
                setOrientation(getAdapter(), Configuration.ORIENTATION_PORTRAIT);
                bottomLayout.setVisibility(View.VISIBLE);
                thumbImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                backImage.setImageResource(R.drawable.ic_camera_cancel);

                if (screenWidth > 0 && screenHeight > 0) {
                    updateScaleType(screenWidth, screenHeight);
                }
            }

            getPlayer().applyDisplayMode(getOrientation(getAdapter()), 0);
        }

        /**
         * Only View.VISIBLE shows the loading indicator; any other value hides it.
         */
        public void setControlsVisibility(int visibility) {
            if (visibility == View.VISIBLE) {
                showLoading();
            } else {
                hideLoading();
            }
        }

        public void pausePlayer() {
            setControlsVisibility(View.GONE);
            // A holder whose player was never created is not given one just to pause it.
            if (null != player) {
                player.pause();
            }
        }

        public void play() {
            // Resumes only when not already playing, and hides the play icon either way.
            if (!getPlayer().isPlaying()) {
                getPlayer().resume();
            }
            setPlayIconVisible(false);
        }

        /**
         * Refreshes content and playback first, then fills the bars before the current index and
         * empties the rest. For example, at index 2 of 4, bars 0 and 1 are full while bars 2 and 3
         * are empty.
         */
        public void refreshProgress() {
            refreshContent();
            int index = videoEntity.moments.indexOf(currentEntity);
            for (int i = 0; i < progressContainer.getChildCount(); i++) {
                NumberProgressBar progressBar = (NumberProgressBar) progressContainer.getChildAt(i);
                if (null != progressBar) {
                    if (index > i) {
                        progressBar.setProgress(1.0f);
                    } else {
                        progressBar.setProgress(0.0f);
                    }
                }
            }
        }

        public void playNext() {
            // Does nothing on the last moment. Otherwise it pauses, switches currentEntity,
            // refreshes so the next moment starts playing, and then tells the listener.
            int index = videoEntity.moments.indexOf(currentEntity);
            if (index == videoEntity.moments.size() - 1) {
                return;
            }

            pausePlayer();

            currentEntity = videoEntity.moments.get(index + 1);
            refreshProgress();

            if (getListener(getAdapter()) != null) {
                getListener(getAdapter()).onVideoAdvanced(this);
            }
        }

        public void resetProgress() {
            // Seeks only an existing player, then sets the current bar to 0 because 0 / 100 is 0.
            if (null != player) {
                getPlayer().seekToStart();
            }
            updateProgress(100, 0);
        }

        public void updateScaleType(int width, int height) {
            // The size starts as {0, 0}, which makes every check below fail and leaves the
            // thumbnail at FIT_CENTER.
            int[] size = new int[2];
            if (currentEntity.files != null && currentEntity.files.size() > 0) {
                size = ScreenUtils.getImageSize(currentEntity.files.get(0).label);
            }

            // The margin is the height left after scaling the stored screen width by the image's
            // ratio; portrait also adds the status bar to the allowance. For example, in portrait
            // with 1080x2340 and size {720, 1280}, the margin is 2340 - 1080 * 1280 / 720 = 420.
            // With an allowance of 216, twice that is 432, so 420 < 432 selects CENTER_CROP.
            if (size[1] > 0 && size[0] > 0 && width > 0 && height > 0) {
                // 剩余空白小于导航栏高度的两倍时裁剪铺满
                int margin;
                int navigationBarHeight = ScreenUtils.getNavigationBarHeightCompat(getActivity(getAdapter()));
                if (getOrientation(getAdapter()) == Configuration.ORIENTATION_LANDSCAPE) {
                    margin = screenHeight - screenWidth * size[0] / size[1];
                } else {
                    margin = screenHeight - screenWidth * size[1] / size[0];
                    navigationBarHeight += ScreenUtils.getStatusBarHeightCompat(getActivity(getAdapter()));
                }

                // Cropping is considered only when the image and the given width and height are
                // both wide or both tall; a mismatch always fits the whole image.
                if ((size[0] > size[1] && width > height) || (size[0] <= size[1] && width <= height)) {
                    if (margin < 0 || margin < navigationBarHeight * 2) {
                        thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        thumbImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                } else {
                    thumbImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                thumbImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        /**
         * Removes the player's views from the container, then pauses and hides the loading
         * indicator.
         */
        public void recycle() {
            playerContainer.removeAllViews();
            pausePlayer();
        }

        public void translate(MomentsEntity moment, int fromCategory) {
            // With no original text there is nothing to translate.
            if (TextUtils.isEmpty(moment.content)) {
                return;
            }

            // When a translation is already shown, the tap clears it and shows the original again
            // without sending a request.
            if (!TextUtils.isEmpty(moment.extraText)) {
                moment.extraText = "";
                updateTranslateText();
                return;
            }

            if (getListener(getAdapter()) != null) {
                getListener(getAdapter()).onRequestStarted();
            }

            String text = moment.content;
            final TranslateRequest request = new TranslateRequest("", APP.getInstance().getLanguage(), text, "moment");
            // The holder itself is the request tag, and onSuccess uses that tag to refresh the
            // text.
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(fromCategory), new RequestCallback() {
                @Override
                public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                    if (tag instanceof VideoViewHolder) {
                        VideoViewHolder holder = (VideoViewHolder) tag;
                        if (getActivity(getAdapter()) == null) {
                            return;
                        }

                        TranslateRequest translateRequest = (TranslateRequest) response;
                        if (translateRequest == null || translateRequest.code != ApiResponse.CODE_SUCCESS || TextUtils.isEmpty(translateRequest.content)) {
                            // On a failed or empty result with fromCache true, the request is sent
                            // again with 0 in place of fromCategory, and onRequestStarted fires
                            // again. onRequestFinished is reported only on success or when the
                            // failure arrives with fromCache false.
                            if (fromCache) {
                                holder.translate(moment, 0);
                            } else {
                                if (getListener(getAdapter()) != null) {
                                    getListener(getAdapter()).onRequestFinished();
                                }
                            }
                        } else {
                            if (getListener(getAdapter()) != null) {
                                getListener(getAdapter()).onRequestFinished();
                            }
                            // The translation is stored on the moment that was requested. If the
                            // holder has moved to another moment by then, the refresh shows that
                            // current moment's text instead.
                            moment.extraText = translateRequest.content;
                            refreshTranslateText(holder);
                        }
                    }
                }

                @Override
                public void onProgress(Object tag, long total, long current, String url) {
                }

                @Override
                public void onFailure(Object tag, boolean fromCache, String message, String extra) {
                    // When the activity is gone, the callback returns before onRequestFinished is
                    // sent.
                    if (getActivity(getAdapter()) == null) {
                        return;
                    }

                    if (getListener(getAdapter()) != null) {
                        getListener(getAdapter()).onRequestFinished();
                    }

                    // The message is shown as a toast only when fromCache is false; onRequestFinished
                    // is sent either way.
                    if (!fromCache) {
                        ToastUtils.show(getActivity(getAdapter()), message);
                    }
                }
            });
        }

        public void updateLikeState() {
            // Sets the like icon from isLike, shows the author badge for any non-zero isAuth, and
            // hides the action column when isShowMenu is 0.
            MomentsEntity moment = currentEntity;
            if (moment == null) {
                return;
            }

            if (moment.isLike == 1) {
                likeIcon.setImageResource(R.drawable.ic_video_like);
            } else {
                likeIcon.setImageResource(R.drawable.ic_like_white);
            }

            if (moment.isAuth != 0) {
                authorText.setVisibility(View.VISIBLE);
            } else {
                authorText.setVisibility(View.GONE);
            }

            if (moment.isShowMenu == 0) {
                operLayout.setVisibility(View.GONE);
            } else {
                operLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the enclosing adapter instance, which holds the shared size, orientation and
         * flags.
         */
        final VideoPlayAdapter getAdapter() {
            return VideoPlayAdapter.this;
        }
    }

    /**
     * Swaps the part after the single underscore for "50x50" and keeps the extension, e.g.
     * "abc_640x480.jpg" becomes "abc_50x50.jpg". It returns null for an empty URL, a URL without
     * exactly one underscore, or a tail without exactly one dot.
     */
    private String toThumbnailUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String[] array = url.split("_");
        if (array.length != 2) {
            return null;
        }

        String[] array2 = array[1].split("\\.");
        if (array2.length != 2) {
            return null;
        }

        return array[0] + "_50x50." + array2[1];
    }

    public final void shareMoment(MomentsEntity mE) {
        String bgUrl = "";
        // A background image is sent only for categories 2 and 4 when the moment has files;
        // otherwise it stays empty.
        if ((mE.categoryId == 2 || mE.categoryId == 4)
                && mE.files.size() > 0) {
            bgUrl = mE.files.get(0).label;
        }

        // custId goes through toIntOrZero, so a value that does not parse is sent as 0.
        APP.getInstance().sendLikeMessage(TextUtil.toIntOrZero(mE.custId), mE.custName, "[心]", mE.infoKey, mE.content, bgUrl, mE.categoryId);
    }

    /**
     * Static accessors used by the holder and its callbacks; each setter returns the value it
     * stored.
     */
    public static VideoActionListener getListener(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.listener;
    }

    public static boolean isPendingReply(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.pendingReply;
    }

    public static boolean setPendingReply(VideoPlayAdapter videoPlayAdapter, boolean pendingReply) {
        videoPlayAdapter.pendingReply = pendingReply;
        return pendingReply;
    }

    public static Activity getActivity(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.activity;
    }

    public static int getOrientation(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.orientation;
    }

    public static int setOrientation(VideoPlayAdapter videoPlayAdapter, int orientation) {
        videoPlayAdapter.orientation = orientation;
        return orientation;
    }

    public static int getScreenWidth(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.screenWidth;
    }

    public static int setScreenWidth(VideoPlayAdapter videoPlayAdapter, int screenWidth) {
        videoPlayAdapter.screenWidth = screenWidth;
        return screenWidth;
    }

    public static int getScreenHeight(VideoPlayAdapter videoPlayAdapter) {
        return videoPlayAdapter.screenHeight;
    }

    public static int setScreenHeight(VideoPlayAdapter videoPlayAdapter, int screenHeight) {
        videoPlayAdapter.screenHeight = screenHeight;
        return screenHeight;
    }

    public static String getThumbnailUrl(VideoPlayAdapter videoPlayAdapter, String url) {
        return videoPlayAdapter.toThumbnailUrl(url);
    }

    /**
     * Returns null for any position outside 0 to size - 1 instead of throwing.
     */
    public StoryInfo getVideo(int position) {
        if (position >= videos.size()) {
            return null;
        }

        if (position < 0) {
            return null;
        }

        return videos.get(position);
    }

    /**
     * Wrappers so holder code can reach these instance methods through an adapter reference.
     */
    public static void callPostUpdateEvent(VideoPlayAdapter videoPlayAdapter, MomentsEntity momentsEntity) {
        videoPlayAdapter.postUpdateEvent(momentsEntity);
    }

    public static void callShareMoment(VideoPlayAdapter videoPlayAdapter, MomentsEntity momentsEntity) {
        videoPlayAdapter.shareMoment(momentsEntity);
    }

    /**
     * Shows a one-item menu anchored to the view; choosing item 0 opens InfoReportActivity with
     * the moment's infoKey and module "1".
     */
    public void showReportMenu(View view, MomentsEntity timelineEntity, int i){
        //点击更多
        ArrayList<AnchoredPopupMenu.MenuItem> menuItems = new ArrayList<>();
        AnchoredPopupMenu.MenuItem reportItem = new AnchoredPopupMenu.MenuItem();
        reportItem.iconRes = R.drawable.ic_pop_report;
        reportItem.title = activity.getString(R.string.report_dynamic);
        menuItems.add(reportItem);
        AnchoredPopupMenu.getInstance().create().showWithListener(activity, view, menuItems, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(final int pos) {
                switch (pos) {
                    case 0:
                        //report
                        Intent intent = new Intent(VideoPlayAdapter.getActivity(VideoPlayAdapter.this), InfoReportActivity.class);
                        intent.putExtra("info_id", timelineEntity.infoKey);
                        intent.putExtra("module_id", "1");
                        VideoPlayAdapter.getActivity(VideoPlayAdapter.this).startActivity(intent);
                        break;
                }
            }
        });
    }
}

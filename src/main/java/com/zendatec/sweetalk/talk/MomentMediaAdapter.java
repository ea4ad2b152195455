/*
 * Pages through chat messages, showing type-5 messages with a video layout and all others as
 * zoomable photos, while sharing the single video player from the APP instance across pages.
 * activateHolder and deactivateHolder switch the current page. Deactivation releases the player,
 * resets the previous video page and zooms the previous photo out. Activation detaches any earlier
 * video and plays the new one, from a cached file, straight from its URL, or after a download
 * through RequestManager. videoHolder and imageHolder record the current pages. hideControlsTask,
 * posted 3 seconds after play is requested, shows the loading indicator unless playerListener's
 * render or buffering callbacks cancel it first.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.callback.RequestCallback;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.TextUtil;
import app.video.DualVideoPlayer;
import zoom.ZoomAttacher;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.views.RoundProgressBar;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class MomentMediaAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * adapter; it carries only the delayed hideControlsTask.
     */
    public Handler mainHandler = new Handler();
    /**
     * The video page that currently owns the shared player, or null; download callbacks compare
     * their target's message with this holder's message to drop stale results.
     */
    public VideoMomentViewHolder videoHolder;
    /**
     * The photo page last made current; its zoom is reset on the next successful deactivateHolder.
     */
    public ImageMomentViewHolder imageHolder;
    /**
     * Set by the first global-layout pass of any holder; holders created afterwards do not
     * register a layout listener.
     */
    public boolean sizeMeasured = false;
    /**
     * Lets only the first bound holder claim itself as current and report onItemReady.
     */
    public boolean holderAssigned = false;

    /**
     * Starts from the device configuration and is then overwritten by fullscreen toggles; it
     * decides how measured sizes map onto screenWidth and screenHeight.
     */
    public int orientation;
    /**
     * Starts as the app's preferred size and is replaced by the first measured view size, always
     * stored in portrait terms.
     */
    public int screenWidth;
    public int screenHeight;

    public final int TYPE_VIDEO = 0;
    public final int TYPE_IMAGE = 1;

    // Shows the loading indicator if playback has not started after the delay
    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if(videoHolder!=null){
                videoHolder.setLoadingState(View.VISIBLE);
            }
        }
    };
    /**
     * The list passed to the constructor is kept as is, so addMessages appends to the caller's own
     * list.
     */
    public ArrayList<ChatMsg> messages;
    public LayoutInflater inflater;
    public OnMediaListener listener;

    public interface OnMediaListener {
        void onPlayComplete();
        void onProgress(int duration, int position);
        void onClose();
        void onItemReady(RecyclerView.ViewHolder holder);
        void onTogglePlay();
        void onItemClick();
    }

    public MomentMediaAdapter(Context context, ArrayList<ChatMsg> msgs, OnMediaListener listener) {
        screenWidth = APP.getInstance().getPreferredWidth();
        screenHeight = APP.getInstance().getPreferredHeight();
        this.context = context;
        this.listener = listener;
        messages = msgs;
        this.inflater = LayoutInflater.from(context);
        this.orientation = context.getResources().getConfiguration().orientation;
    }

    // Turns "name_id.ext" into the 50x50 thumbnail name "name_50x50.ext"
    private String makeThumbnailName(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }

        // Returns null unless there is exactly one underscore followed by exactly one dot;
        // "x_12.jpg" gives "x_50x50.jpg", while "a_b_c.jpg" or "abc.jpg" give null.
        String[] nameFormat = imageName.split("_");
        if (nameFormat.length != 2) {
            return null;
        }

        String[] contents = nameFormat[1].split("\\.");
        if (contents.length != 2) {
            return null;
        }

        return nameFormat[0] + "_" + "50x50" + "." + contents[1];
    }

    /**
     * A context that is not an Activity also counts as destroyed, so download callbacks then do
     * nothing.
     */
    private boolean isContextDestroyed() {
        return !(context instanceof Activity) || ((Activity) context).isDestroyed();
    }

    /**
     * Returns null for any position outside 0 to size-1 instead of throwing.
     */
    public ChatMsg getMessage(int pos) {
        if (pos >= messages.size()) {
            return null;
        }
        if (pos < 0) {
            return null;
        }
        return messages.get(pos);
    }

    /**
     * Both current holders forward the mode to the shared player, so the player's display mode can
     * be applied twice in one call.
     */
    public void onFullscreenChanged(boolean isFullscreen) {
        if(videoHolder!=null){
            videoHolder.onOrientationChanged(isFullscreen);
        }
        if (imageHolder != null) {
            imageHolder.updateOrientation(isFullscreen);
        }
    }

    public void activateHolder(RecyclerView.ViewHolder holder) {
        // Re-activating the current video page only resumes the player, and only when the play
        // button is hidden, which marks playback as already under way.
        if (videoHolder == holder){
            if (videoHolder != null && videoHolder.message != null) {
                if (videoHolder.playButton.getVisibility() != View.VISIBLE) {
                    videoHolder.setPlayButtonVisibility(View.GONE);
                    APP.getInstance().getVideoPlayer().resume();
                }
            }
            return;
        }
        // A pending indicator from the previous page is cancelled before switching, so it cannot
        // appear over the new one.
        mainHandler.removeCallbacks(hideControlsTask);
        String path;
        // The previous video page loses its player view and gets its play button back.
        if (videoHolder != null) {
            if (videoHolder != holder) {
                videoHolder.setLoadingState(View.GONE);
            }
            videoHolder.setPlayButtonVisibility(View.VISIBLE);
            videoHolder.playerContainer.removeAllViews();
        }
        // For a photo holder nothing more happens here; videoHolder keeps pointing at the old
        // page.
        if (holder instanceof VideoMomentViewHolder) {
            videoHolder = (VideoMomentViewHolder) holder;
            videoHolder.setPlayButtonVisibility(View.GONE);
            // The playable URL comes from the "video" key, while thumbnails use the "content" key.
            String url = videoHolder.message.contentJson.getString("video");
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // For URLs where isSwapFile holds, a file named after the MD5 of the URL plus ".mp4"
            // in the media cache directory is used; any other URL is played directly.
            if (FileUtils2.isSwapFile(url)) {
                // Remote videos are cached under the MD5 of their URL
                File file = new File(APP.getInstance().getMediaCacheDir(), TextUtil.md5(url) + ".mp4");
                path = file.getAbsolutePath();
                // A zero-length file counts as missing and falls through to the download, which
                // then saves to this same path.
                if (file.exists() && file.length() != 0) {
                    mainHandler.postDelayed(hideControlsTask, 3000L);
                    APP.getInstance().getVideoPlayer().setListener(playerListener);
                    APP.getInstance().getVideoPlayer().playUrl(path, videoHolder.playerContainer, 3, true).setLooping(false);
                    return;
                }
            } else {
                mainHandler.postDelayed(hideControlsTask, 3000L);
                APP.getInstance().getVideoPlayer().setListener(playerListener);
                APP.getInstance().getVideoPlayer().playUrl(url, videoHolder.playerContainer, 3, false).setLooping(false);
                return;
            }

            // Reached only when the cache file is missing or empty; the download shows its
            // progress ring on this page.
            videoHolder.progressBar.setVisibility(View.VISIBLE);
            // The holder is passed as the request target, so each callback receives it as o; no
            // retries are made.
            RequestManager.getInstance().submitTarget(holder, new FileRequestBuilder(holder, url).setRetryCount(0).setSavePath(path).setProgressEnabled(true), new RequestCallback() {
                @Override
                public void onSuccess(Object o, ApiResponse apiResponse, boolean fromLocal, String raw) {
                    if (isContextDestroyed()) {
                        return;
                    }
                    if (o instanceof VideoMomentViewHolder) {
                        VideoMomentViewHolder videoMomentViewHolder = (VideoMomentViewHolder) o;
                        // Comparing messages drops results whose page is no longer current or
                        // whose holder has been rebound to another message during the download.
                        if (videoHolder != null && videoMomentViewHolder.message == videoHolder.message) {
                            videoMomentViewHolder.hideLoadingViews();
                            mainHandler.postDelayed(hideControlsTask, 3000L);
                            APP.getInstance().getVideoPlayer().setListener(playerListener);
                            APP.getInstance().getVideoPlayer().playUrl(path, videoMomentViewHolder.playerContainer, 3, true).setLooping(false);
                        }
                    }
                }

                @Override
                public void onProgress(Object o, long total, long downloaded, String url) {
                    if (isContextDestroyed()) {
                        return;
                    }
                    if (o instanceof VideoMomentViewHolder) {
                        VideoMomentViewHolder videoMomentViewHolder = (VideoMomentViewHolder) o;
                        if (videoHolder != null && videoMomentViewHolder.message == videoHolder.message) {
                            if (total > 0) {
                                // The value is a percentage in long arithmetic, so 512 of 2048
                                // bytes gives 25.
                                videoMomentViewHolder.setProgress((int) (downloaded * 100 / total));
                            } else if (videoMomentViewHolder.loadingImage.getVisibility() == View.GONE) {
                                videoMomentViewHolder.progressBar.setVisibility(View.GONE);
                                videoMomentViewHolder.loadingImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Object o, boolean fromLocal, String errorString, String url) {
                    if (isContextDestroyed()) {
                        return;
                    }
                    if (o instanceof VideoMomentViewHolder) {
                        VideoMomentViewHolder videoMomentViewHolder = (VideoMomentViewHolder) o;
                        if (videoHolder != null && videoMomentViewHolder.message == videoHolder.message) {
                            videoMomentViewHolder.hideLoadingViews();
                            // Back to a page not yet started and the screen paused, so a tap on
                            // play activates the page again and retries the download.
                            videoHolder = null;
                            videoMomentViewHolder.setPlayButtonVisibility(View.VISIBLE);
                            if (listener != null) {
                                listener.onPlayComplete();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resumes the shared player only when the current video page's play button is hidden, and
     * leaves the button unchanged.
     */
    public void resetVideoPlayer() {
        if(videoHolder!=null && videoHolder.message != null){
            if(videoHolder.playButton.getVisibility() != View.VISIBLE) {
                APP.getInstance().getVideoPlayer().resume();
            }
        }
    }

    /**
     * Returns false and changes nothing when the holder is already the current video or photo
     * page; otherwise it tears down the current pages, releases the player and returns true.
     */
    public boolean deactivateHolder(RecyclerView.ViewHolder holder) {
        if (videoHolder == holder) {
            return false;
        }
        if (imageHolder == holder) {
            return false;
        }
        if (videoHolder != null) {
            videoHolder.playerContainer.removeAllViews();
            videoHolder.setLoadingState(View.GONE);
            videoHolder.setPlayButtonVisibility(View.VISIBLE);
            videoHolder = null;
        }
        if (imageHolder != null) {
            // Zoom the previous photo back out
            ZoomAttacher attacher = imageHolder.photo.getAttacher();
            attacher.setScale(attacher.getMinimumScale(), 0.0F, 0.0F, true);
        }
        mainHandler.removeCallbacks(hideControlsTask);
        // The player is released on every switch, including a switch to a photo page.
        APP.getInstance().getVideoPlayer().release();

        // A video page only clears imageHolder here; it becomes videoHolder later, through
        // activateHolder.
        if (holder instanceof VideoMomentViewHolder) {
            imageHolder = null;
        } else if (holder instanceof ImageMomentViewHolder){
            imageHolder = (ImageMomentViewHolder) holder;
            videoHolder = null;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Type 5 maps to TYPE_VIDEO, and every other type, including unknown ones, maps to TYPE_IMAGE.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMsg msg = getMessage(position);
        // Messages of type 5 use the video layout
        if (msg.type == 5) {
            return TYPE_VIDEO;
        }
        return TYPE_IMAGE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoMomentViewHolder) {
            ((VideoMomentViewHolder) holder).bind(messages.get(position));
        } else if (holder instanceof ImageMomentViewHolder) {
            ((ImageMomentViewHolder) holder).bind(messages.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view is tagged with its holder, so code that has only the View can get the holder
        // back.
        if (viewType == TYPE_IMAGE) {
            View view = inflater.inflate(R.layout.item_moment_image, parent, false);
            ImageMomentViewHolder holder = new ImageMomentViewHolder(view);
            view.setTag(holder);
            return holder;
        } else {
            View view = inflater.inflate(R.layout.item_moment_image_video, parent, false);
            VideoMomentViewHolder holder = new VideoMomentViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * start is read before addAll, so the inserted range begins right after the old last item.
     */
    public void addMessages(ArrayList<ChatMsg> items) {
        int start = messages.size();
        messages.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Detaches the video view and clears every pending post on mainHandler, hideControlsTask
     * included, but leaves the shared player itself alone.
     */
    public void releaseVideoView() {
        if (videoHolder != null) {
            videoHolder.playerContainer.removeAllViews();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public class ImageMomentViewHolder extends RecyclerView.ViewHolder {
        public PhotoView photo;
        public ChatMsg message;

        public ImageMomentViewHolder (View view) {
            super(view);
            photo = view.findViewById(R.id.touchIV);
            // Only holders created before the first measurement register a listener, and the inner
            // check makes sure just one of them records the size.
            if (!sizeMeasured) {
                photo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so it runs only once for this view.
                        photo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!sizeMeasured) {
                            sizeMeasured = true;
                            // In landscape, width and height are swapped so the stored values stay
                            // in portrait terms; a 1920x1080 landscape view stores screenWidth
                            // 1080 and screenHeight 1920.
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight = photo.getHeight();
                                screenWidth = photo.getWidth();
                            } else {
                                screenHeight = photo.getWidth();
                                screenWidth = photo.getHeight();
                            }
                        }
                    }
                });
            }

            photo.zoomEnabled = true;
            photo.dragEnabled = true;
            photo.setVisibility(View.VISIBLE);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A transparent drawable stands in until loadImageSize delivers the picture, so a
            // recycled view does not show the previous image.
            photo.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            // Tapping the photo reports onClose to the listener.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
        }

        /**
         * The first bound photo becomes imageHolder without calling activateHolder, and is then
         * reported through onItemReady.
         */
        public void bind(ChatMsg message) {
            this.message = message;
            photo.autoPlay = true;
            String url = message.contentJson.getString("content");
            photo.loadImageSize(url,makeThumbnailName(url), screenWidth, screenHeight);
            if (!holderAssigned) {
                holderAssigned = true;
                imageHolder = this;
                if(listener != null){
                    listener.onItemReady(imageHolder);
                }
            }
        }

        /**
         * Sets the adapter-wide orientation and applies it to the shared video player, even on a
         * photo page.
         */
        public void updateOrientation(boolean isFullscreen) {
            if (isFullscreen) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }

            APP.getInstance().getVideoPlayer().applyDisplayMode(orientation, 0);
        }
    }


    public class VideoMomentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout playerContainer;
        public ASWImageView playButton;
        public RoundProgressBar progressBar;
        public MaskImageView loadingImage;
        public PhotoView thumbnail;
        public ChatMsg message;

        public VideoMomentViewHolder(View view) {
            super(view);
            playerContainer = view.findViewById(R.id.playerContentLL);
            // Taps on the player area go to onItemClick; taps on the play button go through
            // playClickListener instead.
            playerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick();
                    }
                }
            });

            if (!sizeMeasured) {
                playerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!sizeMeasured) {
                            sizeMeasured = true;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight = playerContainer.getHeight();
                                screenWidth = playerContainer.getWidth();
                            } else {
                                screenHeight = playerContainer.getWidth();
                                screenWidth = playerContainer.getHeight();
                            }
                        }
                    }
                });
            }

            playButton = view.findViewById(R.id.playIV);
            playButton.setOnClickListener(playClickListener);
            progressBar = view.findViewById(R.id.loadingProgressBar);
            loadingImage = view.findViewById(R.id.loadingIV);
            loadingImage.gifDecodeEnabled = true;
            thumbnail = view.findViewById(R.id.touchIV);
            thumbnail.zoomEnabled = true;
            thumbnail.dragEnabled = true;
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }

        /**
         * Every bind resets the progress ring, the loading image and the play button, because
         * holders are recycled between messages.
         */
        public void bind(ChatMsg message) {
            this.message = message;
            progressBar.setProgress(0.0F);
            progressBar.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

            // The measured sizes are stored in portrait terms, so landscape passes them swapped to
            // give updateScaleType the real view width and height.
            if (screenWidth > 0 && screenHeight > 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    updateScaleType(screenHeight, screenWidth);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    updateScaleType(screenWidth, screenHeight);
                }
            }
            String url = message.contentJson.getString("content");
            thumbnail.loadImageSize(url, makeThumbnailName(url), screenWidth, screenHeight);

            // The first bound video page activates itself, which starts playback at once, before
            // it is reported through onItemReady.
            if (!holderAssigned) {
                holderAssigned = true;
                activateHolder(this);
                if (listener != null) {
                    listener.onItemReady(this);
                }
            }
        }

        /**
         * Switches the adapter-wide orientation, recomputes the thumbnail scale only once a size
         * is known, and applies the mode to the shared player.
         */
        public void onOrientationChanged(boolean isFullscreen) {
            if (isFullscreen) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                if (screenWidth > 0 && screenHeight > 0) {
                    updateScaleType(screenHeight, screenWidth);
                }
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                if (screenWidth > 0 && screenHeight > 0) {
                    updateScaleType(screenWidth, screenHeight);
                }
            }
            APP.getInstance().getVideoPlayer().applyDisplayMode(orientation, 0);
        }

        /**
         * size[0] and size[1] are compared with realWidth and realHeight as width and height; any
         * non-positive value falls back to FIT_CENTER.
         */
        private void updateScaleType(int realWidth, int realHeight) {
            String imageUrl = message.contentJson.getString("content");
            int[] size = ScreenUtils.getImageSize(imageUrl);
            if (size[1] <= 0 || size[0] <= 0 || realWidth <= 0 || realHeight <= 0) {
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return;
            }

            int distance;
            int statusBarAweSome;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, the fitted width is compared with screenHeight, and only the
                // navigation bar height counts as the margin.
                int width = MomentMediaAdapter.this.screenWidth * size[0] / size[1];
                distance = MomentMediaAdapter.this.screenHeight - width;
                statusBarAweSome = ScreenUtils.getNavigationBarHeightCompat(context);
            } else {
                // Portrait example: with screenWidth 1080, screenHeight 1920 and a 1080x1800
                // image, the fitted height is 1800, so distance is 120; with bars totalling 100,
                // 120 is less than 200, so a portrait image in a portrait view is cropped.
                int height = MomentMediaAdapter.this.screenWidth * size[1] / size[0];
                distance = MomentMediaAdapter.this.screenHeight - height;
                statusBarAweSome = ScreenUtils.getNavigationBarHeightCompat(context);
                statusBarAweSome += ScreenUtils.getStatusBarHeightCompat(context);
            }

            // Crop only when image and view share an orientation and the fitted image leaves little free space
            if (((size[0] > size[1] && realWidth > realHeight) || (size[0] <= size[1] && realWidth <= realHeight))
                    && (distance < 0 || distance < statusBarAweSome * 2)) {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        /**
         * Any state other than View.VISIBLE hides the indicator.
         */
        public void setLoadingState(int state) {
            if(state == View.VISIBLE){
                showLoadingIndicator();
            } else{
                hideLoadingIndicator();
            }
        }

        private void showLoadingIndicator() {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startTimeout();
        }

        /**
         * Also cancels the pending hideControlsTask, so a hidden indicator cannot be shown again
         * by a delayed post.
         */
        private void hideLoadingIndicator() {
            mainHandler.removeCallbacks(hideControlsTask);
            loadingImage.setVisibility(View.GONE);
            loadingImage.onReset();
        }

        public final void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        public void setPlayButtonVisibility(int visibility) {
            playButton.setVisibility(visibility);
        }

        public final void showProgressBar() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Unlike hideLoadingIndicator, this leaves hideControlsTask pending and does not reset the
         * loading image.
         */
        public final void hideLoadingViews() {
            loadingImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Hides the play button right away; playback itself is left to onTogglePlay.
         */
        public View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayButtonVisibility(View.GONE);
                if(listener!=null){
                    listener.onTogglePlay();
                }
            }
        };
    }


    /**
     * Set on the shared player before every playUrl call; render and buffering events drive
     * videoHolder's loading indicator, while progress and completion are forwarded to the
     * adapter's listener.
     */
    public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onStart() {}

        @Override
        public void onPause() {}

        @Override
        public void onStop() {}

        @Override
        public void onRenderStart() {
            // The first frame is on screen: the loading indicator goes.
            mainHandler.removeCallbacks(hideControlsTask);
            if (videoHolder != null) {
                videoHolder.setLoadingState(View.GONE);
            }
        }

        @Override
        public void onProgress(int duration, int position) {
            if(listener!=null){
                listener.onProgress(duration, position);
            }
        }

        @Override
        public void onCompletion() {
            if (listener != null) {
                listener.onPlayComplete();
            }
        }

        @Override
        public void onBufferingEnd() {
            // Buffering has ended, so the pending task is cancelled and the indicator hidden, the
            // same as on the first rendered frame.
            mainHandler.removeCallbacks(hideControlsTask);
            if (videoHolder != null) {
                videoHolder.setLoadingState(View.GONE);
            }
        }

        @Override
        public void onBufferingStart() {
            // Buffering shows the indicator at once, without the 3-second delay used when play is
            // first requested.
            if (videoHolder != null) {
                videoHolder.setLoadingState(View.VISIBLE);
            }
        }
    };

}

/*
 * Shows a list of moments one per page, each bound either to a zoomable image holder or to a video
 * holder whose thumbnail sits over a surface that the app-wide shared video player fills. Holders
 * write their measured display size, orientation and "current" status into the adapter's fields,
 * and releaseHolder, selectHolder and resumePlayback read those fields to decide which holder owns
 * the shared player. Player callbacks and a delayed runnable toggle the current video holder's
 * play button and spinner. A long press stores a media URL in pendingUrl and notifies the
 * listener; saveMedia then downloads or copies that media into an app folder and adds it to the
 * system media store on a worker thread. Results return to the main thread through SaveHandler.
 */
package com.zendatec.sweetalk.moments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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
import app.valrara.MomentTag;
import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.video.DualVideoPlayer;

import cache.BitmapCache;
import toast.ToastUtils;
import app.callback.RequestCallback;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Chooses the holder type per moment: categoryId 4 gets a video holder and every other category
 * gets an image holder. All holders share the adapter's size, orientation and current-holder
 * fields.
 */
public class MomentsAdapter2 extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    public Context context;
    public MomentsListener listener;
    public ArrayList<MomentsEntity> moments;
    /**
     * getItemViewType returns only these two values, and onCreateViewHolder treats any value other
     * than VIEW_TYPE_IMAGE as video.
     */
    public final int VIEW_TYPE_VIDEO = 0;
    public final int VIEW_TYPE_IMAGE = 1;

    /**
     * Set by the first holder of either type that binds, so onInitialized fires once, and only a
     * video holder bound first starts playing on its own. Nothing in the adapter sets it back to
     * false.
     */
    public boolean initialized = false;
    /**
     * Guards the one-time measurement. The first holder whose layout completes copies its view
     * size into screenWidth and screenHeight, and later holders skip registering a listener.
     */
    public boolean sizeMeasured = false;
    /**
     * Written just before listener.onLongPressed is called, so the listener can read which media
     * URL was long-pressed.
     */
    public String pendingUrl;
    /**
     * The video holder that selectHolder last chose. playerListener, hideRunnable and
     * resumePlayback act only on this holder.
     */
    public VideoViewHolder currentVideoHolder;
    public ImageViewHolder currentImageHolder;
    /**
     * Created on the thread that builds the adapter and uses that thread's looper, so hideRunnable
     * runs there.
     */
    public Handler handler = new Handler();
    /**
     * Posted 3000 ms after selectHolder starts playback. onBufferingEnd, releaseHolder and
     * selectHolder remove it. If it is still queued when it fires, the current video holder shows
     * its spinner.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentVideoHolder != null) {
                currentVideoHolder.setLoadingVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Starts from the Configuration constants and is later overwritten by either holder's
     * setPlaybackMode.
     */
    public int orientation;//1. 縱向顯示 2. 橫向顯示

    // 螢幕尺寸
    public int screenWidth = APP.getInstance().getPreferredWidth();
    public int screenHeight = APP.getInstance().getPreferredHeight();

    /**
     * 重要: 若 context 不支援 isDestroyed 則永遠為 true.
     */
    private boolean isActivityDestroyed() {
        if(context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        return true;
    }

    /**
     * The list is held by reference, so addMoments appends to the caller's own list.
     */
    public MomentsAdapter2(Context context, ArrayList<MomentsEntity> moments, MomentsListener listener) {
        this.context = context;
        this.listener = listener;
        this.moments = moments;
        this.inflater = LayoutInflater.from(context);
        this.orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Builds a 50x50 thumbnail name from a full-size name. For example, "abc_800x600.jpg" splits
     * into "abc" and "800x600.jpg", and the extension part splits into "800x600" and "jpg", giving
     * "abc_50x50.jpg". A second underscore anywhere in the URL, or more than one dot after the
     * underscore, yields null.
     */
    private String buildThumbUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String[] result = url.split("_");
        if(result.length == 2){
            String[] extensionParts = result[1].split("\\.");
            if(extensionParts.length == 2) {
                return result[0] + "_50x50" + "." + extensionParts[1];
            }
        }
        return null;
    }

    /**
     * Forwards the mode to both current holders. Each one overwrites the adapter-wide orientation
     * and calls applyDisplayMode, so with both holders set the player receives the mode twice.
     */
    public void onPlaybackChanged(boolean landscape) {
        if(currentVideoHolder != null) {
            currentVideoHolder.setPlaybackMode(landscape);
        }
        if(currentImageHolder != null) {
            currentImageHolder.setPlaybackMode(landscape);
        }
    }

    /**
     * Shows a still image in a PhotoView that can be zoomed and dragged; tapping it asks the
     * listener to close.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public MomentsEntity moment;
        public PhotoView photoView;

        /**
         * For category 4 the long-pressed URL is the second file's label, which is the same URL
         * selectHolder plays; otherwise it is the first file's value. Returning false reports the
         * long press as not consumed.
         */
        public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {//长按图片触发事件
            @Override
            public boolean onLongClick(View view) {
                if (ImageViewHolder.this.moment.categoryId == 4) {
                    if (ImageViewHolder.this.moment.files != null && ImageViewHolder.this.moment.files.size() > 1) {
                        onLongPressUrl(ImageViewHolder.this.moment.files.get(1).label);
                    }
                }
                else {
                    if (ImageViewHolder.this.moment.files != null && ImageViewHolder.this.moment.files.size() > 0) {
                        onLongPressUrl(ImageViewHolder.this.moment.files.get(0).value);
                    }
                }
                return false;
            }
        };

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.photoView = (PhotoView)itemView.findViewById(R.id.touchIV);

            // 量測一次顯示區域的尺寸
            if (!sizeMeasured) {
                photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    // The listener removes itself on its first callback, so each view reports its
                    // size at most once.
                    photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Checked again because several holders can register before any of them is
                        // laid out, and only the first to lay out may write the size.
                        if (!sizeMeasured) {
                            sizeMeasured = true;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight =  photoView.getHeight();
                                screenWidth =  photoView.getWidth();
                            }   else {
                                screenHeight =  photoView.getWidth();
                                screenWidth =  photoView.getHeight();
                            }
                        }
                    }
                });
            }

            photoView.zoomEnabled = true;
            photoView.dragEnabled = true;
            photoView.setVisibility(View.VISIBLE);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setOnLongClickListener(longClickListener);
            // The view starts fully transparent until bind loads an image into it.
            photoView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.close();
                    }
                }
            });
        }

        /**
         * Paths containing "/avatar/" use the label as the small URL. When that small image is
         * already cached, it is shown at once and the small URL is cleared so the loader does not
         * fetch it again; the URL is also cleared when it equals the full URL. Other images show a
         * cached label bitmap directly. When no cached bitmap exists, they derive a thumbnail URL
         * from the full URL, which may be null.
         */
        public void bind(MomentsEntity momentsEntity) {
            moment = momentsEntity;

            if (moment.files != null && moment.files.size() > 0) {
                final MomentTag mt = moment.files.get(0);

                //加载图片
                photoView.autoPlay = true;
                if(mt.value != null && mt.value.indexOf("/avatar/") != -1){
                    String smallUrl = mt.label;
                    if (!TextUtils.isEmpty(smallUrl)) {//小图已经缓存的情况下使用小图
                        Bitmap bmp = BitmapCache.getInstance().getBitmap(smallUrl, "");
                        if (bmp != null && !bmp.isRecycled()) {
                            photoView.setImageBitmap(bmp);
                            smallUrl = "";
                        } else if(smallUrl.equalsIgnoreCase(mt.value)){
                            smallUrl = "";
                        }
                    }

                    photoView.loadImageSized(mt.value, smallUrl, MomentsAdapter2.this.screenWidth, MomentsAdapter2.this.screenHeight, true);
                } else {

                    String smallUrl = "";

                    if (!TextUtils.isEmpty(mt.label)) {//小图已经缓存的情况下使用小图
                        Bitmap bmp = BitmapCache.getInstance().getBitmap(mt.label, "");
                        if (bmp != null && !bmp.isRecycled()) {
                            photoView.setImageBitmap(bmp);
                        } else {
                            smallUrl = buildThumbUrl(mt.value);
                        }
                    } else {
                        smallUrl = buildThumbUrl(mt.value);
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        photoView.lastFrameTime = momentsEntity.momentId;
                    }
                    photoView.loadImageSize(mt.value, smallUrl, MomentsAdapter2.this.screenWidth, MomentsAdapter2.this.screenHeight);
                }
            }

            // Only the first bound image holder becomes currentImageHolder here; after that,
            // releaseHolder assigns it.
            if (!initialized) {
                initialized = true;
                currentImageHolder = this;
                if(listener != null){
                    listener.onInitialized();
                }
            }
        }

        /**
         * Only updates the adapter orientation and the shared player's display mode; the image
         * itself is not rescaled here.
         */
        public void setPlaybackMode(boolean landscape) {
            if (landscape) {
                MomentsAdapter2.this.orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                MomentsAdapter2.this.orientation = Configuration.ORIENTATION_PORTRAIT;
            }
            APP.getInstance().getVideoPlayer().applyDisplayMode(MomentsAdapter2.this.orientation, 0);
        }
    }

    /**
     * Shows a video's thumbnail in touchView, with the shared player's surface placed inside
     * contentLayout, plus a play button and a loading spinner.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public MaskImageView loadingView;
        public ASWImageView playButton;
        public MaskImageView touchView;
        public MomentsEntity moment;

        public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {//长按图片触发事件
            @Override
            public boolean onLongClick(View view) {
                if (VideoViewHolder.this.moment.categoryId == 4) {
                    if (VideoViewHolder.this.moment.files != null && VideoViewHolder.this.moment.files.size() > 1) {
                        onLongPressUrl(VideoViewHolder.this.moment.files.get(1).label);
                    }
                }
                else {
                    if (VideoViewHolder.this.moment.files != null && VideoViewHolder.this.moment.files.size() > 0) {
                        onLongPressUrl(VideoViewHolder.this.moment.files.get(0).value);
                    }
                }
                return false;
            }
        };

        /**
         * Rapid repeat taps are dropped. If this holder already owns the player, a successful
         * resume is enough. Otherwise, or if resume fails, selectHolder restarts playback from the
         * video URL.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenUtils.isFastClick()) return;

                playButton.setVisibility(View.GONE);
                if(currentVideoHolder == VideoViewHolder.this){
                    boolean resumed = APP.getInstance().getVideoPlayer().resume();
                    if(resumed){
                        return;
                    }
                }

                selectHolder(VideoViewHolder.this);
            }
        };
        /**
         * Picks CENTER_CROP only when the image and the screen have the same shape and the image
         * nearly fills the screen. Portrait example: screen 1080x1920 and image 720x1280 give
         * scaledHeight=1080*1280/720=1920 and fitHeight=0. That is below twice the bar-height
         * offset, and both shapes are tall, so the image is cropped. A 1280x720 image gives 607
         * and a mismatched shape, so FIT_CENTER is used.
         */
        private void applyScaleType(int scaleWidth, int scaleHeight) {
            int size[] = null;
            if (moment.files != null && moment.files.size() > 0) {
                size = ScreenUtils.getImageSize(moment.files.get(0).label);
            }
            else {
                size = new int[]{0, 0};
            }
            int shadowOffsetPx = ScreenUtils.getNavigationBarHeightCompat(context);
            // An unknown image size, or non-positive screen dimensions, falls back to FIT_CENTER.
            if (size[1] > 0 && size[0] > 0 && scaleWidth > 0 && scaleHeight > 0) {
                int fitHeight = 0;
                if (MomentsAdapter2.this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //横向
                    int scaleImgWidth = (MomentsAdapter2.this.screenWidth * size[0]) / size[1];
                    fitHeight = MomentsAdapter2.this.screenHeight - scaleImgWidth;
                }
                else {
                    //纵向
                    int scaleImgHeight = (MomentsAdapter2.this.screenWidth * size[1]) / size[0];
                    fitHeight = MomentsAdapter2.this.screenHeight - scaleImgHeight;

                    // Only portrait adds the status bar height to the offset; landscape uses the
                    // navigation bar height alone.
                    shadowOffsetPx += ScreenUtils.getStatusBarHeightCompat(context);
                }

                // 圖片寬高比與螢幕寬高比一致, 且剩餘空間不足時裁切填滿
                if (((size[0] > size[1] && scaleWidth > scaleHeight) ||
                        (size[0] <= size[1] && scaleWidth <= scaleHeight))
                        && (fitHeight < 0 || fitHeight < (shadowOffsetPx * 2))) {
                    touchView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                else {
                    touchView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
            else {
                touchView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        /**
         * Measures contentLayout, the area the player surface fills, and stores the size with the
         * same portrait-relative swap as the image holder.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);

            contentLayout = (LinearLayout) itemView.findViewById(R.id.playerContentLL);
            // 量測一次顯示區域的尺寸
            if (!sizeMeasured) {
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (!sizeMeasured) {
                            sizeMeasured = true;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight =  contentLayout.getHeight();
                                screenWidth =  contentLayout.getWidth();
                            }   else {
                                screenHeight =  contentLayout.getWidth();
                                screenWidth =  contentLayout.getHeight();
                            }
                        }
                    }
                });
            }

            this.loadingView = (MaskImageView)itemView.findViewById(R.id.loadingIV);
            this.loadingView.spinning = true;
            this.playButton = (ASWImageView)itemView.findViewById(R.id.playIV);
            this.playButton.setOnClickListener(clickListener);
            this.touchView = (MaskImageView)itemView.findViewById(R.id.touchIV);
            this.touchView.setClickable(true);
            this.touchView.setLongClickable(true);
            this.touchView.setVisibility(View.VISIBLE);
            this.touchView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.touchView.setOnLongClickListener(longClickListener);
            this.touchView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

            // A tap toggles playback. If the play button is showing, the tap acts as a play press;
            // otherwise it shows the play button and pauses the shared player.
            this.touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playButton.getVisibility() == View.VISIBLE) {
                        playButton.performClick();
                        return;
                    }
                    playButton.setVisibility(View.VISIBLE);
                    APP.getInstance().getVideoPlayer().pause();
                }
            });
        }

        /**
         * Hides the spinner, picks a scale type using the current orientation's width and height,
         * and loads the thumbnail from the first file's label. A small URL is derived from that
         * label only when no live cached bitmap exists. The first video holder bound also presses
         * play, which reaches selectHolder through clickListener.
         */
        public void bind(MomentsEntity momentsEntity) {
            moment = momentsEntity;
            if (moment.files != null && moment.files.size() > 0) {
                final MomentTag tag = moment.files.get(0);
                //加载图片
                loadingView.setVisibility(View.GONE);
                if (MomentsAdapter2.this.screenWidth > 0 && MomentsAdapter2.this.screenHeight > 0) {
                    // In landscape, screenHeight and screenWidth are passed in that order, because
                    // they were stored in portrait terms and this order restores the actual
                    // landscape width and height.
                    if (MomentsAdapter2.this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //横向
                        applyScaleType(MomentsAdapter2.this.screenHeight, MomentsAdapter2.this.screenWidth);
                    }
                    else if (MomentsAdapter2.this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        //纵向
                        applyScaleType(MomentsAdapter2.this.screenWidth, MomentsAdapter2.this.screenHeight);
                    }
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    touchView.lastFrameTime = momentsEntity.momentId;
                }

                String smallUrl = "";
                if (!TextUtils.isEmpty(tag.label)) {//小图已经缓存的情况下使用小图
                    Bitmap bmp = BitmapCache.getInstance().getBitmap(tag.label, "");
                    if( bmp == null || bmp.isRecycled() ) {
                        smallUrl = buildThumbUrl(tag.label);
                    }
                }

                touchView.loadImageSize(tag.label, smallUrl, MomentsAdapter2.this.screenWidth, MomentsAdapter2.this.screenHeight);
            }

            if (!initialized) {
                initialized = true;
                if(listener != null){
                    listener.onInitialized();
                }

                playButton.performClick();
            }
        }

        /**
         * resumePlayback reads this to tell a holder the user paused (button showing) from one
         * that should keep playing.
         */
        public boolean isPlayVisible() {
            return playButton.getVisibility() == View.VISIBLE;
        }

        /**
         * Unlike the image holder, this also recomputes the thumbnail scale type, passing the
         * stored size in the order that matches the new orientation.
         */
        public void setPlaybackMode(boolean landscape) {
            if (landscape) {
                MomentsAdapter2.this.orientation = Configuration.ORIENTATION_LANDSCAPE;
                if (MomentsAdapter2.this.screenWidth > 0 && MomentsAdapter2.this.screenHeight > 0) {
                    applyScaleType(MomentsAdapter2.this.screenHeight, MomentsAdapter2.this.screenWidth);
                }
            } else {
                MomentsAdapter2.this.orientation = Configuration.ORIENTATION_PORTRAIT;
                if (MomentsAdapter2.this.screenWidth > 0 && MomentsAdapter2.this.screenHeight > 0) {
                    applyScaleType(MomentsAdapter2.this.screenWidth, MomentsAdapter2.this.screenHeight);
                }
            }

            APP.getInstance().getVideoPlayer().applyDisplayMode(MomentsAdapter2.this.orientation, 0);
        }
        /**
         * Starting the spinner's timeout together with its visibility keeps the two in step;
         * hideLoading resets it in the same way.
         */
        private void showLoading() {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startTimeout();
        }

        private void hideLoading() {
            loadingView.setVisibility(View.GONE);
            loadingView.onReset();
        }

        public void setLoadingVisibility(int visibility) {
            if (visibility == View.VISIBLE) {
                showLoading();
            }
            else {
                hideLoading();
            }
        }

        public void setPlayVisibility(int visibility) {
            playButton.setVisibility(visibility);
        }
    }//VideoViewHolder end



    /**
     * Switches ownership when a different holder becomes the visible page and returns true when it
     * did. The old video holder loses its surface and gets its play button back. The current image
     * holder's zoom is reset to minimum. A pending spinner is cancelled and the shared player is
     * released before a video target presses play. That press goes through the same fast-click
     * check as a user tap and then through selectHolder.
     */
    public boolean releaseHolder(RecyclerView.ViewHolder holderResumed) {
        //释放内存
        boolean keepOld = currentVideoHolder == holderResumed || currentImageHolder == holderResumed;
        if (!keepOld) {
            if (currentVideoHolder != null) {
                currentVideoHolder.contentLayout.removeAllViews();
                currentVideoHolder.setPlayVisibility(View.VISIBLE);
                currentVideoHolder.setLoadingVisibility(View.GONE);
                currentVideoHolder = null;
            }

            if (currentImageHolder != null) {
                zoom.ZoomAttacher attacher = currentImageHolder.photoView.getAttacher();
                attacher.setScale(attacher.getMinimumScale(), 0.0F, 0.0F, true);
            }
            handler.removeCallbacks(hideRunnable);
            // 释放视频播放资源
            APP.getInstance().getVideoPlayer().release();

            if (holderResumed instanceof MomentsAdapter2.VideoViewHolder) {
                ((MomentsAdapter2.VideoViewHolder) holderResumed).playButton.performClick();
                // A video page clears the image holder; an image page becomes currentImageHolder
                // and leaves the video player released.
                currentImageHolder = null;
            }
            else if (holderResumed instanceof MomentsAdapter2.ImageViewHolder) {
                currentImageHolder = (MomentsAdapter2.ImageViewHolder) holderResumed;
            }
        }

        return !keepOld;
    }

    /**
     * Gives the shared player to a video holder. The previous video holder always loses its
     * surface and, if it is a different holder, shows its play button again. An image holder
     * passed here changes nothing beyond that, and currentVideoHolder keeps its old value.
     */
    public void selectHolder(RecyclerView.ViewHolder holderResumed) {
        //只释放VideoViewHolder,ImageViewHolder不去释放
        if (currentVideoHolder != null) {
            if (currentVideoHolder != holderResumed) {
                currentVideoHolder.setPlayVisibility(View.VISIBLE);
                currentVideoHolder.setLoadingVisibility(View.GONE);
            }
            currentVideoHolder.contentLayout.removeAllViews();
        }
        handler.removeCallbacks(hideRunnable);

        if (holderResumed instanceof VideoViewHolder) {
            currentVideoHolder = (VideoViewHolder)holderResumed;
            // The holder becomes current even when it has no second file or the URL is empty; in
            // that case playback simply does not start.
            if (currentVideoHolder.moment.files == null || currentVideoHolder.moment.files.size() < 2) return;
            String remoteUrl = currentVideoHolder.moment.files.get(1).label;
            if (TextUtils.isEmpty(remoteUrl)) {
                return;
            }
            // Arms the spinner so it appears if buffering has not ended within three seconds.
            handler.postDelayed(hideRunnable, 3000);
            APP.getInstance().getVideoPlayer().setListener(playerListener);
            APP.getInstance().getVideoPlayer().playUrl(remoteUrl, currentVideoHolder.contentLayout, 3, true).setMuted(false);
        }
    }

    /**
     * Maps player events onto the current video holder. When the first frame renders the play
     * button is hidden, buffering shows the spinner, and the end of buffering cancels the delayed
     * spinner and hides it.
     */
    public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onRenderStart() {
            if (currentVideoHolder != null) {
                currentVideoHolder.setPlayVisibility(View.GONE);
            }
        }

        @Override
        public void onBufferingStart() {
            if (currentVideoHolder != null) {
                currentVideoHolder.setLoadingVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBufferingEnd() {
            handler.removeCallbacks(hideRunnable);
            if (currentVideoHolder != null) {
                currentVideoHolder.setLoadingVisibility(View.GONE);
            }
        }

        @Override
        public void onProgress(int what, int percentage) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onCompletion() {
        }
    };

    /**
     * Rebuilds playback for the current video holder after its surface is removed. A holder
     * showing its play button stays paused. Otherwise the spinner is shown and the second file's
     * URL is played again from the start, with playerListener reattached.
     */
    public void resumePlayback() {
        if (currentVideoHolder != null && currentVideoHolder.moment != null) {
            currentVideoHolder.contentLayout.removeAllViews();
            if (currentVideoHolder.isPlayVisible()) {
                currentVideoHolder.setPlayVisibility(View.VISIBLE);
            }
            else {
                if (currentVideoHolder.moment.files != null && currentVideoHolder.moment.files.size() > 1) {
                    currentVideoHolder.setLoadingVisibility(View.VISIBLE);
                    APP.getInstance().getVideoPlayer().setListener(playerListener);
                    APP.getInstance().getVideoPlayer().playUrl(currentVideoHolder.moment.files.get(1).label, currentVideoHolder.contentLayout, 3, true).setMuted(false);
                }
            }
        }
    }

    /**
     * Calls onSaveStarted first; every path later posts 0 (success) or 1 (failure) to saveHandler,
     * which calls onSaveFinished. GIF and video URLs get .gif and .mp4 names, and anything else
     * gets .jpg.
     */
    public void saveMedia(String url) {
        if(listener != null){
            listener.onSaveStarted();
        }
        String fileName = "sweetalk_" + System.currentTimeMillis() + ".jpg";
        if(ScreenUtils.isGifFile(url)){
            fileName = "sweetalk_" + System.currentTimeMillis() + ".gif";
        }else if(ScreenUtils.isVideoFile(url)){
            fileName = "sweetalk_" + ScreenUtils.getCurrentTimeMillis() + ".mp4";
        }

        File[] filesFolders = APP.getInstance().getAppDirs();
        File parentFolderPath = null;
        // On API 29 and above the second app directory is used and the file is deleted after it is
        // inserted into the media store. Earlier versions keep the file in the first app
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parentFolderPath = new File(filesFolders[1], "Sweetalk");
        }
        else {
            parentFolderPath = new File(filesFolders[0], "Sweetalk");
        }
        // mkdir creates only the last folder level, so the app directory itself must already
        // exist.
        if (!parentFolderPath.exists()) {
            parentFolderPath.mkdir();
        }

        final File target = new File(parentFolderPath, fileName);
        // Any URL starting with "http", in any letter case, including https, is downloaded without
        // retries. Other values are treated as local paths and copied.
        if(url.toLowerCase().startsWith("http")){
            RequestManager.getInstance().submitUrl(new FileRequestBuilder(context, url)
                    .setRetryCount(0)
                    .setFileName(target.getAbsolutePath()).setProgressEnabled(true), new RequestCallback() {
                @Override
                public void onFailure(Object tag, boolean fromCache, String msg, String statusMessage) {
                    // 保存失敗
                    saveHandler.sendEmptyMessage(1);
                }
                @Override
                public void onProgress(Object tag, long total, long current, String unit) {
                }
                @Override
                public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                    //保存文件到系统相册中
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(ScreenUtils.isVideoFile(url)){
                                if(ImageUtils.insertVideoToMediaStore(context, target)){
                                    saveHandler.sendEmptyMessage(0);
                                }else{
                                    saveHandler.sendEmptyMessage(1);
                                }
                            }else{
                                if(ImageUtils.insertImageToMediaStore(context, target)){
                                    saveHandler.sendEmptyMessage(0);
                                }else{
                                    saveHandler.sendEmptyMessage(1);
                                }
                            }

                            //删除临时文件
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                FileUtils2.deleteFile(target);
                            }
                        }
                    }).start();
                }
            });
        }else{
            //保存文件到系统相册中
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils2.copyFile(new File(url), target);
                    if(ScreenUtils.isVideoFile(url)){
                        if(ImageUtils.insertVideoToMediaStore(context, target)){
                            saveHandler.sendEmptyMessage(0);
                        }else{
                            saveHandler.sendEmptyMessage(1);
                        }
                    }else {
                        if(ImageUtils.insertImageToMediaStore(context, target)){
                            saveHandler.sendEmptyMessage(0);
                        }else{
                            saveHandler.sendEmptyMessage(1);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils2.deleteFile(target);
                    }
                }
            }).start();
        }
    }

    /**
     * Holds the adapter weakly, so a queued message does not keep it reachable; messages that
     * arrive after it is collected are ignored.
     */
    public final SaveHandler saveHandler = new SaveHandler(this);
    public static class SaveHandler extends Handler {
        public final WeakReference<MomentsAdapter2> outerRef;

        public SaveHandler(MomentsAdapter2 host) {
            this.outerRef = new WeakReference<>(host);
        }

        /**
         * Calls onSaveFinished before the toast in every case. A message with what equal to 1
         * reports failure, and any other value reports success.
         */
        @Override
        public void handleMessage(Message msg) {
            MomentsAdapter2 host = this.outerRef.get();
            if (host != null) {
                if(host.listener != null){
                    host.listener.onSaveFinished();
                }
                if (msg.what == 1) {//提示保存失败
                    ToastUtils.show(host.context, R.string.save_fail);
                }
                else {//提示保存成功
                    ToastUtils.showLong(host.context, R.string.saved_to_system_album);
                }
            }
        }
    }

    /**
     * Without a listener, nothing happens and pendingUrl keeps its previous value.
     */
    public void onLongPressUrl(String url) {
        if(listener != null){
            pendingUrl = url;
            listener.onLongPressed();
        }
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    /**
     * Category 4 maps to the video layout, and every other category maps to the image layout.
     */
    @Override
    public int getItemViewType(int position) {
        MomentsEntity momentsEntity = getMoment(position);
        if (momentsEntity.categoryId == 4) {
            return VIEW_TYPE_VIDEO;
        }

        return VIEW_TYPE_IMAGE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(moments.get(position));
        }
        else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder)holder).bind(moments.get(position));
        }
    }

    /**
     * The holder is stored as the view's tag, so code holding only the item view can reach its
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_IMAGE) {
            View view = inflater.inflate(R.layout.item_moment_image, parent, false);
            ImageViewHolder holder = new ImageViewHolder(view);
            view.setTag(holder);
            return holder;
        }
        else {
            View view = inflater.inflate(R.layout.item_moment_image_video, parent, false);
            VideoViewHolder holder = new VideoViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * The old count is read before appending, so the inserted range starts at the previous end.
     * For example, 5 existing items plus 3 new ones notifies positions 5 to 7.
     */
    public void addMoments(ArrayList<MomentsEntity> moreMomentEntities) {
        int curSize = getItemCount();
        this.moments.addAll(moreMomentEntities);
        notifyItemRangeInserted(curSize, moreMomentEntities.size());
    }

    /**
     * onSaveStarted and onSaveFinished bracket each saveMedia call. onInitialized fires when the
     * first holder binds, close fires on an image tap, and onLongPressed fires after pendingUrl is
     * set.
     */
    public interface MomentsListener {
        void close();
        void onLongPressed();
        void onInitialized();
        void onSaveStarted();
        void onSaveFinished();
    }

    /**
     * Returns null for a negative position or one at or past the end instead of throwing.
     */
    public MomentsEntity getMoment(int position) {
        if (position >= moments.size()) {
            return null;
        }
        if (position >= 0) {
            return moments.get(position);
        }
        return null;
    }

    /**
     * Detaches the video surface and drops every queued runnable and message on the handler field
     * only; messages already queued on saveHandler still arrive.
     */
    public void clearPending() {
        if ((this.currentVideoHolder != null)) {
            (this.currentVideoHolder).contentLayout.removeAllViews();
        }
        if ((this.handler != null)) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

}

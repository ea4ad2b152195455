/*
 * Pages through a list of PhotoItems full screen. Type-2 items get a video holder with a cover, a
 * loading view and a play icon; all others get an image holder with a zoomable PhotoView. One
 * app-wide video player is shared: playHolder attaches it to a video holder's content layout, and
 * switchHolder, resetVideo and releasePlayer detach and release it. imageHolder and videoHolder
 * track the current page. The first bind reports its holder to the HolderChangeListener, and the
 * first laid-out holder replaces the screen size with its measured size for later scaling and
 * loading.
 */
package com.zendatec.sweetalk.photo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.video.DualVideoPlayer;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

import zoom.ZoomAttacher;

/**
 * 大图预览适配器
 * 功能：预览页图片/视频的视图适配与视频播放管理。
 * 实现要点：
 * 1. 同一时间只有一个视频播放实例，切换页面时停止并释放播放器。
 * 2. 图片与视频 holder 按尺寸在 CENTER_CROP/FIT_CENTER 间自适配。
 * 3. 暴露 imageHolder/videoHolder 与状态，通过回调通知上层。
 */
public class PreviewAdapter extends RecyclerView.Adapter {

    /**
     * The list is kept as the caller's own reference; getItemCount, getItemAt and indexOf all read
     * it directly.
     */
    public ArrayList<PhotoItem> items;
    public LayoutInflater inflater;
    public Context context;
    public HolderChangeListener listener;
    /**
     * Orientation is read once at construction, and every later scale and size decision uses this
     * stored value.
     */
    public int orientation;
    /**
     * These start as the app's screen size and are overwritten once by the first laid-out holder.
     * In landscape the measured sides are stored swapped, and binds swap them back before calling
     * updateScaleType.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * videoHolder is assigned only in playHolder, so after switching to a video page it stays null
     * until play is tapped.
     */
    public ImageViewHolder imageHolder;
    public VideoViewHolder videoHolder;

    /**
     * sizeDone lets only the first bound holder report to the listener. globalLayoutDone lets only
     * the first layout callback overwrite the screen size.
     */
    public boolean sizeDone = false;
    public boolean globalLayoutDone = false;

    public PreviewAdapter(Context context, ArrayList<PhotoItem> items, HolderChangeListener listener) {
        super();
        screenWidth = APP.getInstance().getScreenWidth();
        screenHeight = APP.getInstance().getScreenHeight();

        this.context = context;
        this.listener = listener;
        this.items = items;
        this.inflater = LayoutInflater.from(context);

        Configuration config = context.getResources().getConfiguration();
        orientation = config.orientation;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Type-2 items map to videoType, everything else to imageType. onCreateViewHolder treats any
     * view type other than imageType as video.
     */
    public final int videoType = 0;
    public final int imageType = 1;

    @Override
    public int getItemViewType(int position) {
        PhotoItem item = getItemAt(position);
        if (item.getType() == 2) {
            return videoType;
        } else {
            return imageType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other class are left unbound.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(this.items.get(position));
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind(this.items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == imageType) {
            View imageView = this.inflater.inflate(R.layout.item_moment_image, parent, false);
            ImageViewHolder holder = new ImageViewHolder(imageView);
            imageView.setTag(holder);
            return holder;
        } else {
            View videoView = this.inflater.inflate(R.layout.item_moment_image_video, parent, false);
            VideoViewHolder holder = new VideoViewHolder(videoView);
            videoView.setTag(holder);
            return holder;
        }
    }

    public boolean switchHolder(RecyclerView.ViewHolder holder) {
        // The same video page again: if it is playing (play icon hidden) it is paused. Either way,
        // reselecting the current page returns false and changes no state.
        if (videoHolder == holder) {
            // 暂停播放
            if (videoHolder.playIcon.getVisibility() == View.GONE) {
                APP.getInstance().getVideoPlayer().pause();
            }
            return false;
        } else if (imageHolder == holder) {
            return false;
        } else {
            // For a different page, the old video page loses the player view, hides loading, shows
            // its play icon and is forgotten. The old image's zoom returns to minimum scale, and
            // the shared player is released.
            if (videoHolder != null) {
                videoHolder.contentLayout.removeAllViews();
                videoHolder.setLoadingVisible(View.GONE);
                videoHolder.setPlayVisibility(View.VISIBLE);
                videoHolder = null;
            }
            if (imageHolder != null) {
                // 恢复图片的缩放
                ZoomAttacher attacher = imageHolder.photoView.getAttacher();
                attacher.setScale(attacher.getMinimumScale(), 0, 0, true);
            }
            releasePlayer();
        }
        // For a new video page only imageHolder is cleared; videoHolder was already cleared above
        // and is set later by playHolder.
        if (holder instanceof VideoViewHolder) {
            imageHolder = null;
        } else if (holder instanceof ImageViewHolder) {
            imageHolder = (ImageViewHolder) holder;
            videoHolder = null;
        }
        return true;
    }

    /**
     * Detaches the player view and releases the player but keeps videoHolder and leaves its play
     * icon as it is.
     */
    public void resetVideo() {
        if (videoHolder != null) {
            videoHolder.contentLayout.removeAllViews();
        }

        releasePlayer();
    }

    /**
     * Only completion is handled: the current page shows its play icon again so playback can be
     * restarted. All other events are ignored.
     */
    public DualVideoPlayer.PlaybackListener playerCallback = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onStart() {}
        @Override
        public void onStop() {}
        @Override
        public void onPause() {}
        @Override
        public void onProgress(int position, int duration) {}
        @Override
        public void onBufferingStart() {}
        @Override
        public void onBufferingEnd() {}
        @Override
        public void onRenderStart() {}
        @Override
        public void onCompletion() {
            if (videoHolder != null) {
                videoHolder.setPlayVisibility(View.VISIBLE);
            }
        }
    };

    public final void releasePlayer() {
        // Unhooks this adapter's callback, then releases the shared player; playHolder hooks the
        // callback again before the next play.
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
    }

    public void pauseCurrent() {
        // A hidden play icon marks a playing video, so only a running video is paused.
        if (videoHolder != null && videoHolder.item != null && videoHolder.playIcon.getVisibility() == View.GONE) {
            APP.getInstance().getVideoPlayer().pause();
        }
    }

    public void startCurrent() {
        // Resumes whenever a video page with an item is current, without checking whether it was
        // playing.
        if (videoHolder != null && videoHolder.item != null) {
            APP.getInstance().getVideoPlayer().resume();
        }
    }



    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public PhotoView photoView;
        public PhotoItem item;

        public void bind(PhotoItem item) {
            this.item = item;
            photoView.autoPlay = true;

            // The scale type is chosen only once both sizes are positive. In landscape the stored
            // pair is swapped back into the view's real width and height, and any other
            // orientation value keeps the recycled view's scale type.
            if (screenWidth > 0 && screenHeight > 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    updateScaleType(screenHeight, screenWidth, item.getWidth(), item.getHeight());
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    updateScaleType(screenWidth, screenHeight, item.getWidth(), item.getHeight());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoView.lastFrameTime = item.getPhotoId();
                photoView.paused = item.getType() == 2;
            }
            photoView.loadUrlSized(item.getPath(), screenWidth, screenHeight);

            // The first bound image holder becomes imageHolder and is reported once; later binds
            // leave the current holder alone.
            if (!sizeDone) {
                sizeDone = true;
                imageHolder = this;
                if (listener != null) {
                    listener.onHolderChanged(imageHolder);
                }
            }

        }

        /**
         * When image and view share an orientation, fitHeight is the height left after scaling the
         * image to the stored width. FIT_CENTER is used if that is at least twice the bar height,
         * otherwise CENTER_CROP. Example in portrait at 1080x2340 with bars of 100 and 50: a
         * 1000x1000 image leaves 1260, at least 300, so FIT_CENTER; a 1000x2000 image leaves 180,
         * so CENTER_CROP. Mismatched orientations use FIT_CENTER.
         */
        public final void updateScaleType(int imageViewWidth, int imageViewHeight, int width, int height) {
            // Zero or unknown sizes fall back to FIT_CENTER, which also keeps the divisions below
            // from dividing by zero.
            if (width <= 0 || height <= 0 || imageViewWidth <=0 || imageViewHeight <=0) {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return;
            }
            // Starts as the navigation bar height; in portrait the status bar height is added, so
            // the threshold covers both bars.
            int statusBarHeight = ScreenUtils.getNavigationBarHeightCompat(context);
            int fitHeight;
            // 以预览区尺寸计算图片按宽度铺满后剩余的高度
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape applies width over height to the same stored pair. Integer division
                // drops any fraction.
                fitHeight = screenHeight - screenWidth * width / height;
            } else {
                fitHeight = screenHeight - screenWidth * height / width;
                statusBarHeight += ScreenUtils.getStatusBarHeightCompat(context);
            }
            if ((width > height && imageViewWidth > imageViewHeight) || (width <= height && imageViewWidth <= imageViewHeight)) {
                if (fitHeight >=0 && fitHeight >= statusBarHeight*2) {
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                return;
            } else {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        public ImageViewHolder(View view) {
            super(view);

            photoView = view.findViewById(R.id.touchIV);
            // Only holders built before the first layout register a listener. Whichever fires
            // first sets the size, and each listener removes itself after one call.
            if (!globalLayoutDone) {
                photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!globalLayoutDone) {
                            globalLayoutDone = true;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight = photoView.getHeight();
                                screenWidth = photoView.getWidth();
                            } else {
                                // In landscape the measured width goes to screenHeight and the
                                // height to screenWidth, keeping the pair in portrait order.
                                screenHeight = photoView.getWidth();
                                screenWidth = photoView.getHeight();
                            }
                        }
                    }
                });
            }

            photoView.zoomEnabled = true;
            photoView.dragEnabled = true;

            photoView.setVisibility(View.VISIBLE);
            // A fully transparent drawable clears any earlier picture until bind loads the item.
            photoView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }
    }
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout contentLayout;
        public MaskImageView photoView;
        public MaskImageView loadingView;
        public ASWImageView playIcon;

        public PhotoItem item;



        public VideoViewHolder(View view) {
            super(view);

            contentLayout = view.findViewById(R.id.playerContentLL);

            // Same one-time size capture as the image holder, measured on the player's content
            // layout.
            if (!globalLayoutDone) {
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!globalLayoutDone) {
                            globalLayoutDone = true;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                screenHeight = contentLayout.getHeight();
                                screenWidth = contentLayout.getWidth();
                            } else {
                                screenHeight = contentLayout.getWidth();
                                screenWidth = contentLayout.getHeight();
                            }
                        }
                    }
                });
            }
            playIcon = view.findViewById(R.id.playIV);
            playIcon.setOnClickListener(playClickListener);
            loadingView = view.findViewById(R.id.loadingIV);
            // The loading view's timeout is started in showLoading and reset in hideLoading.
            loadingView.timeoutEnabled = true;
            photoView = view.findViewById(R.id.touchIV);
            photoView.recycleOld = true;
            photoView.gifDecodeEnabled = true;

            photoView.setVisibility(View.VISIBLE);
            photoView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }

        /**
         * Same scale rule as ImageViewHolder.updateScaleType, applied to the video cover.
         */
        private void updateScaleType(int imageViewWidth, int imageViewHeight, int width, int height) {
            if (width <= 0 || height <= 0 || imageViewWidth <=0 || imageViewHeight <=0) {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return;
            }
            int statusBarHeight = ScreenUtils.getNavigationBarHeightCompat(context);
            int fitHeight;
            // 以预览区尺寸计算视频按宽度铺满后剩余的高度
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fitHeight = screenHeight - screenWidth * width / height;
            } else {
                fitHeight = screenHeight - screenWidth * height / width;
                statusBarHeight += ScreenUtils.getStatusBarHeightCompat(context);
            }
            if ((width > height && imageViewWidth > imageViewHeight) || (width <= height && imageViewWidth <= imageViewHeight)) {
                if (fitHeight >=0 && fitHeight >= statusBarHeight*2) {
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                return;
            } else {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        private void showLoading() {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startTimeout();
        }

        public void setPlayVisibility(int visibility) {
            playIcon.setVisibility(visibility);
        }

        private void hideLoading() {
            loadingView.setVisibility(View.GONE);
            loadingView.onReset();
        }
        /**
         * Any value other than VISIBLE, including INVISIBLE, hides and resets the loading view.
         */
        public void setLoadingVisible(int visible) {
            if (visible == View.VISIBLE) {
                showLoading();
            } else {
                hideLoading();
            }
        }

        public View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the icon first matters: switchHolder and pauseCurrent take a hidden play
                // icon to mean the video is playing.
                setPlayVisibility(View.GONE);
                playHolder(VideoViewHolder.this);
            }
        };

        public void bind(PhotoItem item) {
            this.item = item;

            if (screenWidth > 0 && screenHeight > 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    updateScaleType(screenHeight, screenWidth, item.getWidth(), item.getHeight());
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    updateScaleType(screenWidth, screenHeight, item.getWidth(), item.getHeight());
                }
            }

            // Each bind resets the page to idle, with loading hidden and the play icon shown, even
            // if the recycled view was playing.
            loadingView.setVisibility(View.GONE);
            playIcon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoView.lastFrameTime = item.getPhotoId();
                photoView.paused = item.getType() == 2;
            }
            photoView.loadUrlSized(item.getPath(), screenWidth, screenHeight);
            // The first bound video reports itself but, unlike the image holder, is not stored as
            // videoHolder; only playHolder does that.
            if (!sizeDone) {
                sizeDone = true;
                if (listener != null) {
                    listener.onHolderChanged(this);
                }
            }
        }
    }

    /**
     * Tapping the current holder again detaches its view and plays it again. Otherwise the
     * previous video view is reset and detached. The player is then attached to the holder's
     * content layout with looping off, so completion fires and the play icon returns.
     */
    public void playHolder(RecyclerView.ViewHolder holder) {
        if (videoHolder != null) {
            if (videoHolder != holder) {
                videoHolder.setLoadingVisible(View.GONE);
                videoHolder.setPlayVisibility(View.VISIBLE);
            }
            videoHolder.contentLayout.removeAllViews();
        }
        if (holder instanceof VideoViewHolder) {
            videoHolder = (VideoViewHolder) holder;
            videoHolder.setPlayVisibility(View.GONE);
            APP.getInstance().getVideoPlayer().setListener(playerCallback);
            // The shared player gets the item's path and photo id and renders into this page's
            // content layout.
            APP.getInstance().getVideoPlayer().playWithId(videoHolder.item.getPath(), videoHolder.item.getPhotoId(), videoHolder.contentLayout, 3, false);
        }
    }

    public PhotoItem getItemAt(int position) {
        // Positions past the end or below zero give null instead of throwing.
        if (position >= items.size()) return null;
        if (position < 0) return null;
        return items.get(position);
    }

    public int indexOf(PhotoItem item) {
        // With no list this returns 0; an item that is not in the list gives -1 from List.indexOf.
        if (items == null) return 0;
        return items.indexOf(item);
    }

    public interface HolderChangeListener {
        /**
         * Called at most once per adapter, from whichever holder is bound first.
         */
        void onHolderChanged(RecyclerView.ViewHolder holder);
    }
}

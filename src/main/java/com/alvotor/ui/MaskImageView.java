/*
 * An image view that shows a placeholder, fetches a bitmap or animated GIF by URL through the
 * shared RequestManager, and can blur the result or show a small thumbnail first. The load* entry
 * points set size and blur state and then call loadImage. loadImage trims and checks the URL,
 * tries the in-memory BitmapCache under a "width_height" key, and on a miss submits a thumbnail
 * request under requestTag and a full request under the view itself. The two LoadCallback fields
 * apply a result only while its URL still equals the view's current url or thumbUrl, and recycle
 * it otherwise. The field bitmap tracks the shown bitmap so it can be recycled when replaced or on
 * release, and SpinHandler reloads the image after a failed draw and drives a spin angle.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ScreenUtils;
import cache.BitmapCache;
import app.download.FileRequestBuilder;
import app.download.HttpRequest;
import app.download.RequestManager;

import com.alvotor.activity.AlvoTorApplication;

import imageload.ImageLoadListener;
import app.callback.LoadCallback;

import ss.BlurRequestBuilder;

import pl.droidsonroids.gif.GifDrawable;

import java.lang.ref.WeakReference;

public class MaskImageView extends AppCompatImageView {
    /**
     * Explicit target size. A value of zero or less makes getTargetWidth/getTargetHeight fall back
     * to layout; onMeasure overwrites both on every measure pass.
     */
    public int requestWidth, requestHeight;
    /**
     * Last fallback for the target size. The XML constructors fill it from layout attributes and
     * default it to 0.
     */
    public int maxWidth, maxHeight;
    /**
     * Key of the current full image, with "#blur" appended when blur is on. Callbacks compare
     * results against it to drop stale ones, and an empty value means nothing is to be loaded.
     */
    public String url = "";
    public String thumbUrl = "";
    /**
     * Set to url whenever a load is served from the memory cache. A later progressive load of the
     * same url compares against it to decide whether to recycle the previous bitmap.
     */
    public String lastUrl = "";
    /**
     * Separate request target for the thumbnail, so it can be cancelled or unregistered without
     * touching the full-image request, which is keyed by the view itself.
     */
    public Object requestTag = new Object();
    public Drawable placeholder;
    public boolean progressive = false;
    public final int maxRetryCount = 2;
    public ImageLoadListener loadListener = null;
    /**
     * Set once the full image arrives, so a thumbnail that comes in later is recycled instead of
     * covering it; cleared only when a thumbnail request is started.
     */
    public boolean fullImageLoaded = false;
    public boolean timeoutEnabled = false;
    public boolean released = false;
    /**
     * showPlaceholder returns early while this is true, so every path that shows a real image
     * clears it. Because it starts true, showPlaceholder does nothing until an image has been
     * applied.
     */
    public boolean placeholderShown = true;
    public int srcResId;
    public boolean blurEnabled = false;
    public boolean diskCacheEnabled = true;
    public boolean gifDecodeEnabled = false;
    public boolean fitWidth = false;
    public boolean recycleOld = false;

    public Object loadLock = new Object();

    /**
     * Spin state for message 2: the angle starts at -90, gains 9 per 25 ms tick and wraps to -90
     * at 270, so 360/9 = 40 ticks, about 1000 ms per turn, for as long as spinning stays true.
     */
    public boolean spinning = true;
    public int spinAngle = -90;
    /**
     * Bitmap currently owned by the view. recycleBitmap frees it and sets it to null.
     */
    public Bitmap bitmap;
    public long lastFrameTime = 0;
    public boolean paused = false;
    /** The bitmap was set in code (e.g. a QR code), not loaded from url: a failed draw does not reload it. */
    public boolean customBitmap = false;

    /**
     * Holds the view only weakly, so queued messages do not keep a discarded view alive; a message
     * that arrives after the view is collected is dropped.
     */
    public static class SpinHandler extends Handler {
        public final WeakReference<MaskImageView> viewRef;

        public SpinHandler(MaskImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            MaskImageView view = viewRef.get();
            if (view == null) return;
            switch (msg.what) {
                case 1: // reload after a failed draw
                    if (!view.customBitmap) {
                        if (view.url.endsWith("#blur")) {
                            view.blurEnabled = true;
                            view.loadImage(view.url.substring(0, view.url.length() - "#blur".length()), null, true);
                        } else
                            view.loadUrl(view.url, true);
                    }
                    break;
                case 2: // spin
                    // Each tick advances the angle, redraws, and reschedules itself only while
                    // spinning is true, which ends the loop.
                    MaskImageView.addSpinAngle(view, 9);
                    if (MaskImageView.getSpinAngle(view) >= 270)
                        MaskImageView.setSpinAngle(view, -90);

                    view.invalidate();
                    if (MaskImageView.isSpinning(view))
                        MaskImageView.getSpinHandler(view).sendEmptyMessageDelayed(2, 25L);

                    break;
            }
        }
    }

    /**
     * Static accessors the nested handler uses to read and change the view's spin state.
     */
    public static int getSpinAngle(MaskImageView view) {
        return view.spinAngle;
    }

    public static int setSpinAngle(MaskImageView view, int angle) {
        view.spinAngle = angle;
        return angle;
    }

    public static int addSpinAngle(MaskImageView view, int by) {
        return view.spinAngle += by;
    }

    public static boolean isSpinning(MaskImageView view) {
        return view.spinning;
    }

    public static SpinHandler getSpinHandler(MaskImageView view) {
        return view.handler;
    }

    /**
     * Built during field initialization, before any constructor body runs.
     */
    public final SpinHandler handler = new SpinHandler(this);

    public MaskImageView(Context context) {
        super(context);
        init();
        setDrawingCacheEnabled(false);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // The superclass already displays android:src; its resource id is also kept here as the
        // placeholder drawable. The maximum sizes are read as resource values and default to 0.
        String xmlns = "http://schemas.android.com/apk/res/android";
        srcResId = attrs.getAttributeResourceValue(xmlns, "src", 0);
        maxWidth = attrs.getAttributeResourceValue(xmlns, "mMaxWidth", 0);
        maxHeight = attrs.getAttributeResourceValue(xmlns, "mMaxHeight", 0);
        if (srcResId > 0) {
            placeholder = getResources().getDrawable(srcResId);
        }
        setDrawingCacheEnabled(false);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        String xmlns = "http://schemas.android.com/apk/res/android";
        srcResId = attrs.getAttributeResourceValue(xmlns, "src", 0);
        maxWidth = attrs.getAttributeResourceValue(xmlns, "mMaxWidth", 0);
        maxHeight = attrs.getAttributeResourceValue(xmlns, "mMaxHeight", 0);
        if (srcResId > 0) {
            placeholder = getResources().getDrawable(srcResId);
        }
        setDrawingCacheEnabled(false);
    }

    /** Loads this URL (no thumbnail, not progressive). */
    public void setImageUrl(String url) {
        loadImage(url, null, false);
    }

    public void loadUrlSimple(String url) {
        loadUrl(url, false);
    }

    public void loadUrlSized(String url, int width, int height) {
        requestWidth = width;
        requestHeight = height;
        blurEnabled = false;
        loadUrl(url, false);
    }

    public void loadUrlSizedFlag(String url, int width, int height, boolean progressive) {
        requestWidth = width;
        requestHeight = height;
        blurEnabled = false;
        loadUrl(url, progressive);
    }

    public void loadImageSize(String url, String thumbUrl, int width, int height) {
        blurEnabled = false;
        loadImageSized(url, thumbUrl, width, height, false);
    }

    public void loadImageSized(String fullUrl, String thumbUrl, int width, int height, boolean progressive) {
        this.requestWidth = width;
        this.requestHeight = height;
        blurEnabled = false;
        loadImage(fullUrl, thumbUrl, progressive);
    }

    public void loadUrlBlurred(String url, int width, int height, boolean blur, boolean progressive) {
        requestWidth = width;
        requestHeight = height;
        blurEnabled = blur;
        loadImage(url, null, progressive);
    }

    public void loadImage(String fullUrl, String thumbUrl, boolean progressive) {
        // A null URL stays null and is then treated as empty.
        fullUrl = fullUrl != null ? fullUrl.trim() : fullUrl;
        // URLs of four characters or fewer count as empty, e.g. "a.jp": both keys are cleared and
        // the placeholder is shown.
        if (TextUtils.isEmpty(fullUrl) || fullUrl.length() <= 4) {
            url = "";
            this.thumbUrl = "";
            showPlaceholder();
            return;
        }
        // blurred images are requested and cached under their own key
        if (blurEnabled)
            fullUrl = fullUrl + "#blur";

        // The same key is already on screen with a live bitmap or an unrecycled GIF, so nothing is
        // reloaded. A recycled one falls through and is fetched again.
        if (this.url != null && this.url.equals(fullUrl)) {
            if (bitmap != null && !bitmap.isRecycled())
                return;

            Drawable drawable = getDrawable();
            if (drawable instanceof GifDrawable && !((GifDrawable) drawable).isRecycled())
                return;
        }

        // Switching away from another non-empty url cancels both pending requests and shows the
        // placeholder. The callbacks also check url, so late results for the old key are not
        // shown.
        if (!fullUrl.equals(this.url) && !TextUtils.isEmpty(this.url)) {
            RequestManager.getInstance().cancelTarget(this);
            RequestManager.getInstance().cancelTarget(requestTag);
            showPlaceholder();
        }

        // The new keys are stored before the released check, so a released view keeps the
        // requested url but starts no request.
        this.url = fullUrl;
        this.thumbUrl = thumbUrl;

        if (released) {
            RequestManager.getInstance().cancelTarget(this);
            RequestManager.getInstance().cancelTarget(requestTag);
            showPlaceholder();
            return;
        }

        // A memory-cache hit is applied at once and records lastUrl. No network request or
        // thumbnail follows.
        if (loadFromCache()) {
            lastUrl = this.url;
            return;
        }

        showPlaceholder();
        onReset();

        if (timeoutEnabled)
            onLoadTimeout(2000);

        this.progressive = progressive;

        // A thumbnail already in the thumbnail cache is shown immediately by
        // loadThumbnailFromCache; otherwise it is requested, and fullImageLoaded is reset so its
        // callback may show it.
        if (!TextUtils.isEmpty(thumbUrl) && !loadThumbnailFromCache(thumbUrl)) {
            fullImageLoaded = false;
            loadThumbnail(thumbUrl, progressive);
        }

        // The full image is always requested, even when a thumbnail request was started just
        // before it.
        requestImage(fullUrl, progressive);
    }

    public LoadCallback thumbCallback = new LoadCallback() {
        @Override
        public void onProgress(Object obj, long j, long j2, String str) {}

        @Override
        public void onFailure(Object obj, boolean fromCache, String cacheKey, String url) {
            // A failed thumbnail unregisters the tag only if it is still the thumbnail the view
            // wants.
            if (obj instanceof MaskImageView) {
                MaskImageView target = (MaskImageView) obj;
                if (url.equals(target.thumbUrl))
                    RequestManager.getInstance().removeTarget(target.requestTag);
            }
        }

        @Override
        public void onComplete(Object obj, HttpRequest request, boolean fromCache, String cacheKey, String url) {
            if (obj instanceof MaskImageView) {
                MaskImageView target = (MaskImageView) obj;
                if (url.equals(target.thumbUrl)) {
                    // In load mode 2 a result from cache leaves the tag registered; any other
                    // result unregisters it.
                    if (request.loadMode == 2) {
                        if (!fromCache)
                            RequestManager.getInstance().removeTarget(target.requestTag);

                    } else {
                        RequestManager.getInstance().removeTarget(target.requestTag);
                    }
                }

                // The thumbnail is shown, always blurred, only if it is still wanted, the view is
                // not released and the full image has not arrived. In every other case it is
                // recycled.
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(url, cacheKey);
                if (bitmap != null && url.equals(target.thumbUrl) && !target.released && !target.fullImageLoaded) {
                    target.applyCachedBitmap(bitmap, false);
                } else if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
    };

    public LoadCallback imageCallback = new LoadCallback() {
        @Override
        public void onProgress(Object obj, long total, long current, String url) {
            if (obj instanceof MaskImageView) {
                MaskImageView target = (MaskImageView) obj;
                if (url.equals(target.url)) {
                    ImageLoadListener listener = target.loadListener;
                    if (listener != null)
                        listener.onProgress(target, total, current);
                }
            }
        }

        @Override
        public void onComplete(Object obj, HttpRequest request, boolean fromCache, String cacheKey, String url) {
            if (obj instanceof MaskImageView) {
                MaskImageView target = (MaskImageView) obj;
                if (url.equals(target.url)) {
                    if (request.loadMode == 2) {
                        if (!fromCache)
                            RequestManager.getInstance().removeTarget(target);

                    } else {
                        RequestManager.getInstance().removeTarget(target);
                    }
                }
                // GIF results carry a decoded GifDrawable that is applied if still current, or
                // recycled if not. A missing drawable from a network result for the current url is
                // reported to the listener as "404".
                if (request.isGif) {
                    if (request.gifDrawable != null) {
                        if (url.equals(target.url) && !target.released) {
                            target.fullImageLoaded = true;
                            target.applyGif(request.gifDrawable);
                        } else if (!request.gifDrawable.isRecycled())
                            request.gifDrawable.recycle();

                    } else if (url.equals(target.url) && !fromCache) {
                        ImageLoadListener listener = target.loadListener;
                        if (listener != null)
                            listener.onError(target, "404");

                    }
                } else {
                    // Bitmap results are looked up in BitmapCache by url and key. They are applied
                    // through setBitmap if still current, recycled if stale, and reported as "404"
                    // when missing after a network load.
                    Bitmap bitmap = BitmapCache.getInstance().getBitmap(url, cacheKey);
                    if (bitmap != null) {
                        if (url.equals(target.url) && !target.released) {
                            target.fullImageLoaded = true;
                            target.setBitmap(bitmap);
                        } else if (!bitmap.isRecycled())
                            bitmap.recycle();

                    } else if (url.equals(target.url) && !fromCache) {
                        ImageLoadListener listener = target.loadListener;
                        if (listener != null)
                            listener.onError(target, "404");

                    }
                }
            }
        }

        @Override
        public void onFailure(Object obj, boolean fromCache, String failKey, String url) {
            if (obj instanceof MaskImageView) {
                MaskImageView target = (MaskImageView) obj;
                if (url.equals(target.url)) {
                    RequestManager.getInstance().removeTarget(target);
                    if (fromCache || failKey == null)
                        return;

                    ImageLoadListener listener = target.loadListener;
                    if (listener != null) {
                        listener.onError(target, failKey);
                    }
                }
            }
        }
    };

    /**
     * Turns blur off first, so the key gets no "#blur" suffix.
     */
    public void loadUrl(String url, boolean progressive) {
        blurEnabled = false;
        loadImage(url, null, progressive);
    }

    public void startTimeout() {
        onLoadTimeout(2000);
    }

    public void onLoadTimeout(int ms) {

    }

    public void onReset() {

    }

    public void setBitmap(Bitmap bitmap) {
        applyBitmap(bitmap, false);
    }

    /**
     * With blur on, BlurRequestBuilder blurs at radius 15 and sets the result into this view;
     * otherwise the bitmap is shown as is.
     */
    public void applyBitmap(Bitmap bitmap, boolean fromMemoryCache) {
        onReset();
        if (blurEnabled)
            BlurRequestBuilder.with(getContext()).radius(15).from(bitmap).into(this);
        else
            setImageBitmap(bitmap);

        // The previous bitmap is recycled only when it differs from the new one and either
        // recycleOld is set or a thumbnail URL exists, which frees a thumbnail shown earlier.
        if (recycleOld && bitmap != this.bitmap)
            recycleBitmap();
        else if (!TextUtils.isEmpty(thumbUrl) && bitmap != this.bitmap)
            recycleBitmap();

        // A progressive load of the same url that lastUrl recorded, not served from the memory
        // cache (case-insensitive match), also recycles the previous pass's bitmap. recycleBitmap
        // sets the field to null before the new bitmap is stored.
        if (!fromMemoryCache && progressive && bitmap != this.bitmap && !TextUtils.isEmpty(lastUrl) && !TextUtils.isEmpty(url) && lastUrl.equalsIgnoreCase(url))
            recycleBitmap();

        this.bitmap = bitmap;
        placeholderShown = false;
        ImageLoadListener listener = loadListener;
        if (listener != null)
            listener.onLoaded(this);
    }

    public void applyGif(GifDrawable gifDrawable) {
        onReset();
        // When a GIF is already shown, the new drawable is set first and the old one is then
        // recycled, unless it is the same object.
        Drawable currentDrawable = getDrawable();
        if (currentDrawable instanceof GifDrawable) {
            GifDrawable gifDrawable2 = (GifDrawable) currentDrawable;
            // With blur on, only a copy of the GIF's current frame is shown, as a blurred still
            // bitmap.
            if (blurEnabled && gifDrawable != null && gifDrawable.getCurrentFrame() != null) {
                showGifFrame(gifDrawable);
            } else {
                setImageDrawable(gifDrawable);
            }
            if (gifDrawable != gifDrawable2 && !gifDrawable2.isRecycled()) {
                gifDrawable2.recycle();
            }
        } else if (blurEnabled && gifDrawable != null && gifDrawable.getCurrentFrame() != null) {
            showGifFrame(gifDrawable);
        } else {
            setImageDrawable(gifDrawable);
        }
        // fitWidth sizes the view to a third of the screen width, keeping the frame's aspect
        // ratio. E.g. screen 1080 and frame 200x300 give a ratio of 1.5, so the view is 360 wide
        // and 540 high.
        if (fitWidth && gifDrawable != null) {
            Bitmap bitmap = gifDrawable.getCurrentFrame();
            if (bitmap != null) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams != null) {
                    int width = bitmap.getWidth();
                    double ratio = gifDrawable.getCurrentFrame().getHeight() * 1.0 / width;
                    int listItemSize = AlvoTorApplication.instance.getScreenWidth() / 3;
                    layoutParams.height = (int) (listItemSize * ratio);
                    layoutParams.width = listItemSize;
                    setLayoutParams(layoutParams);
                }
            }
        }
        // When blur replaced the GIF with a still copy, the GifDrawable is no longer displayed and
        // is recycled here. The copy made in showGifFrame is not affected.
        if (gifDrawable != null && getDrawable() != gifDrawable && !gifDrawable.isRecycled())
            gifDrawable.recycle();
        placeholderShown = false;
        ImageLoadListener listener = loadListener;
        if (listener != null)
            listener.onLoaded(this);
    }

    /**
     * Copies the frame as an immutable bitmap so it survives the GIF being recycled. setBitmap
     * then blurs it, because blurEnabled is true on this path.
     */
    private void showGifFrame(GifDrawable gif) {
        Bitmap frame = gif.getCurrentFrame();
        setBitmap(frame.copy(frame.getConfig(), false));
    }

    /**
     * Used for thumbnails and always blurs at radius 15, whatever blurEnabled is. Then, if the
     * view now shows a BitmapDrawable, that bitmap becomes this.bitmap; otherwise the input does.
     * The listener is not notified.
     */
    public void applyCachedBitmap(Bitmap bitmap, boolean fullyDecoded) {
        BlurRequestBuilder.with(getContext()).radius(15).from(bitmap).into(this);

        Drawable currentDrawable = getDrawable();
        Bitmap currentBmp = currentDrawable instanceof BitmapDrawable ? ((BitmapDrawable) currentDrawable).getBitmap() : bitmap;

        if (recycleOld && currentBmp != this.bitmap)
            recycleBitmap();

        // fullyDecoded is true for hits from the thumbnail cache and false from the network
        // callback. Only the false case applies the same-url progressive recycle rule.
        if (!fullyDecoded && progressive && currentBmp != this.bitmap && !TextUtils.isEmpty(lastUrl) && !TextUtils.isEmpty(url) && lastUrl.equalsIgnoreCase(url))
            recycleBitmap();

        this.bitmap = currentBmp;
        placeholderShown = false;
    }

    public final void init() {

    }

    public void cancelRequests() {
        RequestManager.getInstance().cancelTarget(this);
        RequestManager.getInstance().cancelTarget(requestTag);
    }

    public void clearBitmapRef() {
        bitmap = null;
    }

    /**
     * released is set first so that callbacks still in flight discard their results. The requests
     * are cancelled before the images are recycled, and the callbacks and listener are then set to
     * null.
     */
    public void release() {
        released = true;
        onReset();
        cancelRequests();
        recycleBitmap();
        recycleGif();
        setImageDrawable(null);
        setImageBitmap(null);
        thumbCallback = null;
        imageCallback = null;
        loadListener = null;
    }

    /**
     * An empty url counts as handled: the placeholder is shown and true is returned.
     */
    public final boolean loadFromCache() {
        if (TextUtils.isEmpty(url)) {
            showPlaceholder();
            return true;
        } else {
            // With GIF decoding on, GIF URLs skip the memory cache, which returns only bitmaps,
            // and go to a request.
            if (gifDecodeEnabled && ScreenUtils.isGifFile(url)) {
                return false;
            }
            // The key is built from the same size methods as requestImage, e.g. 300x200 gives
            // "300_200". If the size changes between the two calls, the keys differ and the lookup
            // misses.
            String cacheKey = getTargetWidth() + "_" + getTargetHeight();
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(url, cacheKey);
            if (bitmap == null || bitmap.isRecycled())
                return false;

            applyBitmap(bitmap, true);
            return true;
        }
    }

    /**
     * An empty thumbnail URL means there is nothing to load and counts as handled. Thumbnails
     * always use the fixed key "50_50", the same key loadThumbnail requests with.
     */
    public final boolean loadThumbnailFromCache(String thumbUrl) {
        if (TextUtils.isEmpty(thumbUrl))
            return true;

        int thumbSize = 50;
        String cacheKey = thumbSize + "_" + thumbSize;
        Bitmap bitmap = BitmapCache.getInstance().getThumbnail(thumbUrl, cacheKey);
        if (bitmap != null) {
            applyCachedBitmap(bitmap, true);
            return true;
        }
        return false;
    }

    /**
     * Fallback order: requestHeight if positive; then the laid-out height unless the layout height
     * is WRAP_CONTENT; then the layout height; then maxHeight. E.g. MATCH_PARENT (-1) before
     * layout gives 0, then -1, and so ends at maxHeight.
     */
    public int getTargetHeight() {
        int height = requestHeight;
        if (height > 0)
            return height;

        ViewGroup.LayoutParams lp = getLayoutParams();
        height = lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT ? getHeight() : 0;
        if (height <= 0 && lp != null)
            height = lp.height;

        if (height <= 0)
            height = maxHeight;

        return height;
    }

    public int getTargetWidth() {
        int width = requestWidth;
        if (width > 0) {
            return width;
        }

        // Unlike the height, a non-zero measured width is used directly, and the layout fallbacks
        // apply only when it is 0.
        int measuredWidth = getMeasuredWidth();
        width = measuredWidth;
        if (measuredWidth == 0) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            width = lp != null && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT ? getWidth() : 0;
            if (width <= 0 && lp != null)
                width = lp.width;

            if (width <= 0)
                width = maxWidth;
        }

        return width;
    }

    public void setLoadListener(ImageLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Frees the bitmap and sets the field to null, so a second call does nothing.
     */
    public void recycleBitmap() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    public final void recycleGif() {
        Drawable currentDrawable = getDrawable();
        if (currentDrawable instanceof GifDrawable) {
            GifDrawable gif = (GifDrawable) currentDrawable;
            if (!gif.isRecycled()) {
                gif.recycle();
            }
        }
    }

    /**
     * A shorter path: no same-url check, no cache lookup, no placeholder, no thumbnail and no blur
     * suffix. The view goes straight to a progressive request.
     */
    public void loadUrlQuiet(String url) {
        url = url != null ? url.trim() : url;
        if (TextUtils.isEmpty(url) || url.length() <= 4) {
            this.url = "";
            this.thumbUrl = "";
            showPlaceholder();
        } else {
            this.url = url;
            requestImage(url, true);
        }
    }

    /**
     * A shown GIF is recycled before the placeholder replaces it. A null placeholder just clears
     * the image.
     */
    public void showPlaceholder() {
        if (placeholderShown) return;

        Drawable currentDrawable = getDrawable();
        if (currentDrawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) currentDrawable;
            if (!gifDrawable.isRecycled()) {
                gifDrawable.recycle();
            }
        }
        onReset();
        placeholderShown = true;
        setImageDrawable(placeholder);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap makes Canvas throw. Such a failure, or a BitmapDrawable whose
        // bitmap is null or recycled, posts message 1 to reload the url.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
            return;
        }

        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bmpd = (BitmapDrawable) d;
            if (bmpd.getBitmap() == null || bmpd.getBitmap().isRecycled()) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure spec sizes replace any explicit size, so sizes passed to the load*Sized
        // methods only hold until the next measure. A spec size of 0 sends the size methods to
        // their layout fallbacks.
        requestWidth = MeasureSpec.getSize(widthMeasureSpec);
        requestHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public final void requestImage(String url, boolean progressive) {
        // The full request rejects URLs shorter than four characters. Progressive loads get a
        // retry count of 2, others 1, and the "width_height" key matches loadFromCache.
        if (TextUtils.isEmpty(url) || url.length() < 4) {
            showPlaceholder();
            return;
        }
        int width = getTargetWidth();
        int height = getTargetHeight();
        String cacheKey = width + "_" + height;
        RequestManager.getInstance().submitTarget(this, new FileRequestBuilder(this, url, cacheKey, width, height, diskCacheEnabled, gifDecodeEnabled, progressive).setRetryCount(progressive ? 2 : 1), imageCallback);
    }

    public void setDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    public void setPlaceholderShown(boolean shown) {
        placeholderShown = shown;
    }

    public void setPlaceholderRes(int res) {

    }

    public final void loadThumbnail(String thumbUrl, boolean progressive) {
        if (TextUtils.isEmpty(thumbUrl) || thumbUrl.length() < 4)
            return;

        int thumbSize = 50;
        String cacheKey = thumbSize + "_" + thumbSize;

        // Submitted under requestTag with thumbCallback, so cancelling requestTag stops only the
        // thumbnail.
        RequestManager.getInstance().submitTarget(requestTag, new FileRequestBuilder(this, thumbUrl, cacheKey, thumbSize, thumbSize, diskCacheEnabled, gifDecodeEnabled, progressive).setRetryCount(progressive ? 2 : 1), thumbCallback);
    }

    /**
     * A positive id clears both keys and sets the placeholder directly, bypassing
     * showPlaceholder's early return. An id of zero or less only stores the id.
     */
    public void setPlaceholderResource(int res) {
        srcResId = res;
        if (res > 0) {
            url = "";
            thumbUrl = "";
            placeholder = getResources().getDrawable(srcResId);
            placeholderShown = true;
            setImageDrawable(placeholder);
        }
    }

    public void loadUrlIgnoringKey(String url, String cacheKey) {
        blurEnabled = false;
        loadImage(url, null, false);
    }
}

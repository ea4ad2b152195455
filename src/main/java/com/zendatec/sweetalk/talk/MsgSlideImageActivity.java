/*
 * Shows the image and video messages of one chat as a full-screen horizontal pager. It opens and
 * closes with a zoom animation between the thumbnail rect passed in by the caller and a rect
 * fitted to the screen. onCreate calls initViews, which reads the chat ids and the passed
 * positions from the intent and builds msgList and the parallel viewRects through
 * loadMediaMessages. initListeners then waits for the first layout, plays the entry zoom, and
 * builds the RecyclerView and adapter only when that animation ends. The snapped page's holder,
 * currentMsg and currentIndex are shared state read by the scroll listener, the play/pause toggle,
 * the seek bar, the forward/save event handler and onBackAction, and the shared video player from
 * APP is paused, sought and released from here.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cache.BitmapCache;
import cache.CacheManager;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import userprofile.PacketType;
import app.popup.DialogBuilder;
import app.callback.RequestCallback;
import toast.ToastUtils;
import app.util.ImageUtils;
import app.util.FileUtils2;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.SmoothSeekBar;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MsgSlideImageActivity extends BaseActivity {

    /**
     * Handler that holds the activity weakly, so delayed messages posted to it do not keep a
     * finished activity alive. Once the activity is collected, incoming messages are dropped
     * without effect.
     */
    public static class WeakActivityHandler extends Handler {
        public final WeakReference<MsgSlideImageActivity> activityRef;

        public WeakActivityHandler(MsgSlideImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MsgSlideImageActivity activity = activityRef.get();
            if (activity != null) {
                // What 999 is sent by onItemReady half a second after a page becomes ready, and it
                // hides the zoom overlay. Any other what hides the bottom controls bar.
                if (msg.what == 999) {
                    activity.zoomIV.setVisibility(View.GONE);
                } else {
                    activity.bottomLL.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Thumbnail rects from the chat screen, kept parallel to msgList so index i belongs to
     * msgList.get(i). An entry is null when no rect was passed for that message, and then the
     * entry animation is skipped and the exit zoom shrinks to the screen centre.
     */
    public ArrayList<Rect> viewRects = new ArrayList<Rect>();
    /**
     * Holder of the snapped video page. The scroll listener sets this or imageHolder and clears
     * the other, and onBackAction takes its exit bitmap from whichever one is non-null.
     */
    public MomentMediaAdapter.VideoMomentViewHolder videoHolder;
    public MomentMediaAdapter.ImageMomentViewHolder imageHolder;
    public ArrayList<ChatMsg> msgList = new ArrayList<ChatMsg>();
    // MsgPosition and ViewPosition correspond by index
    public int currentIndex = 0;
    public RecyclerView recyclerView;
    public PagerSnapHelper snapHelper;
    public ASWLinearLayoutManager layoutManager;
    public MomentMediaAdapter adapter;
    public ChatMsg currentMsg;
    public ASWTextView startTimeTV, totalTimeTV;
    public SmoothSeekBar seekBar;
    public LinearLayout seekLL, bottomLL;
    public View moreIV, closeIV;
    /**
     * Filled from the intent in initViews. When msgId is 0, the opened message is found by
     * comparing msgNo with clientMsgId, and the same choice decides how the passed positions are
     * matched.
     */
    public long chatId, fromCustId, toCustId, msgId, clientMsgId;
    public ChatDao chatDao = new ChatDao();
    /**
     * Last orientation bucket (0, 90 or 270) requested by the sensor listener. A new orientation
     * is requested only when a reading falls in a different bucket.
     */
    public int orientationDegree = Configuration.ORIENTATION_UNDEFINED;
    public OrientationEventListener orientationListener;
    public LinearLayout contentLL;
    public RelativeLayout rootRL;
    /**
     * Start as the screen size in onCreate and are replaced by the RecyclerView's size on its
     * first layout. The exit geometry and the video relayout read them.
     */
    public int layoutWidth, layoutHeight;
    /**
     * Overlay image animated from the thumbnail rect to the fitted rect on entry, and back on
     * exit. It sits above the pager.
     */
    public ASWImageView zoomIV;

    /**
     * Shared by the 999 zoom-hide message and the 5 second hideBottomRunnable timer. onDestroy
     * removes the runnable from it.
     */
    public final WeakActivityHandler handler = new WeakActivityHandler(this);

    /**
     * Posted with a 5000 ms delay each time the controls are shown. Callers remove it first, so
     * only the latest timer hides the bar.
     */
    public Runnable hideBottomRunnable = new Runnable() {

        @Override
        public void run() {
            bottomLL.setVisibility(View.GONE);
        }
    };

    /**
     * Formats whole seconds as mm:ss with two-digit zero padding. For example, 75 gives m=1 and
     * s=15, so "01:15", and 9 gives "00:09". Minutes are not capped: 6000 gives "100:00".
     */
    private String formatTime(int s) {
        // sec starts empty so that sec += s turns the number into its plain digits.
        String minute = "00", sec = "";
        if (s >= 60) {
            int m = s / 60;
            s %= 60;
            if (m >= 10)
                minute = "" + m;
            else
                minute = "0" + m;
            if (s >= 10)
                sec += s;
            else
                sec = "0" + s;
        } else {
            if (s >= 10)
                sec += s;
            else
                sec = "0" + s;
        }
        return minute + ":" + sec;
    }

    /**
     * Loads the chat's media messages from the DAO, drops entries that can no longer be shown, and
     * picks the index of the opened message. It also appends one rect (or null) to viewRects for
     * every kept message, in the same order. A null or empty result is returned as is, leaving
     * viewRects empty and currentIndex unchanged.
     */
    public final ArrayList<ChatMsg> loadMediaMessages(final ArrayList<ChatMsg> msgPosition, final ArrayList<Rect> viewPosition) {
        ArrayList<ChatMsg> _cur = chatDao.getMediaMsgs(chatId, fromCustId, toCustId);
        if (_cur == null || _cur.size() == 0) {
            return _cur;
        }
        // Walking from the end lets remove(i) run without shifting indices that are still to be
        // visited.
        for (int i = _cur.size() - 1; i >= 0; i--) {
            ChatMsg new_msg = _cur.get(i);
            // 2: picture, 5: video
            if(new_msg.type == 2 || new_msg.type == 5) {
                // content holds either an http URL or a local file path.
                String url = new_msg.contentJson.optString("content");
                if (TextUtils.isEmpty(url)) {
                    _cur.remove(i);
                } else if (url.startsWith("http")) {
                    // A remote item older than 7*24*60*60 = 604800 seconds is kept only while its
                    // URL is in the cache; newer remote items are kept regardless. Messages of
                    // other types skip this filter entirely.
                    if (new_msg.msgTime < ScreenUtils.getCurrentTimeSeconds() - 24*60*60*7 && !CacheManager.getInstance().exists(url)) {
                        _cur.remove(i);
                    }
                } else {
                    // A local item is kept only while its file still exists on disk.
                    if (!new File(url).exists()) {
                        _cur.remove(i);
                    }
                }
            }
        }
        // Size is read after filtering, so the indices below refer to the filtered list.
        int size = _cur.size();
        // Falls back to the first page when the opened message was filtered out or is not found.
        int selectedIndex = 0;
        // Searching from the end with break means that, if several entries match, the one with the
        // highest index is selected.
        for (int i = size - 1; i >= 0; i--) {
            ChatMsg new_msg = _cur.get(i);
            // Matches by server id when msgId is positive, otherwise by msgNo against clientMsgId.
            if (msgId > 0 ? new_msg.id == msgId : new_msg.msgNo == clientMsgId) {
                selectedIndex = i;
                break;
            }
        }
        // For each kept message, finds its index k in msgPosition using the same id/msgNo rule and
        // appends viewPosition.get(k). viewPosition therefore needs at least as many entries as
        // msgPosition.
        for (int i = 0; i < size; i++) {
            ChatMsg new_msg = _cur.get(i);
            int _size = msgPosition.size();
            int k = 0;
            for (; k < _size; k++) {
                ChatMsg old_msg = msgPosition.get(k);
                if (msgId > 0 ? new_msg.id == old_msg.id
                        : new_msg.msgNo == old_msg.msgNo) {
                    // Only the first matching passed position is used.
                    viewRects.add(viewPosition.get(k));
                    break;
                }
            }

            // k equal to _size means the inner loop found no match.
            if (k == _size) {
                // this chatMsg doesn't have match rect
                viewRects.add(null);
            }
        }
        // currentIndex is set here as a side effect of loading, and the entry animation and
        // initRecyclerView read it.
        currentIndex = selectedIndex;
        return _cur;
    }

    /**
     * Builds the pager after the entry zoom ends or is cancelled, or straight away when there is
     * no zoom. It makes the content opaque, wires the adapter callbacks and scroll listener,
     * attaches a PagerSnapHelper and scrolls to currentIndex.
     */
    private void initRecyclerView() {
        // The paths without an entry animation never run the alpha animator, so the content is
        // made fully opaque here.
        contentLL.setAlpha(1.0f);
        layoutManager = new ASWLinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MomentMediaAdapter(this, msgList, new MomentMediaAdapter.OnMediaListener() {

            // Resets the display and sets the tag to 0 before performClick. The click handler then
            // takes its pause branch, so a finished video shows the play icon at 00:00.
            @Override
            public void onPlayComplete() {
                startTimeTV.setText("00:00");
                seekBar.setProgress(0);
                startTimeTV.setTag(0);
                startTimeTV.performClick();
            }

            @Override
            public void onProgress(int duration, int position) {
                if (seekBar == null) {
                    return;
                }
                startTimeTV.setText(formatTime(position / 1000));
                totalTimeTV.setText(formatTime(duration / 1000));
                if (seekBar.getProgress() >= position) {
                    return;
                }
                // The maximum is set only when the reported duration differs from the current one.
                if (duration != seekBar.getMax()) {
                    seekBar.setMax(duration);
                }
                seekBar.setProgress(position);
            }

            @Override
            public void onClose() {
                onBackAction();
            }

            @Override
            public void onItemReady(RecyclerView.ViewHolder holder) {
                if (holder instanceof MomentMediaAdapter.VideoMomentViewHolder) {
                    videoHolder = (MomentMediaAdapter.VideoMomentViewHolder) holder;
                    currentMsg = videoHolder.message;
                    seekLL.setVisibility(View.VISIBLE);
                } else {
                    imageHolder = (MomentMediaAdapter.ImageMomentViewHolder) holder;
                    currentMsg = imageHolder.message;
                    seekLL.setVisibility(View.INVISIBLE);
                }
                bottomLL.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideBottomRunnable);
                handler.postDelayed(hideBottomRunnable, 5000);
                // The listener is enabled only when the sensor can report orientation, and on SDK
                // level O exactly it is left unchanged.
                if (orientationListener != null && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    } else {
                        orientationListener.disable();
                    }
                }
                // hide the zoom image once the page is shown
                handler.sendEmptyMessageDelayed(999, 500);
            }

            @Override
            public void onTogglePlay() {
                startTimeTV.performClick();
            }

            @Override
            public void onItemClick() {
                if (bottomLL.getVisibility() == View.VISIBLE) {
                    bottomLL.setVisibility(View.GONE);
                } else {
                    bottomLL.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(hideBottomRunnable);
                    handler.postDelayed(hideBottomRunnable, 5000);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView == null) {
                    return;
                }
                if (snapView.getTag() instanceof MomentMediaAdapter.ImageMomentViewHolder) {
                    MomentMediaAdapter.ImageMomentViewHolder holder = (MomentMediaAdapter.ImageMomentViewHolder) snapView.getTag();
                    // State moves to the snapped page only when the adapter's deactivateHolder
                    // returns true. That page then sets the current message, the index and the holders.
                    if (adapter.deactivateHolder(holder)) {
                        currentMsg = holder.message;
                        // indexOf returns the first equal message. currentIndex is later used in
                        // onBackAction to pick the exit rect from viewRects.
                        currentIndex = msgList.indexOf(currentMsg);
                        seekLL.setVisibility(View.INVISIBLE);
                        bottomLL.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(hideBottomRunnable);
                        handler.postDelayed(hideBottomRunnable, 5000);
                        imageHolder = holder;
                        videoHolder = null;
                    }
                } else if (snapView.getTag() instanceof MomentMediaAdapter.VideoMomentViewHolder) {
                    MomentMediaAdapter.VideoMomentViewHolder holder = (MomentMediaAdapter.VideoMomentViewHolder) snapView.getTag();
                    // Switching to a video page resets both time labels and the bar, and shows the
                    // thumbnail.
                    if (adapter.deactivateHolder(holder)) {
                        videoHolder = holder;
                        imageHolder = null;
                        currentMsg = holder.message;
                        currentIndex = msgList.indexOf(currentMsg);
                        seekLL.setVisibility(View.VISIBLE);
                        startTimeTV.setText("00:00");
                        totalTimeTV.setText("00:00");
                        seekBar.setProgress(0);
                        startTimeTV.setTag(0);
                        videoHolder.thumbnail.setVisibility(View.VISIBLE);
                        // With the tag set to 0, the click handler takes its pause branch, so a
                        // newly snapped video starts paused with the play icon shown.
                        startTimeTV.performClick();
                        bottomLL.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(hideBottomRunnable);
                        handler.postDelayed(hideBottomRunnable, 5000);
                    }
                }
            }
        });
        // The scroll listener reads this field only when a scroll happens, so creating it after
        // adding the listener works.
        snapHelper = new PagerSnapHelper();
        // SnapHelper.attachToRecyclerView throws when the RecyclerView already has an
        // OnFlingListener, so any existing one is cleared first.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // Opens on the page of the message that was tapped in the chat.
        recyclerView.scrollToPosition(currentIndex);
    }

    public void initListeners() {
        // Turns sensor readings into requested orientations. 0±20 gives portrait, 70 to 110 gives
        // reverse landscape, and 250 to 290 gives landscape; 160 to 200 and the gaps between
        // buckets return early. For example, 95 gives 90 and reverse landscape, while 45 does
        // nothing. It also does nothing while system auto-rotate is off.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {

            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat.
                if (orientation == -1)
                    return;
                if (!ScreenUtils.isAutoRotateEnabled(MsgSlideImageActivity.this)) {
                    return;
                }
                int newOri = -1;
                if ((orientation >= 0 && orientation <= 20) || orientation >= 340)
                    newOri = 0;
                else if (orientation >= 70 && orientation <= 110)
                    newOri = 90;
                else if (orientation >= 160 && orientation <= 200)
                    return;
                else if (orientation >= 250 && orientation <= 290)
                    newOri = 270;
                else
                    return;

                if (newOri >= 0) {
                    // Requesting only on a bucket change avoids repeated setRequestedOrientation
                    // calls while readings stay in one bucket.
                    if (newOri != orientationDegree) {
                        orientationDegree = newOri;
                        if (newOri == 90)
                            MsgSlideImageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        else if (newOri == 180)
                            MsgSlideImageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        else if (newOri == 270)
                            MsgSlideImageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        else
                            MsgSlideImageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

        };

        // The start-time label doubles as the play/pause button, and its tag holds the state: 0
        // means playing and 1 means paused. A click with tag 0 pauses the player; any other tag
        // resumes through adapter.activateHolder. Playing shows the pause icon and paused shows
        // the play icon.
        startTimeTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast unboxes the tag; initViews sets it to 0 before any click can arrive.
                if ((Integer) startTimeTV.getTag() == 0) {
                    // pause
                    APP.getInstance().getVideoPlayer().pause();
                    startTimeTV.setTag(1);
                    if(videoHolder != null) {
                        videoHolder.thumbnail.setVisibility(View.VISIBLE);
                        videoHolder.setLoadingState(8);
                    }
                    Drawable icon = ContextCompat.getDrawable(MsgSlideImageActivity.this, R.drawable.ic_slider_play);
                    if (icon == null) {
                        // The tag is changed before this check, so a missing drawable leaves the
                        // state updated but the icon unchanged.
                        return;
                    }
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    startTimeTV.setCompoundDrawables(icon, null, null, null);
                } else {
                    // resume playing
                    if(videoHolder != null) {
                        adapter.activateHolder(videoHolder);
                    }
                    startTimeTV.setTag(0);
                    Drawable icon = ContextCompat.getDrawable(MsgSlideImageActivity.this, R.drawable.ic_slider_pause);
                    if (icon == null) {
                        return;
                    }
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    startTimeTV.setCompoundDrawables(icon, null, null, null);
                }
            }

        });

        // Progress and maximum are in milliseconds, as set by onProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for both user drags and programmatic setProgress calls, so the label
                // follows the bar.
                startTimeTV.setText(formatTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seekBar.stopSmoothing();
                handler.removeCallbacks(hideBottomRunnable);
                APP.getInstance().getVideoPlayer().pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                startTimeTV.setText(formatTime(bar.getProgress() / 1000));
                APP.getInstance().getVideoPlayer().seekTo(bar.getProgress() / 1000);
                if(videoHolder != null) {
                    videoHolder.thumbnail.setVisibility(View.GONE);
                }
                handler.removeCallbacks(hideBottomRunnable);
                handler.postDelayed(hideBottomRunnable, 5000);
            }

        });

        // Runs once, on the first layout, because the listener removes itself at once. The pager
        // size is known only from this point.
        recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                                this);
                        // The pager's measured size replaces the screen size taken in onCreate.
                        layoutHeight = recyclerView.getHeight();
                        layoutWidth = recyclerView.getWidth();
                        RelativeLayout.LayoutParams params_position = (RelativeLayout.LayoutParams) bottomLL
                                .getLayoutParams();
                        // Lifts the bottom bar above the navigation bar.
                        params_position.bottomMargin = ScreenUtils
                                .getNavigationBarHeightCompat(MsgSlideImageActivity.this);
                        bottomLL.setLayoutParams(params_position);
                        // 执行进入动画
                        if (viewRects.size() > currentIndex && viewRects.get(currentIndex) != null) {
                            // The entry zoom needs both a start rect for the current page and a
                            // cached, usable bitmap; without either, the pager is built
                            // immediately.
                            final Rect startRect = viewRects.get(currentIndex);
                            final String thumbPath = msgList.get(currentIndex).contentJson.optString("content");
                            // Chooses crop or fit for the overlay before the bitmap is shown in
                            // it.
                            adjustZoomScaleType(thumbPath);
                            Bitmap bitmap = BitmapCache.getInstance().getBitmap(thumbPath, "");
                            if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                                zoomIV.setImageBitmap(bitmap);
                                // Fits the bitmap into the root while keeping its aspect ratio.
                                // bitmap_scale is height/width; if the root is relatively taller,
                                // the width is fitted, otherwise the height. For example, a root
                                // of 1080x1920 (1.78) and a bitmap of 1000x500 (0.5) give _w=1080,
                                // _h=540 and top=(1920-540)/2=690, so the target is
                                // (0,690)-(1080,1230).
                                float bitmap_scale = bitmap.getHeight() * 1.0f / bitmap.getWidth();
                                float layout_scale = rootRL.getHeight() * 1.0f / rootRL.getWidth();
                                final Rect rect = new Rect();
                                int _w;
                                int _h;
                                if (layout_scale > bitmap_scale) {
                                    _h = (int) (rootRL.getWidth() * bitmap_scale);
                                    _w = rootRL.getWidth();
                                } else {
                                    _w = (int) (rootRL.getHeight() / bitmap_scale);
                                    _h = rootRL.getHeight();
                                }
                                rect.left = (rootRL.getWidth() - _w) / 2;
                                rect.top = (rootRL.getHeight() - _h) / 2;
                                rect.right = rect.left + _w;
                                rect.bottom = rect.top + _h;

                                // The overlay starts exactly over the thumbnail's rect in the chat
                                // screen.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomIV
                                        .getLayoutParams();
                                params.leftMargin = startRect.left;
                                params.topMargin = startRect.top;
                                params.width = startRect.width();
                                params.height = startRect.height();
                                zoomIV.setLayoutParams(params);
                                zoomIV.setVisibility(View.VISIBLE);
                                // Fades the content from its current alpha up to 1 alongside the
                                // zoom.
                                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(contentLL, "alpha",
                                        new float[]{contentLL.getAlpha(), 1.0f});
                                // The counter runs from 0 to the larger of the horizontal and
                                // vertical offsets between the two rects' top-left corners. The
                                // fraction it has reached drives all four layout values.
                                final int distance = Math.max(Math.abs(
                                        rect.left - startRect.left), Math
                                        .abs(rect.top - startRect.top));
                                ValueAnimator va = ValueAnimator.ofInt(0,
                                        distance);
                                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    @Override
                                    public void onAnimationUpdate(
                                            ValueAnimator va) {
                                        // Linear interpolation: margins and size move from
                                        // startRect to rect as percent goes from 0 to 1.
                                        float percent = ((Integer) va
                                                .getAnimatedValue())
                                                .intValue() * 1.0f / distance;
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomIV
                                                .getLayoutParams();
                                        params.leftMargin = (int) (startRect.left + (rect.left - startRect.left)
                                                * percent);
                                        params.topMargin = (int) (startRect.top + (rect.top - startRect.top)
                                                * percent);
                                        params.width = (int) (startRect
                                                .width() + (rect.width() - startRect
                                                .width()) * percent);
                                        params.height = (int) (startRect
                                                .height() + (rect.height() - startRect
                                                .height()) * percent);
                                        zoomIV.setLayoutParams(params);
                                    }
                                });
                                // Both animators run together for 250 ms. The pager is built
                                // whether they end or are cancelled, and the overlay stays visible
                                // until onItemReady's 999 message hides it.
                                AnimatorSet set = new AnimatorSet();
                                set.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                        initRecyclerView();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        initRecyclerView();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }
                                });
                                set.playTogether(va, alphaAnim);
                                set.setDuration(250);
                                set.start();
                            } else {
                                initRecyclerView();
                            }
                        } else {
                            initRecyclerView();
                        }
                    }
                });
    }

    /**
     * Binds the views, wires the close and more buttons, reads the intent extras and loads the
     * messages. It returns false after onBackAction when nothing can be shown, so onCreate skips
     * the listeners and EventBus registration.
     */
    public boolean initViews() {
        rootRL = findViewById(R.id.rootRL);
        contentLL = findViewById(R.id.contentLL);
        zoomIV = findViewById(R.id.zoomIV);
        recyclerView = findViewById(R.id.recyclerView);
        bottomLL = findViewById(R.id.bottomLL);
        seekLL = findViewById(R.id.seekLL);
        startTimeTV = findViewById(R.id.startTimeTV);
        totalTimeTV = findViewById(R.id.totalTimeTV);
        // The tag must be an Integer before the click handler or onResume unboxes it; 0 starts the
        // state as playing.
        startTimeTV.setTag(0);
        seekBar = findViewById(R.id.seekBar);
        // A maximum of 0 keeps the bar empty until onProgress reports a duration.
        seekBar.setMax(0);
        moreIV = findViewById(R.id.moreIV);
        closeIV = findViewById(R.id.closeIV);
        closeIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // Opens the more menu with code 167. intEventBus reacts to events whose minor equals this
        // same value.
        moreIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MsgSlideImageActivity.this, MsgSlideImageMenuActivity.class);
                intent.putExtra("code", 167);
                startActivity(intent);
                // From API 34 the transitions are set once in onCreate through
                // overrideActivityTransition; older versions use overridePendingTransition after
                // each start or finish.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        chatId = getIntent().getLongExtra("chat_id", 0);
        fromCustId = getIntent().getLongExtra("from_cust_id", 0);
        toCustId = getIntent().getLongExtra("to_cust_id", 0);
        msgId = getIntent().getLongExtra("id", 0); // if == 0 then use client_msg_id to find the current position.
        clientMsgId = getIntent().getLongExtra("client_msg_id", 0);
        // Optional bundle carrying two parcelable lists that are parallel by index: msg_position
        // (messages) and view_position (their rects).
        Bundle bundle = getIntent().getBundleExtra("data");
        ArrayList<Rect> viewPosition = null;
        ArrayList<ChatMsg> msgPosition = null;
        if (bundle != null) {
            viewPosition = bundle
                    .getParcelableArrayList("view_position");
            msgPosition = bundle
                    .getParcelableArrayList("msg_position");
        }
        // A missing list becomes empty, so every message then gets a null rect and the animations
        // fall back.
        if (viewPosition == null)
            viewPosition = new ArrayList<Rect>();
        if (msgPosition == null) {
            msgPosition = new ArrayList<ChatMsg>();
        }
        msgList = loadMediaMessages(msgPosition, viewPosition);
        if (msgList == null || msgList.size() == 0) {
            onBackAction();
            return false;
        }

        return true;
    }

    /**
     * Inserts the saved file into the media store, choosing video or image by its MIME type, or by
     * message type 5 when the MIME type is empty. Either outcome hides the loading dialog and
     * shows a toast on the UI thread, unless the activity is already destroyed.
     */
    public final void saveToAlbum(ChatMsg chatMsg, File targetFile) {
        // This runs on the copy thread or in the download callback, so the toasts after the save
        // are posted to the UI thread.
        String mimeType = ImageUtils.getMimeType(targetFile);
        // Stays false for a zero-length file, so that case reports a failed save.
        boolean isSuccess = false;
        if (targetFile.length() == 0) {
            // A zero-length file counts as a failed save: nothing is inserted.
        } else if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("video/")) {
                isSuccess = ImageUtils.insertVideoToMediaStore(this, targetFile);
            } else {
                isSuccess = ImageUtils.insertImageToMediaStore(this, targetFile);
            }
        } else {
            if (chatMsg.type == 5) {
                isSuccess = ImageUtils.insertVideoToMediaStore(this, targetFile);
            } else {
                isSuccess = ImageUtils.insertImageToMediaStore(this, targetFile);
            }
        }
        if (!isSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed())
                        return;
                    hideLoading();
                    ToastUtils.showError(MsgSlideImageActivity.this, R.string.save_fail);
                }
            });
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityDestroyed())
                    return;
                hideLoading();
                ToastUtils.showSuccess(MsgSlideImageActivity.this, R.string.saved_to_system_album);
            }
        });
    }

    /**
     * Offers to open this app's details page in system settings after storage permission was
     * refused. The listener acts only on t equal to 1.
     */
    private void showPermissionSettingDialog() {
        if (isActivityDestroyed())
            return;
        String content = getString(R.string.apply_storage_permission_content);
        DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {

            @Override
            public void onClick(int t) {
                if (t == 1) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * On API 33 and above it returns true without checking. Below that, both storage permissions
     * are required. When either is missing, the first attempt shows an explanation dialog and
     * records that it was shown before requesting; later attempts request directly. Returning
     * false makes the caller stop, so the user has to tap save again after granting.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 沒有权限
            if (!APP.setCurrentActivity.isRequestStoragePermission()) {
                // 未允许过询问
                String content = getString(R.string.apply_storage_permission_content);
                String title = getString(R.string.apply_storage_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {

                    @Override
                    public void onClick(int t) {
                        if (t == 1) {
                            APP.setCurrentActivity.setRequestStoragePermission(true);
                            ActivityCompat.requestPermissions(MsgSlideImageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    ScreenUtils.REQUEST_CODE_STORAGE);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        ScreenUtils.REQUEST_CODE_STORAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Receives menu events on the main thread. With minor 167, major 0 forwards the current
     * message and major 1 saves it to the album; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType pt) {
        if (pt == null)
            return;
        switch (pt.minor) {
            case 167:
                switch (pt.major) {
                    case 0:
                        // The current message goes to the forward screen as a parcelable under
                        // "data", wrapped in a bundle.
                        Intent iii = new Intent(this, ForwardMsgActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", currentMsg);
                        iii.putExtra("data", bundle);
                        startActivity(iii);
                        break;
                    case 1:
                        if (currentMsg == null)
                            return;
                        //檢查權限
                        if (!checkStoragePermission()) {
                            return;
                        }
                        // Uses storage directory index 1 on API 29 and above and index 0 below it,
                        // with a Sweetalk subfolder created when missing.
                        File[] files = APP.getInstance().getStorageDirs();
                        File root;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            root = new File(files[1], "Sweetalk");
                        } else {
                            root = new File(files[0], "Sweetalk");
                        }
                        if (!root.exists())
                            root.mkdir();
                        showLoading(getString(R.string.loading));
                        // Copied into a final local so a later page change cannot alter what this
                        // save works on.
                        final ChatMsg chatMsg = currentMsg;
                        String url = null;
                        String name = "";
                        // Videos read the "video" field and images read "content". The file name
                        // comes from the current time in milliseconds, with an mp4, gif or jpg
                        // extension.
                        if (chatMsg.type == 5) {
                            url = chatMsg.contentJson.optString("video");
                            name="sweetalk_"+ScreenUtils.getCurrentTimeMillis()+".mp4";
                        } else {
                            url = chatMsg.contentJson.optString("content");
                            if (ScreenUtils.isGifFile(url)) {
                                name = "sweetalk_"+ScreenUtils.getCurrentTimeMillis()+".gif";
                            } else {
                                name = "sweetalk_"+ScreenUtils.getCurrentTimeMillis()+".jpg";
                            }
                        }
                        final File targetFile = new File(root, name);
                        final String targetPath = targetFile.getAbsolutePath();
                        // A non-http value is a local path and is copied on a new thread. An http
                        // URL is downloaded to the same target with no retries and overwrite
                        // enabled.
                        if (!url.toLowerCase().startsWith("http")) {
                            final String sourcePath = url;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    if (FileUtils2.copyFile(sourcePath, targetPath)) {
                                        saveToAlbum(chatMsg, targetFile);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isActivityDestroyed())
                                                    return;
                                                hideLoading();
                                                ToastUtils.showError(MsgSlideImageActivity.this, R.string.save_fail);
                                            }
                                        });
                                    }
                                }
                            }).start();
                            return;
                        }
                        RequestManager.getInstance().submitUrl(new FileRequestBuilder(this, url).setRetryCount(0).setSavePath(targetPath).setOverwrite(true), new RequestCallback() {

                            @Override
                            public void onSuccess(Object w, ApiResponse imageResponse, boolean cache, String raw){
                                // A download finishing after the activity is destroyed is dropped
                                // before saving.
                                if (isActivityDestroyed())
                                    return;
                                saveToAlbum(chatMsg, targetFile);
                            }

                            @Override
                            public void onProgress(Object w, long total, long current, String uri) {

                            }

                            @Override
                            public void onFailure(Object w, boolean cache, String error_msg, String uri) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityDestroyed())
                                            return;
                                        hideLoading();
                                        ToastUtils.showError(MsgSlideImageActivity.this, R.string.save_fail);
                                    }
                                });
                            }
                        });
                        break;
                }
                break;
        }
    }

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (adapter != null) {
                adapter.onFullscreenChanged(true);
            } else {
                APP.getInstance().getVideoPlayer().relayoutVideo(layoutHeight, layoutWidth);
            }
            if (bottomLL != null) {
                int navigationBarHeight = ScreenUtils
                        .getNavigationBarHeightCompat(MsgSlideImageActivity.this);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLL.getLayoutParams();
                lp.bottomMargin = ScreenUtils.dpToPx(16.0f);
                lp.leftMargin = navigationBarHeight;
                lp.rightMargin = navigationBarHeight;
                bottomLL.setLayoutParams(lp);
            }
        } else {
            if (adapter != null) {
                adapter.onFullscreenChanged(false);
            } else {
                APP.getInstance().getVideoPlayer().relayoutVideo(layoutWidth, layoutHeight);
            }
            if (bottomLL != null) {
                int navigationBarHeight = ScreenUtils
                        .getNavigationBarHeightCompat(MsgSlideImageActivity.this);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLL.getLayoutParams();
                lp.bottomMargin = navigationBarHeight;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                bottomLL.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        layoutWidth = APP.getInstance().getScreenWidth();
        layoutHeight = APP.getInstance().getScreenHeight();
        setContentView(R.layout.activity_msg_slide_image);
        if (!initViews()) {
            return;
        }
        initListeners();
        if (!EventBus.getDefault()
                .isRegistered(this))
            EventBus.getDefault()
                    .register(this);
    }

    @Override
    public void onBackAction() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        APP.getInstance().getVideoPlayer().release();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        if (bottomLL != null) {
            bottomLL.setVisibility(View.GONE);
        }
        if(imageHolder == null && videoHolder == null) {
            finish();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
            return;
        }
        Bitmap bitmap;
        if (videoHolder != null) {
            bitmap = (videoHolder.thumbnail.bitmap);
        } else {
            bitmap = (imageHolder.photo.bitmap);
        }
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            finish();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
            return;
        }
        // The default target is a zero-size rect at the layout centre, so the overlay shrinks to a
        // point when the page has no thumbnail rect.
        final Rect startRect = new Rect();
        startRect.left = layoutWidth / 2;
        startRect.top = layoutHeight / 2;
        startRect.right = layoutWidth / 2;
        startRect.bottom = layoutHeight / 2;
        if (viewRects != null && viewRects.size() > currentIndex
                && viewRects.get(currentIndex) != null) {
            Rect rect = viewRects.get(currentIndex);
            startRect.left = rect.left;
            startRect.top = rect.top;
            startRect.right = rect.right;
            startRect.bottom = rect.bottom;
        }
        // The same fit rule as the entry zoom, but based on layoutWidth and layoutHeight. For
        // example, 1080x2340 with a square bitmap gives _w=1080, _h=1080 and top=630.
        float bitmap_scale = bitmap.getHeight() * 1.0f / bitmap.getWidth();
        float layout_scale = layoutHeight * 1.0f / layoutWidth;
        int _w;
        int _h;
        final Rect rect = new Rect();
        if (layout_scale > bitmap_scale) {
            _w = layoutWidth;
            _h = (int) (_w * bitmap_scale);
        } else {
            _h = layoutHeight;
            _w = (int) (_h / bitmap_scale);
        }
        rect.left = (layoutWidth - _w) / 2;
        rect.top = (layoutHeight - _h) / 2;
        rect.right = rect.left + _w;
        rect.bottom = rect.top + _h;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomIV.getLayoutParams();
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        zoomIV.setLayoutParams(params);
        // The pager is hidden so only the overlay is visible during the exit animation.
        recyclerView.setVisibility(View.GONE);
        zoomIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        zoomIV.setImageBitmap(bitmap);
        zoomIV.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(contentLL, "alpha",
                new float[]{contentLL.getAlpha(), 0.0f});
        // As in the entry zoom, the larger corner offset sets the counter's range and its fraction
        // drives the interpolation.
        final int distance = Math.max(
                Math.abs(startRect.left - rect.left), Math
                        .abs(startRect.top - rect.top));
        ValueAnimator va = ValueAnimator.ofInt(0, distance);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                float percent = ((Integer) va.getAnimatedValue()).intValue()
                        * 1.0f / distance;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomIV.getLayoutParams();
                params.leftMargin = (int) (rect.left + (startRect.left - rect.left)
                        * percent);
                params.topMargin = (int) (rect.top + (startRect.top - rect.top)
                        * percent);
                params.width = (int) (rect.width() + (startRect.width() - rect
                        .width()) * percent);
                params.height = (int) (rect.height() + (startRect.height() - rect
                        .height()) * percent);
                zoomIV.setLayoutParams(params);
            }
        });
        AnimatorSet set = new AnimatorSet();
        // Finishes with no window transition whether the animation ends or is cancelled, because
        // the zoom and fade already served as the exit.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                finish();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finish();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        });
        set.playTogether(alphaAnim, va);
        set.setDuration(250);
        set.start();
    }

    @Override
    public void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        handler.removeCallbacks(hideBottomRunnable);
        if (adapter != null) {
            adapter.releaseVideoView();
        }
        EventBus.getDefault().unregister(this);
        releaseThumbnails();
        super.onDestroy();
    }

    /**
     * Recycles the bitmaps of the page views currently attached to the layout manager, found
     * through their holder tags. It returns at once when the pager was never built.
     */
    private void releaseThumbnails() {
        if (layoutManager == null) {
            return;
        }
        final int count = layoutManager.getChildCount();
        for (int i = 0; i < count; i++) {
            final View itemView = layoutManager.getChildAt(i);
            if (itemView == null) {
                continue;
            }
            final Object tag = itemView.getTag();
            if (tag instanceof MomentMediaAdapter.ImageMomentViewHolder) {
                final MomentMediaAdapter.ImageMomentViewHolder holder = (MomentMediaAdapter.ImageMomentViewHolder) tag;
                if (holder != null) {
                    MaskImageView ivThumb = holder.photo;
                    if (ivThumb != null) {
                        ivThumb.recycleBitmap();
                    }
                }
            } else if (tag instanceof MomentMediaAdapter.VideoMomentViewHolder) {
                final MomentMediaAdapter.VideoMomentViewHolder holder = (MomentMediaAdapter.VideoMomentViewHolder) tag;
                if (holder != null) {
                    MaskImageView ivThumb = holder.thumbnail;
                    if (ivThumb != null) {
                        ivThumb.recycleBitmap();
                    }
                }
            }
        }
    }

    /**
     * Chooses crop or fit for the entry overlay. It computes the image's height scaled to the
     * layout width (size[1]/size[0] in portrait, size[0]/size[1] in landscape) and the space left
     * over. It crops when the image and layout have the same shape and the leftover is below twice
     * the top inset. For example, with a 1080x2340 portrait layout, a 1000x2000 image and a top
     * inset of 100, the scaled height is 2160, 180 < 200, so CENTER_CROP.
     */
    public final void adjustZoomScaleType(final String thumbUrl) {
        int[] size = ScreenUtils.getImageSize(thumbUrl);
        boolean isCenterCrop = false;
        if(size[1] > 0 && size[0] > 0 && layoutWidth > 0 && layoutHeight > 0) {
            // The inset starts as the navigation bar height; portrait adds the status bar height.
            int top = ScreenUtils.getNavigationBarHeightCompat(this);
            int frameViewHeight;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int imageViewHeightOfFirstChild = layoutWidth * size[0] / size[1];
                frameViewHeight = layoutHeight - imageViewHeightOfFirstChild;
            } else {
                int imageViewHeightOfFirstChild = layoutWidth * size[1] / size[0];
                frameViewHeight = layoutHeight - imageViewHeightOfFirstChild;
                top += ScreenUtils.getStatusBarHeightCompat(this);
            }

            // Same shape means both sides are narrower-or-square, or both are wider.
            if((size[0] <= size[1] && layoutWidth <= layoutHeight) || (size[0] > size[1] && layoutWidth > layoutHeight)) { //long mode
                if(frameViewHeight < 0 || frameViewHeight < top * 2) {
                    isCenterCrop = true;
                }
            }

            if(isCenterCrop) {
                zoomIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return;
            }
        }
        // Fit is also used whenever an image size or layout size is not positive.
        zoomIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player so playback does not continue while the activity is in the
        // background.
        APP.getInstance().getVideoPlayer().pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array or a short results array is treated as refused, and the
        // settings dialog is shown.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionSettingDialog();
            return;
        }
        if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) {
            // For the storage request, any denied permission shows the settings dialog. A full
            // grant does nothing further here; the user repeats the save.
            for (int i = 0; i < permissions.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionSettingDialog();
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tag of 0 means the state was playing, so the adapter resets the player on return. A
        // paused state is left paused.
        if(adapter != null && startTimeTV != null && (int)startTimeTV.getTag() == 0) {
            adapter.resetVideoPlayer();
        }
    }
}

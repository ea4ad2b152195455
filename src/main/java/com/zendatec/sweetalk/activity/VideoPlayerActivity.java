/*
 * Plays one video full screen through the app-wide shared player, using the url, id and thumbnail
 * url passed in the intent. onCreate binds the views and listeners. When the content layout is
 * first measured, it sizes the thumbnail, schedules the loading view for 3 seconds later and hands
 * the layout to the shared player with playerListener attached. Player callbacks then drive the
 * time labels, seek bar, loading view and thumbnail, and the start time label doubles as the
 * play/pause toggle, with its tag holding the state. uiHandler hides the controls 5 seconds after
 * they are shown or a seek ends, and exitPlayer releases and detaches the player before finishing.
 */
package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.util.ScreenUtils;
import app.video.DualVideoPlayer;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.SmoothSeekBar;
import com.zendatec.sweetalk.R;

import java.lang.ref.WeakReference;

/**
 * Fullscreen video player page.
 */
public class VideoPlayerActivity extends SlideActivity {
    /**
     * Back goes through exitPlayer so the shared player is released and detached, rather than only
     * finishing the activity.
     */
    @Override
    public void onBackAction() {
        exitPlayer();
    }

    @Override
    public boolean isActivityDestroyed() {
        return this.isDestroyed();
    }


    /**
     * Container the shared player draws into; its children are cleared before playback starts and
     * again in onDestroy.
     */
    public LinearLayout playerContentLayout;
    public ASWImageView backImageView;
    public MaskImageView videoThumbView;
    public MaskImageView loadingView;
    public ASWTextView startTimeView;
    public ASWTextView totalTimeView;
    public SmoothSeekBar seekBar;
    public RelativeLayout topLayout;
    public LinearLayout controlsLayout;

    public String videoUrl;
    public String thumbUrl;
    public long videoId;
    /**
     * These start as the app's screen size and are replaced by the measured content size on first
     * layout; onConfigurationChanged treats them as portrait width and height and swaps them for
     * landscape.
     */
    public int screenWidth;
    public int screenHeight;

    /** Hides the playback controls; holds the activity weakly. */
    public static class ControlsHideHandler extends Handler {
        /**
         * Only a weak reference is kept, and handleMessage does nothing once it has been cleared.
         */
        public final WeakReference<VideoPlayerActivity> activityRef;

        public ControlsHideHandler(VideoPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerActivity activity = activityRef.get();
            if (activity != null) {
                activity.controlsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries hideControlsTask and showLoadingTask; onDestroy removes everything still pending on
     * it.
     */
    public final ControlsHideHandler uiHandler = new ControlsHideHandler(this);

    /** Hides the playback controls. */
    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlsLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    
    public boolean isSlideDisabled() {
        return false;
    }

    /**
     * A missing extra gives a null string or an id of 0; a null or empty url makes onCreate finish
     * at once.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("url");
        videoId = intent.getLongExtra("id", 0L);
        thumbUrl = intent.getStringExtra("thumb_url");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the stored sizes are passed height first, so a stored 1080x2340 becomes a
        // 2340x1080 container for both thumbnail scaling and video layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateThumbScaleType(screenHeight, screenWidth);
            APP.getInstance().getVideoPlayer().relayoutVideo(screenHeight, screenWidth);
        } else {
            updateThumbScaleType(screenWidth, screenHeight);
            APP.getInstance().getVideoPlayer().relayoutVideo(screenWidth, screenHeight);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and later the transitions are set here once; exitPlayer applies the same fade
        // only on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_video_player);

        topLayout = findViewById(R.id.topRL);
        controlsLayout = findViewById(R.id.seekLL);
        startTimeView = findViewById(R.id.startTimeTV);
        totalTimeView = findViewById(R.id.totalTimeTV);
        // The tag tracks the playback state: 0 playing, 1 paused
        startTimeView.setTag(0);
        seekBar = findViewById(R.id.seekBar);
        // A max of 0 means no duration is known yet, and taps on the content do not show the
        // controls until onProgress sets a max.
        seekBar.setMax(0);
        loadingView = findViewById(R.id.loadingIV);
        loadingView.timeoutEnabled = true;
        videoThumbView = findViewById(R.id.videoThumbIV);
        backImageView = findViewById(R.id.backImageView);

        screenWidth = APP.getInstance().getScreenWidth();
        screenHeight = APP.getInstance().getScreenHeight();

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPlayer();
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 pauses and shows the play icon; tag 1 resumes and shows the pause icon. If
                // the drawable is null, the tag has already flipped but the icon stays as it was.
                if ((int) startTimeView.getTag() == 0) {
                    APP.getInstance().getVideoPlayer().pause();
                    startTimeView.setTag(1);
                    Drawable drawable = ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.ic_slider_play);
                    if (null == drawable) return;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    startTimeView.setCompoundDrawables(drawable, null, null, null);
                } else {
                    APP.getInstance().getVideoPlayer().resume();
                    startTimeView.setTag(0);
                    Drawable drawable = ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.ic_slider_pause);
                    if (null == drawable) return;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    startTimeView.setCompoundDrawables(drawable, null, null, null);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds, so dividing by 1000 gives whole seconds for the
                // label, e.g. 65400 shows "01:05".
                startTimeView.setText(formatTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the smooth animation, cancels any pending auto-hide and pauses playback
                // while the thumb is dragged.
                VideoPlayerActivity.this.seekBar.stopSmoothing();
                uiHandler.removeCallbacks(hideControlsTask);
                APP.getInstance().getVideoPlayer().pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTimeView.setText(formatTime(seekBar.getProgress() / 1000));
                // The bar holds milliseconds but seekTo is given whole seconds, so the sub-second
                // part of the drag is dropped.
                APP.getInstance().getVideoPlayer().seekTo(seekBar.getProgress() / 1000);
                uiHandler.removeCallbacks(hideControlsTask);
                uiHandler.postDelayed(hideControlsTask, 5000);
            }
        });
        playerContentLayout = findViewById(R.id.playerContentLL);
        playerContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the first progress callback has set a duration.
                if (seekBar.getMax() == 0) {
                    return;
                }
                // Showing the controls restarts the 5 second hide timer. Hiding them by tap leaves
                // any pending timer in place, and it only sets GONE again.
                if (controlsLayout.getVisibility() == View.VISIBLE) {
                    controlsLayout.setVisibility(View.GONE);
                } else {
                    controlsLayout.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(hideControlsTask);
                    uiHandler.postDelayed(hideControlsTask, 5000);
                }
            }
        });
        // A null or empty url returns before the thumbnail or player is touched, so no playback is
        // ever started.
        readIntentExtras();
        if (TextUtils.isEmpty(videoUrl)) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(thumbUrl)) {
            videoThumbView.setVisibility(View.GONE);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                videoThumbView.lastFrameTime = videoId;
            }
            videoThumbView.loadUrlSimple(thumbUrl);
            videoThumbView.setVisibility(View.VISIBLE);
        }

        // Waits for the first layout so the real content size is known; the listener removes
        // itself, so this runs once.
        playerContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playerContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                screenWidth = playerContentLayout.getWidth();
                screenHeight = playerContentLayout.getHeight();
                updateThumbScaleType(screenWidth, screenHeight);
                // The loading view appears only if neither buffering end nor render start arrives
                // within 3 seconds, because hideLoading removes this task.
                uiHandler.postDelayed(showLoadingTask, 3000);
                // The layout is emptied for the player's own view. The listener is set before
                // playWithId so callbacks fired during start-up reach this activity.
                playerContentLayout.removeAllViews();
                APP.getInstance().getVideoPlayer().setListener(playerListener);
                APP.getInstance().getVideoPlayer().playWithId(videoUrl, videoId, playerContentLayout, 3, true).setMuted(false);
                RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                // Keeps the top bar below the status bar and the controls above the navigation
                // bar.
                topParams.topMargin = ScreenUtils.getStatusBarHeightCompat(VideoPlayerActivity.this);
                topLayout.setLayoutParams(topParams);
                RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                bottomParams.bottomMargin = ScreenUtils.getNavigationBarHeightCompat(VideoPlayerActivity.this);
                controlsLayout.setLayoutParams(bottomParams);
            }
        });
    }

    public Runnable showLoadingTask = new Runnable() {
        @Override
        public void run() {
            showLoading();
        }
    };

    public final void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startTimeout();
    }

    /**
     * Also cancels the delayed show, so playback that starts within 3 seconds never shows the
     * loading view.
     */
    public final void hideLoading() {
        uiHandler.removeCallbacks(showLoadingTask);
        loadingView.setVisibility(View.GONE);
        loadingView.onReset();
    }

    /**
     * Clears the listener before detaching, so no player callback reaches this activity after it
     * finishes.
     */
    public final void exitPlayer() {
        APP.getInstance().getVideoPlayer().release();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().detachContainer();
        finish();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onStart() {}

        @Override
        public void onPause() {}

        @Override
        public void onStop() {}

        @Override
        public void onCompletion() {
            // If the toggle still reads playing, performClick runs its pause branch: the tag
            // becomes 1 and the play icon shows, so the next tap resumes.
            if ((int) startTimeView.getTag() == 0) {
                startTimeView.performClick();
            }
            startTimeView.setText("00:00");
            seekBar.setProgress(0);
        }

        @Override
        public void onProgress(int cd, int cp) {
            // Both labels update on every call, but the bar only moves forward. With progress at
            // 5000 and cp at 4000 it returns early and the bar stays at 5000. The max changes only
            // when the reported duration differs from it.
            if (seekBar == null) {
                return;
            }
            startTimeView.setText(formatTime(cp / 1000));
            totalTimeView.setText(formatTime(cd / 1000));
            if (seekBar.getProgress() >= cp) {
                return;
            }
            if (cd != seekBar.getMax()) {
                seekBar.setMax(cd);
            }
            seekBar.setProgress(cp);
        }

        @Override
        public void onBufferingEnd() {
            hideLoading();
        }

        @Override
        public void onRenderStart() {
            hideLoading();
            // Once the first frame is drawn, the thumbnail is no longer needed over the video.
            videoThumbView.setVisibility(View.GONE);
        }

        @Override
        public void onBufferingStart() {
            showLoading();
        }
    };

    @Override
    public void onDestroy() {
        // Removing pending hide and loading tasks keeps them from touching views after destroy.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (playerContentLayout != null) {
            // Empties the container and drops the field; later code that reads it checks for null
            // first.
            playerContentLayout.removeAllViews();
            playerContentLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Whole seconds become minutes and seconds, each padded to two digits when under 10: 125 gives
     * "02:05" and 7 gives "00:07". Hours are not split out, so 6000 gives "100:00".
     */
    public final String formatTime(int seconds) {
        String minute = "00";
        String second;
        if (seconds >= 60) {
            int minuteTemp = seconds / 60;
            int secondTemp = seconds % 60;
            if (minuteTemp >= 10) {
                minute = "" + minuteTemp;
            } else {
                minute = "0" + minuteTemp;
            }
            if (secondTemp >= 10) {
                second = "" + secondTemp;
            } else {
                second = "0" + secondTemp;
            }
        } else {
            if (seconds >= 10) {
                second = "" + seconds;
            } else {
                second = "0" + seconds;
            }
        }
        return minute + ":" + second;
    }

    // Chooses the thumbnail scale type for the given container size
    public final void updateThumbScaleType(int containerWidth, int containerHeight) {
        // Nothing happens without a thumbnail url or view. When either image size or either
        // container size is not positive, FIT_CENTER is used.
        if (!TextUtils.isEmpty(thumbUrl) && videoThumbView != null) {
            int[] thumbImageSize = ScreenUtils.getImageSize(thumbUrl);
            // The thumbnail is scaled to the container width, and the height left over is
            // containerHeight minus the scaled height.
            if ((thumbImageSize[1] > 0 && thumbImageSize[0] > 0) && (containerWidth > 0 && containerHeight > 0)) {
                int validWidth = containerWidth;
                int validHeight;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    validHeight = thumbImageSize[1] * validWidth / thumbImageSize[0];
                else
                    validHeight = thumbImageSize[1] * validWidth / thumbImageSize[0];
                // Crop only when image and container share an orientation and little space is left over
                validHeight = containerHeight - validHeight;
                // Cropping is considered only when image and container are both landscape or both
                // portrait. Take a 1080x2340 portrait container: a 720x1280 image scales to 1920
                // high, leaving 420 px.
                if ((thumbImageSize[0] > thumbImageSize[1] && validWidth > containerHeight) || (thumbImageSize[0] <= thumbImageSize[1] && validWidth <= containerHeight)) {
                    // At density 3, 88 dp is 264 px, so the 420 px left over gives FIT_CENTER. A
                    // 1080x2160 image leaves 180 px and gets CENTER_CROP, as does any image taller
                    // than the container, which leaves a negative value.
                    if (validHeight >= 0 && validHeight >= ScreenUtils.dpToPx(88.0F))
                        videoThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else
                        videoThumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else
                    videoThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else
                videoThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}

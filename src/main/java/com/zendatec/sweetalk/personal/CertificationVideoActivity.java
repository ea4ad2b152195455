/*
 * Runs a press-and-hold camera screen that records a short video in one or more segments, merges
 * them and returns the result to the caller. onCreate checks the camera and microphone
 * permissions, then builds the views and opens the camera. Holding the record button starts a
 * segment, and letting go stops it. Each stopped segment's path is added to segmentPaths through
 * RecordCallback and RecordDoneRunnable. finishRecording merges the segments on a background
 * thread with mp4parser and plays the result in a preview. Confirming copies the file to
 * outputPath and returns it; closing the preview deletes the segments and goes back to the camera.
 */
package com.zendatec.sweetalk.personal;

import app.util.FileUtils2;
import app.util.ScreenUtils;
import ui.FocusRingView;
import toast.ToastUtils;
import app.popup.DialogBuilder;
import app.video.DualVideoPlayer;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.aswife.view.CameraGLSurfaceView;
import android.aswife.view.CameraRecordGLSurfaceView;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.coremedia.iso.boxes.Container;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.views.RoundProgressBar;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CertificationVideoActivity extends BaseActivity {
    private RelativeLayout rootLayout;
    private ASWImageView closeImage;
    private ASWImageView recordButton;
    private ASWTextView tipText;
    private ASWButton finishButton;
    private View operationLayout;
    private LinearLayout timeLayout;
    private RoundedImageView timeStatusImage;
    private ASWTextView timeText;
    /**
     * Starts as record.mp4 in the media dir. While recording it points at the current segment, and
     * after a merge it points at the merged file. RecordDoneRunnable reads it to record the
     * finished segment.
     */
    private String videoPath;
    private String savePath;
    /**
     * Destination of the final copy: savePath/recordGuid.mp4, set in onCreate.
     */
    private String outputPath;
    /**
     * Taken from the launching intent, or a random UUID when missing or empty; returned to the
     * caller in the result extras.
     */
    private String recordGuid;
    private RelativeLayout previewLayout;
    private LinearLayout playerContent;
    private CameraRecordGLSurfaceView recordView;
    /**
     * Blocks overlapping start and stop calls. toggleRecording clears it, and it is set again by
     * the start callback or by RecordDoneRunnable.
     */
    public boolean canRecord = true;
    /**
     * True once a segment has stopped. While it is true, a new segment keeps elapsedMillis and the
     * timer, so the duration adds up across segments.
     */
    public boolean hasRecorded = false;
    /**
     * Finished segment files in recording order; mergeSegments joins them in this order.
     */
    private ArrayList<String> segmentPaths = new ArrayList<>();
    private RoundProgressBar progressBar;
    private Handler handler = new Handler();

    /**
     * Makes merge threads run one at a time.
     */
    private final Object lock = new Object();
    /**
     * True while a merge runs, so a second finishRecording call returns at once.
     */
    private boolean saving = false;
    /**
     * Recording limit; progressBar max and updateProgressTask both use maxSeconds * 1000 ms.
     */
    private int maxSeconds = 5;
    /**
     * Total recorded time in 100 ms steps, kept across segments of one take.
     */
    private int elapsedMillis = 0;
    private FocusRingView ringView;
    /**
     * Set only when the rationale dialog opens the app settings screen, so onActivityResult reacts
     * only to that return.
     */
    private boolean waitingSettings = false;

    /**
     * Posted 500 ms after a stop request. RecordDoneRunnable removes it, so the processing dialog
     * appears only when stopping takes longer than that.
     */
    public Runnable showProcessingTask = new Runnable() {
        @Override
        public void run() {
            showLoading(getString(R.string.processing));
        }
    };

    /**
     * Runs every 100 ms while a segment records, advancing elapsedMillis and the ring.
     */
    public Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += 100;
            progressBar.setProgress(elapsedMillis);
            // The timer text changes only on whole seconds; for example, 3000 ms shows 00:03 and
            // 3100 ms leaves it unchanged.
            if (elapsedMillis % 1000 == 0) {
                int minutes = elapsedMillis / 1000 / 60;
                int seconds = elapsedMillis / 1000 % 60;
                timeText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
            }
            // At 5000 ms with the default limit it stops with overtime=true, so finishRecording
            // runs once the stop completes. Not posting again ends the loop.
            if (elapsedMillis >= maxSeconds * 1000) {
                toggleRecording(true);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Posted on touch down with a 500 ms delay, so a shorter tap never starts a recording. It also
     * grows the progress ring to 1.5x while recording.
     */
    public Runnable startRecordTask = new Runnable() {
        @Override
        public void run() {
            toggleRecording(false);
            animateScaleViews(1.5f, 1.0f);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance finishes at once instead of rebuilding the recording screen.
        if (savedInstanceState != null) {
            finish();
        } else {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Keeps the display awake while the camera preview and recording run.
            int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            attributes.flags |= flag;
            window.setAttributes(attributes);

            this.setContentView(R.layout.activity_certification_video);
            videoPath = new File(APP.getInstance().getMediaDir(), "record.mp4").getAbsolutePath();
            // outputPath is set only when an intent is present. With a null save_path, File(null,
            // child) resolves to a bare relative name.
            if (this.getIntent() != null) {
                savePath = this.getIntent().getStringExtra("save_path");
                recordGuid = this.getIntent().getStringExtra("guid");
                if (TextUtils.isEmpty(recordGuid)) {
                    recordGuid = UUID.randomUUID().toString();
                }
                outputPath = new File(savePath, recordGuid + ".mp4").getAbsolutePath();
            }
            rootLayout = findViewById(R.id.rootRL);
            closeImage = (ASWImageView) this.findViewById(R.id.closeIV);
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In preview, close throws the take away and returns to the camera; otherwise
                    // it cancels the whole screen.
                    if (previewLayout != null && previewLayout.getVisibility() == View.VISIBLE) {
                        finishButton.setText(R.string.NextStep);
                        timeLayout.setVisibility(View.GONE);
                        timeText.setText("00:00");
                        if (timeStatusImage != null) {
                            timeStatusImage.clearAnimation();
                        }

                        // Deletes any segment files still listed before the list is cleared.
                        for (String path : segmentPaths) {
                            FileUtils2.deleteFile(path);
                        }

                        segmentPaths.clear();
                        finishButton.setVisibility(View.GONE);
                        hasRecorded = false;
                        progressBar.setProgress(0);
                        animateScaleViews(1.0f, 1.0f);
                        tipText.setVisibility(View.VISIBLE);
                        // Releases the shared player before reopening the camera, then hides the
                        // preview so the camera view shows again.
                        stopPlayback();
                        resumeCamera();
                        hidePreview();
                    } else {
                        cancelAndFinish();
                    }
                }
            });
            // Views and the camera are set up only after both permissions pass, so the fields they
            // create stay null until then.
            checkPermissionsAndStart();
        }
    }

        /**
         * On API 21+ lets the window draw a fully transparent status bar and a translucent
         * navigation bar.
         */
        public void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.parseColor("#00000000"));
        }
    }

    /**
     * Asks for one permission at a time. Each grant comes back through onRequestPermissionsResult
     * into this method. For example, with neither granted: camera request, grant, audio request,
     * grant, then setup runs.
     */
    private void checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, ScreenUtils.REQUEST_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, ScreenUtils.REQUEST_RECORD_AUDIO);
        } else {
            initViews();
            bindListeners();
            configurePreviewSize();
            resumeCamera();
        }
    }

    private void initViews() {
        int size = ScreenUtils.dpToPx(80f);
        ringView = new FocusRingView(this);
        // Draws the ring inset by 2 px on each side inside an 80 dp square.
        ringView.setRing(2, 2, size - 4, size - 4, ContextCompat.getColor(this, R.color.NormalColor));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        ringView.setLayoutParams(layoutParams);

        timeLayout = this.findViewById(R.id.timeView);
        timeStatusImage = this.findViewById(R.id.timeStatusRV);
        timeText = this.findViewById(R.id.timeTV);
        finishButton = (ASWButton) this.findViewById(R.id.finishBtn);
        // The same button merges segments during recording and returns the video during preview.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewLayout != null && previewLayout.getVisibility() == View.VISIBLE) {
                    returnRecordedVideo();
                } else {
                    finishRecording();
                }
            }
        });

        progressBar = (RoundProgressBar) this.findViewById(R.id.roundProgressBar);
        progressBar.setCricleColor(Color.parseColor("#80EEEEEE"));
        progressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        // The max is in milliseconds to match elapsedMillis, so 5 s gives 5000.
        progressBar.setMax(maxSeconds * 1000);
        progressBar.setRoundWidth(10f);

        tipText = this.findViewById(R.id.videoTipTV);
        tipText.setText(this.getResources().getString(R.string.long_press_to_video));

        recordButton = this.findViewById(R.id.roundProgressTopIV);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        recordView = new CameraRecordGLSurfaceView(this);
        RelativeLayout.LayoutParams cameraLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recordView.setLayoutParams(cameraLayout);
        // Index 0 puts the camera surface behind every other child of the root layout.
        rootLayout.addView(recordView, 0);
        operationLayout = this.findViewById(R.id.videoOperRL);
        previewLayout = this.findViewById(R.id.previewRL);
        playerContent = this.findViewById(R.id.playerContentLL);
    }

    /**
     * Finds the full screen size for the camera surface. Raw or real sizes replace the metrics
     * size, which can leave out system bars. If a reflective call fails, the previous value stays.
     */
    private void configurePreviewSize() {
        recordView.setFlashEnabled(false);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Special case for API 16 (Jelly Bean)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method getRawW = Display.class.getMethod("getRawWidth");
                Method getRawH = Display.class.getMethod("getRawHeight");
                screenWidth = (Integer) getRawW.invoke(display);
                screenHeight = (Integer) getRawH.invoke(display);
            } catch (Exception e) { /* ignore */ }
        }

        // API 17+ realSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17+ this runs after the API 16 branch would have, so getRealSize is used when
            // it works.
            try {
                Point size = new Point();
                Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
                getRealSize.invoke(display, size);
                screenWidth = size.x;
                screenHeight = size.y;
            } catch (Exception e) { /* ignore */ }
        }

        // The encoded size is fixed at 720x1280 whatever the screen size; recordWidth and
        // recordHeight used in toggleRecording come from here.
        recordView.setRecordSize(720, 1280);
        recordView.setScreenSize(screenWidth, screenHeight);
        recordView.setPreviewSize(screenWidth, screenHeight, true);
        recordView.setZOrderOnTop(false);
        recordView.setZOrderMediaOverlay(true);
        recordView.setFitFullView(true);
    }

    /**
     * A press schedules startRecordTask, and a release either cancels that pending start or stops
     * an active recording. Returning false leaves the event to the view's other handlers.
     */
    private void bindListeners() {
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // In preview mode the record button does nothing.
                        if (previewLayout != null && previewLayout.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                        handler.postDelayed(startRecordTask, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(startRecordTask);
                        // If the release comes before the 500 ms delay runs out, removing the task
                        // is enough, because nothing is recording yet.
                        if (recordView.isRecording()) {
                            toggleRecording(false);
                        }
                        break;
                }
                return false;
            }
        });

        // The camera callbacks are marshalled to the UI thread and ignored after destroy. The
        // controls become usable only once the camera opens, and stay disabled if it fails.
        recordView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void onCameraCreated(boolean success) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) {
                                return;
                            }
                            recordButton.setEnabled(true);
                            progressBar.setEnabled(true);
                            operationLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) {
                                return;
                            }
                            recordButton.setEnabled(false);
                            progressBar.setEnabled(false);
                        }
                    });
                }
            }

            @Override
            public void onSurfaceCreated(boolean success) {
            }
        });
    }

    /**
     * Copies the merged file to outputPath and returns it as a one-item PhotoItem list. Seconds
     * are rounded up: 3100 ms gives 3 + 1 = 4, and 5000 ms gives 5.
     */
    private void returnRecordedVideo() {
        if (isActivityDestroyed()) {
            return;
        }
        FileUtils2.copyFile(videoPath, outputPath);
        int seconds = elapsedMillis / 1000;
        if (elapsedMillis % 1000 > 0) {
            seconds++;
        }
        File file = new File(outputPath);
        // The file length is narrowed to int for the PhotoItem size.
        PhotoItem item = new PhotoItem(0L, outputPath, (int) file.length(), seconds);
        item.setMediaType(2);
        item.setMimeType("video/mp4");
        ArrayList<PhotoItem> items = new ArrayList<>();
        items.add(item);
        Intent intent = new Intent();
        intent.putExtra("big_pic_filename", items);
        intent.putExtra("guid", recordGuid);
        setResult(Activity.RESULT_OK, intent);
        hideLoading();
        closeActivity();
    }

    /**
     * A cancel also reports RESULT_OK, so the caller has to check the is_cancel extra to tell it
     * apart from a finished recording.
     */
    private void cancelAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("is_cancel", true);
        setResult(Activity.RESULT_OK, intent);
        closeActivity();
    }

    /**
     * Needs at least one finished segment and 3000 ms in total. For example, 2900 ms only shows a
     * toast, and the segments stay for more recording.
     */
    private void finishRecording() {
        if (saving || segmentPaths.size() == 0) {
            return;
        }
        if (elapsedMillis < 3000) {
            ToastUtils.show(this, R.string.shot_too_short);
        } else {
            saving = true;
            closeImage.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
            recordButton.setEnabled(false);
            progressBar.setEnabled(false);
            showLoading(getString(R.string.loading));

            if (timeStatusImage != null) {
                timeStatusImage.clearAnimation();
            }

            // The merge runs off the UI thread under lock; its result is applied on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // The merged output always goes to record.mp4 in the media dir, replacing
                        // an earlier one.
                        String finalPath = new File(APP.getInstance().getMediaDir(), "record.mp4").getAbsolutePath();
                        videoPath = mergeSegments(finalPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityDestroyed()) {
                                    saving = false;
                                    return;
                                }
                                hideLoading();
                                // A null path means the merge failed. The controls come back and
                                // segmentPaths is kept, so the user can press finish again.
                                if (videoPath == null) {
                                    saving = false;
                                    closeImage.setVisibility(View.VISIBLE);
                                    finishButton.setVisibility(View.VISIBLE);
                                    recordButton.setEnabled(true);
                                    progressBar.setEnabled(true);
                                    return;
                                }
                                hasRecorded = false;
                                saving = false;
                                timeLayout.setVisibility(View.GONE);
                                timeText.setText("00:00");
                                progressBar.setProgress(0);
                                animateScaleViews(1.0f, 1.0f);
                                tipText.setVisibility(View.VISIBLE);
                                closeImage.setVisibility(View.VISIBLE);
                                finishButton.setVisibility(View.VISIBLE);
                                recordButton.setEnabled(true);
                                progressBar.setEnabled(true);
                                // Frees the camera before the preview player starts on the merged
                                // file.
                                releaseCamera();
                                startPlayback();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // Joins the recorded segments into one file; a single segment is returned as is.
    private String mergeSegments(String output) {
        int size = segmentPaths.size();
        // A single segment needs no merge: its file becomes the video and the list is emptied, so
        // closing the preview later will not delete it.
        if (size == 1) {
            String singlePath = segmentPaths.get(0);
            segmentPaths.clear();
            return singlePath;
        }
        try {
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            for (int i = 0; i < size; i++) {
                Movie movie = MovieCreator.build(segmentPaths.get(i));
                for (Track track : movie.getTracks()) {
                    // Tracks are sorted by MP4 handler type into audio and video; other handler
                    // types are dropped.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                    }
                }
            }
            // With no video tracks, the first segment is returned unmerged and the list is not
            // cleared.
            if (videoTracks.size() == 0) {
                return segmentPaths.get(0);
            } else {
                Movie resultMovie = new Movie();
                // AppendTrack plays the tracks one after another in segment order; audio is added
                // only if some segment had it.
                if (audioTracks.size() > 0) {
                    resultMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    resultMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                Container container = new DefaultMp4Builder().build(resultMovie);
                // Any earlier output is removed before the new container is written.
                FileUtils2.deleteFile(output);
                FileOutputStream fos = new FileOutputStream(new File(output));
                try {
                    FileChannel channel = fos.getChannel();
                    container.writeContainer(channel);
                    channel.close();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            // The segments are kept so the merge can be tried again.
            return null;
        }
        // Only after a successful write are the segment files deleted and the list emptied.
        for (String segment : segmentPaths) {
            FileUtils2.deleteFile(segment);
        }
        segmentPaths.clear();
        return output;
    }

    private void startPlayback() {
        // After this the finish button returns the video instead of merging.
        finishButton.setText(R.string.ok);
        previewLayout.setVisibility(View.VISIBLE);
        // The player belongs to the application, so the listener is set again each time playback
        // starts here.
        APP.getInstance().getVideoPlayer().setListener(playerListener);
        APP.getInstance().getVideoPlayer().playUrl(videoPath, playerContent, 3, true).setMuted(false);
    }

    private void hidePreview() {
        if (previewLayout != null) {
            previewLayout.setVisibility(View.GONE);
        }
    }

    private void stopPlayback() {
        APP.getInstance().getVideoPlayer().release();
    }

    /**
     * Drops the frame callback and pauses the GL surface, which frees the camera for the preview
     * player.
     */
    private void releaseCamera() {
        if (recordView != null) {
            recordView.setFrameCallback(null);
            recordView.onPause();
        }
    }

    private void resumeCamera() {
        if (recordView != null) {
            recordView.onResume();
        }
    }

    /**
     * Only onRenderStart acts: it unmutes again once frames start to render.
     */
    public DualVideoPlayer.PlaybackListener playerListener = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onBufferingStart() {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onProgress(int duration, int position) {
        }

        @Override
        public void onBufferingEnd() {
        }

        public void onError() {
        }

        @Override
        public void onRenderStart() {
            APP.getInstance().getVideoPlayer().setMuted(false);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }
    };

    /**
     * Fades the time status image from 1 to 0 over 500 ms and back, repeating until clearAnimation
     * is called.
     */
    private void startBlinkAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimation.setDuration(500L);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
        timeStatusImage.startAnimation(alphaAnimation);
    }

    /**
     * Animates both views from their current scale to the given targets together over 200 ms.
     * (1.5, 1.0) enlarges the ring when recording starts, and (1.0, 1.0) restores it.
     */
    private void animateScaleViews(float progressScale, float buttonScale) {
        ObjectAnimator rvx = ObjectAnimator.ofFloat(recordButton, "scaleX", recordButton.getScaleX(), buttonScale);
        ObjectAnimator rvy = ObjectAnimator.ofFloat(recordButton, "scaleY", recordButton.getScaleY(), buttonScale);
        ObjectAnimator pbx = ObjectAnimator.ofFloat(progressBar, "scaleX", progressBar.getScaleX(), progressScale);
        ObjectAnimator pby = ObjectAnimator.ofFloat(progressBar, "scaleY", progressBar.getScaleY(), progressScale);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(pbx, pby, rvx, rvy);
        animatorSet.setDuration(200L);
        animatorSet.start();
    }

    /**
     * Starts a segment when the camera is idle and stops it otherwise. overtime goes to
     * RecordCallback so a time-limit stop continues into finishRecording.
     */
    private void toggleRecording(boolean overtime) {
        if (!canRecord) {
            return;
        }
        canRecord = false;
        if (!recordView.isRecording()) {
            if (timeStatusImage != null) {
                timeStatusImage.clearAnimation();
            }
            // Time is reset only for the first segment of a take; later segments continue from the
            // current elapsedMillis.
            if (!hasRecorded) {
                timeLayout.setVisibility(View.VISIBLE);
                timeText.setText("00:00");
                hasRecorded = false;
                elapsedMillis = 0;
            }
            tipText.setVisibility(View.GONE);
            closeImage.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
            // Each segment gets its own timestamped file in the media dir, and videoPath holds it
            // until RecordDoneRunnable adds it to the list.
            videoPath = new File(APP.getInstance().getMediaDir(), APP.getInstance().getTimestamp() + ".mp4").getAbsolutePath();
            recordView.setFocusArea(0.0f, 0.0f, 0.0f, 0.0f);
            // The second argument is three times the encoded pixel count: 3 * 720 * 1280 =
            // 2,764,800 with the size set in configurePreviewSize.
            recordView.startRecording(videoPath, 3 * recordView.recordWidth * recordView.recordHeight, new CameraRecordGLSurfaceView.StartRecordCallback() {
                @Override
                public void onStarted(boolean success) {
                    if (success) {
                        // The progress loop begins only after the recorder confirms the start.
                        handler.postDelayed(updateProgressTask, 100);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityDestroyed()) {
                                    return;
                                }
                                tipText.setVisibility(View.VISIBLE);
                                closeImage.setVisibility(View.VISIBLE);
                                // After a failed start, the finish button returns only if earlier
                                // segments exist to merge.
                                if (segmentPaths.size() > 0) {
                                    finishButton.setVisibility(View.VISIBLE);
                                }
                                progressBar.setProgress(0);
                                animateScaleViews(1.0f, 1.0f);
                            }
                        });
                    }
                    // Recording is allowed again on both success and failure.
                    canRecord = true;
                }
            });
        } else {
            // Stopping removes any earlier processing task and posts a new one, starts the blink
            // and disables the record button until RecordDoneRunnable enables it again.
            handler.removeCallbacks(showProcessingTask);
            handler.postDelayed(showProcessingTask, 500);
            startBlinkAnimation();
            recordButton.setEnabled(false);
            handler.removeCallbacks(updateProgressTask);
            recordView.setFocusArea(0.0f, 0.0f, 0.0f, 0.0f);
            recordView.stopRecording(new RecordCallback(this, overtime));
        }
    }

    private void closeActivity() {
        // Clears the shared player's listener so it no longer calls into this activity, then
        // finishes with a fade transition.
        APP.getInstance().getVideoPlayer().release();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * Static accessors for the private fields and finishRecording, used by RecordDoneRunnable.
     */
    public static ASWImageView getCloseImage(CertificationVideoActivity activity) {
        return activity.closeImage;
    }

    public static ASWButton getFinishButton(CertificationVideoActivity activity) {
        return activity.finishButton;
    }

    public static Handler getHandler(CertificationVideoActivity activity) {
        return activity.handler;
    }

    public static ArrayList<String> getSegmentPaths(CertificationVideoActivity activity) {
        return activity.segmentPaths;
    }

    public static String getVideoPath(CertificationVideoActivity activity) {
        return activity.videoPath;
    }

    public static void invokeFinishRecording(CertificationVideoActivity activity) {
        activity.finishRecording();
    }

    public static ASWImageView getRecordButton(CertificationVideoActivity activity) {
        return activity.recordButton;
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even from the preview.
        cancelAndFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A visible preview restarts playback of videoPath; otherwise the camera is reopened.
        if (previewLayout != null && previewLayout.getVisibility() == View.VISIBLE) {
            APP.getInstance().getVideoPlayer().setListener(playerListener);
            APP.getInstance().getVideoPlayer().playUrl(videoPath, playerContent, 3, true).setMuted(false);
        } else {
            resumeCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
        stopPlayback();
        // Hiding the preview here means the next onResume takes the camera branch.
        hidePreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes pending start, progress and processing tasks so they cannot run against a
            // destroyed screen.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the settings screen opened by the rationale dialog runs the
        // permission checks again.
        if (requestCode == ScreenUtils.REQUEST_APP_SETTINGS && waitingSettings) {
            waitingSettings = false;
            checkPermissionsAndStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        // Any denial shows the rationale. An empty result array leaves granted true, so the checks
        // run again and make a new request.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            checkPermissionsAndStart();
        } else {
            showPermissionRationale(requestCode);
        }
    }

    private void showPermissionRationale(final int requestCode) {
        if (isActivityDestroyed()) {
            return;
        }
        // In the background no dialog is shown, and the screen cancels instead.
        if (!APP.isForeground) {
            cancelAndFinish();
            return;
        }
        String message = null;
        String title = null;
        if (requestCode == ScreenUtils.REQUEST_CAMERA) {
            message = getString(R.string.access_camera_content);
            title = getString(R.string.access_camera);
        } else if (requestCode == ScreenUtils.REQUEST_RECORD_AUDIO) {
            message = getString(R.string.access_microphone_content);
            title = getString(R.string.access_microphone);
        }
        // Request codes other than camera and microphone show no dialog.
        if (message == null) {
            return;
        }
        DialogBuilder dialogHelper = DialogBuilder.getInstance();
        dialogHelper.show(this, title, message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int index) {
                // Index 1 is the settings button, which opens this app's details page; any other
                // choice cancels.
                if (index == 1) {
                    waitingSettings = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, ScreenUtils.REQUEST_APP_SETTINGS);
                } else {
                    cancelAndFinish();
                }
            }
        });
    }
}

/*
 * Runs a camera screen that takes a still picture on a short press of the shutter and records
 * video while the shutter is held, then shows the result for preview or editing and hands it back
 * to the caller as PhotoItem lists in the activity result. onCreate reads the intent extras and
 * calls checkPermissions, which asks for camera and then microphone access; only when both are
 * granted does it build the views, listeners and GL camera view. Each held press records one
 * segment file. RecordStopCallback and RecordStopRunnable add that file to segments on the UI
 * thread, and mergeSegments joins the segments with mp4parser on a worker thread before the
 * preview is shown. Each result path calls setResult and then closePage, which releases the shared
 * video player.
 */
package com.zendatec.sweetalk.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.aswife.view.CameraGLSurfaceView;
import android.aswife.view.CameraRecordGLSurfaceView;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.popup.DialogBuilder;
import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.video.AudioPlayer;
import app.video.DualVideoPlayer;

import ui.FocusRingView;
import toast.ToastUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.coremedia.iso.boxes.Container;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.media.EditMediaView;
import com.zendatec.sweetalk.photo.PhotoActivity;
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
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CameraVideoActivity extends BaseActivity  {
    /**
     * Output directory taken from the "save_path" extra; videoPath and the JPEG files returned to
     * the caller are built inside it.
     */
    public String saveDir = null;
    /**
     * Base name for every output file; when the "guid" extra is empty it becomes a random
     * lower-case UUID.
     */
    public String guid = null;
    public ASWImageView closeView = null;
    public ActivityResultLauncher<Intent> settingsLauncher = null;
    public ActivityResultLauncher<Intent> pickMediaLauncher = null;
    /**
     * True while the discard-confirmation dialog from the editor is open; onPause leaves the video
     * player running while it is set.
     */
    public boolean dialogShowing = false;
    public LinearLayout timeLayout = null;
    public RoundedImageView timeStatusView = null;
    public ASWTextView timeText = null;
    public ASWImageView cancelView = null;
    public ASWImageView finishView = null;
    public LinearLayout centerContentLayout = null;
    public FocusRingView focusView = null;
    /**
     * Cleared by toggleRecording and set again by the start callback or by RecordStopRunnable, so
     * a second toggle made before the camera view answers is ignored.
     */
    public boolean canRecord = true;
    public ASWImageView flashView = null;
    public View selectMediaView = null;
    public ASWTextView videoTipView = null;
    /**
     * Set when recording starts or stops and cleared only by cancel, finish or takePicture; while
     * it stays true after a segment, a short press of the shutter takes no picture.
     */
    public boolean recording = false;
    public boolean shotPicEnabled = true;
    public boolean shotVideoEnabled = true;
    /**
     * File that preview and saving use: the current segment while recording, the merged file after
     * mergeSegments, or a gallery video picked in onPickMediaResult.
     */
    public String recordFilePath = null;
    public boolean fromTab = true;
    public View videoOperView = null;
    public RelativeLayout previewLayout = null;
    public LinearLayout playerContentLayout = null;
    public View topOperView = null;
    public View changeCameraView = null;
    public View flashLayout = null;
    /**
     * True once a segment has ended; toggleRecording then leaves recordedMillis and the timer
     * alone, so later segments keep adding to the same total.
     */
    public boolean hasSegment = false;
    /**
     * Paths of finished segments in the order they were stopped; mergeVideoFiles joins them in
     * this order and clears the list when a merge succeeds.
     */
    public ArrayList<String> segments = new ArrayList<>();
    public Handler handler = new Handler();
    /**
     * Held by the merge worker thread, so two merge threads run one after the other and never
     * touch segments at the same time.
     */
    public final Object lock = new Object();
    /**
     * Set by mergeSegments and cleared on the UI thread when the merge ends, so a tap on finish
     * during a merge does nothing.
     */
    public boolean saving = false;

    //录制视频的最大长度
    public int maxDurationSeconds = 180;
    //已录制的时长
    public int recordedMillis = 0;
    public RoundProgressBar progressBar = null;
    public ASWImageView progressTopView = null;
    /**
     * Final video destination, saveDir/guid.mp4; the recorded or picked file is copied here by
     * saveRecordedVideo.
     */
    public String videoPath = null;
    /**
     * Cover JPEG written by saveRecordedVideo and returned as the item's thumbnail path.
     */
    public String picturePath = null;
    /**
     * True when recordFilePath was recorded on this screen, false when it came from the gallery;
     * chooses the duration source in returnVideoResult and is sent back as "is_shot".
     */
    public boolean capturedHere = true;
    /**
     * Duration of a picked gallery video in milliseconds, used instead of recordedMillis when
     * capturedHere is false.
     */
    private int pickedMillis = 0;
    /**
     * Set when a gallery video is picked. The picker result arrives before onResume, and onResume
     * then shows the preview instead of restarting the camera.
     */
    public boolean pendingPreview = false;
    public EditMediaView editMediaView = null;
    public boolean fromChat = false;
    /**
     * Set only when the user opens the settings page for the camera; a later check that still
     * finds the camera denied closes the screen instead of asking again.
     */
    public boolean cameraPermissionRequested = false;
    public boolean micPermissionRequested = false;
    /**
     * Time of the latest permission request, compared with the time the result arrives to choose
     * between closing and offering the settings page.
     */
    public long permissionRequestTime = 0;
    public CameraRecordGLSurfaceView recordView = null;
    public RelativeLayout rootLayout = null;
    public LinearLayout headerLayout = null;
    public LinearLayout rightLayout = null;

    public CameraVideoActivity() {
        super();
    }

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    @Override
    public boolean isActivityDestroyed() {
        return this.isDestroyed();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onBackAction() {
        if (editMediaView != null && editMediaView.getVisibility() == View.VISIBLE) {
            if (editMediaView.onBackPressed()) {
                return;
            }
        }
        cancelAndFinish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // On Android 14 and later the open and close transitions are registered once here; older
        // versions call overridePendingTransition in closePage and when the picker is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }

        setContentView(R.layout.activity_camera_video);

        // registerForActivityResult must run before the activity is started, so both launchers are
        // created here in onCreate.
        registerLaunchers();

        // Default target, which is the same record.mp4 that mergeSegments writes into.
        recordFilePath = new File(APP.getInstance().getVideoDir(), "record.mp4").getAbsolutePath();

        if (getIntent() != null) {
            saveDir = getIntent().getStringExtra("save_path");
            guid = getIntent().getStringExtra("guid");
            shotPicEnabled = getIntent().getBooleanExtra("is_shot_pic", true);
            shotVideoEnabled = getIntent().getBooleanExtra("is_shot_video", true);
            fromTab = getIntent().getBooleanExtra("is_from_tab", false);
            fromChat = getIntent().getBooleanExtra("is_from_chat", false);
            maxDurationSeconds = getIntent().getIntExtra("second", 180);

            if (TextUtils.isEmpty(guid)) {
                guid = UUID.randomUUID().toString().toLowerCase();
            }

            // Built only when an intent is present; without one videoPath stays null.
            videoPath = new File(saveDir, guid + ".mp4").getAbsolutePath();
        }

        rootLayout = findViewById(R.id.rootRL);
        rightLayout = findViewById(R.id.rightLL);
        headerLayout = findViewById(R.id.headerLL);
        // Status bar height is added to the top padding so the header and right-hand controls sit
        // below the status bar.
        int padding = ScreenUtils.dpToPx(16);
        headerLayout.setPadding(padding, ScreenUtils.getStatusBarHeightCompat(this) + padding,
                padding, padding);
        rightLayout.setPadding(padding, ScreenUtils.getStatusBarHeightCompat(this) + padding,
                padding, padding);

        closeView = findViewById(R.id.closeIV);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });

        // Everything else (views, listeners, camera) is set up from checkPermissions, and only
        // after both permissions are granted.
        checkPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A picked gallery video takes priority. Otherwise the camera is restarted when the editor
        // is hidden, or playback is resumed when the preview player is showing. Before permission
        // is granted editorMediaView is still null, so nothing happens here.
        if (pendingPreview) {
            pendingPreview = false;
            showVideoPreview();

        } else if (editMediaView != null) {
            if (editMediaView.getVisibility() == View.GONE) {
                resumeCamera();

            } else if (playerContentLayout != null
                    && playerContentLayout.getVisibility() == View.VISIBLE) {
                APP.getInstance().getVideoPlayer().setListener(playbackListener);
                APP.getInstance().getVideoPlayer().resume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is released only in camera mode; while the editor or preview is visible it is
        // already paused.
        if (editMediaView != null && editMediaView.getVisibility() == View.GONE) {
            pauseCamera();
            hidePreview();
        }

        if (!dialogShowing) {
            APP.getInstance().getVideoPlayer().pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops queued progress, long-press and loading runnables so none of them fires on a
            // destroyed screen.
            handler.removeCallbacksAndMessages(null);
        }

        AudioPlayer.getInstance().setListener(null);
        AudioPlayer.getInstance().release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result with empty arrays, as when the request is interrupted, goes straight to the
        // settings dialog.
        if (permissions.length != 0 && grantResults.length >= permissions.length) {
            for (int i = 0; i < permissions.length; i++) {
                // Only the first denied permission is acted on, and the method returns after
                // handling it.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }

                //根据请求到拒绝的间隔决定直接退出还是引导到设置页
                if (ScreenUtils.getCurrentTimeMillis() - permissionRequestTime > 500) {
                    // A refusal that arrives more than 500 ms after the request is taken as the
                    // user's answer and closes the screen; a faster one is treated as given
                    // without the user being asked, and leads to the settings dialog.
                    cancelAndFinish();
                } else {
                    showPermissionSettingsDialog(requestCode);
                }
                return;
            }

            // Everything asked for was granted, so checking again moves on to the microphone or,
            // once both are held, builds the screen.
            checkPermissions();
            return;
        }

        showPermissionSettingsDialog(requestCode);
    }

    private void cancelAndFinish() {
        // The caller gets RESULT_OK even on cancel, so it must read the "is_cancel" extra to tell
        // cancel apart from a real result.
        Intent data = new Intent();
        data.putExtra("is_cancel", true);
        data.putExtra("is_from_tab", fromTab);
        setResult(RESULT_OK, data);

        closePage();
    }

    private void checkPermissions() {
        // The camera is checked before the microphone. For each missing permission the method
        // either requests it at once (its tip was shown before) or first shows an explanation
        // dialog. It then returns and waits for onRequestPermissionsResult to call back in.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED) {

            //请求后没申请成功，直接退出
            if (cameraPermissionRequested) {
                // Reached after the user returned from the settings page with the camera still
                // denied.
                cancelAndFinish();
                return;
            }

            cameraPermissionRequested = false;

            if (APP.setCurrentActivity.isCameraTipShown()) {
                permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"},
                        ScreenUtils.REQUEST_CAMERA_PERMISSION);

            } else {
                String content = getString(R.string.apply_camera_permission_content);
                String positive = getString(R.string.continues);
                String negative = getString(R.string.cancel);
                String title = getString(R.string.apply_camera_permission);

                DialogBuilder.getInstance().show(this, title, content, negative,
                        0, positive, 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int buttonId) {
                                // Button id 1 is handled as the continue choice: it records that
                                // the tip was shown and requests the permission. Any other id
                                // closes the screen.
                                if (buttonId == 1) {
                                    APP.setCurrentActivity.setCameraTipShown(true);

                                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                    ActivityCompat.requestPermissions(CameraVideoActivity.this,
                                            new String[]{"android.permission.CAMERA"},
                                            ScreenUtils.REQUEST_CAMERA_PERMISSION);

                                } else {
                                    cancelAndFinish();
                                }
                            }
                        });
            }

            return;
        }

        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {

            //请求后没申请成功，直接退出
            if (micPermissionRequested) {
                cancelAndFinish();
                return;
            }

            micPermissionRequested = false;

            if (APP.setCurrentActivity.isMicTipShown()) {
                permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"},
                        ScreenUtils.REQUEST_RECORD_AUDIO_PERMISSION);

            } else {
                String content = getString(R.string.apply_microphone_permission_content);
                String positive = getString(R.string.continues);
                String negative = getString(R.string.cancel);
                String title = getString(R.string.apply_microphone_permission);

                DialogBuilder.getInstance().show(this, title, content, negative,
                        0, positive, 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int buttonId) {
                                if (buttonId == 1) {
                                    APP.setCurrentActivity.setMicTipShown(true);

                                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                    ActivityCompat.requestPermissions(CameraVideoActivity.this,
                                            new String[]{"android.permission.RECORD_AUDIO"},
                                            ScreenUtils.REQUEST_RECORD_AUDIO_PERMISSION);

                                } else {
                                    cancelAndFinish();
                                }
                            }
                        });
            }

            return;
        }

        // The order matters: the listeners are attached to views found in initViews, and
        // setupCameraView uses the recordView created there.
        initViews();
        setupListeners();
        setupCameraView();
        resumeCamera();
    }

    private void closePage() {
        // The video player is shared through APP, so it is released here to stop preview playback
        // before the screen finishes.
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();

        finish();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    private void setupCameraView() {
        // Limits above 10 seconds switch the camera view into long-record mode; for example 180
        // seconds does, 10 does not.
        if (maxDurationSeconds > 10) {
            recordView.setLongRecordMode(true);
        } else {
            recordView.setLongRecordMode(false);
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        // getRealSize, called by reflection, gives the full display size including system bars. If
        // the call fails, the metrics size read above is kept.
        try {
            Point point = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            deviceWidth = point.x;
            deviceHeight = point.y;

        } catch (Exception e) {
        }

        // Recording is fixed at 720x1280 portrait, while the camera preview is sized to the whole
        // device display.
        recordView.presetRecordingSize(720, 1280);
        recordView.setDisplaySize(deviceWidth, deviceHeight);
        recordView.presetCameraSize(deviceWidth, deviceHeight, true);

        // The GL surface is layered as a media overlay instead of on top of the window, so the
        // layout's controls drawn over it stay visible.
        recordView.setZOrderOnTop(false);
        recordView.setZOrderMediaOverlay(true);
        recordView.setFitFullView(true);
    }

    private void setupListeners() {

        //短按拍照，长按录像
        progressTopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch-down schedules recording 500 ms later, unless the preview or editor is
                // showing. Releasing before then cancels it and falls through to takePicture;
                // releasing during recording stops the segment. For example, a 300 ms press takes
                // a photo, and a 2 s press records about 1.5 s. Returning false lets the view's
                // own touch handling continue.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (playerContentLayout.getVisibility() != View.VISIBLE
                                && editMediaView.getVisibility() != View.VISIBLE) {
                            if (shotVideoEnabled) {
                                handler.postDelayed(longPressRunnable, 500);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (shotVideoEnabled) {
                            handler.removeCallbacks(longPressRunnable);
                        }

                        //当前是否录制中
                        if (shotVideoEnabled && recordView.isRecording()) {
                            toggleRecording(false);

                        } else {
                            //拍照
                            if (!recording) {
                                // Skipped while recording is still true, which includes the time
                                // after a segment until cancel or finish.
                                takePicture();
                            }
                        }

                        break;
                }
                return false;
            }
        });

        //点击聚焦
        centerContentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touch-down places focus; all other events are consumed so the gesture does
                // nothing else.
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    return true;
                }

                int width = recordView.getWidth();
                int height = recordView.getHeight();

                if (width <= 0 || height <= 0) {
                    return false;
                }

                // Focus takes the touch point as a fraction of the view size; for example, a tap
                // at (540, 960) on a 1080x1920 view gives 0.5, 0.5.
                float xRatio = event.getX() / width;
                float yRatio = event.getY() / height;

                int radius = ScreenUtils.dpToPx(80);
                // The ring may still be attached from a previous tap, and a view cannot be added
                // to a second parent, so it is removed first. The margins then centre the 80 dp
                // ring on the touch point.
                centerContentLayout.removeAllViews();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) focusView.getLayoutParams();
                lp.leftMargin = (int) event.getX() - radius / 2;
                lp.topMargin = (int) event.getY() - radius / 2;
                focusView.setLayoutParams(lp);
                centerContentLayout.addView(focusView);

                //缩放效果
                animateFocusView();

                //设置焦点
                recordView.focusAtPoint(xRatio, yRatio, new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // When autofocus on the point fails, the camera falls back to continuous
                        // video focus.
                        if (!success) {
                            recordView.getCameraInstance()
                                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                    }
                });

                return true;
            }
        });

        //切换前后摄像头
        changeCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordView.switchCamera();
            }
        });

        recordView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void onReleased(boolean isReleased) {

            }

            @Override
            public void onCreated(boolean isCreated) {
                // The callback may come from the GL thread, so the controls are changed on the UI
                // thread. They are enabled only once the camera surface exists and disabled when
                // creation fails.
                if (isCreated) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) {
                                return;
                            }

                            //接入美颜滤镜
                            recordView.setFilterWithConfig("@beautify face 1 480 640");

                            changeCameraView.setEnabled(true);
                            flashLayout.setEnabled(true);
                            selectMediaView.setEnabled(true);
                            progressTopView.setEnabled(true);
                            progressBar.setEnabled(true);

                            videoOperView.setVisibility(View.VISIBLE);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) {
                                return;
                            }

                            changeCameraView.setEnabled(false);
                            flashLayout.setEnabled(false);
                            selectMediaView.setEnabled(false);
                            progressTopView.setEnabled(false);
                            progressBar.setEnabled(false);
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        // The ring is drawn 2 px inside an 80 dp square, so its stroke is not clipped at the view
        // edges.
        int radius = ScreenUtils.dpToPx(80);
        focusView = new FocusRingView(this);
        focusView.setRing(2, 2, radius - 4, radius - 4,
                ContextCompat.getColor(this, R.color.NormalColor));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(radius, radius);
        focusView.setLayoutParams(lp);

        timeLayout = findViewById(R.id.timeView);
        timeStatusView = findViewById(R.id.timeStatusRV);
        timeText = findViewById(R.id.timeTV);
        topOperView = findViewById(R.id.topOperView);
        int padding = ScreenUtils.dpToPx(16);
        topOperView.setPadding(padding, padding + ScreenUtils.getStatusBarHeightCompat(this),
                padding, padding);
        cancelView = findViewById(R.id.cancelIV);
        finishView = findViewById(R.id.finishIV);
        // Discards the recorded segments and returns the UI to camera mode. recordedMillis is
        // reset by the next toggleRecording, because hasSegment is now false.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recording = false;
                timeLayout.setVisibility(View.GONE);
                timeText.setText("00:00");

                if (timeStatusView != null) {
                    timeStatusView.clearAnimation();
                }

                segments.clear();
                topOperView.setVisibility(View.GONE);
                finishView.setVisibility(View.GONE);

                hasSegment = false;

                //重置progress
                progressBar.setProgress(0);
                animateShutterScale(1.0f, 1.0f);

                videoTipView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
                changeCameraView.setVisibility(View.VISIBLE);
                flashLayout.setVisibility(View.VISIBLE);

                // The gallery button stays hidden (INVISIBLE, so it still takes up its space) when
                // video is disabled or the screen was opened from chat; the same rule appears
                // wherever the controls are restored.
                if (!shotVideoEnabled) {
                    selectMediaView.setVisibility(View.INVISIBLE);
                } else {
                    if (fromChat) {
                        selectMediaView.setVisibility(View.INVISIBLE);
                    } else {
                        selectMediaView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeSegments();
            }
        });

        centerContentLayout = findViewById(R.id.centerContentLL);
        selectMediaView = findViewById(R.id.selectMediaLL);
        flashLayout = findViewById(R.id.flashLL);
        flashView = findViewById(R.id.flashIV);
        selectMediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker for up to 9 photos or videos; the chosen items come back
                // through pickMediaLauncher to onPickMediaResult.
                Intent iPhotoList = new Intent(CameraVideoActivity.this, PhotoActivity.class);
                iPhotoList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iPhotoList.putExtra("selected_count", 0);
                iPhotoList.putExtra("max_select_count", 9);
                iPhotoList.putExtra("is_select_video", true);
                iPhotoList.putExtra("is_select_photo", true);

                String doneText = getResources().getString(R.string.sent);
                iPhotoList.putExtra("done_text", doneText);

                pickMediaLauncher.launch(iPhotoList);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        flashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only between torch and off; any other flash mode, or missing
                // parameters, leaves the flash and icon unchanged.
                Camera.Parameters params = recordView.getCameraInstance().getParams();
                if (params == null) {
                    return;
                }

                String curFlash = params.getFlashMode();
                if (curFlash == null) {
                    return;
                }

                if (curFlash.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    recordView.setFlashLightMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashView.setImageResource(R.drawable.ic_camera_flush);

                } else if (curFlash.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    recordView.setFlashLightMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashView.setImageResource(R.drawable.ic_camera_flush_open);
                }
            }
        });

        //媒体编辑界面
        editMediaView = findViewById(R.id.editMediaView);
        // onCancelClick asks for confirmation before dismissing the editor. onFinish saves an
        // image when the editor reports an edit and a video otherwise. cancel restarts the camera
        // and hides either just the player or the whole preview, depending on its flag.
        editMediaView.bind(this, new EditMediaView.OperationListener() {

            @Override
            public void onCancelClick() {
                dialogShowing = true;

                DialogBuilder.getInstance().show(CameraVideoActivity.this,
                        null,
                        getString(R.string.cancel_shot),
                        getString(R.string.cancel), 0,
                        getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int buttonId) {
                                dialogShowing = false;

                                // Button id 1 is the OK choice, which dismisses the editor;
                                // closing the dialog in any other way keeps it open.
                                if (buttonId == 1) {
                                    editMediaView.dismiss();
                                }
                            }
                        });
            }

            @Override
            public void onFinish(boolean edited) {
                recording = false;

                if (edited) {
                    saveEditedImage();

                } else {
                    saveRecordedVideo();
                }
            }

            @Override
            public void cancel(boolean encoding) {
                recording = false;

                stopVideoPlayer();
                resumeCamera();

                if (encoding) {
                    playerContentLayout.setVisibility(View.GONE);

                } else {
                    hidePreview();
                }
            }
        });

        //progress
        progressBar = findViewById(R.id.roundProgressBar);
        progressBar.setCricleColor(Color.parseColor("#80EEEEEE"));
        progressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        progressBar.setRoundWidth(ScreenUtils.dpToPx(4));

        videoTipView = findViewById(R.id.videoTipTV);
        // The hint follows the enabled modes. When both modes are disabled, the video hint is
        // shown.
        if (shotPicEnabled && shotVideoEnabled) {
            videoTipView.setText(
                    getResources().getString(R.string.short_press_to_picture) + ", "
                            + getResources().getString(R.string.long_press_to_video));
        } else if (shotPicEnabled) {
            videoTipView.setText(getResources().getString(R.string.short_press_to_picture));

        } else {
            videoTipView.setText(getResources().getString(R.string.long_press_to_video));
        }

        progressTopView = findViewById(R.id.roundProgressTopIV);

        // Setting a click listener makes the shutter clickable, so it takes the touch-down and the
        // touch listener also receives the following up event. A disabled view does not call its
        // touch listener, which is how setEnabled(false) blocks the shutter.
        progressTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The camera view is created in code and inserted at index 0 of the root layout, so it
        // sits behind every control declared in the layout.
        recordView = new CameraRecordGLSurfaceView(this);
        RelativeLayout.LayoutParams lxLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        recordView.setLayoutParams(lxLP);
        rootLayout.addView(recordView, 0);

        videoOperView = findViewById(R.id.videoOperRL);
        previewLayout = findViewById(R.id.previewRL);
        playerContentLayout = findViewById(R.id.playerContentLL);

        changeCameraView = findViewById(R.id.changeCameraLL);

        if (!shotVideoEnabled) {
            selectMediaView.setVisibility(View.INVISIBLE);
        }
    }

    public final void onSettingsResult(ActivityResult result) {
        // Re-checks only after the user was sent to the settings page; checkPermissions then
        // continues if access was granted or closes the screen if it is still denied.
        if (cameraPermissionRequested || micPermissionRequested) {
            checkPermissions();
        }
    }

    /**
     * Centre-crops the picture to the screen's aspect ratio, using integer arithmetic. For
     * example, with a 1080x2400 screen (ratio 2.22) a 720x1280 picture (1.78) is wider, so its
     * width becomes 1080*1280/2400 = 576 and it is cropped to 576x1280. A picture with zero width
     * or height gives null.
     */
    public final Bitmap cropToScreenRatio(Bitmap smallImage) {
        int width = smallImage.getWidth();
        int height = smallImage.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        float rate = 1.0f * height / width;
        float specifyRate = 1.0f * APP.getInstance().getScreenHeight() / APP.getInstance().getScreenWidth();

        //按屏幕宽高比裁剪
        if (rate > specifyRate) {
            int specifyHeight = APP.getInstance().getScreenHeight() * width
                    / APP.getInstance().getScreenWidth();

            return ImageUtils.cropCenter(smallImage, width, specifyHeight);

        } else {
            int specifyWidth = APP.getInstance().getScreenWidth() * height
                    / APP.getInstance().getScreenHeight();

            return ImageUtils.cropCenter(smallImage, specifyWidth, height);
        }
    }

    public void registerLaunchers() {
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));

        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onPickMediaResult(result));
    }

    private void onPickMediaResult(ActivityResult result) {
        // A missing result, a cancelled picker or a missing "gl_arr" list leaves the camera screen
        // as it is.
        if (result.getData() == null) {
            return;
        }

        if (result.getData().getBooleanExtra("is_cancel", false)) {
            return;
        }

        ArrayList<PhotoItem> photoarray = (ArrayList<PhotoItem>) result.getData().getSerializableExtra(
                "gl_arr");
        if (photoarray == null) {
            return;
        }

        int count = photoarray.size();
        if (count > 0) {
            // Every branch below returns, so the first item alone decides the outcome.
            for (int i = 0; i < photoarray.size(); i++) {
                PhotoItem item = photoarray.get(i);
                String path = item.getPath();

                //判断是视频还是图片
                if (item.getType() == 2) {
                    //找到了一段视频
                    if (item.getSize() <= 98L * 1024 * 1024
                            && item.getMimeType().equalsIgnoreCase("video/mp4")) {
                        //超过三分钟的视频直接返回
                        if (item.getDuration() > 180 * 1000) {
                            // Videos of up to 98 MiB (102,760,448 bytes) in MP4 format that run
                            // longer than 180,000 ms are returned to the caller unchanged, without
                            // a preview. The limit is fixed and does not depend on
                            // maxDurationSeconds.
                            Intent videoData = new Intent();
                            videoData.putExtra("gl_arr", photoarray);
                            setResult(RESULT_OK, videoData);

                            closePage();
                            return;

                        } else {
                            // Shorter videos are previewed from their own path. pendingPreview
                            // makes onResume show them, and the camera is released meanwhile.
                            capturedHere = false;
                            pickedMillis = (int) item.getDuration();
                            pendingPreview = true;
                            recordFilePath = path;

                            pauseCamera();

                            return;
                        }

                    } else {
                        // Reached for files larger than 98 MiB or not "video/mp4".
                        ToastUtils.show(this, R.string.video_too_big);
                        return;
                    }

                } else {
                    // A photo as the first item sends back the whole picked list at once.
                    Intent data = new Intent();
                    data.putExtra("gl_arr", photoarray);
                    setResult(RESULT_OK, data);
                    closePage();
                    return;
                }
            }
        }
    }

    /**
     * Joins the segments into fileName and returns the path to play, or null if the merge fails
     * and the segments are kept. The caller must pass a
     * non-empty segment list: with zero segments, get(0) below throws. mergeSegments checks for
     * this.
     */
    public final String mergeVideoFiles(String fileName) {
        int sizeCount = segments.size();
        // A single segment is used as it is, without being copied or joined.
        if (sizeCount == 1) {
            String cameraPath = segments.get(0);
            segments.clear();
            return cameraPath;
        }

        try {
            List<Track> videoList = new LinkedList<>();
            List<Track> audioList = new LinkedList<>();

            for (int i = 0; i < sizeCount; i++) {
                String path = segments.get(i);
                Movie movie = MovieCreator.build(path);

                for (Track track : movie.getTracks()) {
                    // Tracks are sorted by handler type, "soun" for audio and "vide" for video,
                    // and each list keeps the segment order.
                    if (track.getHandler().equals("soun")) {
                        audioList.add(track);
                    }

                    if (track.getHandler().equals("vide")) {
                        videoList.add(track);
                    }
                }
            }

            // With no video tracks, the first segment is returned and the list is kept.
            if (videoList.size() == 0) {
                return segments.get(0);
            }

            //所有视频片段合计
            Movie finalVideo = new Movie();
            // AppendTrack joins the tracks end to end. For example, segments of 2 s and 3 s give
            // one 5 s audio track and one 5 s video track.
            if (audioList.size() > 0) {
                finalVideo.addTrack(
                        new AppendTrack(audioList.toArray(new Track[audioList.size()])));
            }

            if (videoList.size() > 0) {
                finalVideo.addTrack(
                        new AppendTrack(videoList.toArray(new Track[videoList.size()])));
            }

            Container out = new DefaultMp4Builder().build(finalVideo);

            // Any earlier output is deleted first, and the streams are closed even when writing
            // fails.
            FileUtils2.deleteFile(fileName);
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            FileChannel fc = fos.getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
                fos.close();
            }

        } catch (IOException e) {
            // The partial output is removed and the segments are kept, so mergeSegments can report
            // the failure and the user can try again.
            FileUtils2.deleteFile(fileName);
            return null;
        }

        // Segment files are deleted only after a successful write; when a segment path equals
        // fileName it is deleted along with the others.
        for (String s : segments) {
            FileUtils2.deleteFile(s);
        }

        segments.clear();
        return fileName;
    }

    public final void showPermissionSettingsDialog(final int requestCode) {
        // Request codes other than the camera and microphone ones show nothing.
        if (isActivityDestroyed()) {
            return;
        }

        String content = "";
        String title = "";
        if (requestCode == ScreenUtils.REQUEST_CAMERA_PERMISSION) {
            content = getString(R.string.apply_camera_permission_content);
            title = getString(R.string.apply_camera_permission);

        } else if (requestCode == ScreenUtils.REQUEST_RECORD_AUDIO_PERMISSION) {
            content = getString(R.string.apply_microphone_permission_content);
            title = getString(R.string.apply_microphone_permission);

        } else {
            return;
        }

        String positive = getString(R.string.setting);
        String negative = getString(R.string.cancel);

        DialogBuilder.getInstance().show(this, title, content, negative, 0,
                positive, 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int buttonId) {
                        // The settings choice sets the matching requested flag and opens this
                        // app's details page; onSettingsResult then runs checkPermissions again.
                        // Any other choice closes the screen.
                        if (buttonId == 1) {
                            if (requestCode == ScreenUtils.REQUEST_CAMERA_PERMISSION) {
                                cameraPermissionRequested = true;

                            } else {
                                micPermissionRequested = true;
                            }

                            Intent appIntent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            appIntent.setData(uri);
                            settingsLauncher.launch(appIntent);

                        } else {
                            cancelAndFinish();
                        }
                    }
                });
    }

    //保存编辑后的图片
    public final void saveEditedImage() {
        // Asks the editor for its rendered image. An empty path leaves the editor open, and a
        // failed compress into saveDir/guid.jpg cancels it.
        String imageFile = editMediaView.saveImageToFile(false);

        if (TextUtils.isEmpty(imageFile)) {
            return;
        }

        String filePath = new File(saveDir, guid + ".jpg").getAbsolutePath();

        if (!ImageUtils.compressImageFile(imageFile, filePath,
                80, 1080, 1080)) {
            editMediaView.triggerCancel();
            return;
        }

        // The photo is returned as a single type 1 item under "big_pic_filename", together with
        // the guid.
        PhotoItem item = new PhotoItem(0, filePath);
        item.setType(1);
        item.setMimeType(ImageUtils.getMimeTypeOfPath(filePath));

        ArrayList<PhotoItem> array = new ArrayList<PhotoItem>();
        array.add(item);

        Intent intent = new Intent();
        intent.putExtra("big_pic_filename", array);
        intent.putExtra("guid", guid);
        setResult(RESULT_OK, intent);

        closePage();
    }

    public final void pauseCamera() {
        // Releases the camera first and then pauses the GL view's rendering.
        recordView.release(null);
        recordView.onPause();
    }

    //合并录制的视频片段并进入预览
    public final void mergeSegments() {
        // Ignored while a merge is running, when there are no segments, or when the total is under
        // 3000 ms; for example, two 1.2 s segments total 2400 ms and show a toast.
        if (saving) {
            return;
        }
        if (segments.size() == 0) {
            return;
        }

        //判断时长
        if (recordedMillis < 3000) {
            ToastUtils.show(this, R.string.shot_too_short);
            return;
        }

        // Controls are disabled until the UI callback below finishes, so no new segment can start
        // during the merge.
        saving = true;

        changeCameraView.setEnabled(false);
        flashLayout.setEnabled(false);
        selectMediaView.setEnabled(false);
        progressTopView.setEnabled(false);
        progressBar.setEnabled(false);

        showLoading(getString(R.string.loading));
        if (timeStatusView != null) {
            timeStatusView.clearAnimation();
        }

        // Merging runs off the UI thread, and its result is handled back on the UI thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            String outputFile = new File(APP.getInstance().getVideoDir(),
                                    "record.mp4").getAbsolutePath();

                            final String merged = mergeVideoFiles(outputFile);
                            if (merged != null) {
                                recordFilePath = merged;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the screen is gone, only the flag is reset, so no view is
                                    // touched.
                                    if (isActivityDestroyed()) {
                                        saving = false;
                                        return;
                                    }

                                    hideLoading();
                                    // On failure the controls come back and the segments are kept,
                                    // so finish can be pressed again.
                                    if (merged == null) {
                                        saving = false;
                                        changeCameraView.setEnabled(true);
                                        flashLayout.setEnabled(true);
                                        selectMediaView.setEnabled(true);
                                        progressTopView.setEnabled(true);
                                        progressBar.setEnabled(true);
                                        return;
                                    }
                                    hasSegment = false;
                                    saving = false;

                                    timeLayout.setVisibility(View.GONE);
                                    timeText.setText("00:00");

                                    progressBar.setProgress(0);
                                    animateShutterScale(1.0f, 1.0f);

                                    videoTipView.setVisibility(View.VISIBLE);
                                    closeView.setVisibility(View.VISIBLE);
                                    changeCameraView.setVisibility(View.VISIBLE);
                                    flashLayout.setVisibility(View.VISIBLE);

                                    if (!shotVideoEnabled) {
                                        selectMediaView.setVisibility(View.INVISIBLE);
                                    } else {
                                        if (fromChat) {
                                            selectMediaView.setVisibility(View.INVISIBLE);
                                        } else {
                                            selectMediaView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    topOperView.setVisibility(View.GONE);
                                    finishView.setVisibility(View.GONE);

                                    changeCameraView.setEnabled(true);
                                    flashLayout.setEnabled(true);
                                    selectMediaView.setEnabled(true);
                                    progressTopView.setEnabled(true);
                                    progressBar.setEnabled(true);

                                    // On success the recording UI is reset, the camera is released
                                    // and the merged file is previewed as recorded on this screen.
                                    pauseCamera();

                                    capturedHere = true;
                                    showVideoPreview();
                                }
                            });
                        }
                    }
                }).start();
    }

    //拍照
    public final void takePicture() {

        // The shutter stays disabled until the picture callback runs; a null picture just enables
        // it again.
        if (!shotPicEnabled) {
            return;
        }

        progressTopView.setEnabled(false);
        recording = false;

        recordView.takeShot(new CameraGLSurfaceView.TakePictureCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {

                if (bitmap != null) {
                    bitmap = cropToScreenRatio(bitmap);

                    if (bitmap == null) {
                        return;
                    }

                    // On success the camera is released and the editor shows the cropped picture
                    // with the video player hidden.
                    pauseCamera();

                    editMediaView.setImage(bitmap);
                    editMediaView.setVisibility(View.VISIBLE);

                    previewLayout.setVisibility(View.VISIBLE);
                    playerContentLayout.setVisibility(View.GONE);
                }

                progressTopView.setEnabled(true);

            }
        }, null, "@beautify face 1 480 640", 1.0f, true);
    }

    public final void resumeCamera() {
        // Restarts camera rendering and brings back the camera-mode controls; the gallery button
        // follows the usual visibility rule.
        recordView.onResume();

        closeView.setVisibility(View.VISIBLE);
        changeCameraView.setVisibility(View.VISIBLE);
        flashLayout.setVisibility(View.VISIBLE);

        if (!shotVideoEnabled) {
            selectMediaView.setVisibility(View.INVISIBLE);
        } else {
            if (fromChat) {
                selectMediaView.setVisibility(View.INVISIBLE);
            } else {
                selectMediaView.setVisibility(View.VISIBLE);
            }
        }
    }

    //开始或停止录像
    public final void toggleRecording(final boolean close) {
        // Starts a segment when the camera view is not recording and stops it otherwise. close is
        // passed to RecordStopCallback, and true merges as soon as the segment ends, as happens at
        // the time limit.
        if (!canRecord) {
            return;
        }

        progressTopView.setEnabled(false);
        recording = true;

        canRecord = false;

        if (!recordView.isRecording()) {

            if (timeStatusView != null) {
                timeStatusView.clearAnimation();
            }

            // A new session resets the timer. With segments already recorded, the count carries on
            // from the previous total.
            if (!hasSegment) {
                timeLayout.setVisibility(View.VISIBLE);
                timeText.setText("00:00");
                hasSegment = false;
                recordedMillis = 0;
            }

            //开始录制
            videoTipView.setVisibility(View.GONE);

            closeView.setVisibility(View.GONE);

            //关闭选择图片按钮
            selectMediaView.setVisibility(View.INVISIBLE);
            changeCameraView.setVisibility(View.GONE);
            flashLayout.setVisibility(View.GONE);

            topOperView.setVisibility(View.GONE);
            finishView.setVisibility(View.GONE);

            // Each segment gets its own file named by the current time in seconds in the app video
            // directory.
            recordFilePath = new File(APP.getInstance().getVideoDir(),
                    ScreenUtils.getCurrentTimeSeconds() + ".mp4").getAbsolutePath();

            recordView.setClearColor(0f, 0f, 0f, 0f);
            recordView.startRecording(recordFilePath,
                    recordView.recordWidth * 3 * recordView.recordHeight,
                    new CameraRecordGLSurfaceView.StartRecordingCallback() {
                        @Override
                        public void onRecordingStarted(boolean success) {

                            if (success) {

                                // Starts the 100 ms ticks that drive the timer, the progress ring
                                // and the time limit.
                                handler.postDelayed(progressRunnable, 100);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressTopView.setEnabled(true);
                                    }
                                });

                            } else {
                                //恢复按钮
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityDestroyed()) {
                                            return;
                                        }

                                        videoTipView.setVisibility(View.VISIBLE);
                                        closeView.setVisibility(View.VISIBLE);
                                        changeCameraView.setVisibility(View.VISIBLE);
                                        flashLayout.setVisibility(View.VISIBLE);

                                        if (!shotVideoEnabled) {
                                            selectMediaView.setVisibility(View.INVISIBLE);
                                        } else {
                                            if (fromChat) {
                                                selectMediaView.setVisibility(View.INVISIBLE);
                                            } else {
                                                selectMediaView.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        //重置progress
                                        progressBar.setProgress(0);
                                        animateShutterScale(1.0f, 1.0f);

                                        progressTopView.setEnabled(true);
                                    }
                                });
                            }

                            // Recording is allowed again whether the start succeeded or failed.
                            canRecord = true;
                        }
                    });

        } else {

            // The processing indicator appears only if stopping takes longer than 500 ms;
            // RecordStopRunnable cancels it when the stop completes.
            handler.removeCallbacks(showProcessingRunnable);
            handler.postDelayed(showProcessingRunnable, 500);

            // The status dot blinks while recording is stopped between segments.
            startRecordingIndicator();

            progressTopView.setEnabled(false);
            // Stops the ticks so the time shown is the total of the segments recorded.
            handler.removeCallbacks(progressRunnable);

            recordView.setClearColor(0f, 0f, 0f, 0f);
            recordView.endRecording(new RecordStopCallback(this, close));
        }
    }

    //对焦框缩放动画
    public final void animateFocusView() {
        // Shrinks the ring to 0.8 over 300 ms, then restores its scale and removes it until the
        // next tap.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(focusView, "scaleX",
                focusView.getScaleX(), 0.8f);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(focusView, "scaleY",
                focusView.getScaleY(), 0.8f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                focusView.setScaleX(1f);
                focusView.setScaleY(1f);
                centerContentLayout.removeAllViews();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    //停止播放
    public final void stopVideoPlayer() {
        // Releases the shared player, which stops preview playback.
        APP.getInstance().getVideoPlayer().release();
    }

    public Runnable showProcessingRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 500 ms after a stop begins and removed by RecordStopRunnable, so it shows
            // only when ending the recording is slow.
            showLoading(getString(R.string.processing));
        }
    };

    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts posted ticks instead of reading a clock; each tick adds 100 ms. For example,
            // with a 180 s limit, 90,000 ms sets progress 0.5, and 75,000 ms shows 01:15, because
            // the text changes only on whole seconds.
            recordedMillis += 100;
            progressBar.setProgress(recordedMillis * 1.0f / 1000 / maxDurationSeconds);

            if ((recordedMillis % 1000) == 0) {
                int min = recordedMillis / 60 / 1000;
                int second = (recordedMillis / 1000) % 60;
                timeText.setText(String.format(Locale.US, "%02d:%02d", min, second));
            }

            //超过时长
            if (recordedMillis >= maxDurationSeconds * 1000) {
                // Reaching the limit stops the segment and merges at once, with no further tick
                // posted; for example, a 10 s limit stops after the 100th tick.
                toggleRecording(true);

            } else {
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };

    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 500 ms after touch-down: starts recording and enlarges the progress ring to 1.5
            // while the centre button stays at 1.0.
            toggleRecording(false);

            //放大progressbar
            animateShutterScale(1.5f, 1.0f);
        }
    };

    //录制状态闪烁动画
    public final void startRecordingIndicator() {
        // Fades from fully visible to invisible over 500 ms and back, repeating until
        // clearAnimation is called.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        timeStatusView.startAnimation(animation);
    }

    public final void animateShutterScale(float scale, float topScale) {
        // Scales the progress ring to scale and the centre button to topScale over 200 ms,
        // starting from their current sizes; (1, 1) restores both.
        ObjectAnimator progressScaleX = ObjectAnimator.ofFloat(progressTopView, "scaleX",
                progressTopView.getScaleX(), topScale);

        ObjectAnimator progressScaleY = ObjectAnimator.ofFloat(progressTopView, "scaleY",
                progressTopView.getScaleY(), topScale);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(progressBar, "scaleX",
                progressBar.getScaleX(), scale);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(progressBar, "scaleY",
                progressBar.getScaleY(), scale);

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(scaleX, scaleY, progressScaleX, progressScaleY);

        //设置动画时间
        animatorSet.setDuration(200);
        animatorSet.start();

    }

    //生成视频封面并返回结果
    public final void saveRecordedVideo() {
        // Takes a frame of recordFilePath as the cover and names it from its size, for example
        // guid_720x1280.jpg. It then copies the video to videoPath and returns. If no frame can be
        // read, the editor is cancelled instead.
        Bitmap bitmap = ImageUtils.getVideoFrame(recordFilePath);

        if (bitmap != null) {
            String filePath = new File(saveDir, guid + "_" + bitmap.getWidth()
                    + "x" + bitmap.getHeight()
                    + ".jpg").getAbsolutePath();

            picturePath = filePath;
            ImageUtils.saveBitmapAsJpeg(bitmap, filePath);
            bitmap.recycle();

            FileUtils2.copyFile(recordFilePath, videoPath);
            returnVideoResult();

        } else {
            //取帧失败
            if (isActivityDestroyed()) {
                return;
            }

            hideLoading();
            editMediaView.triggerCancel();
        }
    }

    //预览视频
    public final void showVideoPreview() {
        // The editor opens with no image, so it shows the video. The player plays recordFilePath
        // inside playerContentLayout once, without looping.
        editMediaView.setImagePath(null);
        editMediaView.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);

        playerContentLayout.setVisibility(View.VISIBLE);
        APP.getInstance().getVideoPlayer().setListener(playbackListener);

        APP.getInstance().getVideoPlayer().playUrl(recordFilePath, playerContentLayout, 3, true)
                .setLooping(false);
    }

    public final void hidePreview() {
        // Hides the editor, the preview container and the player view together.
        editMediaView.setVisibility(View.GONE);
        previewLayout.setVisibility(View.GONE);

        playerContentLayout.setVisibility(View.GONE);
    }

    /**
     * When the first frame renders, looping is turned off and the editor is reset. When playback
     * starts, the editor is laid out to the video's width and height.
     */
    public DualVideoPlayer.PlaybackListener playbackListener
            = new DualVideoPlayer.PlaybackListener() {
        @Override
        public void onBufferingStart() {

        }

        @Override
        public void onProgress(int duration, int position) {
        }

        @Override
        public void onBufferingEnd() {

        }

        @Override
        public void onRenderStart() {
            APP.getInstance().getVideoPlayer().setLooping(false);

            editMediaView.reset();
        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onStart() {
            editMediaView.adjustLayout(
                    APP.getInstance().getVideoPlayer().videoWidth,
                    APP.getInstance().getVideoPlayer().videoHeight);
        }

        @Override
        public void onStop() {
        }
    };

    //返回录制的视频
    public final void returnVideoResult() {
        if (isActivityDestroyed()) {
            return;
        }

        // Duration is in whole seconds, rounded up: 3200 ms gives 4 and 3000 ms gives 3.
        int millis = capturedHere ? recordedMillis : pickedMillis;
        int duration = millis / 1000;
        if ((millis % 1000) > 0) {
            duration++;
        }

        File file = new File(videoPath);
        // The item carries videoPath with its length cast to int, the rounded duration, type 2 and
        // the cover from saveRecordedVideo.
        PhotoItem item = new PhotoItem(0, videoPath, (int) file.length(), duration);
        item.setType(2);
        item.setThumbnailPath(picturePath);
        item.setMimeType("video/mp4");

        ArrayList<PhotoItem> array = new ArrayList<PhotoItem>();
        array.add(item);

        Intent intent = new Intent();
        intent.putExtra("big_pic_filename", array);
        intent.putExtra("guid", guid);
        intent.putExtra("is_shot", capturedHere);

        setResult(RESULT_OK, intent);

        hideLoading();

        closePage();
    }

}

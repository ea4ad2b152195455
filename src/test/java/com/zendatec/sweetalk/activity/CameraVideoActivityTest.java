/*
 * Checks the camera screen's record cycle under Robolectric. The test registers one back camera,
 * grants the camera and microphone permissions, and starts the screen with a save path. It then
 * fires the preview's surface callbacks by hand, holds the shutter with a synthetic touch, and
 * advances the main looper's clock. After the release it checks the segment list, the clock text
 * and the screen's flags.
 */
package com.zendatec.sweetalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The in-app camera: once the preview surface exists the camera opens and the controls come up;
 * holding the shutter records a segment (camera + microphone), releasing it stops the segment,
 * which is kept for merging and counted on the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoActivityTest {

    /**
     * Builds one MotionEvent at (10, 10) with equal down and event times and no meta state, and
     * dispatches it to the view. It then recycles the event so it goes back to the MotionEvent
     * pool.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void holdShutterRecordsASegment() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing so the screen's camera lookup finds a device to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        Intent intent = new Intent(app, CameraVideoActivity.class).putExtra("save_path", app.getCacheDir().getAbsolutePath());
        CameraVideoActivity screen = Robolectric.buildActivity(CameraVideoActivity.class, intent).setup().get();

        // The window gives the preview its surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) screen.recordView.getHolder();
        // Calls every registered callback, so whatever the screen does on surface creation runs in
        // this test.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // Runs the work the callbacks posted; the preview assertion below depends on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen.recordView.getCameraInstance().getCamera()).isPreviewing());
        assertEquals(View.VISIBLE, screen.videoOperView.getVisibility());

        touch(screen.progressTopView, MotionEvent.ACTION_DOWN);
        // After 600 ms of simulated hold the recorder must already be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.recordView.isRecording());
        // Another 3200 ms of hold, 3800 ms in all, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        touch(screen.progressTopView, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.recordView.isRecording());
        assertEquals(1, screen.segments.size());
        assertEquals(screen.recordFilePath, screen.segments.get(0));
        // The kept time is at least 3000 ms and at most the 3800 ms held, so the mm:ss clock shows
        // whole seconds as "00:03".
        assertTrue(screen.recordedMillis >= 3000);
        assertEquals("00:03", screen.timeText.getText().toString());
        assertEquals(View.VISIBLE, screen.finishView.getVisibility());
        // The screen is ready for another hold, which would add a second segment.
        assertTrue(screen.canRecord);
    }
}

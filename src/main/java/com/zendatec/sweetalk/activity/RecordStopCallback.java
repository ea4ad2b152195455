/*
 * Takes the camera view's end-of-recording notice and moves the follow-up onto the UI thread as a
 * RecordStopRunnable, carrying the activity and whether to merge afterwards.
 */
package com.zendatec.sweetalk.activity;

import android.aswife.view.CameraRecordGLSurfaceView;

public class RecordStopCallback implements CameraRecordGLSurfaceView.EndRecordingCallback {
    public final CameraVideoActivity activity;
    public final boolean finishAfter;

    public RecordStopCallback(final CameraVideoActivity activity, final boolean finishAfter) {
        this.activity = activity;
        this.finishAfter = finishAfter;
    }

    @Override
    public void onRecordingEnded() {
        activity.runOnUiThread(new RecordStopRunnable(this));
    }

}

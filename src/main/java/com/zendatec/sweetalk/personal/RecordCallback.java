/*
 * Receives the stop-recording event and passes completion to the UI thread as a
 * RecordDoneRunnable, carrying the activity and whether the time limit forced the stop.
 */
package com.zendatec.sweetalk.personal;

import android.aswife.view.CameraRecordGLSurfaceView;

public class RecordCallback implements CameraRecordGLSurfaceView.StopRecordCallback {
    public final CertificationVideoActivity activity;
    public final boolean isOverTime;

    public RecordCallback(CertificationVideoActivity activity, boolean isOverTime) {
        this.activity = activity;
        this.isOverTime = isOverTime;
    }

    @Override
    public void onStopped() {
        activity.runOnUiThread(new RecordDoneRunnable(this));
    }
}

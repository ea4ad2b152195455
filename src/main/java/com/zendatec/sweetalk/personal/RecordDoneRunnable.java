/*
 * Runs on the UI thread after a segment stops. It restores the close and finish controls, cancels
 * the delayed processing dialog, adds the finished segment to the activity's list and allows
 * recording again.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

public class RecordDoneRunnable implements Runnable {
    public final RecordCallback callback;

    public RecordDoneRunnable(RecordCallback callback) {
        this.callback = callback;
    }

    public void run() {
        RecordCallback proxy = this.callback;
        CertificationVideoActivity activity = proxy.activity;
        if (activity.isActivityDestroyed()) {
            return;
        }
        CertificationVideoActivity.getCloseImage(activity).setVisibility(View.VISIBLE);
        CertificationVideoActivity.getFinishButton(activity).setVisibility(View.VISIBLE);
        CertificationVideoActivity.getHandler(activity).removeCallbacks(activity.showProcessingTask);
        activity.hideLoading();
        // videoPath still names the file toggleRecording started, so the segment is listed before
        // any merge replaces the path.
        CertificationVideoActivity.getSegmentPaths(activity).add(CertificationVideoActivity.getVideoPath(activity));
        activity.hasRecorded = true;
        activity.canRecord = true;
        // A time-limit stop goes straight into finishRecording, which needs the segment just
        // added.
        if (proxy.isOverTime) {
            CertificationVideoActivity.invokeFinishRecording(activity);
        }
        CertificationVideoActivity.getRecordButton(activity).setEnabled(true);
    }
}

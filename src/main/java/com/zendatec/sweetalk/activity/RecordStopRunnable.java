/*
 * Finishes a stopped segment on the UI thread. Unless the screen is destroyed, it shows the finish
 * controls, cancels the pending processing indicator, adds recordFilePath to segments and allows
 * recording again. When finishAfter is set it merges at once.
 */
package com.zendatec.sweetalk.activity;

import android.view.View;

public class RecordStopRunnable implements Runnable {
    public final RecordStopCallback callback;

    public RecordStopRunnable(final RecordStopCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.isActivityDestroyed()) {
            return;
        }

        callback.activity.topOperView.setVisibility(View.VISIBLE);
        callback.activity.finishView.setVisibility(View.VISIBLE);
        callback.activity.changeCameraView.setVisibility(View.VISIBLE);
        callback.activity.flashLayout.setVisibility(View.VISIBLE);

        callback.activity.handler.removeCallbacks(callback.activity.showProcessingRunnable);
        callback.activity.hideLoading();
        // Segments are added in the order they stopped, and this is the order in which
        // mergeVideoFiles joins them.
        callback.activity.segments.add(callback.activity.recordFilePath);

        callback.activity.hasSegment = true;
        callback.activity.canRecord = true;

        if (callback.finishAfter) {
            callback.activity.mergeSegments();
        }

        callback.activity.progressTopView.setEnabled(true);
    }

}

/*
 * Finishes a scan on the UI thread: unless the activity is destroyed, hides the spinner, shows the
 * albums via setupContent, then clears the loading guard.
 */
package com.zendatec.sweetalk.photo;

public class PostLoadTask implements Runnable {
    public final PhotoActivity photoActivity;

    public PostLoadTask(final PhotoActivity activity) {
        this.photoActivity = activity;
    }

    @Override
    public void run() {
        if (photoActivity.isActivityDestroyed()) {
            return;
        }

        photoActivity.hideLoading();

        photoActivity.setupContent();
        PhotoActivity.setLoading(photoActivity, false);
    }
}

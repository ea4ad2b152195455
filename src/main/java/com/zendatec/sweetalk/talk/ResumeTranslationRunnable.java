/*
 * Posted when OCR finds no text. Unless the activity is destroyed, it shows the placeholder in the
 * translation image view and unpauses the finder view if there is one. For a taken photo it also
 * sends the camera back to its preview.
 */
package com.zendatec.sweetalk.talk;

public class ResumeTranslationRunnable implements Runnable {
    public final OcrResultCallback callback;

    public ResumeTranslationRunnable(OcrResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.isActivityDestroyed()) {
            return;
        }

        callback.activity.translationImgIV.showPlaceholder();
        if (callback.activity.finderView != null) {
            callback.activity.finderView.setIsPause(false);
        }

        if (callback.isTakePhoto) {
            callback.activity.resetToPreview();
        }
    }
}

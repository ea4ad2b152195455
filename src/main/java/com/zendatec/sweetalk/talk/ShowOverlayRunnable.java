/*
 * Posted when OCR fails for the current capture. It clears the translation image to its
 * placeholder and sends a photo capture back to preview. It then shows the network warning and
 * schedules HideOverlayRunnable on the activity's handler to hide it after 3000 ms.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class ShowOverlayRunnable implements Runnable {
    public final OcrResultCallback callback;

    public ShowOverlayRunnable(OcrResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.isActivityDestroyed()) {
            return;
        }

        callback.activity.translationImgIV.showPlaceholder();
        if (callback.isTakePhoto) {
            callback.activity.resetToPreview();
        }
        callback.activity.networkNotGoodTV.setVisibility(View.VISIBLE);
        callback.activity.handler.postDelayed(new HideOverlayRunnable(ShowOverlayRunnable.this), 3000);
    }
}

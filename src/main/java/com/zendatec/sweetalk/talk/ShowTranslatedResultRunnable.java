package com.zendatec.sweetalk.talk;

import android.graphics.Bitmap;
import android.view.View;

import com.zendatec.sweetalk.R;

import app.util.FileUtils2;

/**
 * Shows the rendered bitmap on the UI thread, then deletes both image files. If the page is
 * already destroyed, it returns before deleting them.
 */
public class ShowTranslatedResultRunnable implements Runnable {
    public final OcrResultCallback callback;
    public final Bitmap resultBitmap;
    public final String imagePath;

    public ShowTranslatedResultRunnable(OcrResultCallback callback, Bitmap resultBitmap, String imagePath) {
        this.callback = callback;
        this.resultBitmap = resultBitmap;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        if (callback.activity.isActivityDestroyed()) {
            return;
        }

        // The finder stays paused while a result is visible. ResumeTranslationRunnable unpauses
        // it.
        if (CameraTranslationActivity.getFinderView(callback.activity) != null) {
            CameraTranslationActivity.getFinderView(callback.activity).setIsPause(true);
        }

        // A taken photo switches the controls into result mode: the light button becomes share,
        // the shutter becomes cancel, the progress is hidden, and the header and language bar are
        // hidden. All three buttons are re-enabled.
        if (callback.isTakePhoto) {
            CameraTranslationActivity.getImageView(callback.activity).showBitmap(resultBitmap);
            CameraTranslationActivity.setKeepBusy(callback.activity, true);
            if (CameraTranslationActivity.getCameraControl(callback.activity) != null &&
                    CameraTranslationActivity.getCameraInfo(callback.activity) != null &&
                    CameraTranslationActivity.getCameraInfo(callback.activity).s() &&
                    CameraTranslationActivity.getCameraInfo(callback.activity).w().getValue() == 1) {
                CameraTranslationActivity.getCameraControl(callback.activity).l(false);
            }
            CameraTranslationActivity.getFastLightText(callback.activity).setText(R.string.share);
            CameraTranslationActivity.getFastLightIcon(callback.activity).setImageResource(R.drawable.ic_camera_share);
            CameraTranslationActivity.getTakePhotoIcon(callback.activity).setImageResource(R.drawable.ic_camera_action_cancel);
            CameraTranslationActivity.getTakePhotoProgress(callback.activity).setVisibility(View.GONE);
            CameraTranslationActivity.getTakePhotoLayout(callback.activity).setEnabled(true);
            CameraTranslationActivity.getSelectImageLayout(callback.activity).setEnabled(true);
            CameraTranslationActivity.getFastLightLayout(callback.activity).setEnabled(true);
            CameraTranslationActivity.getBackIcon(callback.activity).setVisibility(View.INVISIBLE);
            CameraTranslationActivity.getMiddleText(callback.activity).setVisibility(View.INVISIBLE);
            CameraTranslationActivity.getLangLayout(callback.activity).setVisibility(View.GONE);
            CameraTranslationActivity.resetTakePhotoProgressState(callback.activity);
        } else {
            // Live frames only replace the overlay image, and the controls are left as they are.
            CameraTranslationActivity.getTranslationImage(callback.activity).showBitmap(resultBitmap);
        }

        FileUtils2.deleteFile(imagePath);
        FileUtils2.deleteFile(imagePath.replace("_small", ""));
    }
}

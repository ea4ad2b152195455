/*
 * Shows the bitmap drawn by OcrResultCallback on the UI thread, then deletes the capture's image
 * files. The finder view is paused in both modes. A photo result replaces the preview image, sets
 * isResultShown, turns the torch off and switches the controls to share and cancel. A preview
 * result only updates the translation overlay view.
 */
package com.zendatec.sweetalk.talk;

import android.graphics.Bitmap;
import android.view.View;
import androidx.camera.core.TorchState;

import com.zendatec.sweetalk.R;

import app.util.FileUtils2;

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

        // Pausing the finder view keeps the result on screen until something unpauses it, such as
        // ResumeTranslationRunnable.
        if (callback.activity.finderView != null) {
            callback.activity.finderView.setIsPause(true);
        }

        if (callback.isTakePhoto) {
            callback.activity.imgIV.setBitmap(resultBitmap);
            // OcrResultCallback reads this flag to discard preview frames while a photo result is
            // on screen.
            callback.activity.isResultShown = true;
            // The torch is switched off only when camera control and info exist and the camera
            // reports a flash unit whose torch is currently on.
            if (callback.activity.cameraControl != null &&
                    callback.activity.cameraInfo != null &&
                    callback.activity.cameraInfo.hasFlashUnit() &&
                    callback.activity.cameraInfo.getTorchState().getValue() == TorchState.ON) {
                callback.activity.cameraControl.enableTorch(false);
            }
            // For a shown result, the flash button becomes a share button and the shutter becomes
            // a cancel button; the progress bar is hidden and reset, and the three buttons are
            // enabled again.
            callback.activity.fastLightTV.setText(R.string.share);
            callback.activity.fastLightIV.setImageResource(R.drawable.ic_camera_share);
            callback.activity.takePhotoIV.setImageResource(R.drawable.ic_camera_action_cancel);
            callback.activity.takePhotoProgressBar.setVisibility(View.GONE);
            callback.activity.takePhotoView.setEnabled(true);
            callback.activity.selectImageView.setEnabled(true);
            callback.activity.fastLightView.setEnabled(true);
            // The back, middle and language views are hidden while a photo result is shown.
            callback.activity.backImageView.setVisibility(View.INVISIBLE);
            callback.activity.middleTextView.setVisibility(View.INVISIBLE);
            callback.activity.langView.setVisibility(View.GONE);
            callback.activity.stopTakePhotoProgress();
            callback.activity.takePhotoProgressBar.setProgress(0);
        } else {
            callback.activity.translationImgIV.setBitmap(resultBitmap);
        }

        // The result is already held in memory as a bitmap, so both the "_small" file and the same
        // path without "_small" are removed.
        FileUtils2.deleteFile(imagePath);
        FileUtils2.deleteFile(imagePath.replace("_small", ""));
    }
}

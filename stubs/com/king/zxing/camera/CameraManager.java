package com.king.zxing.camera;

import android.hardware.Camera;

/**
 * Stand-in for the ZXingLite 1.x camera holder: the open camera of a CaptureHelper; the app only
 * switches the torch.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    Camera camera;

    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // no flash on this camera
        }
    }

    public boolean isOpen() {
        return camera != null;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }
}

/*
 * Each CameraGLSurfaceView creates its own instance of this stub, while the library's
 * CameraInstance is a single shared object taken from a static getInstance.
 */
package android.aswife.view;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera holder of the GL camera library used by CameraVideoActivity (renamed to
 * android.aswife.view, not served anywhere): one android.hardware.Camera, opened facing back or
 * front, previewing into a SurfaceHolder.
 */
public class CameraInstance {
    public Camera camera;
    public boolean backFacing = true;

    public boolean tryOpenCamera(boolean back, SurfaceHolder holder, int wantWidth, int wantHeight) {
        stopCamera();
        backFacing = back;
        int wanted = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            if (camera == null) {
                return false;
            }
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                Camera.Size best = null;
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                if (sizes != null) {
                    // The sensor is landscape: compare the preview's long side with the view's.
                    int want = Math.max(wantWidth, wantHeight);
                    for (Camera.Size s : sizes) {
                        if (best == null || Math.abs(s.width - want) < Math.abs(best.width - want)) {
                            best = s;
                        }
                    }
                }
                if (best != null) {
                    params.setPreviewSize(best.width, best.height);
                }
                List<String> focus = params.getSupportedFocusModes();
                if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                camera.setParameters(params);
            }
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
            return true;
        } catch (Exception e) {
            stopCamera();
            return false;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getParams() {
        return camera == null ? null : camera.getParameters();
    }

    public void setFocusMode(String mode) {
        Camera.Parameters params = getParams();
        if (params != null && params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(mode)) {
            params.setFocusMode(mode);
            camera.setParameters(params);
        }
    }

    public void setFlashMode(String mode) {
        Camera.Parameters params = getParams();
        if (params != null) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /** x and y are fractions (0..1) of the preview; the camera's focus area runs -1000..1000. */
    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
        Camera.Parameters params = getParams();
        if (params == null) {
            return;
        }
        // The preview is shown rotated 90 degrees: the view's y runs along the sensor's x.
        int cx = (int) (y * 2000 - 1000);
        int cy = (int) ((1 - x) * 2000 - 1000);
        Rect area = new Rect(clamp(cx - 100), clamp(cy - 100), clamp(cx + 100), clamp(cy + 100));
        try {
            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(area, 1000));
                params.setFocusAreas(areas);
            }
            if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.cancelAutoFocus();
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onAutoFocus(false, camera);
            }
        }
    }

    private static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }

    public void stopCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException ignored) {
            }
            camera = null;
        }
    }
}

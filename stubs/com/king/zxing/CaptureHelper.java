/* Stand-in for the ZXingLite 1.x capture helper (com.king.zxing; only 2.x, with another API, is served): decodes
   preview frames with the served zxing core. */
package com.king.zxing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the ZXingLite 1.x scan helper (not served in a 1.x version; 2.x is CameraX based
 * with another API): shows the back camera on the SurfaceView while resumed, decodes preview
 * frames with ZXing core and hands the first text found to the OnCaptureCallback (again per
 * frame when continuousScan is set).
 */
@SuppressWarnings("deprecation")
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final Activity activity;
    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CameraManager cameraManager = new CameraManager();
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private OnCaptureCallback callback;
    private boolean continuousScan;
    private boolean surfaceReady;
    private boolean resumed;
    private boolean done;

    /**
     * The viewfinder and torch views are ignored, so no scan frame is drawn and the torch cannot
     * be switched, whereas ZXingLite drives both.
     */
    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View torchView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * No sound is played here, whereas ZXingLite beeps on a result when this is true.
     */
    public CaptureHelper playBeep(boolean playBeep) {
        return this;
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> formats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        return this;
    }

    /**
     * Ignored: frames are decoded only as the camera delivers them, whereas ZXingLite also tries
     * the rotated frame to find vertical codes.
     */
    public CaptureHelper supportVerticalCode(boolean support) {
        return this;
    }

    public CaptureHelper supportLuminanceInvert(boolean support) {
        if (support) {
            hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        } else {
            hints.remove(DecodeHintType.ALSO_INVERTED);
        }
        return this;
    }

    public CaptureHelper continuousScan(boolean continuous) {
        this.continuousScan = continuous;
        return this;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void onCreate() {
        reader.setHints(hints);
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
        }
    }

    public void onResume() {
        resumed = true;
        reader.setHints(hints);
        openCamera();
    }

    public void onPause() {
        resumed = false;
        closeCamera();
    }

    public void onDestroy() {
        closeCamera();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
    }

    /**
     * Always false, so touches never zoom the camera, whereas ZXingLite zooms on a pinch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void openCamera() {
        if (!resumed || !surfaceReady || cameraManager.isOpen()) {
            return;
        }
        try {
            Camera camera = Camera.open();
            if (camera == null) {
                return;
            }
            cameraManager.setCamera(camera);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            closeCamera();
        }
    }

    private void closeCamera() {
        Camera camera = cameraManager.getCamera();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                // already stopped
            }
            camera.release();
            cameraManager.setCamera(null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) {
            return;
        }
        String text = null;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (Exception e) {
            // nothing readable in this frame
        } finally {
            reader.reset();
        }
        if (text != null) {
            final String found = text;
            done = !continuousScan;
            mainHandler.post(() -> {
                if (callback != null && !activity.isFinishing()) {
                    callback.onResultCallback(found);
                }
            });
        }
        if (!done && cameraManager.getCamera() == camera) {
            try {
                camera.setOneShotPreviewCallback(this);
            } catch (RuntimeException e) {
                // camera released meanwhile
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }
}

package android.aswife.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the GL camera preview view of a camera/filter library (renamed to
 * android.aswife.view, not served anywhere): the platform camera previews into this SurfaceView
 * and takes pictures with Camera.takePicture. The library's GL filters ("@beautify ...") are
 * remembered but not drawn.
 */
public class CameraGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The library's create callback; its older version (CertificationVideoActivity) names the
     * camera-opened and surface-made events onCameraCreated / onSurfaceCreated.
     */
    public interface OnCreateCallback {
        default void onCreated(boolean isCreated) {
            onCameraCreated(isCreated);
        }

        default void onReleased(boolean isReleased) {
        }

        default void onCameraCreated(boolean success) {
        }

        default void onSurfaceCreated(boolean success) {
        }
    }

    public interface TakePictureCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    public interface ReleaseOKCallback {
        void releaseOK();
    }

    public int recordWidth = 480;
    public int recordHeight = 640;
    public int displayWidth;
    public int displayHeight;
    public int cameraWidth = 1280;
    public int cameraHeight = 720;
    public boolean fitFullView;
    public String filterConfig;
    public OnCreateCallback onCreateCallback;
    /**
     * Each view builds its own camera holder here, whereas the library shares one holder across
     * the process through a static getInstance.
     */
    public final CameraInstance cameraInstance = new CameraInstance();
    public boolean surfaceReady;
    public boolean resumed;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void presetRecordingSize(int width, int height) {
        recordWidth = width;
        recordHeight = height;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void presetCameraSize(int width, int height, boolean isBigger) {
        cameraWidth = width;
        cameraHeight = height;
    }

    /** Older names of presetRecordingSize, setDisplaySize and presetCameraSize. */
    public void setRecordSize(int width, int height) {
        presetRecordingSize(width, height);
    }

    public void setScreenSize(int width, int height) {
        setDisplaySize(width, height);
    }

    public void setPreviewSize(int width, int height, boolean isBigger) {
        presetCameraSize(width, height, isBigger);
    }

    /** Torch on or off while the camera runs. */
    public void setFlashEnabled(boolean enabled) {
        setFlashLightMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Focus on the area (left, top, right, bottom in view pixels); an empty area goes back to
     * continuous focus.
     */
    public void setFocusArea(float left, float top, float right, float bottom) {
        if (right <= left || bottom <= top) {
            cameraInstance.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            focusAtPoint((left + right) / 2 / Math.max(1, getWidth()), (top + bottom) / 2 / Math.max(1, getHeight()), null);
        }
    }

    public void setFitFullView(boolean fit) {
        fitFullView = fit;
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    /** The GL clear colour; a SurfaceView preview has nothing to clear. */
    public void setClearColor(float r, float g, float b, float a) {
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        onCreateCallback = callback;
    }

    public CameraInstance getCameraInstance() {
        return cameraInstance;
    }

    public void onResume() {
        resumed = true;
        if (surfaceReady) {
            openCamera();
        }
    }

    public void onPause() {
        resumed = false;
        cameraInstance.stopCamera();
    }

    public void release(ReleaseOKCallback callback) {
        cameraInstance.stopCamera();
        if (callback != null) {
            callback.releaseOK();
        }
        if (onCreateCallback != null) {
            onCreateCallback.onReleased(true);
        }
    }

    public void openCamera() {
        boolean ok = cameraInstance.tryOpenCamera(cameraInstance.backFacing, getHolder(), cameraWidth, cameraHeight);
        if (onCreateCallback != null) {
            onCreateCallback.onCreated(ok);
        }
    }

    public void switchCamera() {
        cameraInstance.backFacing = !cameraInstance.backFacing;
        if (resumed && surfaceReady) {
            openCamera();
        }
    }

    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
        cameraInstance.focusAtPoint(x, y, callback);
    }

    public void setFlashLightMode(String mode) {
        cameraInstance.setFlashMode(mode);
    }

    /**
     * Takes a picture and hands it over upright (and mirrored for the front camera when mirror
     * is set); null when there is no camera or the picture cannot be decoded.
     */
    public void takeShot(final TakePictureCallback callback, Camera.ShutterCallback shutter, String config, float intensity, final boolean mirror) {
        final Camera camera = cameraInstance.getCamera();
        if (camera == null) {
            callback.onPictureTaken(null);
            return;
        }
        try {
            camera.takePicture(shutter, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    Bitmap raw = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    Bitmap upright = raw;
                    if (raw != null) {
                        Matrix m = new Matrix();
                        m.postRotate(cameraInstance.backFacing ? 90 : 270);
                        if (mirror && !cameraInstance.backFacing) {
                            m.postScale(-1, 1);
                        }
                        upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
                        if (upright != raw) {
                            raw.recycle();
                        }
                    }
                    try {
                        cam.startPreview();
                    } catch (RuntimeException ignored) {
                    }
                    callback.onPictureTaken(upright);
                }
            });
        } catch (RuntimeException e) {
            callback.onPictureTaken(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (onCreateCallback != null) {
            onCreateCallback.onSurfaceCreated(true);
        }
        if (resumed) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        cameraInstance.stopCamera();
    }
}

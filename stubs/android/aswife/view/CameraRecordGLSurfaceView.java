package android.aswife.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;

import java.io.File;

/**
 * Stand-in for the recording camera view of a camera/filter library (renamed to
 * android.aswife.view, not served anywhere): records the camera and microphone to an MP4 file
 * with the platform MediaRecorder.
 */
public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {

    public interface StartRecordingCallback {
        void onRecordingStarted(boolean success);
    }

    public interface EndRecordingCallback {
        void onRecordingEnded();
    }

    /** The older version's start and stop completions (startRecording / stopRecording). */
    public interface StartRecordCallback {
        void onStarted(boolean success);
    }

    public interface StopRecordCallback {
        void onStopped();
    }

    /** Receives preview frames (NV21) while set. */
    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height);
    }

    public MediaRecorder recorder;
    public boolean recording;
    /** Without it a segment stops by itself after 10 seconds. */
    public boolean longRecordMode = true;
    public String outputPath;

    public CameraRecordGLSurfaceView(Context context) {
        super(context);
    }

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongRecordMode(boolean longMode) {
        longRecordMode = longMode;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Starts a segment into path at bitRate bits/s; the callback says whether it started. */
    public void startRecording(String path, int bitRate, StartRecordingCallback callback) {
        // The platform MediaRecorder takes the camera's own picture, so a filter set with
        // setFilterWithConfig never reaches the file; the library encodes its filtered GL frames
        // instead.
        Camera camera = cameraInstance.getCamera();
        if (camera == null || recording) {
            callback.onRecordingStarted(false);
            return;
        }
        outputPath = path;
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The sensor is landscape: width and height of the portrait recording swap.
            recorder.setVideoSize(Math.max(recordWidth, recordHeight), Math.min(recordWidth, recordHeight));
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setVideoFrameRate(30);
            recorder.setOrientationHint(cameraInstance.backFacing ? 90 : 270);
            if (!longRecordMode) {
                recorder.setMaxDuration(10 * 1000);
            }
            recorder.setPreviewDisplay(getHolder().getSurface());
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            recording = true;
            callback.onRecordingStarted(true);
        } catch (Exception e) {
            releaseRecorder(camera);
            callback.onRecordingStarted(false);
        }
    }

    public void startRecording(String path, int bitRate, final StartRecordCallback callback) {
        startRecording(path, bitRate, new StartRecordingCallback() {
            @Override
            public void onRecordingStarted(boolean success) {
                callback.onStarted(success);
            }
        });
    }

    public void stopRecording(final StopRecordCallback callback) {
        endRecording(new EndRecordingCallback() {
            @Override
            public void onRecordingEnded() {
                if (callback != null) {
                    callback.onStopped();
                }
            }
        });
    }

    /** Hands each preview frame to the callback; null stops that. */
    public void setFrameCallback(final FrameCallback callback) {
        Camera camera = cameraInstance.getCamera();
        if (camera == null) {
            return;
        }
        if (callback == null) {
            camera.setPreviewCallback(null);
            return;
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size = cam.getParameters().getPreviewSize();
                callback.onFrame(data, size.width, size.height);
            }
        });
    }

    /** Ends the segment; a segment too short to hold a frame leaves no file. */
    public void endRecording(EndRecordingCallback callback) {
        Camera camera = cameraInstance.getCamera();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException tooShort) {
                if (outputPath != null) {
                    new File(outputPath).delete();
                }
            }
        }
        releaseRecorder(camera);
        recording = false;
        if (callback != null) {
            callback.onRecordingEnded();
        }
    }

    private void releaseRecorder(Camera camera) {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        if (recording) {
            endRecording(null);
        }
        super.onPause();
    }
}

package com.alvivan.voiceengine.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Alvivan voice engine's SurfaceTextureHelper (com.alvivan, not served; the shape of
 * WebRTC's helper): a SurfaceTexture on its own thread that a producer (a virtual display) draws into,
 * and a listener told of each frame. Without GL the stand-in binds no texture (id 0) and converts
 * nothing: textureToYUV leaves a black picture (Y 16, U and V 128).
 */
public class SurfaceTextureHelper {

    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private OnTextureFrameAvailableListener listener;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                OnTextureFrameAvailableListener l = listener;
                if (l != null) {
                    float[] matrix = new float[16];
                    texture.getTransformMatrix(matrix);
                    l.onTextureFrameAvailable(0, matrix, texture.getTimestamp());
                }
            }
        }, handler);
    }

    public static SurfaceTextureHelper create(String threadName, EGLContext sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
        this.listener = listener;
    }

    public void stopListening() {
        this.listener = null;
    }

    /** The frame is handed back; the next one may come. */
    public void returnTextureFrame() {
    }

    public void textureToYUV(ByteBuffer buffer, int width, int height, int stride, int textureId, float[] transformMatrix) {
        int luma = stride * height;
        for (int i = 0; i < buffer.capacity(); i++) {
            buffer.put(i, (byte) (i < luma ? 16 : 128));
        }
    }

    public void dispose() {
        listener = null;
        surfaceTexture.release();
        thread.quitSafely();
    }
}

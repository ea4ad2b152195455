package com.alvivan.voiceengine;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Alvivan voice engine's static API (com.alvivan, not served): the screen-share input
 * that ScreenRecorderService feeds. There is no engine to send the frames to, so they are dropped.
 */
public final class api {

    private api() {
    }

    public static void setVideoNetResolutionForShare(int width, int height) {
    }

    /** Whether the engine encodes from GL textures; the stand-in has no GL, so frames come as bytes. */
    public static boolean getUseGL() {
        return false;
    }

    public static void inputVideoFrameGLESForshare(int textureId, float[] transformMatrix, int width, int height,
                                                   int format, int rotation, int mirror, long timeMs) {
    }

    public static void inputVideoFrameByteBufferForShare(ByteBuffer buffer, int size, int width, int height,
                                                         int format, int rotation, int mirror, long timeMs) {
    }

    public static void inputVideoFrameForShare(byte[] data, int size, int width, int height,
                                               int format, int rotation, int mirror, long timeMs) {
    }

    public static void stopInputVideoFrameForShare() {
    }
}

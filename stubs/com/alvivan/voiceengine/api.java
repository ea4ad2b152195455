package com.alvivan.voiceengine;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Alvivan voice engine's static API (com.alvivan, not served): the screen-share input
 * that ScreenRecorderService feeds. There is no engine to send to, so it keeps what it was given:
 * the share resolution, the number of frames and the size of the last one.
 */
public final class api {

    public static int shareWidth;
    public static int shareHeight;
    public static long frameCount;
    public static int lastFrameWidth;
    public static int lastFrameHeight;
    public static boolean sharing;

    private api() {
    }

    public static void setVideoNetResolutionForShare(int width, int height) {
        shareWidth = width;
        shareHeight = height;
    }

    /** Whether the engine encodes from GL textures; the stand-in has no GL, so frames come as bytes. */
    public static boolean getUseGL() {
        return false;
    }

    public static void inputVideoFrameGLESForshare(int textureId, float[] transformMatrix, int width, int height,
                                                   int format, int rotation, int mirror, long timeMs) {
        frame(width, height);
    }

    public static void inputVideoFrameByteBufferForShare(ByteBuffer buffer, int size, int width, int height,
                                                         int format, int rotation, int mirror, long timeMs) {
        frame(width, height);
    }

    public static void inputVideoFrameForShare(byte[] data, int size, int width, int height,
                                               int format, int rotation, int mirror, long timeMs) {
        frame(width, height);
    }

    public static void stopInputVideoFrameForShare() {
        sharing = false;
    }

    private static synchronized void frame(int width, int height) {
        sharing = true;
        frameCount++;
        lastFrameWidth = width;
        lastFrameHeight = height;
    }
}

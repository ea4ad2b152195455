package com.alvivan.mixers;

import android.opengl.EGLContext;

/**
 * Stand-in for the Alvivan voice engine's GL video mixer (com.alvivan, not served): only the shared
 * context that ScreenRecorderService hands to its capture helper. The stand-in mixes nothing and
 * has no GL context of its own, so it shares none (null).
 */
public class GLESVideoMixer {

    private static final GLESVideoMixer INSTANCE = new GLESVideoMixer();

    public static GLESVideoMixer getInstance() {
        return INSTANCE;
    }

    public EGLContext sharedEGLBaseContext() {
        return null;
    }
}

/*
 * Stand-in for the vivo push SDK's PushClient (members the app calls). No vivo push service here:
 * initialize fails and turnOnPush reports a non-zero (failed) state without a reg id.
 */
package com.vivo.push;

import android.content.Context;

import com.vivo.push.util.VivoPushException;

public class PushClient {
    private static final int STATE_NOT_SUPPORTED = 101;

    public static PushClient getInstance(Context context) {
        return new PushClient();
    }

    public void initialize() throws VivoPushException {
        throw new VivoPushException("vivo push is not available");
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) listener.onStateChanged(STATE_NOT_SUPPORTED);
    }

    public String getRegId() {
        return null;
    }
}

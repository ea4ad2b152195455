// Stand-in for yasea's RTMP event handler (com.github.faucamp.simplertmp.RtmpHandler), which is not served here. Only
// the members the app calls; the publisher stand-in (net.ossrs.yasea.SrsPublisher) reports through it on the main
// thread, as the library's handler does.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler {

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }

    private final RtmpListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public RtmpHandler(RtmpListener listener) {
        this.listener = listener;
    }

    /** The publisher connects to url (connecting, then connected). */
    public void notifyConnected(final String url) {
        main.post(() -> {
            listener.onRtmpConnecting(url);
            listener.onRtmpConnected(url);
        });
    }

    /** The publisher stopped. */
    public void notifyStopped() {
        main.post(listener::onRtmpStopped);
    }
}

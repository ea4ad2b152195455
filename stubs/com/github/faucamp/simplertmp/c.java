// Stand-in for yasea's RTMP event handler (com.github.faucamp.simplertmp.RtmpHandler, obfuscated name c), which is not
// served here. Only the members the app calls; the publisher stand-in (net.ossrs.yasea.e) reports through it on the
// main thread, as the library's handler does.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class c {

    /** RtmpHandler.RtmpListener. */
    public interface a {
        /** onRtmpConnecting(msg) */
        void a(String msg);

        /** onRtmpConnected(msg) */
        void b(String msg);

        /** onRtmpVideoStreaming() */
        void c();

        /** onRtmpAudioStreaming() */
        void d();

        /** onRtmpStopped() */
        void e();

        /** onRtmpDisconnected() */
        void f();

        /** onRtmpVideoFpsChanged(fps) */
        void a(double fps);

        /** onRtmpVideoBitrateChanged(bitrate) */
        void b(double bitrate);

        /** onRtmpAudioBitrateChanged(bitrate) */
        void c(double bitrate);

        /** onRtmpSocketException(e) */
        void a(SocketException e);

        /** onRtmpIOException(e) */
        void a(IOException e);

        /** onRtmpIllegalArgumentException(e) */
        void b(IllegalArgumentException e);

        /** onRtmpIllegalStateException(e) */
        void a(IllegalStateException e);
    }

    private final a listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public c(a listener) {
        this.listener = listener;
    }

    /** The publisher connects to url (connecting, then connected). */
    public void notifyConnected(final String url) {
        main.post(() -> {
            listener.a(url);
            listener.b(url);
        });
    }

    /** The publisher stopped. */
    public void notifyStopped() {
        main.post(listener::e);
    }
}

// Stand-in for yasea's RTMP publisher (net.ossrs.yasea.SrsPublisher, obfuscated name e), which is not served here. Only
// the members the app calls. No RTMP server can be reached and no audio is encoded: starting to publish reports the
// connection through the RTMP handler, as a reachable server would, and stopping reports the stop.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.c;

public class e {
    private c rtmpHandler;
    private String url;

    /** SrsPublisher(SrsCameraView view): the voice call passes no camera view. */
    public e(Object cameraView) {
    }

    /** setEncodeHandler */
    public void a(b handler) {
    }

    /** setRtmpHandler */
    public void a(c handler) {
        rtmpHandler = handler;
    }

    /** setRecordHandler */
    public void a(f handler) {
    }

    /** startPublish(rtmpUrl) */
    public void a(String rtmpUrl) {
        url = rtmpUrl;
        if (rtmpHandler != null) {
            rtmpHandler.notifyConnected(rtmpUrl);
        }
    }

    /** stopPublish() */
    public void f() {
        if (url != null && rtmpHandler != null) {
            rtmpHandler.notifyStopped();
        }
        url = null;
    }
}

// Stand-in for yasea's RTMP publisher (net.ossrs.yasea.SrsPublisher), which is not served here. Only the members the
// app calls. No RTMP server can be reached and no audio is encoded: starting to publish reports the connection through
// the RTMP handler, as a reachable server would, and stopping reports the stop.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;

public class SrsPublisher {
    private RtmpHandler rtmpHandler;
    private String url;

    /** SrsPublisher(SrsCameraView view): the voice call passes no camera view. */
    public SrsPublisher(Object cameraView) {
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void startPublish(String rtmpUrl) {
        url = rtmpUrl;
        if (rtmpHandler != null) {
            rtmpHandler.notifyConnected(rtmpUrl);
        }
    }

    public void stopPublish() {
        if (url != null && rtmpHandler != null) {
            rtmpHandler.notifyStopped();
        }
        url = null;
    }
}

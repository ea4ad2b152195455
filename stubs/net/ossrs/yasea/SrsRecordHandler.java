// Stand-in for yasea's recording event handler (net.ossrs.yasea.SrsRecordHandler), which is not served here. Only the
// members the app calls; nothing is recorded, so it reports nothing.
package net.ossrs.yasea;

import java.io.IOException;

public class SrsRecordHandler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }

    public SrsRecordHandler(SrsRecordListener listener) {
    }
}

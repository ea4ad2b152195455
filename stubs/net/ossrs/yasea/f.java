// Stand-in for yasea's recording event handler (net.ossrs.yasea.SrsRecordHandler, obfuscated name f), which is not
// served here. Only the members the app calls; nothing is recorded, so it reports nothing.
package net.ossrs.yasea;

import java.io.IOException;

public class f {

    /** SrsRecordHandler.SrsRecordListener. */
    public interface a {
        /** onRecordPause() */
        void j();

        /** onRecordResume() */
        void k();

        /** onRecordStarted(path) */
        void c(String path);

        /** onRecordFinished(path) */
        void d(String path);

        /** onRecordIllegalArgumentException(e) */
        void c(IllegalArgumentException e);

        /** onRecordIOException(e) */
        void b(IOException e);
    }

    public f(a listener) {
    }
}

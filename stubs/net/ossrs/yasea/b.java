// Stand-in for yasea's encoder event handler (net.ossrs.yasea.SrsEncodeHandler, obfuscated name b), which is not
// served here. Only the members the app calls; nothing is encoded, so it reports nothing.
package net.ossrs.yasea;

public class b {

    /** SrsEncodeHandler.SrsEncodeListener. */
    public interface a {
        /** onNetworkWeak() */
        void a();

        /** onNetworkResume() */
        void b();

        /** onEncodeIllegalArgumentException(e) */
        void a(IllegalArgumentException e);
    }

    public b(a listener) {
    }
}

// Stand-in for yasea's encoder event handler (net.ossrs.yasea.SrsEncodeHandler), which is not served here. Only the
// members the app calls; nothing is encoded, so it reports nothing.
package net.ossrs.yasea;

public class SrsEncodeHandler {

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }

    public SrsEncodeHandler(SrsEncodeListener listener) {
    }
}

package bridge;

/**
 * A native handler the web page calls through ASWWebView's bridge by name.
 */
public interface BridgeHandler {
    /**
     * @param data     the page's argument (usually JSON text)
     * @param callback answers the page's call
     */
    void handle(String data, BridgeCallback callback);
}

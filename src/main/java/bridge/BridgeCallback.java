package bridge;

/**
 * Carries one answer across ASWWebView's bridge (page to app or app to page).
 */
public interface BridgeCallback {
    void onCallBack(String data);
}

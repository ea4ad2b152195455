package callback;

import android.content.Intent;
import android.webkit.WebView;

/**
 * Page events ASWWebView hands to its screen.
 */
public interface WebViewCallback {
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onPageFinished(WebView view, String url);

    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);

    /**
     * The page asked for a file; the intent picks one (the view starts it for request code 8888
     * when it sits in an Activity).
     */
    void onFileChooser(Intent intent);
}

/*
 * Sets up a JavaScript-enabled WebView whose JsBridge object takes the page's calls off the
 * WebView's binder thread and posts them to the main thread. There, dispatchFromPage looks up a
 * registered handler and dispatchResponse resolves a pending callHandler callback by its id.
 * Outgoing calls get ids native_1, native_2 and so on, held in responseCallbacks until the page
 * answers. Page-finished, error, progress and title events are forwarded to an optional
 * WebViewCallback. A file-chooser request from the page starts an activity for result, and its
 * pending answer is kept in the public filePathCallback field.
 */
package com.alvotor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import bridge.BridgeCallback;
import bridge.BridgeHandler;
import callback.WebViewCallback;

/**
 * WebView with a named-handler bridge between the page and the app.
 * <p>
 * Page to app: the page calls {@code AndroidBridge.send(name, data, callbackId)}; the handler
 * registered under name runs on the main thread, and its answer comes back as
 * {@code window.AndroidBridge_onResponse(callbackId, data)}.
 * App to page: {@link #callHandler} runs {@code window.AndroidBridge_onCall(name, data, callbackId)};
 * the page answers with {@code AndroidBridge.response(callbackId, data)}.
 */
public class ASWWebView extends WebView {

    /**
     * Request code passed to startActivityForResult in openChooser; the host activity's result
     * callback sees the same code.
     */
    public static final int FILE_CHOOSER_REQUEST = 8888;
    /**
     * Name under which JsBridge is exposed to page scripts, so the page calls AndroidBridge.send
     * and AndroidBridge.response.
     */
    private static final String JS_NAME = "AndroidBridge";

    /** single-file chooser answer (old pages) */
    public ValueCallback<Uri> fileCallback;
    /** multi-file chooser answer */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Handlers by name; registering a name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Pending outgoing calls by callback id; each entry is removed on its first answer, so a
     * second answer with the same id is dropped.
     */
    private final Map<String, BridgeCallback> responseCallbacks = new HashMap<>();
    /**
     * Pre-incremented in callHandler, so the first id is native_1 and ids do not repeat within
     * this view.
     */
    private long nextCallbackId = 0;
    private WebViewCallback webViewCallback;

    public ASWWebView(Context context) {
        super(context);
        // Every constructor runs init, so the bridge and the clients exist however the view is
        // created.
        init();
    }

    public ASWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ASWWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        // The bridge needs JavaScript; DOM storage lets pages use localStorage.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // JsBridge's @JavascriptInterface methods run on a WebView background thread, which is why
        // they post to the main thread.
        addJavascriptInterface(new JsBridge(), JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webViewCallback != null) webViewCallback.onPageFinished(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (webViewCallback != null) webViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (webViewCallback != null) webViewCallback.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (webViewCallback != null) webViewCallback.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier chooser request still open is answered with null first, because
                // WebView expects each callback to be answered exactly once.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // Without params, the fallback intent accepts any file type.
                Intent intent = params != null ? params.createIntent() : new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
                openChooser(intent);
                // Returning true tells WebView that the app took the callback and will answer it.
                return true;
            }
        });
    }

    private void openChooser(Intent intent) {
        // The listener is told first and gets the same intent that is then started.
        if (webViewCallback != null) webViewCallback.onFileChooser(intent);
        // startActivityForResult needs an Activity context; without one, or if starting fails, the
        // code falls through and cancels the request.
        if (getContext() instanceof Activity) {
            try {
                ((Activity) getContext()).startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                return;
            } catch (Exception ignored) {
            }
        }
        // Answering null releases the page's file input instead of leaving it waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.webViewCallback = callback;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        // Null names or handlers are ignored without notice.
        if (name != null && handler != null) handlers.put(name, handler);
    }

    public void unregisterHandler(String name) {
        handlers.remove(name);
    }

    /** Calls the page's handler name with data; its answer reaches callback. */
    public void callHandler(String name, String data, BridgeCallback callback) {
        // Without a callback the id stays empty and nothing is stored.
        String id = "";
        if (callback != null) {
            id = "native_" + (++nextCallbackId);
            responseCallbacks.put(id, callback);
        }
        // The guard makes the call a no-op if the page has not defined the function.
        // JSONObject.quote turns each value into an escaped string literal; for example a"b
        // becomes "a\"b".
        evaluateJavascript("window.AndroidBridge_onCall && window.AndroidBridge_onCall("
                + JSONObject.quote(name) + "," + JSONObject.quote(data == null ? "" : data) + ","
                + JSONObject.quote(id) + ");", null);
    }

    /** A call from the page (see the class comment); runs the named handler on the main thread. */
    void dispatchFromPage(final String name, final String data, final String callbackId) {
        // An unknown name is dropped, and the page's callbackId never gets an answer.
        BridgeHandler handler = handlers.get(name);
        if (handler == null) return;
        handler.handle(data, new BridgeCallback() {
            @Override
            public void onCallBack(String answer) {
                // The page sent no id, so it expects no answer.
                if (callbackId == null || callbackId.length() == 0) return;
                evaluateJavascript("window.AndroidBridge_onResponse && window.AndroidBridge_onResponse("
                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer == null ? "" : answer) + ");", null);
            }
        });
    }

    /** The page's answer to a callHandler. */
    void dispatchResponse(String callbackId, String data) {
        // Remove, not get, so each id is answered once; an unknown id is ignored.
        BridgeCallback callback = responseCallbacks.remove(callbackId);
        if (callback != null) callback.onCallBack(data);
    }

    @Override
    public void destroy() {
        // After this, page calls and answers that are still posted find no handler or callback and
        // do nothing.
        handlers.clear();
        responseCallbacks.clear();
        webViewCallback = null;
        super.destroy();
    }

    private class JsBridge {
        @JavascriptInterface
        public void send(final String name, final String data, final String callbackId) {
            // Posting keeps page calls in order on the main thread, where the maps are read.
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchFromPage(name, data, callbackId);
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchResponse(callbackId, data);
                }
            });
        }
    }
}

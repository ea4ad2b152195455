package app.callback;

import app.download.HttpRequest;

/**
 * Callback of a file or image load: the request that finished, with the loaded path or text.
 */
public interface LoadCallback extends ImageCallback {
    void onComplete(Object target, HttpRequest request, boolean fromCache, String result, String url);
}

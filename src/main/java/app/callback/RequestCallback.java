package app.callback;

import app.download.ApiResponse;

/**
 * Callback of an API request: the parsed reply, a failure, or progress.
 */
public abstract class RequestCallback implements ImageCallback {
    public abstract void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw);

    @Override
    public abstract void onFailure(Object target, boolean fromCache, String msg, String url);

    @Override
    public void onProgress(Object target, long total, long current, String url) {
    }
}

package com.alvotor.callback;

import app.download.ApiResponse;

/**
 * Callback of the older screens: the request with whether the server answered success and its
 * message, progress, or a failure. Joined to the network core's callback, which it is handed as.
 */
public abstract class RequestCallback extends app.callback.RequestCallback {
    public abstract void onSuccess(ApiResponse request, boolean success, String message);

    public void onProgress(long total, long current) {
    }

    public abstract void onFailure(boolean fromCache, String message);

    @Override
    public final void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        onSuccess(response, response.code == ApiResponse.CODE_SUCCESS, response.msg);
    }

    @Override
    public final void onFailure(Object target, boolean fromCache, String msg, String url) {
        onFailure(fromCache, msg);
    }

    @Override
    public final void onProgress(Object target, long total, long current, String url) {
        onProgress(total, current);
    }
}

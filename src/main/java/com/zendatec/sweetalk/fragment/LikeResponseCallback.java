/*
 * A successful like shows nothing, and a refusal shows its message when there is one.
 */
package com.zendatec.sweetalk.fragment;

import android.text.TextUtils;

import app.download.ApiResponse;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.activity.APP;

/** The server's answer to a like from Home2Fragment: a refusal is told to the user. */
public class LikeResponseCallback extends RequestCallback {
    private final Home2Fragment fragment;

    public LikeResponseCallback(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        if (!success && !TextUtils.isEmpty(message)) {
            APP.showToast(message);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        // A failed answer that came from the cache stays silent, so only a live request's failure
        // reaches the user.
        if (!fromCache) {
            APP.showToast(message);
        }
    }
}

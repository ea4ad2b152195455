/*
 * Puts the two counters of a customer's moments page on screen from a LikesRequest reply; a failed
 * request changes nothing.
 */
package com.zendatec.sweetalk.moments;

import app.callback.RequestCallback;
import app.download.ApiResponse;

/** The counts of a customer's moments page: moments published and likes received. */
public class LikesCallback extends RequestCallback {
    private final CustMomentsActivity activity;

    public LikesCallback(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        // The reply can arrive after the screen has closed, so its views are left alone then. A
        // code other than success keeps the counters as they were.
        if (activity.isActivityDestroyed() || response.code != ApiResponse.CODE_SUCCESS) {
            return;
        }
        LikesRequest counts = (LikesRequest) response;
        activity.momentsCountView.setText(String.valueOf(counts.momentCount));
        activity.likeCountView.setText(String.valueOf(counts.likeCount));
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
    }
}

/*
 * Handles the reply that TranslateActivity gets after a share is reported to the server. If the
 * screen still exists, the loading view is hidden whether the call succeeds or fails.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.fragment.StoryShareRequest;

import toast.ToastUtils;

/**
 * The server's answer to a finished share of the translator: the share is confirmed, and share
 * type 3 asks for the share sheet once more.
 */
public class DictionaryCallback extends RequestCallback {
    private final TranslateActivity activity;

    public DictionaryCallback(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        // The reply is cast to StoryShareRequest and its result is read without a null check. The
        // failure toast uses the reply's msg, not the result's.
        StoryShareRequest.StoryShareResult result = ((StoryShareRequest) response).getResult();
        if (result.code != ApiResponse.CODE_SUCCESS) {
            ToastUtils.show(activity, response.msg);
            return;
        }
        ToastUtils.showSuccess(activity, R.string.share_success);
        // Only share type 3 with a share helper present reopens the sheet; every other case ends
        // at the success toast.
        if (result.shareType == 3 && activity.shareHelper != null) {
            activity.shareHelper.show();
        }
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
            ToastUtils.show(activity, msg);
        }
    }
}

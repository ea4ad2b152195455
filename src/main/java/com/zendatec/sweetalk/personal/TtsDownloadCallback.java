package com.zendatec.sweetalk.personal;

import android.text.TextUtils;
import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import toast.ToastUtils;

/**
 * The spoken translation has been downloaded: it is played from where it was saved (the saved
 * name follows the audio type the server sent, e.g. .wav instead of .amr).
 */
public class TtsDownloadCallback extends RequestCallback {
    private final TranslateActivity activity;
    private final String path;

    public TtsDownloadCallback(TranslateActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String savedPath) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        activity.playFile(TextUtils.isEmpty(savedPath) ? path : savedPath);
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
            ToastUtils.show(activity, msg);
        }
    }
}

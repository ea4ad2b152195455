/*
 * Reports the end of one profile picture upload. It stays silent on success and shows a
 * save-failed toast when the upload fails or the reply's code isn't CODE_SUCCESS. A weak reference
 * to the screen means replies that arrive after it is destroyed are dropped.
 */
package com.zendatec.sweetalk.login;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;

import org.json.JSONException;

import java.io.File;
import java.lang.ref.WeakReference;

import app.callback.UploadListener;
import toast.ToastUtils;
import app.download.ApiResponse;

/**
 * A picture upload of the profile screen (uploadDynamicImage, slot id, file): a refused or failed
 * upload says so.
 */
public class DynamicUploadCallback implements UploadListener {
    private final WeakReference<RegisterMeInfoActivity> activityRef;
    private final int id;
    private final File file;

    public DynamicUploadCallback(RegisterMeInfoActivity activity, int id, File file) {
        activityRef = new WeakReference<RegisterMeInfoActivity>(activity);
        this.id = id;
        this.file = file;
    }

    /**
     * Upload progress is not reported.
     */
    @Override
    public void onProgress(Object owner, String key, long total, long progress) {
    }

    @Override
    public void onFailure(Object owner, String key, String response) {
        RegisterMeInfoActivity activity = activityRef.get();
        if (activity != null && !activity.isActivityDestroyed()) {
            ToastUtils.show(activity, R.string.save_fail);
        }
    }

    @Override
    public void onSuccess(Object owner, String key, String response, String extra) {
        RegisterMeInfoActivity activity = activityRef.get();
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        int code;
        // A reply that can't be parsed is given code 0 and goes through the same check.
        try {
            code = new JsonBuilder(response).getInt("code");
        } catch (JSONException e) {
            code = 0;
        }
        if (code != ApiResponse.CODE_SUCCESS) {
            ToastUtils.show(activity, R.string.save_fail);
        }
    }
}

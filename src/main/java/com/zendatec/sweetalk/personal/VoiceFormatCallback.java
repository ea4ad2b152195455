package com.zendatec.sweetalk.personal;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import com.zendatec.sweetalk.activity.APP;

import toast.ToastUtils;

/**
 * Reply to a voice format change: once the server took it, the format is kept in the settings;
 * either way the switch shows the kept format again.
 */
public class VoiceFormatCallback extends RequestCallback {
    private final VoiceFormatActivity activity;

    public VoiceFormatCallback(VoiceFormatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
            APP.getCurrentActivity.setAudioFormat(((VoiceFormatRequest) response).format);
        } else if (response != null) {
            ToastUtils.show(activity, response.msg);
        }
        activity.initSwitchState();
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        ToastUtils.show(activity, msg);
        activity.initSwitchState();
    }
}

package com.zendatec.sweetalk.activity;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.request.SysInfoRequest;

import java.lang.ref.WeakReference;

import app.download.ApiResponse;
import app.util.ScreenUtils;

/**
 * Reply of the intro pages' system information request: the server's clock sets the offset the
 * app uses for server time, and the version on offer is kept. Nothing is done once the intro is gone.
 */
public class GuidRequestCallback extends RequestCallback {
    private final WeakReference<GuidActivity> activityRef;

    public GuidRequestCallback(GuidActivity activity) {
        activityRef = new WeakReference<GuidActivity>(activity);
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        GuidActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || !success || !(request instanceof SysInfoRequest)) {
            return;
        }
        SysInfoRequest info = (SysInfoRequest) request;
        if (info.serverTime > 0) {
            APP.serverTimeOffset = info.serverTime - ScreenUtils.getCurrentTimeSeconds();
        }
        if (info.appVersion != null) {
            APP.setCurrentActivity.setNewVersion(info.appVersion);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
    }
}

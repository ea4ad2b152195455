package com.zendatec.sweetalk.personal;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import toast.ToastUtils;

/**
 * Reply to a like. The screen showed the like before asking; the server's count replaces the
 * local one, and a refused like is taken back by reloading the likes.
 */
public class LikeCallback extends RequestCallback {
    private final UserDetailActivity activity;

    public LikeCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed() || activity.custInfo == null) {
            return;
        }
        LikeUserRequest request = (LikeUserRequest) response;
        if (request != null && request.code == ApiResponse.CODE_SUCCESS) {
            activity.custInfo.likeCount = request.likeCount;
            activity.likeCountView.setText("" + request.likeCount);
        } else {
            if (request != null) {
                ToastUtils.show(activity, request.msg);
            }
            activity.loadExtraInfo();
        }
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            ToastUtils.show(activity, msg);
            activity.loadExtraInfo();
        }
    }
}

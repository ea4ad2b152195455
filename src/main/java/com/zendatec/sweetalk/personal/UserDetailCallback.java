/*
 * Handles the reply to the profile request on the profile page. On success with a custInfo, it
 * stores that on the activity and calls showUserInfo, loadExtraInfo and loadUserDynamic in that
 * order. A failed or empty reply only hides the loading view and shows the message.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import com.zendatec.sweetalk.request.UserDetailRequest;

import toast.ToastUtils;

/**
 * Reply to the profile request: the card is shown, then its likes and the customer's latest
 * pictures are asked for.
 */
public class UserDetailCallback extends RequestCallback {
    private final UserDetailActivity activity;

    public UserDetailCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        // A reply that arrives after the page is destroyed changes nothing, not even the loading
        // view.
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        UserDetailRequest request = (UserDetailRequest) response;
        // A success code without custInfo is treated as a failure. The menu and photo listeners
        // check activity.custInfo for null to tell whether a profile has loaded.
        if (request == null || request.code != ApiResponse.CODE_SUCCESS || request.custInfo == null) {
            if (request != null) {
                ToastUtils.show(activity, request.msg);
            }
            return;
        }
        // custInfo must be set before the three calls that follow it.
        activity.custInfo = request.custInfo;
        activity.showUserInfo();
        activity.loadExtraInfo();
        activity.loadUserDynamic();
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        ToastUtils.show(activity, msg);
    }
}

package com.zendatec.sweetalk.login;

import android.view.View;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.activity.APP;

import java.lang.ref.WeakReference;

import app.download.ApiResponse;
import toast.ToastUtils;

/**
 * Reply of the company sign-up: on success the new account is signed in and the screen closes;
 * otherwise the server's message is shown and the form stays for another try.
 */
public class RegisterCallback extends RequestCallback {
    private final WeakReference<CompanyRegisterActivity> activityRef;

    public RegisterCallback(CompanyRegisterActivity activity) {
        activityRef = new WeakReference<CompanyRegisterActivity>(activity);
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        CompanyRegisterActivity activity = activityRef.get();
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        if (success && request instanceof RegisterRequest) {
            RegisterRequest r = (RegisterRequest) request;
            APP.getInstance().saveLoginInfo(r.custId, r.displayId, r.token);
            activity.finish();
        } else if (request != null && request.dialog != null) {
            ToastUtils.show(activity, request.dialog);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        CompanyRegisterActivity activity = activityRef.get();
        if (activity != null && !activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}

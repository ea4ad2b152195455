/*
 * Handles the reply to a single field saved on the profile screen. Every reply that reaches a live
 * screen hides its loading view. Only a refusal that carries a non-empty server message produces a
 * toast; success is silent and the screen stays open.
 */
package com.zendatec.sweetalk.login;

import android.view.View;

import com.alvotor.callback.RequestCallback;

import java.lang.ref.WeakReference;

import app.download.ApiResponse;
import toast.ToastUtils;

/** Reply of one profile field saved from the profile screen: a refusal shows the server's message. */
public class SubmitRequestCallback extends RequestCallback {
    /**
     * A weak reference, so a slow request does not keep the screen alive after it closes.
     */
    private final WeakReference<RegisterMeInfoActivity> activityRef;

    public SubmitRequestCallback(RegisterMeInfoActivity activity) {
        activityRef = new WeakReference<RegisterMeInfoActivity>(activity);
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        RegisterMeInfoActivity activity = activityRef.get();
        // Dropped if the screen is gone, since its views are no longer usable.
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        if (!success && request.dialog != null && !request.dialog.isEmpty()) {
            ToastUtils.show(activity, request.dialog);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        RegisterMeInfoActivity activity = activityRef.get();
        // A network failure shows nothing; only the loading view is hidden.
        if (activity != null && !activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}

/*
 * Sends the trimmed e-mail as a reset request through the shared RequestManager and handles the
 * reply on the page that sent it. The tapped button is disabled before the request goes out. Once
 * any reply arrives for a page still alive, updateLoginButton(true) is called again, so the
 * button's state follows the form again.
 */
package com.zendatec.sweetalk.login;

import android.view.View;

import com.alvotor.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import toast.ToastUtils;

/**
 * Submit on the e-mail password reset page: asks the server to mail a reset to the address typed
 * (login.sendEmailPassword). On success the page closes; otherwise the server's message is shown.
 */
public class ForgotSubmitClickListener implements View.OnClickListener {
    private final ForgotEmailPwdActivity activity;

    public ForgotSubmitClickListener(ForgotEmailPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        // Disabling before submitting stops a second tap from sending a duplicate reset request
        // while one is still in flight.
        v.setEnabled(false);
        ForgotEmailRequest request = new ForgotEmailRequest(activity.emailEditText.getText().toString().trim());
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response, boolean success, String message) {
                // The reply can arrive after the page was closed, and touching its views then
                // would act on a destroyed activity, so the reply is dropped.
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.updateLoginButton(true);
                // The server's text is shown on success and on refusal alike, so a success notice
                // appears just before the page closes. A null or empty dialog shows nothing.
                if (response.dialog != null && !response.dialog.isEmpty()) {
                    ToastUtils.show(activity, response.dialog);
                }
                if (success) {
                    activity.finish();
                }
            }

            @Override
            public void onFailure(boolean fromCache, String message) {
                // A failed request shows no message. Only the button is restored, so the user can
                // try again.
                if (!activity.isActivityDestroyed()) {
                    activity.updateLoginButton(true);
                }
            }
        });
    }
}

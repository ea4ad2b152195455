/*
 * Handles the response to the payment check sent by AccountDisableActivity.submitOrder. On success
 * it marks activation pending and starts activate(0). Otherwise it re-sends the check by itself
 * while retryCount is below 2. After that it shows a retry dialog, and the dialog's listener calls
 * submitOrder with retryCount + 1. Each request gets a new callback carrying the same transaction
 * id.
 */
package com.zendatec.sweetalk.login;

import app.download.ApiResponse;
import app.popup.DialogBuilder;

import app.callback.RequestCallback;

import com.zendatec.sweetalk.R;

import payment.CheckPaymentRequest;

public class ActivationCallback extends RequestCallback {
    /**
     * owner is used only to look up strings; the state changes act on the caller passed in by the
     * request manager.
     */
    public final AccountDisableActivity owner;
    public final int retryCount;
    /**
     * Transaction id from the first check, re-sent unchanged on every retry.
     */
    public final String data;

    public ActivationCallback(AccountDisableActivity caller, int retryData, String originData) {
        owner = caller;
        retryCount = retryData;
        data = originData;
    }

    @Override
    public void onSuccess(Object caller, ApiResponse object, boolean isContinue, String reqId) {
        if (caller instanceof AccountDisableActivity) {
            AccountDisableActivity activity = (AccountDisableActivity) caller;
            if (activity.isActivityDestroyed()) return;

            CheckPaymentRequest checkPaymentRequest = (CheckPaymentRequest) object;

            // A 2000 code means the payment was accepted: local state is updated first, then
            // account activation starts from count 0.
            if (checkPaymentRequest != null && 2000 == checkPaymentRequest.code) {
                activity.finishActivation();
                activity.activate(0);
            } else {
                // Counts 0 and 1 retry at once, so three checks (0, 1, 2) are made before the
                // dialog appears.
                if (retryCount < 2) {
                    activity.submitOrder(retryCount + 1, data);
                } else {
                    activity.hideLoading();
                    DialogBuilder.getInstance().show(activity, null,
                            owner.getString(R.string.activation_failed_retry),
                            null, 0, owner.getString(R.string.click_retry),0,
                            new ActivationRetryListener(this, activity));
                }
            }
        }
    }

    @Override
    public void onProgress(Object caller, long total, long current, String reqId) {

    }

    @Override
    public void onFailure(Object caller, boolean isContinue, String reqId, String message) {
        if (caller instanceof AccountDisableActivity) {
            AccountDisableActivity activity = (AccountDisableActivity) caller;
            if (activity.isActivityDestroyed()) return;

            // Transport failures use the same retry limit as non-success responses, but their
            // dialog gets ActivationRetryOnDismissListener.
            if (retryCount < 2) {
                activity.submitOrder(retryCount + 1, data);
            } else {
                activity.hideLoading();

                DialogBuilder.getInstance().show(activity, null,
                        owner.getString(R.string.activation_failed_retry),
                        null,0, owner.getString(R.string.click_retry),0,
                        new ActivationRetryOnDismissListener(this, activity));
            }
        }
    }
}

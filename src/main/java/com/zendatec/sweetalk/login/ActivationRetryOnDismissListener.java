/*
 * Button handler for the retry dialog that ActivationCallback shows after a failed check request
 * at retry count 2 or higher; bid 1 re-sends the check one count higher with the same transaction
 * id.
 */
package com.zendatec.sweetalk.login;

import app.popup.DialogBuilder;

public class ActivationRetryOnDismissListener implements DialogBuilder.DialogListener {
    public final ActivationCallback callback;
    public final AccountDisableActivity activity;

    public ActivationRetryOnDismissListener(ActivationCallback requestCallback, AccountDisableActivity accountDisableActivity) {
        callback = requestCallback;
        activity = accountDisableActivity;
    }

    @Override
    public void onClick(int bid) {
        if (bid == 1) {
            activity.submitOrder(callback.retryCount + 1, callback.data);
        }
    }
}

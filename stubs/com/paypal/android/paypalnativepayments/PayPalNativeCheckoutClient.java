// Stand-in for the PayPal native checkout SDK's client, which is not served here (members the app calls only).
// PayPal cannot be reached, so a started checkout reports start and then "cancelled" on the main thread: nothing is paid.
package com.paypal.android.paypalnativepayments;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.paypal.android.corepayments.CoreConfig;

public class PayPalNativeCheckoutClient {
    private PayPalNativeCheckoutListener listener;

    public PayPalNativeCheckoutClient(Application application, CoreConfig config, String returnUrl) {
    }

    public void setListener(PayPalNativeCheckoutListener listener) {
        this.listener = listener;
    }

    public void startCheckout(PayPalNativeCheckoutRequest request) {
        final PayPalNativeCheckoutListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onPayPalCheckoutStart();
                l.onPayPalCheckoutCanceled();
            }
        });
    }
}

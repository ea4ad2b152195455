// Stand-in for the PayPal native checkout SDK's listener interface, which is not served here.
package com.paypal.android.paypalnativepayments;

import com.paypal.android.corepayments.PayPalSDKError;

public interface PayPalNativeCheckoutListener {
    void onPayPalCheckoutStart();

    void onPayPalCheckoutSuccess(PayPalNativeCheckoutResult result);

    void onPayPalCheckoutFailure(PayPalSDKError error);

    void onPayPalCheckoutCanceled();
}

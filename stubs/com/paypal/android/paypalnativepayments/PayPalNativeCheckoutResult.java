// Stand-in for the PayPal native checkout SDK's approval result, which is not served here.
package com.paypal.android.paypalnativepayments;

public class PayPalNativeCheckoutResult {
    public final String orderId;
    public final String payerId;

    public PayPalNativeCheckoutResult(String orderId, String payerId) {
        this.orderId = orderId;
        this.payerId = payerId;
    }
}

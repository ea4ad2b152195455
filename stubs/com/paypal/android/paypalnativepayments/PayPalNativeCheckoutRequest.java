// Stand-in for the PayPal native checkout SDK's request (order id + optional payer e-mail), which is not served here.
package com.paypal.android.paypalnativepayments;

public class PayPalNativeCheckoutRequest {
    public final String orderId;
    public final String userAuthenticationEmail;

    public PayPalNativeCheckoutRequest(String orderId, String userAuthenticationEmail) {
        this.orderId = orderId;
        this.userAuthenticationEmail = userAuthenticationEmail;
    }
}

// Stand-in for the PayPal Android SDK's corepayments PayPalSDKError, which is not served here.
package com.paypal.android.corepayments;

public class PayPalSDKError extends Exception {
    public final int code;
    public final String errorDescription;

    public PayPalSDKError(int code, String errorDescription) {
        super(errorDescription);
        this.code = code;
        this.errorDescription = errorDescription;
    }
}

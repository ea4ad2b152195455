// Stand-in for the PayPal Android SDK's corepayments Environment, which is not served here (members the app uses only).
package com.paypal.android.corepayments;

public enum Environment {
    LIVE,
    SANDBOX
}

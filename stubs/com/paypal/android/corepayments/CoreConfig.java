// Stand-in for the PayPal Android SDK's corepayments CoreConfig (client id + environment), which is not served here.
package com.paypal.android.corepayments;

public class CoreConfig {
    public final String clientId;
    public final Environment environment;

    public CoreConfig(String clientId, Environment environment) {
        this.clientId = clientId;
        this.environment = environment;
    }
}

// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which is not served here. Only the members the app calls.
// No Alipay app or host can be reached, so every payment ends as cancelled by the user (resultStatus 6001): nothing is paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Would run the Alipay payment for the signed order string; here it answers "cancelled", never paid. */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={cancelled};result={}";
    }
}

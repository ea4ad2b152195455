/*
 * Sends the request with no parameters. parse then builds a fresh AccountInfo from the code and
 * msg fields and from the two account strings in the "data" object, and getResult returns it.
 */
package com.zendatec.sweetalk.wallet;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** The wallet's cash-out settings (pay.getAccountInfo): the bound Alipay and PayPal accounts. */
public class AccountInfoRequest extends ApiResponse {

    public static class AccountInfo {
        public int code;
        public String message;
        public String aliAccount = "";
        public String paypalAccount = "";
    }

    private AccountInfo info;

    public AccountInfoRequest() {
        setParams(new HashMap<String, String>());
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.getAccountInfo");
    }

    @Override
    public void parse() {
        super.parse();
        AccountInfo i = new AccountInfo();
        i.code = code;
        i.message = msg;
        // Without json or a data object, both accounts keep their "" defaults, so callers get
        // empty strings rather than null.
        JsonBuilder data = json == null ? null : json.getObject("data");
        if (data != null) {
            i.aliAccount = data.getString("ali_account", "");
            i.paypalAccount = data.getString("paypal_account", "");
        }
        // info is assigned only once the new object is filled.
        info = i;
    }

    /** The parsed reply; null before one came. */
    public AccountInfo getResult() {
        return info;
    }
}

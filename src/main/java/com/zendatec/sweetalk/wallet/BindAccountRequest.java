package com.zendatec.sweetalk.wallet;

import com.zendatec.sweetalk.entities.BindResult;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Binds the account cash-outs go to (pay.bindAccount): type 1 Alipay, 3 PayPal; the outcome as a BindResult. */
public class BindAccountRequest extends ApiResponse {

    public BindAccountRequest(String type, String account) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("account", account);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.bindAccount");
    }

    public BindResult getResult() {
        return BindResult.of(this);
    }
}

package com.zendatec.sweetalk.wallet;

import com.zendatec.sweetalk.entities.BindResult;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * Cashes out sweet coins (pay.withdraw) to the bound Alipay (pay_type 1) or PayPal (3) account,
 * confirmed by the pay password; the outcome as a BindResult.
 */
public class WithDrawRequest extends ApiResponse {

    public WithDrawRequest(String payType, String money, String password) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", payType);
        params.put("money", money);
        params.put("password", password);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.withdraw");
    }

    public BindResult getResult() {
        return BindResult.of(this);
    }
}

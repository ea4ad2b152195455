/*
 * Sends the given password as a POST parameter to pay.setPayPassword; no response fields are read
 * beyond the base class parse.
 */
package payment;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class SetPayPasswordRequest extends ApiResponse {

    public SetPayPasswordRequest(String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("password", password);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.setPayPassword");
    }
}

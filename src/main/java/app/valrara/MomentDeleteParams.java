/*
 * Describes a POST request that removes one moment, sending its key and the reason text under
 * info_key and content.
 */
package app.valrara;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * moments.delMoment: deletes one of the customer's own moments by its info_key.
 */
public class MomentDeleteParams extends ApiResponse {

    public MomentDeleteParams(String infoKey, String reason) {
        setMethod("POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("info_key", infoKey == null ? "" : infoKey);
        params.put("content", reason == null ? "" : reason);
        setParams(params);
        // The method name travels in the URL tag here, not among the parameters.
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.delMoment");
    }
}

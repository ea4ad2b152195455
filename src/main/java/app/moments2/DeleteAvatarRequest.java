/*
 * Builds a customer.deleteAvatar call for one avatar index. The method name goes in the
 * parameters, not in the URL.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class DeleteAvatarRequest extends ApiResponse {

    public DeleteAvatarRequest(String index)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();
        paramsHM.put("method", "customer.deleteAvatar");
        paramsHM.put("index", index);
        setParams(paramsHM);
        setTag(ApiUrls.getSecondaryTokenUrl());
    }
}

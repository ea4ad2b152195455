/*
 * Builds a customer.setVideoAuth call on the secondary-token URL that sends the given content
 * string. The method name goes in the parameters.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class SetVideoAuthRequest extends ApiResponse {

    public SetVideoAuthRequest(String content)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();
        paramsHM.put("method", "customer.setVideoAuth");
        paramsHM.put("content", content);
        setParams(paramsHM);
        setTag(ApiUrls.getSecondaryTokenUrl());
    }
}

package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class SaveAvatarRequest extends ApiResponse {

    public SaveAvatarRequest()
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();
        // The only param is the method name; the tag URL carries no query.
        paramsHM.put("method", "customer.saveAvatar");
        setParams(paramsHM);
        setTag(ApiUrls.getSecondaryTokenUrl());
    }
}

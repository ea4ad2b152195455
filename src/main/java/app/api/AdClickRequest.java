/*
 * Reports a click on one ad: the ad id goes in the params, and ad.click is appended to the
 * web-token URL that serves as the tag.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class AdClickRequest extends ApiResponse {
    public AdClickRequest(String adId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ad_id", adId);

        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=ad.click");
    }
}

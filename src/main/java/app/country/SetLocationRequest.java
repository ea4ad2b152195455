/*
 * Builds an API request that carries a longitude and latitude pair as decimal strings in its
 * params and tags it with the customer.setLocation method on the secondary token URL.
 */
package app.country;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class SetLocationRequest extends ApiResponse {

    public SetLocationRequest(double longitude, double latitude) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("longitude", longitude + "");
        params.put("latitude", latitude + "");
        setParams(params);
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.setLocation");
    }
}

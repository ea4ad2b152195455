/*
 * Only builds the request: the person's id is sent as to_cust_id, and the flag picks which method
 * name goes on the token URL.
 */
package data;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Follows (customer.follow) or stops following (customer.cancelFollow) a person. */
public class FollowRequest extends ApiResponse {

    public FollowRequest(String toCustId, boolean follow) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("to_cust_id", toCustId);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer." + (follow ? "follow" : "cancelFollow"));
    }
}

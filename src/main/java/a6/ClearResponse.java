/*
 * Builds a parameterless POST request whose tag carries the web-token API URL with the
 * notice-clearing method.
 */
package a6;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** moments.clearNotice: empties the user's moments notices list. */
public class ClearResponse extends ApiResponse {
    public ClearResponse() {
        setParams(new HashMap<String, String>());
        setMethod("POST");
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.clearNotice");
    }
}

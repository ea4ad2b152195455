/*
 * Calls customer.enterBackground on the link-token URL with no params.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class EnterBackgroundRequest extends ApiResponse {
    public EnterBackgroundRequest() {
        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.enterBackground");
    }
}

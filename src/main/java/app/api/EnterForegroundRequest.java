/*
 * Calls customer.enterForeground on the link-token URL with no params.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class EnterForegroundRequest extends ApiResponse {
    public EnterForegroundRequest() {
        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.enterForeground");
    }
}

/*
 * Builds call.start with the call guid, type, target customer and sessionId, the last sent as
 * service_id. No reply is parsed.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class StartCallRequest extends ApiResponse {

    public StartCallRequest(String custId, String type, String callId, String sessionId) {
        String method = "method=call.start&guid=" + callId + "&type_id=" + type + "&to_cust_id=" + custId + "&service_id=" + sessionId;
        String url = ApiUrls.getWebTokenUrl() + method;
        setTag(url);
    }
}

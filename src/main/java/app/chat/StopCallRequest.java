/*
 * Builds call.stop for one call guid, with an is_connect flag in the query. No reply fields are
 * read.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class StopCallRequest extends ApiResponse {

    public StopCallRequest(String isConnect, String callId) {
        String method = "method=call.stop&guid=" + callId + "&is_connect=" + isConnect;
        String url = ApiUrls.getWebTokenUrl() + method;
        setTag(url);
    }
}

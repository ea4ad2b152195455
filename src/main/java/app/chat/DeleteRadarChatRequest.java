/*
 * Builds the parameterless chat.deleteRadarChat call on the link-token URL, with no reply parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class DeleteRadarChatRequest extends ApiResponse {

    public DeleteRadarChatRequest() {
        String method = "method=chat.deleteRadarChat";
        String url = ApiUrls.getLinkTokenUrl() + method;
        setTag(url);
    }
}

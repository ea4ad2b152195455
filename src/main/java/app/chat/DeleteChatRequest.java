/*
 * Builds the customer.deleteChat call on the link-token URL, with the other customer's id sent as
 * to_cust_id. No reply fields are read.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class DeleteChatRequest extends ApiResponse {

    public DeleteChatRequest(String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("to_cust_id", userId);
        setParams(params);

        String method = "method=customer.deleteChat";
        String url = ApiUrls.getLinkTokenUrl() + method;
        setTag(url);
    }
}

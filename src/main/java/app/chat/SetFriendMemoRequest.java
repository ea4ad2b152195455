/*
 * Posts a memo for a friend: the method name goes in the link-token URL tag, while the target
 * customer id and the memo text go in the POST parameter map.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class SetFriendMemoRequest extends ApiResponse {

    public SetFriendMemoRequest(String custId, String memo) {

        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.setFriendMemo");
        setMethod("POST");

        HashMap<String, String> params = new HashMap<>();
        params.put("to_cust_id", custId);
        params.put("memo", memo);
        setParams(params);
    }


}

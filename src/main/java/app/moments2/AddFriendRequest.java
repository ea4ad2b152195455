/*
 * Builds a customer.addFriend call on the link-token URL that sends the target customer, the auth
 * value and a numeric type.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class AddFriendRequest extends ApiResponse {

    public AddFriendRequest(String custId, String authId, int type)
    {
        HashMap<String, String> paramsHM = new HashMap<>();
        paramsHM.put("to_cust_id", custId);
        paramsHM.put("auth", authId);
        // The int type is sent as its decimal string, so 2 becomes "2".
        paramsHM.put("type_id", "" + type);
        setParams(paramsHM);
        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.addFriend");
    }
}

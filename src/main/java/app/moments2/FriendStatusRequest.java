/*
 * Asks for the friendship status with another customer, sending the target id as a request
 * parameter rather than in the URL. parse copies data.friend_status into friendStatus.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class FriendStatusRequest extends ApiResponse {
    public int friendStatus;

    public FriendStatusRequest(String targetCid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_cust_id", targetCid);
        setParams(params);
        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.getFriendStatus");
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) return;
        JsonBuilder data = json.optObject("data");
        // When json or data is missing, friendStatus keeps its previous value, which is 0 on a new
        // object.
        if (data == null) return;
        friendStatus = data.optInt("friend_status");
    }
}

/*
 * Builds a customer.applyFriend call, then reads the data object of the reply into public fields.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class ApplyFriendRequest extends ApiResponse {


    /**
     * Read on every parse that finds a data object, whether or not the key is present.
     */
    public int second;
    /**
     * -1 means the reply did not carry is_auth. The same applies to isVip and displayStatus.
     */
    public int isAuth = -1;
    public int isVip = -1;
    public int displayStatus = -1;

    public ApplyFriendRequest(String custId, String authId, String type)
    {
        HashMap<String, String> paramsHM = new HashMap<>();
        paramsHM.put("to_cust_id", custId);
        paramsHM.put("auth", authId);
        paramsHM.put("type", type);
        setParams(paramsHM);
        setTag(ApiUrls.getLinkTokenUrl() + "method=customer.applyFriend");
    }

    @Override
    public void parse() {
        // The base parse fills json. It stays null when there is nothing to read, so every field
        // keeps its default.
        super.parse();
        if(json == null)
            return;
        JsonBuilder data = json.getObject("data");
        if(data != null)
        {
            second = data.getInt("second");

            if (data.hasKey("is_auth"))
                isAuth = data.getInt("is_auth");

            if (data.hasKey("is_vip"))
                isVip = data.getInt("is_vip");

            if(data.hasKey("display_status"))
                displayStatus = data.getInt("display_status");
        }
    }
}

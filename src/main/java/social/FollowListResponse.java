package social;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.ArrayList;

import model.CustomerInfo;

/**
 * One page of the people the signed-in user follows (customer.getFollowList); list stays null
 * without a data array.
 */
public class FollowListResponse extends ApiResponse {
    public ArrayList<CustomerInfo> list;

    public FollowListResponse(String page) {
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.getFollowList&page=" + page);
    }

    @Override
    public void parse() {
        super.parse();
        if (json != null && json.optArray("data") != null) {
            list = CustomerInfo.listFromJson(json.optArray("data"));
        }
    }
}

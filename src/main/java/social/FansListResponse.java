package social;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.ArrayList;

import model.CustomerInfo;

/**
 * One page of the people who follow the signed-in user (customer.getFansList); list stays null
 * without a data array.
 */
public class FansListResponse extends ApiResponse {
    public ArrayList<CustomerInfo> list;

    public FansListResponse(String page) {
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.getFansList&page=" + page);
    }

    @Override
    public void parse() {
        super.parse();
        if (json != null && json.optArray("data") != null) {
            list = CustomerInfo.listFromJson(json.optArray("data"));
        }
    }
}

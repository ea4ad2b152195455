/*
 * Builds a customer.getInfoByChat request for one customer id and, once the response is parsed,
 * exposes that customer as a UserEntity.
 */
package app.moments;

import app.download.ApiResponse;
import app.config.ApiUrls;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.entities.UserEntity;

import java.util.HashMap;

public class CustomerInfoRequest extends ApiResponse {

    /**
     * Stays null when the response has no JSON or no data object.
     */
    public UserEntity customer;

    public CustomerInfoRequest(String to_cust_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "customer.getInfoByChat");
        params.put("to_cust_id", to_cust_id);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder jsonBuilder = json.getObject("data");
        if (jsonBuilder != null) {
            customer = UserEntity.fromJson(jsonBuilder);
        }
    }
}

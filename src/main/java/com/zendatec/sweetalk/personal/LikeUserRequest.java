package com.zendatec.sweetalk.personal;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/** customer.likeCust: the signed-in user likes another user (once); the answer holds that user's like count. */
public class LikeUserRequest extends ApiResponse {
    public int likeCount;

    public LikeUserRequest(String custId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("to_cust_id", custId);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.likeCust");
    }

    @Override
    public void parse() {
        super.parse();
        if (json != null && json.getJsonObject("data") != null) {
            likeCount = json.getJsonObject("data").getInt("like_count");
        }
    }
}

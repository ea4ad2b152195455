package com.zendatec.sweetalk.personal;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

/** Likes a customer (customer.likeCust); the reply carries their like count. */
public class LikeRequest extends ApiResponse {
    public int likeCount = -1;

    public LikeRequest(String custId) {
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.likeCust&to_cust_id=" + custId);
    }

    @Override
    public void parse() {
        super.parse();
        JsonBuilder d = json == null ? null : json.optObject("data");
        if (d != null) {
            likeCount = d.optInt("like_count", -1);
        }
    }
}

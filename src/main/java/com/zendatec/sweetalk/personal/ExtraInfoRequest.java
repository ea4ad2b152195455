package com.zendatec.sweetalk.personal;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

/**
 * A customer's likes: how many, whether the signed-in user is one of them, and whether the user
 * hides their moments (customer.getLikeInfo).
 */
public class ExtraInfoRequest extends ApiResponse {
    public int likeCount;
    public boolean liked;
    public int blockDynamic;

    public ExtraInfoRequest(String custId) {
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.getLikeInfo&to_cust_id=" + custId);
    }

    @Override
    public void parse() {
        super.parse();
        JsonBuilder d = json == null ? null : json.optObject("data");
        if (d != null) {
            likeCount = d.optInt("like_count");
            liked = d.optInt("is_like") == 1;
            blockDynamic = d.optInt("block_dynamic");
        }
    }
}

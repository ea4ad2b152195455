/*
 * Builds the moments.getLikeCount call for one customer. Once its reply is parsed, it holds the
 * two counts, and LikesCallback reads them after casting the reply to this type.
 */
package com.zendatec.sweetalk.moments;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** moments.getLikeCount: how many moments a customer has published and how many likes they received. */
public class LikesRequest extends ApiResponse {
    public int likeCount;
    public int momentCount;

    public LikesRequest(String custId) {
        HashMap<String, String> params = new HashMap<>();
        // A null id is sent as an empty value rather than being left out of the parameters.
        params.put("show_cust_id", custId == null ? "" : custId);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.getLikeCount");
    }

    @Override
    public void parse() {
        super.parse();
        // With no JSON body, or no data object in it, both counts stay 0.
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getJsonObject("data");
        if (data != null) {
            likeCount = data.getInt("like_count");
            momentCount = data.getInt("moment_count");
        }
    }
}

package com.zendatec.sweetalk.personal;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Hides (block) or shows again a customer's moments in the signed-in user's feed (customer.setBlockDynamic). */
public class BlockDynamicRequest extends ApiResponse {
    public BlockDynamicRequest(String custId, boolean block) {
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.setBlockDynamic&to_cust_id=" + custId + "&is_block=" + (block ? 1 : 0));
    }
}

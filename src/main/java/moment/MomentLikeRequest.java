package moment;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * moments.likeMoment: the customer likes a moment (its info_id) of its author (info_cust_id).
 */
public class MomentLikeRequest extends ApiResponse {

    public MomentLikeRequest(String infoId, String custId) {
        setMethod("POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("info_id", infoId == null ? "" : infoId);
        params.put("info_cust_id", custId == null ? "" : custId);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.likeMoment");
    }
}

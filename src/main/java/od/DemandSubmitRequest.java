package od;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/**
 * help.submitDemand: answers the survey help.getAppInfo sent (its demand_id) with the ids of the
 * entries the user picked.
 */
public class DemandSubmitRequest extends ApiResponse {

    public DemandSubmitRequest(int demandId, String selectedIds) {
        setMethod("POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("demand_id", String.valueOf(demandId));
        params.put("ids", selectedIds == null ? "" : selectedIds);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=help.submitDemand");
    }
}

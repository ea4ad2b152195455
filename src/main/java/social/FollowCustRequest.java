package social;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** Follows (customer.followCust) or stops following (customer.cancelFollow) a customer. */
public class FollowCustRequest extends ApiResponse {
    public FollowCustRequest(long custId, boolean follow) {
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=" + (follow ? "customer.followCust" : "customer.cancelFollow")
                + "&to_cust_id=" + custId);
    }
}

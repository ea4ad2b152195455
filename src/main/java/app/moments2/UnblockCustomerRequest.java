/*
 * Builds a customer.unBlockCust call on the web-token URL that names the customer to unblock in
 * to_cust_id.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class UnblockCustomerRequest extends ApiResponse {

    public UnblockCustomerRequest(String custId)
    {
        HashMap<String, String> paramsHM = new HashMap<>();
        paramsHM.put("to_cust_id", custId);
        setParams(paramsHM);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.unBlockCust");

    }
}

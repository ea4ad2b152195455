/*
 * Builds a customer.blockCust call on the web-token URL that names the customer to block in
 * to_cust_id.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class BlockCustomerRequest extends ApiResponse {

    public BlockCustomerRequest(String custId)
    {
        HashMap<String, String> paramsHM = new HashMap<>();
        paramsHM.put("to_cust_id", custId);
        setParams(paramsHM);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.blockCust");
    }
}

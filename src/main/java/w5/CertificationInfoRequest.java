package w5;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import model.CustomerInfo;

/**
 * The signed-in user's identity-certification fields (customer.getCertificationInfo); info stays
 * null without a data object.
 */
public class CertificationInfoRequest extends ApiResponse {
    public CustomerInfo info;

    /** showCustId: whose fields; empty for the signed-in user. */
    public CertificationInfoRequest(String showCustId) {
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.getCertificationInfo&show_cust_id=" + showCustId);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.optObject("data");
        if (data != null) {
            info = CustomerInfo.fromJson(data);
        }
    }
}

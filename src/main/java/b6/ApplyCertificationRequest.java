package b6;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * Asks for the signed-in user's identity certification to be checked
 * (customer.applyCertification); the answer's code says whether the application was taken.
 */
public class ApplyCertificationRequest extends ApiResponse {
    public ApplyCertificationRequest() {
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.applyCertification");
    }
}

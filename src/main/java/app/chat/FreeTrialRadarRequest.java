/*
 * Appends a customer.freeTrialRadarTranslation call with the given second count to the token-index
 * URL; adds no reply parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class FreeTrialRadarRequest extends ApiResponse {
    public FreeTrialRadarRequest(int second) {
        String part = "method=customer.freeTrialRadarTranslation&second=" + second;
        this.setTag(ApiUrls.getTokenIndexUrl() + part);
    }
}

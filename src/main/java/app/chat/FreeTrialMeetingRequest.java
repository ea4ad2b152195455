/*
 * Appends a customer.freeTrialMeetingTranslation call with the given second count to the
 * token-index URL; adds no reply parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class FreeTrialMeetingRequest extends ApiResponse {
    public FreeTrialMeetingRequest(int second) {
        String part = "method=customer.freeTrialMeetingTranslation&second=" + second;
        this.setTag(ApiUrls.getTokenIndexUrl() + part);
    }
}

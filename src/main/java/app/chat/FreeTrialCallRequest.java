/*
 * Appends a customer.freeTrialCallTranslation call with the given second count to the token-index
 * URL; adds no reply parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class FreeTrialCallRequest extends ApiResponse{
    public FreeTrialCallRequest(int second) {
        String part = "method=customer.freeTrialCallTranslation&second=" + second;
        this.setTag(ApiUrls.getTokenIndexUrl() + part);
    }
}

/*
 * Appends a customer.freeTrialConversationTranslation call with the given second count to the
 * token-index URL; adds no reply parsing of its own.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class FreeTrialConversationRequest extends ApiResponse {
    public FreeTrialConversationRequest(int second) {
        String part = "method=customer.freeTrialConversationTranslation&second=" + second;
        this.setTag(ApiUrls.getTokenIndexUrl() + part);
    }
}

/*
 * Appends a customer.freeTrialChatTranslation call with the given second count to the token-index
 * URL; adds no reply parsing.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class FreeTrialChatRequest2 extends ApiResponse {
    public FreeTrialChatRequest2(int second){
        String p = "method=customer.freeTrialChatTranslation&second=" + second;
        this.setTag(ApiUrls.getTokenIndexUrl() + p);
    }
}

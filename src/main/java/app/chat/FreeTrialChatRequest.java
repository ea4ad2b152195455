/*
 * Builds the customer.freeTrialAIChat query carrying the second count and stores it, appended to
 * the token-index base URL, as the request tag.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * 免费聊天请求
 */
public class FreeTrialChatRequest extends ApiResponse {

    public FreeTrialChatRequest(int second) {

        StringBuilder param = new StringBuilder();
        param.append("method=customer.freeTrialAIChat");
        param.append("&second=").append(second);

        this.setTag(ApiUrls.getTokenIndexUrl() + param.toString());
    }


}

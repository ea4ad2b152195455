/*
 * Reads conversation-translation membership from customer.getConversationTranslationVIP. parse
 * fills the four public fields from the data object, and absent keys fall back to -1 for is_vip, 0
 * for the numbers and an empty title.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class ConversationTranslationVipRequest extends ApiResponse {

	public int isVip = -1;
	public int isFree = 0;
	public int trialTime = 0;
	public String freeTitle = "";
	
	public ConversationTranslationVipRequest() {
		String method = "method=customer.getConversationTranslationVIP";
		String url = ApiUrls.getTokenIndexUrl() + method;
		setTag(url);
	}

	@Override
	public void parse() {
		super.parse();
		if (json == null) {
			return;
		}
		JsonBuilder data = json.getObject("data");
		if (data != null) {
			isVip = data.optInt("is_vip", -1);
			trialTime = data.optInt("trial_time", 0);
			isFree = data.optInt("is_free", 0);
			freeTitle = data.optString("free_title", "");
		}
	}
}

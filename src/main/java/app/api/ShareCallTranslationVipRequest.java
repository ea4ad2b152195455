/*
 * Calls customer.shareCallTranslationVIP on the token-index URL and reads free_title, trial_time
 * and is_free from the reply's data object. The fields start as empty text and 0 and keep those
 * values when the reply or its data is missing.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;

public class ShareCallTranslationVipRequest extends ApiResponse {

    public String freeTitle = "";
    public int trialTime = 0;
    public int isFree = 0;

    public ShareCallTranslationVipRequest() {
        setTag(ApiUrls.getTokenIndexUrl() + "method=customer.shareCallTranslationVIP");
    }

    @Override
    public void parse() {
        super.parse();

        if (json == null)
            return;

        JsonBuilder data = json.getObject("data");
        if (data != null) {
            freeTitle = data.getString("free_title", "");
            trialTime = data.getInt("trial_time", 0);
            isFree = data.getInt("is_free", 0);
        }
    }

}

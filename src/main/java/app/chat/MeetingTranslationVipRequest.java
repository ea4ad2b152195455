/*
 * Gets meeting-translation membership from customer.getMeetingTranslationVIP. parse copies is_vip,
 * trial_time, is_free and free_title from data, and the defaults -1, 0, 0 and an empty string stay
 * when data or a key is absent.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class MeetingTranslationVipRequest extends ApiResponse {

    public int isVip = -1;
    public int trialTime = 0;
    public int isFree = 0;
    public String freeTitle = "";

    public MeetingTranslationVipRequest() {
        String method = "method=customer.getMeetingTranslationVIP";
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

/*
 * Queries customer.getRadarTranslationVIP on the token-index URL, and parse copies the VIP flag,
 * trial time, free flag and free title from the response data. isVip stays -1 when there is no
 * JSON, no data object or no is_vip key.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

/**
 * 翻译会员权限
 */
public class TranslationVipRequest extends ApiResponse {
    public int isVip = -1;
    public int trialTime = 0;
    public int isFree = 0;
    public String freeTitle = "";

    public TranslationVipRequest() {


        StringBuilder param = new StringBuilder();
        param.append("method=customer.getRadarTranslationVIP");

        this.setTag(ApiUrls.getTokenIndexUrl() + param.toString());
    }


    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder dataJson = json.getJsonObject("data");
        if (dataJson != null) {
            isVip = dataJson.optInt("is_vip", -1);
            trialTime = dataJson.optInt("trial_time", 0);
            isFree = dataJson.optInt("is_free", 0);
            freeTitle = dataJson.optString("free_title", "");
        }

    }
}

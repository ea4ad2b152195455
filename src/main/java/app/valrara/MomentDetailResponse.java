/*
 * Fetches one moment and, after parsing, exposes it as a MomentsEntity in moment.
 */
package app.valrara;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.moments.MomentsEntity;

/**
 * moments.getMomentDetail: one moment by its info_key; data is the moment object of
 * moments.getMoments.
 */
public class MomentDetailResponse extends ApiResponse {
    public MomentsEntity moment;

    public MomentDetailResponse(String infoKey) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Here the method name goes out as a parameter and the tag is the bare token URL.
        params.put("method", "moments.getMomentDetail");
        params.put("info_key", infoKey == null ? "" : infoKey);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();
        // Without a parsed reply or a data object, moment keeps its previous value, which is null
        // on a fresh instance.
        if (json == null) return;
        JsonBuilder data = json.getJsonObject("data");
        if (data != null) {
            moment = MomentsEntity.fromJson(data);
        }
    }
}

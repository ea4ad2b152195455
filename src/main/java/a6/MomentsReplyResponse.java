package a6;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.moments.MomentsReplyEntity;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * moments.getReplyList: one page of the replies to a moment (by info_key), or of the replies under
 * one reply (by reply_key), oldest first.
 */
public class MomentsReplyResponse extends ApiResponse {
    /** The page's replies; empty (never null) when the reply had none or failed. */
    public ArrayList<MomentsReplyEntity> replies = new ArrayList<>();

    public MomentsReplyResponse(String infoKey, String replyKey, int page) {
        HashMap<String, String> params = new HashMap<>();
        params.put("info_key", infoKey == null ? "" : infoKey);
        params.put("reply_key", replyKey == null ? "" : replyKey);
        params.put("page", String.valueOf(page));
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.getReplyList");
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonArray data = json.getJsonArray("data");
        if (data != null) {
            replies = MomentsReplyEntity.parseList(data);
        }
    }
}

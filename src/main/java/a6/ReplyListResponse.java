package a6;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.moments.MomentsReplyEntity;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * moments.getNoticeList: one page of the moments notices of the user (replies and likes that
 * others gave their moments), newest first. new_count is how many of them are unread.
 */
public class ReplyListResponse extends ApiResponse {
    /** null when the reply carried no list. */
    public ArrayList<MomentsReplyEntity> replies;

    public ReplyListResponse(int page, String newCount) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("new_count", newCount == null ? "0" : newCount);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.getNoticeList");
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

package a6;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** moments.delReply: deletes one reply (its author or the moment's author may). */
public class ReplyDeleteRequest extends ApiResponse {
    public ReplyDeleteRequest(String replyKey) {
        HashMap<String, String> params = new HashMap<>();
        params.put("reply_key", replyKey == null ? "" : replyKey);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.delReply");
    }
}

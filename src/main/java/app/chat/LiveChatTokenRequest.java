/*
 * Requests the channel, app id, area code, token and related values needed for a live chat through
 * chat.getLiveChatToken, then copies them from the reply's data object. The query carries the
 * target customer, audio flag, group id and service id.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class LiveChatTokenRequest extends ApiResponse {

    public String channel;
    public String appId;
    public String areaCode;
    public String error;
    public String token;
    public int serviceId;
    public int count;
    public long groupId;
    public int isAutoCall;

    public LiveChatTokenRequest(int serviceId, String groupId, String toCustId, String isAudio) {
        String method = "method=chat.getLiveChatToken&to_cust_id=" + toCustId + "&is_audio=" + isAudio
                + "&group_id=" + groupId + "&service_id=" + (serviceId);
        String url = ApiUrls.getWebTokenUrl() + (method);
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
            this.channel = data.getString("channel");
            this.areaCode = data.getString("area_code");
            this.appId = data.getString("app_id");
            this.token = data.getString("token");
            this.error = data.getString("error");
            // Numeric fields fall back to 0 for service_id, count and group_id, but to 1 for
            // is_auto_call, so a reply without that key reads as 1.
            this.serviceId = data.optInt("service_id", 0);
            this.count = data.optInt("count", 0);
            this.groupId = data.optLong("group_id", 0L);
            this.isAutoCall = data.optInt("is_auto_call", 1);
        }
    }

}

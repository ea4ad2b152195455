/*
 * Asks the server for a radar chat room. The constructor posts the target customer, caller name,
 * sex, language, client key and coordinates to chat.getRadarChat on the link-token URL. parse then
 * copies the room details from the response's data object into public fields. The fields keep
 * their defaults when the response has no JSON or no data object.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

/**
 * 请求雷达聊天室服务器
 */
public class RadarChatRequest extends ApiResponse {
    // 聊天服务器地址
    public String ip;
    // 聊天室对应的端口
    public int port;
    public String key;
    public long custId;
    public String custName;
    public String language;
    public String auth;
    public String areaCode;
    public String appId;
    public String channel;
    public String token;
    public String error;
    public int serviceId;
    public int type;

    public RadarChatRequest(String toCustId, String custName, String sexId, String language, String clientKey, String longitude, String latitude) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("to_cust_id", toCustId);
        params.put("cust_name", custName);
        params.put("sex_id", sexId);
        params.put("language", language);
        params.put("client_key", clientKey);

        params.put("longitude", longitude);
        params.put("latitude", latitude);

        this.setParams(params);
        // Parameters travel in the POST body; only the method name is in the URL tag.
        this.setMethod("POST");
        StringBuilder param = new StringBuilder();
        param.append("method=chat.getRadarChat");

        this.setTag(ApiUrls.getLinkTokenUrl() + param.toString());
    }


    @Override
    public void parse() {
        super.parse();
        // json is null when the base parse produced no JSON object, and every field then stays at
        // its default.
        if (json == null) {
            return;
        }
        JsonBuilder dataJson = json.getJsonObject("data");
        if (dataJson != null) {
            areaCode = dataJson.getString("area_code");
            appId = dataJson.getString("app_id");

            channel = dataJson.getString("channel");
            token = dataJson.getString("token");
            error = dataJson.getString("error");
            // Numeric fields fall back to zero when their keys are absent.
            serviceId = dataJson.optInt("service_id", 0);
            type = dataJson.optInt("type", 0);

            port = dataJson.optInt("port", 0);
            ip = dataJson.getString("ip");
            key = dataJson.getString("key");
            custId = dataJson.optLong("cust_id", 0L);
            custName = dataJson.getString("cust_name");

            language = dataJson.getString("language");
            auth = dataJson.getString("auth");

        }

    }
}

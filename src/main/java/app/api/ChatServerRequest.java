/*
 * Asks for the chat server, sending token, customer id and display id from the APP instance to the
 * APP base URL with chat.getChatServer. On reply it copies ip, port, auth and time into fields and
 * passes the whole data object as JSON text to the current activity's setImServer.
 */
package app.api;

import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;

import java.util.HashMap;

public class ChatServerRequest extends ApiResponse {

    public String chatIp;
    public int chatPort;
    public String chatAuth;
    public int chatTime;

    public ChatServerRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", APP.getInstance().getToken());
        params.put("cust_id", APP.getInstance().getCustId());
        params.put("display_id", APP.getInstance().getCustDisplayId());

        setParams(params);
        setTag(APP.getInstance().getBaseUrl() + "method=chat.getChatServer");
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) return;

        JsonBuilder data = json.getObject("data");
        if (data != null) {
            chatIp = data.getString("ip", "");
            chatPort = data.getInt("port");
            chatAuth = data.getString("auth", "");
            chatTime = data.getInt("time", 0);

            APP.getCurrentActivity.setImServer(data.toString());
        }
    }
}

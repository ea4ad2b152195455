/*
 * Registers a device number. The value and the chat.regDeviceNo method both travel as parameters,
 * so the tag is the bare link-token URL.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class RegisterDeviceRequest extends ApiResponse {

    public RegisterDeviceRequest(String iid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device_no", iid);
        params.put("method", "chat.regDeviceNo");
        setParams(params);
        setTag(ApiUrls.getLinkTokenUrl());
    }
}

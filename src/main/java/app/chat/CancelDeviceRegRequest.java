/*
 * Requests cancellation of a device registration number: the device number and method name go into
 * a parameter map, while the tag holds only the link-token base URL.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/**
 * 取消设备注册号
 */
public class CancelDeviceRegRequest extends ApiResponse {

    public CancelDeviceRegRequest(String deviceNo) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_no", deviceNo);
        params.put("method", "chat.cancelRegDeviceNo");
        this.setParams(params);

        this.setTag(ApiUrls.getLinkTokenUrl());
    }

}

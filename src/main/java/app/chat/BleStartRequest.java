/*
 * Builds a ble.start query from the guid, target customer id and code, and stores it, appended to
 * the video-token base URL, as the request tag.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class BleStartRequest extends ApiResponse {

    public BleStartRequest(String to_cust_id, String guid, String code) {

        StringBuilder param = new StringBuilder();
        param.append("method=ble.start&");
        param.append("guid=").append(guid).append("&");
        param.append("to_cust_id=").append(to_cust_id).append("&");
        param.append("code=").append(code).append("");

        this.setTag(ApiUrls.getVideoTokenUrl() + param.toString());
    }


}

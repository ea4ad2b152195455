/*
 * Builds the ble.stop query for a single guid and stores it, appended to the video-token base URL,
 * as the request tag.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

public class BleStopRequest extends ApiResponse {

    public BleStopRequest(String guid) {

        StringBuilder param = new StringBuilder();
        param.append("method=ble.stop&");
        param.append("guid=").append(guid);

        this.setTag(ApiUrls.getVideoTokenUrl() + param.toString());
    }


}

/*
 * Asks the ble.checkVision method for settings tied to a latitude and longitude. It then reads two
 * thresholds and a server block holding a region, a location and two keys from the reply's data
 * object.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;
import app.util.TextUtil;

import com.alvotor.json.JsonBuilder;

public class VisionCheckRequest extends ApiResponse {
    public String region;
    public String regionKey;
    public String location;
    public String textKey;
    /**
     * These defaults only survive when the reply has no data object; once data is present, a
     * missing confidence or like_percent becomes 0.8.
     */
    public double confidenceThreshold = 0.5;
    public double likePercentThreshold = 0.8;

    public VisionCheckRequest(double latitude, double longitude) {
        String p = "method=ble.checkVision&latitude=" + latitude + "&longitude=" + longitude;
        this.setTag(ApiUrls.getVideoTokenUrl() + p);
    }

    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder jb = json.optObject("data");
        if (jb != null) {
            confidenceThreshold = jb.optDouble("confidence", 0.8);
            likePercentThreshold = jb.optDouble("like_percent",0.8);
            JsonBuilder jbServer = jb.optObject("server");

            if (jbServer != null) {
                // Absent keys become empty strings. location is kept as received, while region,
                // text_key and region_key then pass through TextUtil.decodeCode.
                region = jbServer.optString("region","");
                location = jbServer.optString("location","");
                textKey = jbServer.optString("text_key","");
                regionKey = jbServer.optString("region_key","");
                // 解密
                region = TextUtil.decodeCode(region);
                textKey = TextUtil.decodeCode(textKey);
                regionKey = TextUtil.decodeCode(regionKey);
            }
        }
    }
}

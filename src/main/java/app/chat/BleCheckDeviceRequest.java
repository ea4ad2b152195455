/*
 * Builds a ble.checkDevice query on the ApiUrls.getVideoTokenUrl() base and, after the base class
 * parses the reply, reads two flags from its data object. Only the name is URL-encoded; code, key
 * and time go in as given.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BleCheckDeviceRequest extends ApiResponse {
    public boolean isSelf = false;
    public boolean isFirst = false;
    public BleCheckDeviceRequest(String code,String name,String random_str,String time_stamp){
        try {
            name = URLEncoder.encode(name, "UTF-8");
        }catch (UnsupportedEncodingException e){}
        String p = String.format("method=ble.checkDevice&code=%s&name=%s&key=%s&time=%s",code,name,random_str,time_stamp);
        this.setTag(ApiUrls.getVideoTokenUrl() + p);
    }
    @Override
    public void parse() {
        super.parse();
        if (json == null){
            return;
        }
        JsonBuilder data = json.optObject("data");
        if (data != null){
            // A missing or zero is_self reads as 0 and gives false, while any positive value gives
            // true; is_first works the same way.
            int is_self = data.optInt("is_self",0);
            isSelf = is_self > 0;
            int is_first = data.optInt("is_first",0);
            isFirst = is_first > 0;
        }
    }
}

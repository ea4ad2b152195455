package valrara;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;

import java.util.HashMap;

/**
 * customer.getSettings: sends the notice document the app holds (AppConfig "new_notice": one entry
 * a notice kind with last_id, cust_id and is_new) and stores the one the server answers with.
 */
public class ValraRaRequest extends ApiResponse {

    public ValraRaRequest(String newNoticeJson) {
        setMethod("POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("new_notice", newNoticeJson == null ? "" : newNoticeJson);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.getSettings");
    }

    @Override
    public void parse() {
        super.parse();
        if (code != CODE_SUCCESS || json == null) return;
        JsonBuilder data = json.getJsonObject("data");
        if (data != null && APP.getCurrentActivity != null) {
            APP.getCurrentActivity.setNewNotice(data.toString());
        }
    }
}

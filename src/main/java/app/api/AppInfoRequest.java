/*
 * Asks for app info with help.getAppInfo and register_from 1 on the secondary-token URL, then
 * copies the reply's data object into public fields. The version block sets the update fields, the
 * server block is handed as JSON text to the current activity's applyServerConfig, and the demand
 * block fills the demand fields and list. Fields keep their initial values when their block is
 * absent.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.help.DemandEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInfoRequest extends ApiResponse {

    public long serverTime = 0l;
    public String appUrl;
    public String appVersion;
    /**
     * Stays -1 until a version block is parsed, so -1 means no version data was seen.
     */
    public int forceUpdate = -1;
    public String updateContent;
    public String md5;
    public int isShowClose;
    public int minCount;
    public int maxCount;

    public String alert;
    public String demandTitle;
    public ArrayList<DemandEntity> demands;
    public int demandId;
    /**
     * Seconds: 3 * 24 * 60 * 60 = 259200, three days, also the fallback when remind_time is
     * missing.
     */
    public int remindTime = 3 * 24 * 60 * 60;

    public AppInfoRequest() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "help.getAppInfo");
        params.put("register_from", "1");

        setParams(params);
        setTag(ApiUrls.getSecondaryTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();

        if (json == null)
            return;

        JsonBuilder data = json.getObject("data");
        if (data != null) {
            serverTime = data.getLong("time");
            alert = data.getString("alert");
            JsonBuilder jsonVersion = data.getObject("version");
            if (jsonVersion != null) {
                appUrl = jsonVersion.getString("url");
                appVersion = jsonVersion.getString("version");
                forceUpdate = jsonVersion.getInt("is_force_update");
                remindTime = jsonVersion.getInt("remind_time", 3 * 24 * 60 * 60);
                updateContent = jsonVersion.getString("update_content");
                md5 = jsonVersion.getString("md5");
            }
            JsonBuilder jsonServer = data.getObject("server");
            if (jsonServer != null) {
                // The whole server object is passed on as text, not read field by field here.
                String content = jsonServer.toString();
                APP.getCurrentActivity.applyServerConfig(content);
            }

            JsonBuilder jsonDemand = data.getObject("demand");
            if (jsonDemand != null) {
                demandTitle = jsonDemand.getString("title");
                demandId = jsonDemand.getInt("demand_id");
                isShowClose = jsonDemand.getInt("is_show_close", 1);
                minCount = jsonDemand.getInt("min_count", 1);
                maxCount = jsonDemand.getInt("max_count", 0);
                JsonArray jsonArr = jsonDemand.getArray("data");

                // demands stays null unless the demand block carries a data array.
                if (jsonArr != null) {
                    demands = DemandEntity.fromJsonArray(jsonArr);
                }
            }
        }
    }

}

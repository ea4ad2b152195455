/*
 * Verifies a phone number with its code through login.checkMobilePhone and, once the reply is
 * parsed, stores the returned login identity.
 */
package app.moments2;

import com.zendatec.sweetalk.activity.APP;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class CheckMobileRequest extends ApiResponse {

    public CheckMobileRequest(String countryCode, String mobilePhone, String verCode)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();
        paramsHM.put("country_code", countryCode);
        paramsHM.put("mobile_phone", mobilePhone);
        paramsHM.put("code", verCode);
        setParams(paramsHM);
        setTag(ApiUrls.getDefaultTokenUrl() + "method=login.checkMobilePhone");

    }

    @Override
    public void parse() {
        super.parse();
        if(json == null)
            return;
        JsonBuilder data = json.getObject("data");
        if(data != null)
        {
            // Parsing has a side effect: the cust_id, display_id and token from the reply are
            // saved into the app-wide login state. This only happens when the reply has a data
            // object.
            APP.getInstance().saveLoginInfo(data.getString("cust_id"), data.getString("display_id"), data.getString("token"));


        }

    }

}

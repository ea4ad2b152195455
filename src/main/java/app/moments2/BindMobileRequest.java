/*
 * Builds a login.bindMobilePhone call on the default-token URL that sends the phone number, area
 * code, country id, verification code and password.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class BindMobileRequest extends ApiResponse {

    public BindMobileRequest(String areaCode, String mobilePhone, String countryId, String verCode, String password)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();

        paramsHM.put("mobile_phone", mobilePhone);
        // The area code is sent under country_code, and the separate countryId goes under
        // country_id.
        paramsHM.put("country_code", areaCode);
        paramsHM.put("code", verCode);
        paramsHM.put("country_id", countryId);
        paramsHM.put("password", password);

        setParams(paramsHM);

        setTag(ApiUrls.getDefaultTokenUrl() + "method=login.bindMobilePhone");
    }
}

/*
 * Builds a login.checkNoRegMobilePhone call with the phone number, area code and country id. It
 * does no parsing beyond the base class.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class CheckUnregisteredMobileRequest extends ApiResponse {

    public CheckUnregisteredMobileRequest(String areaCode, String mobilePhone, String countryId)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();
        paramsHM.put("mobile_phone", mobilePhone);
        paramsHM.put("country_code", areaCode);
        paramsHM.put("country_id", countryId);
        setParams(paramsHM);
        setTag(ApiUrls.getDefaultTokenUrl() + "method=login.checkNoRegMobilePhone");
    }

}

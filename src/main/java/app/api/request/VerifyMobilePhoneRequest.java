/*
 * Submits a phone number and its validation code to login.verifyMobilePhone. When the response has
 * a data object, its cust_id, display_id and token are saved on the app as login info.
 */
package app.api.request;

import app.download.ApiResponse;
import app.config.ApiUrls;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;

import java.util.HashMap;

/**
 * 验证手机号
 */
public class VerifyMobilePhoneRequest extends ApiResponse {
	public VerifyMobilePhoneRequest(String countryCode, String mobilePhone, String code) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("country_code", countryCode);
		params.put("mobile_phone", mobilePhone);
		params.put("code", code);
		setParams(params);

		setTag(ApiUrls.getDefaultIndexUrl() + "method=login.verifyMobilePhone");
	}

	@Override
	public void parse() {
		super.parse();

		if (json == null) {
			return;
		}

		JsonBuilder jo = json.getJsonObject("data");
		if (jo != null) {
			// Only the presence of the data object gates the save; the individual keys are not
			// checked first.
			APP.getInstance().saveLoginInfo(jo.getString("cust_id"), jo.getString("display_id"),
					jo.getString("token"));
		}
	}
}

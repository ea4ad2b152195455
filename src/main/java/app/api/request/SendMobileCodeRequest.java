/*
 * Asks the server to send a mobile validation code. The request is signed with an MD5 of the phone
 * number and the current time in seconds.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;
import app.util.ScreenUtils;
import app.util.TextUtil;

import java.util.HashMap;

/**
 * 发送验证码
 */
public class SendMobileCodeRequest extends ApiResponse {
	public SendMobileCodeRequest(String countryCode, String mobilePhone, String code) {
		String currentTime = ScreenUtils.getCurrentTimeSeconds() + "";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile_phone", mobilePhone);
		params.put("country_code", countryCode);
		// code is optional and is left out entirely when null.
		if (code != null) {
			params.put("code", code);
		}
		params.put("time", currentTime);
		// The key hashes the same time string that is sent as the time param, so the server can
		// recompute it; for example, phone 5550100 at time 1000 hashes "5550100_X_1000".
		params.put("key", TextUtil.md5(mobilePhone + "_X_" + currentTime));
		setParams(params);

		setTag(ApiUrls.getDefaultIndexUrl() + "method=login.sendMobileValidateCode");
	}
}

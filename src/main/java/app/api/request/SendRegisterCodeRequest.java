/*
 * Requests a registration validation code, sending country and phone plus an optional code and
 * country id. It is signed the same way as SendMobileCodeRequest.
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
public class SendRegisterCodeRequest extends ApiResponse {
	public SendRegisterCodeRequest(String countryCode, String mobilePhone, String code, String countryId, String from) {
		String currentTime = ScreenUtils.getCurrentTimeSeconds() + "";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("country_code", countryCode);
		params.put("mobile_phone", mobilePhone);
		// from is put even when null, while code and countryId are dropped when null.
		params.put("from", from);
		if (code != null) {
			params.put("code", code);
		}
		if (countryId != null) {
			params.put("country_id", countryId);
		}
		params.put("time", currentTime);
		// key is md5(phone + "_X_" + time), and time must be the same string as the time param for
		// the hash to match.
		params.put("key", TextUtil.md5(mobilePhone + "_X_" + currentTime));
		setParams(params);

		setTag(ApiUrls.getDefaultIndexUrl() + "method=register.sendRegMobileValidateCode");
	}
}

/*
 * Logs out one device by sending login.loginOut and its device number as parameters to the token
 * URL.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/**
 * 登出
 */
public class LogoutRequest extends ApiResponse {
	public LogoutRequest(String deviceNo) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "login.loginOut");
		params.put("device_no", deviceNo);
		setParams(params);
		setTag(ApiUrls.getDefaultTokenUrl());
	}
}

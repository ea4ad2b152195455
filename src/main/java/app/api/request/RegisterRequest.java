/*
 * POSTs a registration with phone, password, verification code, country, origin and device
 * details. On response it parses the user, saves its credentials on the app and applies any server
 * config to APP.getCurrentActivity. Unlike login, the credentials come from the parsed UserEntity,
 * so nothing is saved when parsing yields null.
 */
package app.api.request;

import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;

import java.util.HashMap;

/**
 * 注册
 */
public class RegisterRequest extends ApiResponse {
	public UserEntity user;

	public RegisterRequest(String key, String countryCode, String mobilePhone, String password, String validateCode,
						   String countryId, String openid, String from, String email) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "register.register");
		params.put("country_code", countryCode);
		params.put("mobile_phone", mobilePhone);
		params.put("password", password);
		// register_from is always "1", whatever the from argument is; that argument goes under its
		// own key.
		params.put("register_from", "" + 1);
		params.put("code", validateCode);
		params.put("country_id", countryId);
		params.put("openid", openid);
		params.put("from", from);
		params.put("email", email);
		params.put("key", key);
		// Uses the same device label rule as login: brand and model joined by a space, model alone
		// if brand is empty, and left out if both are empty.
		String deviceName = android.os.Build.BRAND;
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = android.os.Build.MODEL;
		} else {
			deviceName += " " + android.os.Build.MODEL;
		}
		if (!TextUtils.isEmpty(deviceName)) {
			params.put("platform", deviceName);
		}
		setParams(params);

		setMethod("POST");
		setTag(ApiUrls.getDefaultIndexUrl());
	}

	@Override
	public void parse() {
		super.parse();

		if (json == null) {
			return;
		}

		JsonBuilder jo = json.getJsonObject("data");

		if (jo != null) {
			user = UserEntity.fromJson(jo);
			// Here the server object is nested inside data. jo is reused for it only after the
			// user has been read from data.
			jo = jo.getJsonObject("server");
			if (user != null) {
				APP.getInstance().saveLoginInfo("" + user.custId, user.displayId,
						user.token);
				APP.getCurrentActivity.setCustId(user.custId + "");
				APP.getCurrentActivity.setUserName(user.custName);
				if (jo != null) {
					APP.getCurrentActivity.applyServerConfig(jo.toString());
				}
			}
		}
	}
}

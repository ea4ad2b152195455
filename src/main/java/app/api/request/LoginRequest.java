/*
 * Builds a login call carrying the user name, password, key and a device label. On response it
 * saves the returned credentials on the app, parses the user and pushes the server block to
 * APP.getCurrentActivity. The method name travels as a parameter rather than in the URL.
 */
package app.api.request;

import android.os.Build;
import android.text.TextUtils;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;

import java.util.HashMap;

/**
 * 登录
 */
public class LoginRequest extends ApiResponse {
	public UserEntity user;

	public LoginRequest(String key, String numberOrName, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "login.login");
		params.put("user_name", numberOrName);
		params.put("password", password);
		params.put("key", key);
		// The platform label is BRAND and MODEL joined by a space. It is MODEL alone when BRAND is
		// empty and is left out when both are empty; for example, brand "Acme" and model "X1" give
		// "Acme X1".
		String deviceName = Build.BRAND;
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Build.MODEL;
		} else {
			deviceName += " " + Build.MODEL;
		}
		if (!TextUtils.isEmpty(deviceName)) {
			params.put("platform", deviceName);
		}
		setParams(params);

		setTag(ApiUrls.getDefaultIndexUrl());
	}

	@Override
	public void parse() {
		super.parse();

		if (json == null) {
			return;
		}

		JsonBuilder data = json.getJsonObject("data");
		if (data != null) {
			JsonBuilder jo = data.getJsonObject("user");
			if (jo != null) {
				// Login info is saved from the raw user JSON before UserEntity parsing, so it is
				// stored even if fromJson returns null.
				APP.getInstance().saveLoginInfo(jo.getString("cust_id"),
						jo.getString("display_id"), jo.getString("token"));

				user = UserEntity.fromJson(jo);
				if (user != null) {
					APP.getCurrentActivity.setCustId(user.custId + "");
					APP.getCurrentActivity.setUserName(user.custName);
				}

				// The server block is applied only when a user object was present in data.
				jo = data.getJsonObject("server");
				if (jo != null) {
					APP.getCurrentActivity.applyServerConfig(jo.toString());
				}
			}
		}
	}
}

/*
 * Sends a new password to login.forgotModifyPassword and reads back whether the server wants an
 * avatar uploaded.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

/**
 * 修改密码
 *
 * 是否需要上传头像
 */
public class ForgotModifyPasswordRequest extends ApiResponse {
	/**
	 * Defaults to true, so it stays true when the response or its data object is absent.
	 */
	public boolean needAvatar = true;

	public ForgotModifyPasswordRequest(String newPassword) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", newPassword);
		setParams(params);

		setTag(ApiUrls.getDefaultTokenUrl() + "method=login.forgotModifyPassword");
	}

	@Override
	public void parse() {
		super.parse();

		if (json == null) {
			return;
		}

		JsonBuilder jo = json.getJsonObject("data");
		if (jo != null) {
			// Any nonzero is_need_avatar gives true; only 0 gives false.
			needAvatar = jo.getInt("is_need_avatar") != 0;
		}
	}
}

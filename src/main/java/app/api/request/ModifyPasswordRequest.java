/*
 * Changes the password by sending the old and new values, with login.modifyPassword as the method
 * parameter, to the token URL; no response fields are read.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/**
 * 设置密码
 */
public class ModifyPasswordRequest extends ApiResponse {
	public ModifyPasswordRequest(String oldPassword, String newPassword) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "login.modifyPassword");
		params.put("old_password", oldPassword);
		params.put("new_password", newPassword);
		setParams(params);
		setTag(ApiUrls.getDefaultTokenUrl());
	}
}

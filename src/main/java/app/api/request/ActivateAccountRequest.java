/*
 * Request with no parameters aimed at the token URL's login.activateAccount method.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * 标记为已激活
 */
public class ActivateAccountRequest extends ApiResponse {
	public ActivateAccountRequest() {
		setTag(ApiUrls.getDefaultTokenUrl() + "method=login.activateAccount");
	}
}

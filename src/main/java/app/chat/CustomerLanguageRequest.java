/*
 * Looks up another customer's language with customer.getCustLang, passing to_cust_id as a
 * parameter and storing data.language after parse.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class CustomerLanguageRequest extends ApiResponse {

	public String language;

	public CustomerLanguageRequest(String to_cust_id) {
		// 1000*60*60*24 is 86,400,000, the number of milliseconds in a day.
		setCacheTime(1000 * 60 * 60 * 24);
		HashMap<String, String> params = new HashMap<>();
		params.put("to_cust_id", to_cust_id);
		setParams(params);

		String method = "method=customer.getCustLang";
		String url = ApiUrls.getSecondaryTokenUrl() + method;
		setTag(url);
	}

	@Override
	public void parse() {
		super.parse();
		if (json == null) {
			return;
		}
		JsonBuilder data = json.getObject("data");
		if (data != null) {
			language = data.getString("language");
		}
	}

}

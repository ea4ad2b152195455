/*
 * Fetches payment records from pay.getActivateAccountData and turns the response's data array into
 * PaymentRecord objects.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;

import java.util.ArrayList;

/**
 * 获取激活账号数据
 */
public class GetActivateAccountDataRequest extends ApiResponse {
	/**
	 * Starts empty and is replaced, not appended to, when the response carries a data array;
	 * otherwise it stays empty.
	 */
	public ArrayList<PaymentRecord> accountDataList = new ArrayList<PaymentRecord>();

	public GetActivateAccountDataRequest() {
		setTag(ApiUrls.getTokenIndexUrl() + "method=pay.getActivateAccountData");
	}

	@Override
	public void parse() {
		super.parse();

		if (json == null) {
			return;
		}

		JsonArray ja = json.getJsonArray("data");
		if (ja != null) {
			accountDataList = PaymentRecord.listFromJson(ja);
		}
	}
}

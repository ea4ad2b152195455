/*
 * Sends a POST with the product id and pay type to pay.createActivateAccountRecord. parse() then
 * copies the order and payment fields of the returned data object into public fields for the
 * caller to read. Every field keeps its default (null or 0) when the response or its data object
 * is missing.
 */
package app.api.request;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

/**
 * 创建激活账号支付记录
 */
public class CreateActivateAccountRecordRequest extends ApiResponse {
	public String orderNo;
	public int isCard;
	public int payType;
	public String prepayId;
	public String sign;
	public String payload;
	public String seller;
	public String partnerId;
	public String random;
	public int timestamp3;
	public String orderName;
	public String orderDesc;
	public String orderMoney;
	public String orderCurrency;
	public String payNotifyUrl;
	public String payReturnUrl;
	public String ip;


	/**
	 * Both ints are sent as decimal strings. The payType field is not set here; it holds the
	 * server's pay_type only after parse() runs.
	 */
	public CreateActivateAccountRecordRequest(int productId, int payType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pay_type", "" + payType);
		params.put("product_id", "" + productId);
		setParams(params);

		setMethod("POST");

		setTag(ApiUrls.getTokenIndexUrl() + "method=pay.createActivateAccountRecord");
	}

	@Override
	public void parse() {
		super.parse();

		// super.parse() fills json, and a null json means there is no body to read.
		if (json == null) {
			return;
		}

		JsonBuilder jo = json.getJsonObject("data");
		if (jo != null) {
			orderNo = jo.getString("order_no");
			isCard = jo.getInt("is_card");
			payType = jo.getInt("pay_type");
			prepayId = jo.getString("prepay_id");
			sign = jo.getString("sign");
			// payload comes from a "data" key nested inside the data object, not from the outer
			// response's data.
			payload = jo.getString("data");
			seller = jo.getString("seller");
			partnerId = jo.getString("partner");
			random = jo.getString("random");
			timestamp3 = jo.getInt("timestamp");
			orderName = jo.getString("order_name");
			orderDesc = jo.getString("order_desc");
			orderMoney = jo.getString("order_money");
			orderCurrency = jo.getString("order_currency");
			payNotifyUrl = jo.getString("pay_notify_url");
			payReturnUrl = jo.getString("pay_return_url");
			ip = jo.getString("ip");
		}
	}
}

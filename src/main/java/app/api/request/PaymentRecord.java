/*
 * Holds one payment entry built from JSON. fromJson fills a single record, and listFromJson maps a
 * whole array by calling it for each object element.
 */
package app.api.request;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class PaymentRecord {
	public int id;
	public String name;
	public String price;
	public String time;
	public String money;

	/**
	 * id is read as an int, while price, time and money stay strings exactly as the server sent
	 * them.
	 */
	public static PaymentRecord fromJson(JsonBuilder json) {
		PaymentRecord record = new PaymentRecord();
		record.id = json.getInt("id");
		record.name = json.getString("name");
		record.price = json.getString("price");
		record.time = json.getString("time");
		record.money = json.getString("money");
		return record;
	}

	public static ArrayList<PaymentRecord> listFromJson(JsonArray array) {
		ArrayList<PaymentRecord> list = new ArrayList<PaymentRecord>();

		// Null elements are skipped, so the list can be shorter than the array.
		for (int i = 0; i < array.length(); i++) {
			JsonBuilder jo = array.getJsonObject(i);
			if (jo != null) {
				list.add(fromJson(jo));
			}
		}

		return list;
	}
}

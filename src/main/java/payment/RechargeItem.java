/*
 * One recharge option parsed from a JSON object: its id, count, discount and a money string.
 */
package payment;

import com.alvotor.json.JsonBuilder;
import com.alvotor.json.JsonArray;

import java.util.ArrayList;

public class RechargeItem {
    public int itemId;
    public int count;
    public int discount;
    public String money;

    public static RechargeItem fromJson(JsonBuilder item) {
        RechargeItem itemPrice = new RechargeItem();
        itemPrice.itemId = item.getInt("id");
        itemPrice.count = item.getInt("count");
        itemPrice.discount = item.getInt("discount");
        itemPrice.money = item.getString("money");
        return itemPrice;
    }

    /**
     * Walks the array by index and keeps only entries that come back as objects; null entries are
     * skipped, so the result can be shorter than data.length().
     */
    public static ArrayList<RechargeItem> parseList(JsonArray data) {
        ArrayList<RechargeItem> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JsonBuilder item = data.getObject(i);
            if (item != null) {
                result.add(fromJson(item));
            }
        }
        return result;
    }
}

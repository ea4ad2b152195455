/*
 * Requests pay.getRechargeData and turns the response's data array into RechargeItem objects.
 */
package payment;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonArray;

import java.util.ArrayList;

public class RechargeDataRequest extends ApiResponse {
    /**
     * Starts empty, so callers get an empty list rather than null when the JSON or its data array
     * is missing.
     */
    public ArrayList<RechargeItem> rechargeItems = new ArrayList<>();

    public RechargeDataRequest() {
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.getRechargeData");
    }


    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonArray data = json.getArray("data");
        if (data != null) {
            rechargeItems = RechargeItem.parseList(data);
        }

    }
}

/*
 * Builds a POST call to the pay.checkPayment API with the recharge number, pay type and a result
 * payload, then reads money from the response's data object.
 */
package payment;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class CheckPaymentRequest extends ApiResponse{
    public String money;

    public CheckPaymentRequest(String recharge_no, String pay_type, String result) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pay_type", pay_type);
        params.put("recharge_no", recharge_no);
        params.put("data", result);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.checkPayment");
    }


    @Override
    public void parse() {
        // After the base parse, money stays null if the response JSON or its data object is
        // missing.
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            money=data.getString("money");
        }

    }
}

package pay;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * A tip of this many sweet coins to a person (pay.payTip), for a piece of theirs (info_key) with an
 * expression. Paid from the tipper's coins: code 2002 says there are not enough (recharge first).
 */
public class PayTipRequest extends ApiResponse {
    /** The server's message (msg.str). */
    public String message;

    public PayTipRequest(String money, String toCustId, String infoKey, int expressionId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("money", money);
        params.put("to_cust_id", toCustId == null ? "" : toCustId);
        params.put("info_key", infoKey == null ? "" : infoKey);
        params.put("expression_id", "" + expressionId);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.payTip");
    }

    @Override
    public void parse() {
        super.parse();
        message = msg;
    }
}

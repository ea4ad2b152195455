/*
 * Sends a pay.payGift call. The method is in the URL tag, while cost, recipient customer id, gift
 * id and gift type go in the map given to setParams; no reply parsing is added.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class PayGiftRequest extends ApiResponse {
    public PayGiftRequest(String cost,String toCustId,String giftId,String giftType){
        HashMap<String,String> params = new HashMap<>();
        params.put("cost",cost);
        params.put("to_cust_id",toCustId);
        params.put("gift_id",giftId);
        params.put("gift_type",giftType);
        setParams(params);
        this.setTag(ApiUrls.getTokenIndexUrl() + "method=pay.payGift");
    }
}

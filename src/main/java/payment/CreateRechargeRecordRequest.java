/*
 * Builds a POST to pay.createRechargeRecord for a pay type and product id. On parse, it copies the
 * order details, callback URLs, request metadata and signing fields from the response's data
 * object into public fields.
 */
package payment;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class CreateRechargeRecordRequest extends ApiResponse {
    public String orderName;//订单名称
    public String orderDesc;//订单描述
    public String orderNo;//订单号
    public String orderMoney;//订单金额
    public String orderCurrency;//订单货币
    public String payNotifyUrl;//异步通知回调
    public String payReturnUrl;//同步通知回调
    public String ip;//请求ip
    /**
     * Read from the response key timestamp.
     */
    public int timestamp2;//请求时间戳
    public String random;//随机数
    public String prepayId;
    public String partner;
    public String seller;
    public String sign;
    public String data;

    public CreateRechargeRecordRequest(String payType, String product_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pay_type", payType);
        params.put("product_id", product_id);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.createRechargeRecord");
    }


    @Override
    public void parse() {
        super.parse();
        // If json or data is missing, every field keeps its default: null for strings and 0 for
        // timestamp2.
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            // Each field is read from the snake_case key shown; for example, order_no goes into
            // orderNo.
            orderName=data.getString("order_name");
            orderDesc=data.getString("order_desc");
            orderNo=data.getString("order_no");
            orderMoney=data.getString("order_money");
            orderCurrency=data.getString("order_currency");
            payNotifyUrl=data.getString("pay_notify_url");
            payReturnUrl=data.getString("pay_return_url");
            ip=data.getString("ip");
            timestamp2=data.getInt("timestamp");
            random=data.getString("random");
            prepayId=data.getString("prepay_id");
            partner=data.getString("partner");
            seller=data.getString("seller");
            sign=data.getString("sign");
            // The this. prefix is needed because the local variable data shadows the field of the
            // same name.
            this.data=data.getString("data");
        }
    }
}

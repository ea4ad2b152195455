/*
 * Runs a PayPal native checkout for an order id handed in by the caller and reports through
 * setResult whether it was approved. onCreate reads the "prepay_id", "order_no" and "sign" extras.
 * It starts checkout only when sign and the prepay id are both non-empty, and otherwise finishes
 * without setting a result. The cancel, success and failure callbacks all end in dismiss. Success
 * first sets paySuccess so that dismiss returns the prepay id instead of an empty string.
 */
package com.zendatec.sweetalk.wallet.paypal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;
import com.paypal.android.corepayments.CoreConfig;
import com.paypal.android.corepayments.Environment;
import com.paypal.android.corepayments.PayPalSDKError;
import com.paypal.android.paypalnativepayments.PayPalNativeCheckoutClient;
import com.paypal.android.paypalnativepayments.PayPalNativeCheckoutListener;
import com.paypal.android.paypalnativepayments.PayPalNativeCheckoutRequest;
import com.paypal.android.paypalnativepayments.PayPalNativeCheckoutResult;

public class PaypalActivity extends BaseActivity{
    public String prepayId;
    public String orderNo;
    public String sign;
    //使用这个值来记录支付结果
    public boolean paySuccess = false;
    /**
     * Left empty, so this screen adds no back handling of its own; it closes through a checkout
     * callback.
     */
    @Override
    public void onBackAction() {

    }
    private void dismiss() {
        Intent intent = new Intent();
        if(paySuccess){
            intent.putExtra("data", prepayId);
        }else{
            intent.putExtra("data", "");
        }
        // RESULT_OK is sent whether or not payment succeeded; the caller must check for an empty
        // "data" value.
        setResult(RESULT_OK, intent);
        finish();
        // On API 34 and up, the close transition registered in onCreate applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out,R.anim.fade_in);
        }
    }
    public final void startPayPalCheckout() {
        // sign is the first CoreConfig argument, and checkout runs against the live environment.
        CoreConfig config = new CoreConfig(sign, Environment.LIVE);
        PayPalNativeCheckoutClient payPalNativeCheckoutClient = new PayPalNativeCheckoutClient(
                this.getApplication(),
                config,
                "com.zendatec.sweetalk://paypalpay"
        );
        payPalNativeCheckoutClient.setListener(new PayPalNativeCheckoutListener() {
            @Override
            public void onPayPalCheckoutCanceled() {
                dismiss();
            }

            @Override
            public void onPayPalCheckoutSuccess(@NonNull PayPalNativeCheckoutResult approval) {
                paySuccess = true;
                dismiss();
            }

            @Override
            public void onPayPalCheckoutStart() {
            }

            @Override
            public void onPayPalCheckoutFailure(@NonNull PayPalSDKError error) {
                dismiss();
            }
        });
        // The prepay id is the order that checkout runs on.
        PayPalNativeCheckoutRequest request = new PayPalNativeCheckoutRequest(prepayId, null);

        payPalNativeCheckoutClient.startCheckout(request);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
                    R.anim.fade_out,
                    0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    0,
                    R.anim.fade_in);
        }
        setContentView(R.layout.activity_paypal);
        prepayId = getIntent().getStringExtra("prepay_id");
        orderNo = getIntent().getStringExtra("order_no");
        sign = getIntent().getStringExtra("sign");
        if(!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(prepayId)){
            startPayPalCheckout();
        }else {
            finish();
        }

    }

}

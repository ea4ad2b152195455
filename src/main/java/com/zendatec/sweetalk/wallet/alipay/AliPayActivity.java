/*
 * Runs an Alipay payment for the order string passed in the "data" extra and returns the outcome
 * to the caller. onCreate stores that string in payInfo and calls startPay, which runs PayTask.pay
 * on a new thread so the pay call stays off the main thread. The raw result string is posted to
 * handler, which runs on the main thread, parses it into PayResult and sets the activity result
 * before finishing.
 */
package com.zendatec.sweetalk.wallet.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import payment.PayResult;

public class AliPayActivity extends Activity {

    public static final int PAY_REQUEST_CODE = 0x01;

    public String payInfo;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PAY_REQUEST_CODE: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    String result = payResult.getResult();
                    // Only status "9000" counts as paid; any other status sends back an empty
                    // "data" string.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        Intent intent = new Intent();
                        intent.putExtra("data", result);
                        // -1 is Activity.RESULT_OK, used in both branches, so the caller can tell
                        // success from failure only by whether "data" is empty.
                        AliPayActivity.this.setResult(-1, intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("data", "");
                        AliPayActivity.this.setResult(-1, intent);
                    }

                    finish();
                }
                break;
                // Any other message code finishes without setResult, so the caller gets the
                // default cancelled result.
                default:
                    finish();
                    break;
            }
        }
    };

    public void startPay() {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(AliPayActivity.this);
                String result = alipay.pay(payInfo, true);
                Message msg = new Message();
                msg.what = PAY_REQUEST_CODE;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payInfo = getIntent().getStringExtra("data");
        startPay();
    }
}

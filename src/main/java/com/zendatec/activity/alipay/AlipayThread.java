package com.zendatec.activity.alipay;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * Runs the Alipay payment of the signed order string off the main thread (PayTask.pay blocks until
 * the payment ends) and hands the SDK's result string to the screen's handler.
 */
public class AlipayThread extends Thread {
    /** what of the message carrying the result. */
    public static final int RESULT = 1;

    private final ExternalPartner activity;
    private final String payInfo;

    public AlipayThread(ExternalPartner activity, String payInfo) {
        this.activity = activity;
        this.payInfo = payInfo;
    }

    @Override
    public void run() {
        String result = new PayTask(activity).pay(payInfo, true);
        Message msg = activity.handler.obtainMessage(RESULT, result);
        activity.handler.sendMessage(msg);
    }
}

package com.zendatec.activity.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import payment.PayResult;

/**
 * Takes the Alipay result on the main thread: status 9000 (paid) hands the result string back as
 * "data", anything else (cancelled, failed) an empty "data"; then the payment screen closes.
 */
public class AlipayHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    public AlipayHandler(Activity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = activityRef.get();
        if (activity == null || msg.what != AlipayThread.RESULT) {
            return;
        }
        PayResult payResult = new PayResult((String) msg.obj);
        Intent data = new Intent();
        data.putExtra("data", TextUtils.equals(payResult.getResultStatus(), "9000") ? payResult.getResult() : "");
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}

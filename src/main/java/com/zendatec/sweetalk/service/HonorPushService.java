/*
 * Forwards each new non-empty push token to this app as a PUSH_MSG_TOKEN broadcast carrying the
 * token and a "from" tag; received data messages are ignored.
 */
package com.zendatec.sweetalk.service;

import android.content.Intent;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class HonorPushService extends HonorMessageService {

    @Override
    public void onNewToken(String pushtoken_add) {
        if (TextUtils.isEmpty(pushtoken_add)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("PUSH_MSG_TOKEN");
        // setPackage limits delivery to receivers within this app.
        intent.setPackage(getPackageName());
        intent.putExtra("token", pushtoken_add);
        intent.putExtra("from", "honorr");
        this.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg data) {
    }
}

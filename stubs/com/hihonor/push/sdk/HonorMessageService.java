/*
 * Stand-in for the Honor push SDK's HonorMessageService (the service the SDK hands a new push
 * token and data messages to). No Honor push service here: nothing ever calls these.
 */
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

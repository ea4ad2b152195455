/*
 * Stand-in for the Heytap (Oppo/OnePlus/Realme) push SDK's HeytapPushManager, with only the members
 * the app calls. There is no Heytap push service here, so push is reported as unsupported and
 * register never calls back.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }
}

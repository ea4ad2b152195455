/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (members the app calls). No Xiaomi push service
 * here: registration does nothing and no token arrives.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }
}

/*
 * Stand-in for Huawei HMS push's HmsMessaging (members the app calls). No HMS here: the setting is
 * only kept.
 */
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private boolean autoInitEnabled;

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    public void setAutoInitEnabled(boolean enabled) {
        this.autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}

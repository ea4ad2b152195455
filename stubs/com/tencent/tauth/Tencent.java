// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which is not served here. Only the members the app calls.
// No QQ app can be reached: the result of a QQ or QZone share request (10103, 10104) is a cancelled share.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != 10103 && requestCode != 10104) {
            return false;
        }
        if (listener != null) {
            listener.onCancel();
        }
        return true;
    }
}

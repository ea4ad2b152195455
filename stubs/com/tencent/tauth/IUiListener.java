// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which is not served here. Only the members the app calls.
// No QQ app can be reached: a QQ share answers cancelled.
package com.tencent.tauth;

public interface IUiListener {
    void onCancel();
}

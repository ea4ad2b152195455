/*
 * Stand-in for the Heytap push SDK's registration callback interface (the methods the app implements).
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String regId, String packageName, String appName);

    void onUnRegister(int code, String packageName, String appName);

    void onSetPushTime(int code, String pushTime);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String packageName, String appName);
}

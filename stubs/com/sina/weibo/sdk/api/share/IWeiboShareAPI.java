// Stand-in for the Sina Weibo SDK (v3 share API, com.sina.weibo.sdk), which is not served here. Only the members the
// app calls. No Weibo app can be reached: a share request is answered as cancelled by the user, delivered back to the
// sharing screen as the Weibo app would answer (a new intent to it, read by IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    /** Hands the share to the Weibo app; its answer comes back to the activity as a new intent. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    /** Reads the Weibo app's answer from the intent and tells the handler; false when the intent carries none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}

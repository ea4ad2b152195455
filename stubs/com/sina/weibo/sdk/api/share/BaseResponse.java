// Stand-in for the Sina Weibo SDK (v3 share API, com.sina.weibo.sdk), which is not served here. Only the members the
// app calls. No Weibo app can be reached: a share request is answered as cancelled by the user, delivered back to the
// sharing screen as the Weibo app would answer (a new intent to it, read by IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.api.share;

/** The Weibo app's answer to a share: error code (WBConstants.ErrorCode), message and the request's transaction. */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}

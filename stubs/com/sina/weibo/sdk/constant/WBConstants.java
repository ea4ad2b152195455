// Stand-in for the Sina Weibo SDK (v3 share API, com.sina.weibo.sdk), which is not served here. Only the members the
// app calls. No Weibo app can be reached: a share request is answered as cancelled by the user, delivered back to the
// sharing screen as the Weibo app would answer (a new intent to it, read by IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.constant;

public final class WBConstants {
    private WBConstants() {
    }

    /** Answer codes of a share. */
    public static final class ErrorCode {
        public static final int ERR_OK = 0;
        public static final int ERR_CANCEL = 1;
        public static final int ERR_FAIL = 2;

        private ErrorCode() {
        }
    }
}

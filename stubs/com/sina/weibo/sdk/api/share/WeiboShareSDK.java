// Stand-in for the Sina Weibo SDK (v3 share API, com.sina.weibo.sdk), which is not served here. Only the members the
// app calls. No Weibo app can be reached: a share request is answered as cancelled by the user, delivered back to the
// sharing screen as the Weibo app would answer (a new intent to it, read by IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.constant.WBConstants;

public final class WeiboShareSDK {
    static final String EXTRA_CODE = "_weibo_resp_errcode";
    static final String EXTRA_MSG = "_weibo_resp_errstr";
    static final String EXTRA_TRANSACTION = "_weibo_transaction";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                // The user backs out of the Weibo app: the answer is "cancelled".
                Intent answer = new Intent(activity, activity.getClass());
                answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                answer.putExtra(EXTRA_CODE, WBConstants.ErrorCode.ERR_CANCEL);
                answer.putExtra(EXTRA_MSG, "cancelled");
                answer.putExtra(EXTRA_TRANSACTION, request.transaction);
                activity.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE) || handler == null) {
                    return false;
                }
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra(EXTRA_CODE, WBConstants.ErrorCode.ERR_FAIL);
                resp.errMsg = intent.getStringExtra(EXTRA_MSG);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(resp);
                return true;
            }
        };
    }
}

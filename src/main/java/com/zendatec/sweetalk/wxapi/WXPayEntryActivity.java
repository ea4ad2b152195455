package com.zendatec.sweetalk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zendatec.sweetalk.activity.APP;

import org.greenrobot.eventbus.EventBus;

import userprofile.PayEvent;

/**
 * Where WeChat hands back the result of a WeChat Pay request (the opensdk calls this class by its
 * name, {package}.wxapi.WXPayEntryActivity). A pay response is posted as PayEvent type 2: data "0"
 * when WeChat reports the payment done (errCode 0), "" for cancel or failure. Whether the order is
 * really paid is decided afterwards by pay.checkPayment on the server.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // APP.weChatAppId is the app id the pay request was sent with.
        api = WXAPIFactory.createWXAPI(this, APP.weChatAppId, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new PayEvent(2, resp.errCode == BaseResp.ErrCode.ERR_OK ? "0" : ""));
        }
        finish();
    }
}

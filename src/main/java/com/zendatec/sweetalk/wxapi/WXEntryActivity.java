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

import userprofile.ProtocolVersion;

/**
 * Where WeChat hands back the answer to a share (app.country.WeChatShare; the opensdk calls this
 * class by its name, {package}.wxapi.WXEntryActivity). A share WeChat reports done (ERR_OK) is
 * posted as ProtocolVersion, the share-succeeded event the trial screens wait for; any other
 * answer posts nothing.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // APP.setLanguage is the app id WeChatShare registers and shares with.
        api = WXAPIFactory.createWXAPI(this, APP.setLanguage, false);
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
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(new ProtocolVersion());
        }
        finish();
    }
}

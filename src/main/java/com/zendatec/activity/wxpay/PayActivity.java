/*
 * Forwards a WeChat payment request. onCreate reads the nonce, prepay id, sign and timestamp from
 * the intent, and sendPayment fills a PayReq with them plus fixed app and partner values. It then
 * sends the request through wxApi and closes the activity without waiting for any result.
 */
package com.zendatec.activity.wxpay;

import android.os.Bundle;
import android.view.Window;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.activity.APP;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class PayActivity extends SlideActivity {
	
	PayReq payReq;
	private String timeStamp = "";
	private String nonceStr = "";
	private String sign = "";
	private String prepayId = "";
	/**
	 * Created in a field initializer, before onCreate runs, so it takes the application as context (the activity has none yet).
	 */
	final IWXAPI wxApi = WXAPIFactory.createWXAPI(APP.getInstance(), null);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// A missing extra leaves the matching field null, and that null goes into the request
		// unchanged.
		nonceStr = this.getIntent().getStringExtra("noncestr");
		prepayId = this.getIntent().getStringExtra("prepay_id");
		sign = this.getIntent().getStringExtra("sign");
		timeStamp = this.getIntent().getStringExtra("time");
		
		// payReq has to exist before sendPayment runs, because that method writes straight into
		// its fields.
		payReq = new PayReq();
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		sendPayment();
		
	}

	private void sendPayment()
    {
    	
    	payReq.appId = "YOUR_WECHAT_APP_ID";
    	payReq.partnerId = "YOUR_WECHAT_PARTNER_ID";
    	payReq.prepayId = prepayId;
    	// packageValue is a fixed string rather than a value taken from the intent.
    	payReq.packageValue = "Sign=WXPay";
    	payReq.nonceStr = nonceStr;
    	payReq.timeStamp = timeStamp;
    	payReq.sign = sign;
    	
    	
    	wxApi.registerApp("YOUR_WECHAT_APP_ID");
    	wxApi.sendReq(payReq);
    	// The activity finishes right after sendReq, so it never stays open to receive a response.
    	finish();
    }
}

/*
 * Builds a payment order string from intent extras and starts an AlipayThread with it as soon as
 * the screen is created. onCreate copies nine extras into fields, and buildOrderInfo joins them
 * into key="value" pairs separated by '&'. The received sign and the RSA sign type are then
 * appended to form the string passed to the thread.
 */
package com.zendatec.activity.alipay;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.alvotor.activity.Slide.SlideActivity;

import java.net.URLEncoder;

/**
 * 功能：用客户端直连处理
 * 
 */

public class ExternalPartner extends SlideActivity	{

	private String price = "";
	private String title = "";
	private String sign = ""; 
	private String body = "";
	String outTradeNo = "";
	private String returnUrl = "";
	private String notifyUrl = "";
	private String seller = "";
	private String partner = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//去除title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to run before any content is set, because Android throws
        // if it comes later.
        super.onCreate(savedInstanceState);

		title = this.getIntent().getStringExtra("title");
		body = this.getIntent().getStringExtra("body");
		price = this.getIntent().getStringExtra("price");
		outTradeNo = this.getIntent().getStringExtra("out_trade_no");
		returnUrl = this.getIntent().getStringExtra("return_url");
		notifyUrl = this.getIntent().getStringExtra("notify_url");
		// The signature arrives ready-made in the extras; this class only appends it and never
		// computes one.
		sign = this.getIntent().getStringExtra("sign");
		seller = this.getIntent().getStringExtra("seller");
		partner = this.getIntent().getStringExtra("partner");
	      // Any exception while building the string is only printed, and then no thread is
	      // started. One example is a missing notify_url or return_url extra, which reaches
	      // URLEncoder.encode as null.
	      try {
        			// 订单
        			String orderInfo = buildOrderInfo();
        			// 附加签名和签名方式
        			String signInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        			
        			// 完整的符合支付宝参数规范的订单信息
        			final String payInfo = signInfo;
        			
        			AlipayThread aThread = new AlipayThread(this, payInfo);
        			aThread.start();

        		} catch (Exception e) {
        			e.printStackTrace();
        		}
	}
	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private String buildOrderInfo() {
		// Values are wrapped in double quotes with no escaping, so a missing extra is appended as
		// the text "null". Only the two URLs are URL-encoded.
		StringBuilder sb= new StringBuilder();
		sb.append("partner=\"").append(partner).append("\"");
		sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");//订单号
		sb.append("&subject=\"").append(title).append("\"");//标题
		sb.append("&body=\"").append(body).append("\"");//商品说明
		sb.append("&total_fee=\"" + price).append("\"");//价格
		sb.append("&notify_url=\"").append(URLEncoder.encode(notifyUrl)).append("\"");//通知回调URL
		sb.append("&service=\"mobile.securitypay.pay\"");//接口服务代码
		sb.append("&_input_charset=\"UTF-8\"");//参数编码方式
		sb.append("&return_url=\"").append(URLEncoder.encode(returnUrl)).append("\"");//页面跳转同步通知页面路径
		// payment_type is always the literal "1", whatever the extras hold.
		sb.append("&payment_type=\"").append("1").append("\"");//支付类型，固定值为1
		sb.append("&seller_id=\"").append(seller).append("\"");//卖家用户标识
		
		return new String(sb);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		String getSignType = "sign_type=\"RSA\"";
		return getSignType;
	}
	@Override
	public void onBackPressed() {
		// Closes the activity directly without calling the superclass's onBackPressed.
		finish();
	}
	Handler handler = new AlipayHandler(this);
}

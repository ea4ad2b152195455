/*
 * Lets the user withdraw an amount of sweets after walking them through the setup it needs. The
 * balance and binding flags arrive as intent extras, and a text watcher enables the withdraw
 * button only for amounts from 200 up to the balance. A click runs a chain of checks: phone
 * binding (BindPhoneActivity, request 300), then a popup choosing Alipay ("1") or PayPal ("3"),
 * account binding (BindAccountActivity, request 200), pay password (SetPayPasswordActivity,
 * request 100), and finally a six-box password popup driven by its own digit keypad. Each finished
 * setup step sets its flag and is gathered into setupResult. Entering the sixth digit submits a
 * WithDrawRequest after a short delay, and a server code of 2000 returns the amount and finishes.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.callback.RequestCallback;
import app.util.TextUtil;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import app.config.ApiUrls;
import com.zendatec.sweetalk.entities.BindResult;
import com.zendatec.sweetalk.personal.BindPhoneActivity;

/***
 * 
 * 提现页面，用户可以自己设置提现金额，金额不能超过已有甜币，并且不少于200
 *
 * 提现前校验用户绑定信息，包括手机绑定，支付宝或Paypal账号绑定，是否设置支付密码，如果都绑定，则可以输入密码后
 * 提交提现请求
 *
 */
public class WithDrawCashActivity extends SlideActivity implements View.OnClickListener{

	//输入兑换的甜币数值
	private EditText sweetsInput;
	//提现按钮
	private Button withdrawButton;
	//已有甜币，仅用于显示
	private TextView sweetsText;
	//提现协议，点击到WebView内显示具体内容
	private TextView protocolLink;
	//加载进度
	private View loadingView;
	/**
	 * Both popups are built lazily on first show and reused afterwards, so their child views are
	 * null until then.
	 */
	private PopupWindow payTypePopup, passwordPopup;
	//已有甜币总数值展示
	private String sweetsAmount;
	
	//当前临时所选的支付类型，默认为支付宝（1 ：支付宝，3 ：paypal）
	private String payType="1";
	//支付密码弹框相关布局
	private EditText passwordBox1, passwordBox2, passwordBox3, passwordBox4, passwordBox5, passwordBox6;
	//提现类型，绑定选择
	private ImageView pwTypeIcon, selectedPayIcon;
	private TextView pwTypeLabel, pwAmountText,payTypeTitle,payNowText;
	private LinearLayout pwTypeLayout, deleteLayout,payTypeBackground;
	//密码数字键盘
	private Button digitButton0, digitButton1, digitButton2, digitButton3, digitButton4,
		digitButton5, digitButton6, digitButton7, digitButton8, digitButton9, spaceButton;
	
	/**
	 * Assigned only when the pay-type popup is built. selectPayType and the pay-now case compare
	 * selectedPayIcon against these by reference.
	 */
	private ImageView alipayIcon, paypalIcon;
	//是否已绑定手机、支付宝、Paypal，是否已设置支付密码
	private int hasMobile,hasAlipay,hasPaypal,hasPayPassword;

	/**
	 * Filled in showPasswordPopup so index i is the i-th on-screen box; updatePasswordDigits
	 * indexes into it.
	 */
	private EditText[] passwordBoxes = new EditText[6];
	/**
	 * Holds the real digits typed on the keypad; the boxes only ever show a dot. It is cleared
	 * each time the password popup opens.
	 */
	private StringBuffer passwordBuffer = new StringBuffer();
	/**
	 * filledIndex is the last filled box and filledCount the number filled, kept so that
	 * filledIndex == filledCount - 1; both start empty at -1 and 0.
	 */
	private int filledIndex = -1, filledCount = 0;
	private BindResult withdrawResponse;
	// Flags updated by setup steps in this visit, all reported together to the caller.
	private Intent setupResult = new Intent();
	
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_draw_cash);
		APP.addActivity(this);
		initialize();
	}
	
	private void initialize() {
		readIntentExtras();
		findViews();
		initTitleBar();
		bindListeners();
		initInputState();
	}
	
	private void initInputState() {
		sweetsText.setText(sweetsAmount);
		// Starts unclickable; only the amount watcher enables it.
		withdrawButton.setClickable(false);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The protocol link disables itself before opening the WebView to avoid double launches,
		// and it is re-enabled when this screen comes back.
		protocolLink.setClickable(true);
	}
	
	private void findViews() {
		sweetsInput = (EditText) findViewById(R.id.et_withdrawcash_input_sweetnum);
		withdrawButton = (Button) findViewById(R.id.btn_withdrawcash);
		protocolLink = (TextView) findViewById(R.id.tv_withdrawcash_protocal);
		sweetsText = (TextView)findViewById(R.id.tv_withdrawcash_sweetnum);
		loadingView = findViewById(R.id.loading);
	}
	
	private void bindListeners() {
		withdrawButton.setOnClickListener(this);
		protocolLink.setOnClickListener(this);
		sweetsInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int num = TextUtil.toIntOrZero(sweetsInput.getText().toString());
				// The button is enabled only when 200 <= num <= balance. With a balance of 500:
				// 150 stays gray, 200 enables it, 600 stays gray.
				if(num<=TextUtil.toIntOrZero(sweetsAmount)&&num>0){
					if(num>=200){
						withdrawButton.setBackgroundResource(R.drawable.bottom_little_cornor_nomalcolor);
						withdrawButton.setClickable(true);
					}else{
						withdrawButton.setBackgroundResource(R.drawable.bottom_little_cornor_graycolor);
						withdrawButton.setClickable(false);
					}
				}else{
					withdrawButton.setBackgroundResource(R.drawable.bottom_little_cornor_graycolor);
					withdrawButton.setClickable(false);
				}
			}
		});
	}
	
	private void readIntentExtras() {
		// Absent int extras default to 0, which every check below reads as "not bound" or "not
		// set".
		sweetsAmount = getIntent().getStringExtra("sweets");
		hasAlipay = getIntent().getIntExtra("is_alipay_account", 0);
		hasMobile = getIntent().getIntExtra("is_mobile", 0);
		hasPaypal = getIntent().getIntExtra("is_paypal_account", 0);
		hasPayPassword = getIntent().getIntExtra("is_password", 0);
	}
	
	private void initTitleBar() {
		((TextView)findViewById(R.id.middleTextView)).setText(R.string.i_need_withdrawcash);
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard(sweetsInput);
				WithDrawCashActivity.this.finish();
			}
		});
	}
	
	
	
	private void requirePayPassword() {
		// Without a pay password the setup screen opens under request 100; otherwise the password
		// popup opens directly.
		if (hasPayPassword == 0){
			startActivityForResult(new Intent(this, SetPayPasswordActivity.class), 100);
		}else{
			showPasswordPopup();
		}
	}
	
	private void showPasswordPopup(){
		// Built once. Later calls skip to the reset below.
		if (passwordPopup == null) {
			View layout = View.inflate(this, R.layout.pop_input_paypw_view, null);
			passwordPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ColorDrawable cd = new ColorDrawable();
			passwordPopup.setBackgroundDrawable(cd);
			passwordPopup.setFocusable(true);
			passwordPopup.setOutsideTouchable(true);

			// 密码输入框
			passwordBox1 = (EditText) layout.findViewById(R.id.et_input_pw_1);
			passwordBox2 = (EditText) layout.findViewById(R.id.et_input_pw_2);
			passwordBox3 = (EditText) layout.findViewById(R.id.et_input_pw_3);
			passwordBox4 = (EditText) layout.findViewById(R.id.et_input_pw_4);
			passwordBox5 = (EditText) layout.findViewById(R.id.et_input_pw_5);
			passwordBox6 = (EditText) layout.findViewById(R.id.et_input_pw_6);

			// 支付方式选择
			pwTypeIcon = (ImageView) layout.findViewById(R.id.iv_input_pw_type);
			pwTypeLabel = (TextView) layout.findViewById(R.id.tv_input_pw_type);
			pwTypeLayout = (LinearLayout) layout.findViewById(R.id.ll_input_pw_type);
			// 甜币数量
			pwAmountText = (TextView) layout.findViewById(R.id.tv_input_pw_number);

			// 数字键盘
			digitButton0 = (Button) layout.findViewById(R.id.btn_num_0);
			digitButton1 = (Button) layout.findViewById(R.id.btn_num_1);
			digitButton2 = (Button) layout.findViewById(R.id.btn_num_2);
			digitButton3 = (Button) layout.findViewById(R.id.btn_num_3);
			digitButton4 = (Button) layout.findViewById(R.id.btn_num_4);
			digitButton5 = (Button) layout.findViewById(R.id.btn_num_5);
			digitButton6 = (Button) layout.findViewById(R.id.btn_num_6);
			digitButton7 = (Button) layout.findViewById(R.id.btn_num_7);
			digitButton8 = (Button) layout.findViewById(R.id.btn_num_8);
			digitButton9 = (Button) layout.findViewById(R.id.btn_num_9);
			//空格，不用
			spaceButton  = (Button) layout.findViewById(R.id.btn_num_space);
			//删除一位
			deleteLayout = (LinearLayout) layout.findViewById(R.id.btn_num_delete);
		    LinearLayout passwordBack = (LinearLayout) layout.findViewById(R.id.rl_input_pw_bg);//背景
		    LinearLayout pMain = (LinearLayout) layout.findViewById(R.id.ll_input_pw_main);//主体
			
			passwordBoxes[0] = passwordBox1;
			passwordBoxes[1] = passwordBox2;
			passwordBoxes[2] = passwordBox3;
			passwordBoxes[3] = passwordBox4;
			passwordBoxes[4] = passwordBox5;
			passwordBoxes[5] = passwordBox6;
			
			pwTypeLayout.setOnClickListener(this);
			digitButton0.setOnClickListener(this);
			digitButton1.setOnClickListener(this);
			digitButton2.setOnClickListener(this);
			digitButton3.setOnClickListener(this);
			digitButton4.setOnClickListener(this);
			digitButton5.setOnClickListener(this);
			digitButton6.setOnClickListener(this);
			digitButton7.setOnClickListener(this);
			digitButton8.setOnClickListener(this);
			digitButton9.setOnClickListener(this);
			spaceButton.setOnClickListener(this);
			deleteLayout.setOnClickListener(this);
			// pMain has no case in onClick. Registering a listener makes it clickable, so taps on
			// the popup body stop there instead of reaching passwordBack, which would dismiss.
			pMain.setOnClickListener(this);
			//点击背景去关闭
			passwordBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					passwordPopup.dismiss();
				}
			});

		}
		// Every show resets boxes, focus, buffer and counters, so a reopened popup always starts
		// with an empty entry.
		passwordBox1.setText("");
		passwordBox2.setText("");
		passwordBox3.setText("");
		passwordBox4.setText("");
		passwordBox5.setText("");
		passwordBox6.setText("");
		
		passwordBox1.clearFocus();
    	passwordBox2.clearFocus();
    	passwordBox3.clearFocus();
    	passwordBox4.clearFocus();
    	passwordBox5.clearFocus();
    	passwordBox6.clearFocus();
    	
    	// Disabled boxes cannot take input from the system keyboard, so digits come only from the
    	// popup keypad.
    	passwordBox1.setEnabled(false);
    	passwordBox2.setEnabled(false);
    	passwordBox3.setEnabled(false);
    	passwordBox4.setEnabled(false);
    	passwordBox5.setEnabled(false);
    	passwordBox6.setEnabled(false);
    	
    	//清空StringBuffer
    	passwordBuffer.delete(0, passwordBuffer.length());
    	filledIndex = -1;
    	filledCount = 0;
    	// 输入框界面里显示所要提现的甜币数
    	pwAmountText.setText(" X " + sweetsInput.getText().toString().trim());
		passwordPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	public void submitWithdraw(){
		loadingView.setVisibility(View.VISIBLE);
		// Sends the current payType, the trimmed amount and the six buffered digits.
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new WithDrawRequest(payType,sweetsInput.getText().toString().trim(),passwordBuffer.toString().trim())).setMaxLength(0), new RequestCallback() {
			
			@Override
			public void onSuccess(ApiResponse request, boolean isRight, String des) {
				if(!isActivityDestroyed()){
					loadingView.setVisibility(View.GONE);
					withdrawResponse=((WithDrawRequest)request).getResult();
					// On 2000, message 100 finishes the screen; on another coded response with a
					// message, that message is shown and the password popup is closed.
					if(withdrawResponse!=null&&2000==withdrawResponse.code){
						Message msg = new Message();
						msg.what = 100;
						resultHandler.sendMessage(msg);
					}else if(withdrawResponse!=null&& withdrawResponse.message!=null){
						APP.showToast(withdrawResponse.message);
						passwordPopup.dismiss();
					}
				}
			}
			
			@Override
			public void onProgress(long currentPos, long completeSize) {
				
			}
			
			@Override
			public void onFailure(boolean isCancel, String des) {
				if(!isActivityDestroyed()){
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void selectPayType(ImageView newSelected){
		// Re-selecting the current icon does nothing. Otherwise the check images are swapped and
		// payType follows the icon. onActivityResult later reads payType to know which account was
		// bound.
		if(selectedPayIcon!=newSelected){
			selectedPayIcon.setImageResource(R.drawable.quan);//取消选中
			selectedPayIcon=newSelected;
			selectedPayIcon.setImageResource(R.drawable.right);//选中当前
			if(selectedPayIcon==alipayIcon){
				payType="1";
			}else if(selectedPayIcon==paypalIcon){
				payType="3";
			}
		}
	}
	// 绑定手机
	private void requireMobileBinding() {
		// Without a bound phone, BindPhoneActivity opens under request 300; otherwise the flow
		// moves on to choosing a pay type.
		if (hasMobile == 0) {
			startActivityForResult(new Intent(this, BindPhoneActivity.class), 300);
		} else {
			showPayTypePopup();
		}
	}
	
	// 显示支付方式弹出页面
	private void showPayTypePopup() {
		if (payTypePopup == null) {
			View layout = View.inflate(this, R.layout.pop_pay_type_view, null);
			
			payTypePopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			payTypePopup.setFocusable(true);
			payTypePopup.setOutsideTouchable(true);
			
			// 支付宝、paypal选择图标
			alipayIcon = (ImageView) layout.findViewById(R.id.iv_pop_select_paytype_ali);
			paypalIcon = (ImageView) layout.findViewById(R.id.iv_pop_select_paytype_paypal);
			
			payTypeBackground=(LinearLayout) layout.findViewById(R.id.ll_pop_bg);
			payNowText=(TextView) layout.findViewById(R.id.tv_pop_pay_now);
			payTypeTitle=(TextView) layout.findViewById(R.id.tv_pop_select_paytype_title);
			LinearLayout pop_content=(LinearLayout) layout.findViewById(R.id.ll_pop_content);
			
			payTypeTitle.setText(R.string.select_withdrawcash_type);
			payNowText.setText(getString(R.string.withdrawcash_now));
			
			// Alipay is preselected only when the popup is first built, matching payType's default
			// "1"; later shows keep the previous choice.
			selectedPayIcon = alipayIcon;
			
			paypalIcon.setOnClickListener(this);
			alipayIcon.setOnClickListener(this);
			payTypeBackground.setOnClickListener(this);
			payNowText.setOnClickListener(this);
			// Like pMain, this makes the popup body clickable so taps on it do not fall through to
			// the background that dismisses.
			pop_content.setOnClickListener(this);
		}
		
		payTypePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_withdrawcash:
			hideKeyboard(sweetsInput);
			requireMobileBinding();
			break;
		case R.id.tv_withdrawcash_protocal:
			// Disabled until onResume, so a quick second tap cannot open the WebView twice.
			protocolLink.setClickable(false);
			Intent intent=new Intent(WithDrawCashActivity.this, WebViewActivity.class);
			intent.putExtra("url", ApiUrls.getWithdrawProtocolUrl());
			startActivity(intent);
			break;
		case R.id.ll_input_pw_type:
			// Switching type closes the password popup. Choosing "withdraw now" again reaches
			// requirePayPassword, which reopens it with a fresh entry.
			passwordPopup.dismiss();
			showPayTypePopup();
			break;
		case R.id.btn_num_1:// 数字1
			// Each digit is appended only while fewer than six are held; e.g. after "12345",
			// pressing 6 reaches length 6 and updatePasswordDigits schedules the submit.
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('1');
				updatePasswordDigits(1);
			}
			break;
		case R.id.btn_num_2:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('2');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_3:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('3');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_4:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('4');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_5:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('5');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_6:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('6');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_7:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('7');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_8:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('8');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_9:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('9');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_0:
			if (passwordBuffer.length() < 6) {
				passwordBuffer.append('0');
				updatePasswordDigits(1);
			}
			break;

		case R.id.btn_num_delete:
			// Delete removes the last digit and clears its box; on an empty buffer it does
			// nothing.
			if (passwordBuffer.length() > 0) {
				passwordBuffer.deleteCharAt(passwordBuffer.length() - 1);
				updatePasswordDigits(0);
			}
			break;
			
		case R.id.ll_pop_bg:
			if (payTypePopup != null) {
				payTypePopup.dismiss(); 
			}
			break;
		case R.id.iv_pop_select_paytype_ali://选择支付宝
			selectPayType(alipayIcon);
			break;
		case R.id.iv_pop_select_paytype_paypal://选择paypal
			selectPayType(paypalIcon);
			break;
		case R.id.tv_pop_pay_now:
			if (payTypePopup != null) {
				payTypePopup.dismiss(); 
			}
			// For the chosen method, an unbound account opens BindAccountActivity under request
			// 200 with type 1 or 3 taken from payType; a bound one moves on to the pay-password
			// step.
			if(selectedPayIcon==alipayIcon){
				if(hasAlipay==0){
					Intent intent_a=new Intent(WithDrawCashActivity.this, BindAccountActivity.class);
					intent_a.putExtra("type", TextUtil.toIntOrZero(payType));
					startActivityForResult(intent_a, 200);
				}else{
					requirePayPassword();
				}
			}else if(selectedPayIcon==paypalIcon){
				if(hasPaypal==0){
					Intent intent_p=new Intent(WithDrawCashActivity.this, BindAccountActivity.class);
					intent_p.putExtra("type", TextUtil.toIntOrZero(payType));
					startActivityForResult(intent_p, 200);
				}else{
					requirePayPassword();
				}
			}
			break;
		}
	}
	
	/**
	 * Type 0 clears the last filled box and type 1 fills the next one. The guards keep filledIndex
	 * and filledCount within 0..5 and 0..6, so passwordBoxes is never indexed out of range.
	 */
	private void updatePasswordDigits(int type) {
		if (type == 0) {
			if (filledIndex >= 0) {
				passwordBoxes[filledIndex].setText("");
				filledIndex--;
				filledCount--;
			}
		} else if (type == 1) {
			if (filledCount <= 5) {
				passwordBoxes[filledCount].setText("●");
				filledCount++;
				filledIndex++;
				//密码输入六位时，自动去提交
				if(passwordBuffer.length()==6){
					resultHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							passwordPopup.dismiss();
							submitWithdraw();
						}
					}, 500);
				}
			}
		}
	}
	
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 100:
				// Reusing setupResult sends any setup flags gathered during this visit back
				// together with the withdrawn amount.
				Intent intent=setupResult;
				intent.putExtra("sweets", sweetsInput.getText().toString());
				setResult(RESULT_OK,intent);
				hideKeyboard(sweetsInput);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK counts. Each case records its flag on the shared setupResult and sets the
		// result at once, so the caller gets the flags even if the user leaves without
		// withdrawing. The flow does not resume here: the user taps withdraw again to continue.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				hasPayPassword=1;
				Intent intent=setupResult;
				intent.putExtra("is_password", hasPayPassword);
				setResult(RESULT_OK,intent);
				break;
			case 200:
				// payType at return time decides which account flag is set. It still holds the
				// type chosen before BindAccountActivity opened.
				if(payType.equals("1")){
					hasAlipay=1;
					Intent intentA=setupResult;
					intentA.putExtra("is_alipay_account", hasAlipay);
					setResult(RESULT_OK,intentA);
				}else if(payType.equals("3")){
					hasPaypal=1;
					Intent intentP=setupResult;
					intentP.putExtra("is_paypal_account", hasPaypal);
					setResult(RESULT_OK,intentP);
				}
				break;
			case 300:
				hasMobile=1;
				Intent intentM=setupResult;
				intentM.putExtra("is_mobile", hasMobile);
				setResult(RESULT_OK,intentM);
				break;
			}
		}
	}
	
	private void hideKeyboard(EditText et){
		if(inputMethodManager!=null){
			inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}
	@Override
	protected void onDestroy() {
		// Removes itself from APP's activity list, matching addActivity in onCreate.
		APP.removeActivity(this);
		super.onDestroy();
	}
}

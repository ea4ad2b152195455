/*
 * Collects a six-character payment password twice and sends it to the server. Two text watchers
 * keep the confirm button clickable only while both fields hold exactly six characters. A click
 * hides the keyboard, compares the trimmed inputs, then submits a PayPasswordRequest through
 * RequestManager while the loading view shows. A server code of 2000 posts message 100 to
 * resultHandler, which shows the server message, returns RESULT_OK to the caller and finishes; any
 * other response that carries a message is shown as a toast.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.BindResult;

/***
 * 
 * 设置支付密码，二次输入密码进行确认
 *
 */
public class SetPayPasswordActivity extends SlideActivity implements View.OnClickListener {

	private EditText newPasswordInput,confirmPasswordInput;
	private Button sureButton;
	private View loadingView;

	/**
	 * Last parsed server result. onSuccess writes it before sending message 100, and resultHandler
	 * reads its message, so that order must hold.
	 */
	private BindResult payResponse;
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pay_password);
		APP.addActivity(this);
		initialize();
	}
	
	private void initialize() {
		initPlaceholder();
		initTitleBar();
		findViews();
		bindListeners();
		initInputState();
	}
	
	private void initInputState() {
		// Both fields start empty, so the button starts unclickable; only the watchers below turn
		// it on.
		sureButton.setClickable(false);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private void bindListeners() {
		sureButton.setOnClickListener(this);
		newPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each watcher checks its own text plus the other field, so the button state
				// reflects both lengths whichever field changed; e.g. 6 and 5 characters leave it
				// gray. Only length is tested here; equality is checked in validateAndSubmit.
				if(s.length()==6&&confirmPasswordInput.getText().toString().length()==6){
					sureButton.setBackgroundResource(R.drawable.bottom_little_cornor_nomalcolor);
					sureButton.setClickable(true);
				}else{
					sureButton.setBackgroundResource(R.drawable.bottom_little_cornor_graycolor);
					sureButton.setClickable(false);
				}
			}
		});
		
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()==6&&newPasswordInput.getText().toString().length()==6){
					sureButton.setBackgroundResource(R.drawable.bottom_little_cornor_nomalcolor);
					sureButton.setClickable(true);
				}else{
					sureButton.setBackgroundResource(R.drawable.bottom_little_cornor_graycolor);
					sureButton.setClickable(false);
				}
			}
		});
		
	}
	
	private void findViews() {
		newPasswordInput = (EditText) findViewById(R.id.et_update_pw_pw1);
		confirmPasswordInput = (EditText) findViewById(R.id.et_update_pw_pw2);
		sureButton = (Button) findViewById(R.id.bt_update_pw_sure);
		loadingView = findViewById(R.id.loading);
	}
	
	private void initTitleBar() {
		((TextView)findViewById(R.id.middleTextView)).setText(getString(R.string.set_pay_password));
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetPayPasswordActivity.this.finish();
			}
		});
	}
	
	private void initPlaceholder() {
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_update_pw_sure:
			hideKeyboard(newPasswordInput);
			validateAndSubmit();
			break;
		}
	}
	
	private void hideKeyboard(EditText editText){
		if(inputMethodManager!=null){
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	private void validateAndSubmit(){
		// Both sides are trimmed before comparing, so "123456 " matches "123456"; on a mismatch
		// only a toast appears and nothing is sent.
		if(newPasswordInput.getText().toString().trim().equals(confirmPasswordInput.getText().toString().trim())){
			submitPassword();
		}else{
			APP.showToast(getString(R.string.two_input_pw_diffirent));
		}
	}
	
	private void submitPassword(){
		loadingView.setVisibility(View.VISIBLE);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new PayPasswordRequest(newPasswordInput.getText().toString().trim())).setMaxLength(0), new RequestCallback() {
			
			@Override
			public void onSuccess(ApiResponse request, boolean isRight, String des) {
				// The callback can arrive after the screen is gone, so views are touched only
				// while the activity is alive.
				if(!isActivityDestroyed()){
					loadingView.setVisibility(View.GONE);
					payResponse = ((PayPasswordRequest)request).getResult();
					// 2000 is the success code; a null result, or a failure without a message,
					// just leaves the loading view hidden with no toast.
					if(payResponse!=null&&2000==payResponse.code){
						Message msg = new Message();
						msg.what = 100;
						resultHandler.sendMessage(msg);
					}else if(payResponse!=null&&payResponse.message!=null){
						APP.showToast(payResponse.message);
					}
				}
			}
			
			@Override
			public void onProgress(long currentPos, long completeSize) {
				
			}
			
			@Override
			public void onFailure(boolean isCancel, String des) {
				// A network failure only hides the loading view; no message is shown and the user
				// can press the button again.
				if(!isActivityDestroyed()){
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 100:
				APP.showToast(payResponse.message);
				// The caller only checks the result code. WithDrawCashActivity treats RESULT_OK
				// for its request 100 as "password now set".
				setResult(RESULT_OK,new Intent());
				finish();
				loadingView.setVisibility(View.GONE);
				break;
			}
		}
	};

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}
}

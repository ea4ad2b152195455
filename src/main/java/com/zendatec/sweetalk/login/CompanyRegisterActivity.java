/*
 * Shows a registration form with an email field and a password field, and keeps its submit button
 * enabled only while both fields hold text. onCreate registers the activity with APP, inflates the
 * layout, looks up the views, attaches the listeners and then evaluates the button once. That
 * order matters because bindListeners and updateLoginButton read the fields that initViews
 * assigns. register hides the keyboard, shows the loading view and submits a RegisterRequest with
 * caching off through RequestManager; a RegisterCallback built on this activity receives the
 * outcome.
 */
package com.zendatec.sweetalk.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

public class CompanyRegisterActivity extends SlideActivity{

	private Button loginButton;
	EditText emailEditText;
	EditText passwordEditText;
	View loadingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP.addActivity(this);
		setContentView(R.layout.activity_business_register);
		initViews();
		bindListeners();
		// Passing true only asks for the button to be enabled; the empty-field checks override it,
		// so a fresh, empty form starts with a disabled, grey button.
		updateLoginButton(true);
	}

	private void initViews() 
	{
		TextView titleTextView = (TextView) this.findViewById(R.id.middleTextView);
		titleTextView.setText(R.string.register);
		loadingView = this.findViewById(R.id.loading);
		emailEditText = (EditText) this.findViewById(R.id.businessEmailEt);
		passwordEditText = (EditText) this.findViewById(R.id.pswdEt);
		loginButton = (Button) this.findViewById(R.id.loginButton);
	}



	final void updateLoginButton(boolean isNeedUpdate)
	{
		if(TextUtils.isEmpty(emailEditText.getText()))	isNeedUpdate = false;
		else if(TextUtils.isEmpty(passwordEditText.getText()))	isNeedUpdate = false;
		
		loginButton.setEnabled(isNeedUpdate);
		if(isNeedUpdate)	loginButton.setBackgroundResource(R.drawable.button_selecter_bg_normal);
		else loginButton.setBackgroundResource(R.drawable.botton_shape_bg_gray);
	}

	private void bindListeners()
	{
		View backBtnView = this.findViewById(R.id.backImageView);
		backBtnView.setOnClickListener(new BackClickListener(this));
		loginButton.setOnClickListener(new RegisterClickListener(this));

		emailEditText.addTextChangedListener(new EmailTextWatcher(this));
		passwordEditText.addTextChangedListener(new PasswordTextWatcher(this));
	}
	
	final void register(String email,String password)
	{
		hideKeyboard();
		loadingView.setVisibility(View.VISIBLE);
		RegisterRequest request = new RegisterRequest(email,password);
		request.setCacheEnabled(false);
		// Priority 0 is passed to the builder, and the callback holds this activity so it can act
		// on the loading view after the response arrives.
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0), new RegisterCallback(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The email field's window token identifies this activity's window; flag 0 hides the
		// keyboard without extra conditions.
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
	}
}

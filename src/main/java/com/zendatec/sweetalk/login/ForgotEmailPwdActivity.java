/*
 * Presents a single email field and enables its submit button only while that field contains text.
 * Views are looked up before the listeners are bound and before the first button check, because
 * that check reads emailEditText. The activity adds itself to APP when created and removes itself
 * in onDestroy, before the superclass teardown runs. The back button, the submit button and the
 * text watcher each get their own listener object, built on this activity.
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
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

public class ForgotEmailPwdActivity extends SlideActivity{

	private Button loginButton;
	EditText emailEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_email_pwd);
		APP.addActivity(this);
		initViews();
		bindListeners();
		// true is only a request; with the field empty on first display, the button starts
		// disabled with the gray background.
		updateLoginButton(true);
	}

	private void initViews() 
	{
		TextView titleTextView = (TextView) this.findViewById(R.id.middleTextView);
		titleTextView.setText(R.string.register);
		emailEditText = (EditText) this.findViewById(R.id.businessEmailEt);
		loginButton = (Button) this.findViewById(R.id.loginButton);
	}



	/**
	 * Only the email field is checked: an empty email forces false, otherwise the caller's flag is
	 * used as given, so calling with false always disables the button.
	 */
	final void updateLoginButton(boolean isNeedUpdate)
	{
		if(TextUtils.isEmpty(emailEditText.getText()))	isNeedUpdate = false;

		
		loginButton.setEnabled(isNeedUpdate);
		if(isNeedUpdate)	loginButton.setBackgroundResource(R.drawable.button_selecter_bg_normal);
		else loginButton.setBackgroundResource(R.drawable.botton_shape_bg_gray);
	}

	private void bindListeners()
	{
		View backBtnView = this.findViewById(R.id.backImageView);
		backBtnView.setOnClickListener(new ForgotBackClickListener(this));
		loginButton.setOnClickListener(new ForgotSubmitClickListener(this));

		emailEditText.addTextChangedListener(new ForgotEmailTextWatcher(this));
	}

	@Override
	protected void onDestroy() {
		// Removing from APP first keeps it in step with the addActivity call made in onCreate.
		APP.removeActivity(this);
		super.onDestroy();
	}
	
	final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the email field's token only to identify this window when dismissing the soft
		// keyboard.
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
	}
}

/*
 * Lets the user enter and submit an account for the type passed in the intent (1 or 3). The hint
 * and title are chosen from that type, and the saved account is prefilled from the server. The
 * confirm button is enabled only while the input is non-empty, and a successful bind sets
 * RESULT_OK.
 */
package com.zendatec.sweetalk.wallet;

import android.os.Bundle;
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

public class BindAccountActivity extends SlideActivity {
	
	private EditText accountInput;
	private Button confirmButton;
	private InputMethodManager inputMethodManager;
	/**
	 * 1 selects the Alipay texts and 3 the PayPal texts; other values leave the default title and
	 * hint.
	 */
	private int accountType;
	private AccountInfoRequest.AccountInfo accountInfo;
	private BindResult bindResult;
	private View loadingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_account);
		APP.addActivity(this);
		initViews();
	}
	
	private void initViews(){
		// readIntent must run first because the title and hint branch on accountType, and
		// findViews must run before the listeners and initHint touch the views.
		readIntent();
		initTitleBar();
		findViews();
		setupListeners();
		initHint();
	}

	private void setupListeners() {
		accountInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {
				// setText from loadAccountInfo also passes through here, so a prefilled account
				// enables the button.
				if (s.length() > 0) {
					confirmButton.setClickable(true);
					confirmButton.setBackgroundResource(R.drawable.bottom_little_cornor_nomalcolor);
				}else {
					confirmButton.setClickable(false);
					confirmButton.setBackgroundResource(R.drawable.bottom_little_cornor_graycolor);
				}
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(accountInput);
				// The keyboard is hidden before submitting; if inputMethodManager is not set yet,
				// hideKeyboard does nothing.
				submitBinding();
			}
		});
	}
	
	private void submitBinding() {
		loadingView.setVisibility(View.VISIBLE);
		// The type is sent as a string, and the typed account is trimmed of outer whitespace.
		BindAccountRequest request = new BindAccountRequest("" + accountType, accountInput.getText().toString().trim());
		TextRequestBuilder task = new TextRequestBuilder(this, request).setPriority(0);
		RequestManager.getInstance().submitUrl(task, new RequestCallback() {
			public void onSuccess(ApiResponse task, boolean success, String message) {
				if (isActivityDestroyed()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
				bindResult = ((BindAccountRequest) task).getResult();
				// On code 2000 the server message is shown and RESULT_OK is set, but the screen
				// stays open until the user leaves.
				if (bindResult != null && 2000 == bindResult.code) {
					APP.showToast(bindResult.message);
					setResult(RESULT_OK, null);
				}else if (bindResult != null && bindResult.message != null) {
					APP.showToast(bindResult.message);
				}
			}
			
			public void onProgress(long current, long total) {}
			
			public void onFailure(boolean success, String message) {
				if (isActivityDestroyed()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	private void initHint() {
		if (accountType == 1) {
			accountInput.setHint(getString(R.string.input_ali_account));
		}else if (accountType == 3) {
			accountInput.setHint(getString(R.string.input_paypal_account));
		}
		// This runs after setOnClickListener, which makes a view clickable, so the button begins
		// disabled until there is text.
		confirmButton.setClickable(false);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		loadAccountInfo();
	}
	
	private void findViews() {
		accountInput = (EditText) findViewById(R.id.et_bind_account_input);
		confirmButton = (Button) findViewById(R.id.btn_bind_account_sure);
		loadingView = findViewById(R.id.loading);
	}
	
	private void readIntent(){
		accountType = getIntent().getIntExtra("type", 0);
	}
	
	private void loadAccountInfo() {
		loadingView.setVisibility(View.VISIBLE);
		AccountInfoRequest request = new AccountInfoRequest();
		TextRequestBuilder task = new TextRequestBuilder(this, request).setPriority(0);
		RequestManager.getInstance().submitUrl(task, new RequestCallback() {
			public void onSuccess(ApiResponse task, boolean success, String message) {
				if (isActivityDestroyed()) {
					return;
				}
				accountInfo = ((AccountInfoRequest) task).getResult();
				loadingView.setVisibility(View.GONE);
				if (accountInfo != null && 2000 == accountInfo.code) {
					// Only a non-empty stored account of the matching type is copied into the
					// field.
					if (accountType == 1 && accountInfo.aliAccount.length() > 0) {
						accountInput.setText(accountInfo.aliAccount);
					}else if (accountType == 3 && accountInfo.paypalAccount.length() > 0) {
						accountInput.setText(accountInfo.paypalAccount);
					}
					// Moves the cursor to the end of whatever text is now in the field.
					accountInput.setSelection(accountInput.length());
				}else if (accountInfo != null && accountInfo.message != null) {
					APP.showToast(accountInfo.message);
				}
			}
			
			public void onProgress(long current, long total) {}
			
			public void onFailure(boolean success, String message) {
				if (isActivityDestroyed()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	private void initTitleBar() {
		TextView titleView = (TextView) findViewById(R.id.middleTextView);
		if (accountType == 1) {
			titleView.setText(getString(R.string.mine_alipay_account));
		}else if (accountType == 3) {
			titleView.setText(getString(R.string.mine_paypal_account));
		}
		
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void hideKeyboard(EditText input) {
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// APP is updated before the superclass teardown here, the reverse order of the other
		// wallet screens.
		APP.removeActivity(this);
		super.onDestroy();
	}
}

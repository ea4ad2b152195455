/*
 * Acts as a menu screen that opens the pay-password screen or BindAccountActivity with type 1 or
 * 3, depending on which row is tapped.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

/**
 * 账户与安全
 */
public class PaySafeActivity extends SlideActivity implements View.OnClickListener{

	private LinearLayout setPasswordLayout;
	private LinearLayout aliLayout;
	private LinearLayout paypalLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_safe);
		APP.addActivity(this);
		initViews();
	}
	
	private void initViews(){
		initTitleBar();
		findViews();
		setListeners();
	}
	
	private void setListeners() {
		setPasswordLayout.setOnClickListener(this);
		paypalLayout.setOnClickListener(this);
		aliLayout.setOnClickListener(this);
	}

	private void findViews() {
		aliLayout = (LinearLayout) findViewById(R.id.ll_paysafe_ali_account);
		paypalLayout = (LinearLayout) findViewById(R.id.ll_paysafe_paypal_account);
		setPasswordLayout = (LinearLayout) findViewById(R.id.ll_paysafe_setpw);
	}
	
	private void initTitleBar() {
		((TextView) findViewById(R.id.middleTextView)).setText(R.string.account_safe);

		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * One click handler serves all three rows and dispatches on the view id; any other id is
	 * ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_paysafe_setpw:
			startActivity(new Intent(this, SetPayPasswordActivity.class));
			break;
			
		case R.id.ll_paysafe_ali_account:
			openBindAccount(1);
			break;
			
		case R.id.ll_paysafe_paypal_account:
			openBindAccount(3);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The type extra here is the value BindAccountActivity reads to choose its title, hint and
	 * stored account.
	 */
	private void openBindAccount(int type) {
		Intent intent = new Intent(this, BindAccountActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}
}

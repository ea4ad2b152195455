/*
 * Hosts only a non-cancelable alert that shows the intent's "message" extra and a back-to-sign-in
 * button. The button clears login data, runs SignOutHelper and finishes all activities. Back
 * presses are swallowed, so the button is the only exit the code offers. onDestroy dismisses the
 * alert before the activity's window goes away.
 */
package com.zendatec.sweetalk.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import account.SignOutHelper;

/**
 * 再此裝置已在別的裝置上登入
 */
public class AlreadySignInOnOtherDeviceDialog extends BaseActivity {

	private AlertDialog alertDialog;

	/** True while the sign-out notice waits for the user; cleared once they go back to sign in. */
	private boolean isLogout = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String msg = getIntent().getStringExtra("message");

		alertDialog = new AlertDialog.Builder(AlreadySignInOnOtherDeviceDialog.this).create();
		// The view is inflated without a parent because it becomes the dialog window's whole
		// content below.
		View dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_alert_dialog, null);
		ASWTextView contentTextView = (ASWTextView) dialogView.findViewById(R.id.message);
		contentTextView.setText(msg);
		View backToLoginTextView = dialogView.findViewById(R.id.back_to_sign_in);
		backToLoginTextView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {

		        APP.getInstance().clearLoginData();
		        isLogout = false;
		        SignOutHelper.onSignedOut(AlreadySignInOnOtherDeviceDialog.this);

		        APP.getInstance().finishAllActivities();
		    }
		});

		// setContentView comes after show() because AlertDialog installs its own layout when first
		// shown, which would replace content set earlier. setCancelable(false) blocks dismissal by
		// back or outside taps.
		alertDialog.show();
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setContentView(dialogView);
	}

	@Override
	public void onBackPressed() {
	   
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before super.onDestroy so it is not left attached to a finishing
		// activity.
		alertDialog.dismiss();
		super.onDestroy();
	}
}

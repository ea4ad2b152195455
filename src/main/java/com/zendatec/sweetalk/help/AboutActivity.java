/*
 * Shows an about screen with the installed version name, a badge when APP reports a newer version,
 * and rows that open the service terms and agreement pages in WebViewActivity. onCreate inflates
 * the layout, pads the root by the system bar insets, looks up the views, binds the click handlers
 * and only then registers on the default EventBus, and onDestroy unregisters. While it is
 * registered, PacketType events with minor code 172 check hasNewVersion again and show or hide the
 * badge. Tapping the version row opens the update dialog or shows a toast saying this version is
 * current.
 */
package com.zendatec.sweetalk.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;

import app.config.ApiUrls;

import toast.ToastUtils;

import androidx.core.graphics.Insets;

import userprofile.PacketType;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutActivity extends SlideActivity  {
	public ASWImageView versionImage;
	public LinearLayout userAgreementLayout, ppLayout;
	public RelativeLayout versionLayout;
	public ASWTextView versionText;

	/**
	 * Pads the view on every side by the system bar insets so content stays clear of the status
	 * and navigation bars, and returns the insets unchanged rather than consuming them.
	 */
	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
		return windowInsets;
	}

	public void initViews() {
		versionImage = findViewById(R.id.versionIV);
		userAgreementLayout = findViewById(R.id.userAgreementLL);
		ppLayout = findViewById(R.id.ppLL);
		versionLayout = findViewById(R.id.versionRL);
		ASWTextView titleTextView = findViewById(R.id.middleTextView);
		titleTextView.setText(R.string.about);
		versionText = findViewById(R.id.versionTextView);
		// The badge is only turned on here, so its starting visibility otherwise comes from the
		// layout, and later changes come from intEventBus.
		if(APP.getInstance().hasNewVersion()) {
			versionImage.setVisibility(View.VISIBLE);
		}
		PackageManager manager;
		PackageInfo info = null;
		manager = this.getPackageManager();
		try {
			// Flags of 0 ask only for basic package info. If the lookup throws, the exception is
			// swallowed and the version text keeps whatever the layout set.
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionText.setText(info.versionName);
		} catch (Exception e) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType pt) {
		// Delivered on the main thread because it changes views; the destroyed check stops an
		// event that arrives late from updating a finished screen.
		if(pt != null && !isActivityDestroyed()) {
			// 172 refreshes the new-version badge
			if(pt.minor == 172) {
				if(APP.getInstance().hasNewVersion()) {
					if(versionImage != null) {
						versionImage.setVisibility(View.VISIBLE);
					}
				}else {
					if(versionImage != null) {
						versionImage.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
		initViews();
		bindClickListeners();
		// EventBus throws if the same subscriber registers twice, hence the check. Registering
		// after initViews means any delivered event finds versionImage already looked up.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	public void bindClickListeners() {
		userAgreementLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
				intent.putExtra("url", ApiUrls.getServiceTermsUrl());
				startActivity(intent);
			}
		});
		versionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check is made at click time, so it uses the latest state rather than what
				// was true when the screen opened.
				if(APP.getInstance().hasNewVersion()) {
					APP.getInstance().showUpdateDialog(AboutActivity.this, true);
				} else {
					ToastUtils.show(AboutActivity.this, R.string.is_new_version);
				}
			}
		});

		ppLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
				intent.putExtra("url", ApiUrls.getAgreementUrl());
				startActivity(intent);
			}
		});
		findViewById(R.id.backImageView).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops deliveries to the finished activity and drops the reference the default bus holds
		// to it.
		EventBus.getDefault().unregister(this);
	}
}

/*
 * Settings screen that routes taps on its rows to other screens, signs the user out, and clears
 * local chat history. onCreate inflates the layout, fills the view fields in initViews, then wires
 * them in bindClickListeners, which must come second because it uses those fields. It also
 * registers with the default EventBus, and onDestroy undoes that registration. The about row's
 * new-version dot is set from APP.hasNewVersion at start and refreshed whenever a PacketType event
 * with minor code 172 arrives.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.chat.ResultListener;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.popup.DialogBuilder;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.help.AboutActivity;

import androidx.core.content.ContextCompat;

import toast.ToastUtils;

import androidx.core.graphics.Insets;

import userprofile.PacketType;

import account.SignOutHelper;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SetActivity extends SlideActivity implements View.OnClickListener {
	public LinearLayout mobilePhoneLayout;

	public LinearLayout adLayout;

	public LinearLayout messageSettingLayout;

	public LinearLayout aboutLayout;

	public LinearLayout helpLayout;

	public View aboutNewDot;

	public LinearLayout passwordLayout;

	public LinearLayout clearHistoryLayout;

	/**
	 * Used only by the clear-history dialog.
	 */
	public ChatDao cacheManager = new ChatDao();

	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
		return windowInsets;
	}

	// このActivityが生成された時に呼び出される
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_set);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), SetActivity::applyWindowInsets);
		initViews();
		bindClickListeners();
		// EventBus throws if the same subscriber registers twice, so registration is skipped when
		// already present.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	public void initViews() {
		mobilePhoneLayout = (LinearLayout) this.findViewById(R.id.mobilePhoneLL);
		adLayout = (LinearLayout) this.findViewById(R.id.adLL);
		messageSettingLayout = (LinearLayout) this.findViewById(R.id.messageSettingLL);
		aboutLayout = (LinearLayout) this.findViewById(R.id.aboutLL);
		helpLayout = (LinearLayout) this.findViewById(R.id.helpLL);
		aboutNewDot = this.findViewById(R.id.aboutNewIV);

		// The dot is only made visible here; its hidden state comes from the layout and from later
		// events.
		if (APP.getInstance().hasNewVersion()) {
			aboutNewDot.setVisibility(View.VISIBLE);
		}
		passwordLayout = (LinearLayout) this.findViewById(R.id.passwordLL);
		clearHistoryLayout = (LinearLayout) this.findViewById(R.id.clearHistoryLL);
		((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.setting);
	}

	public void bindClickListeners() {
		helpLayout.setOnClickListener(this);
		adLayout.setOnClickListener(this);
		messageSettingLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		clearHistoryLayout.setOnClickListener(this);
		mobilePhoneLayout.setOnClickListener(this);
		this.findViewById(R.id.clearCacheLL).setOnClickListener(this);
		this.findViewById(R.id.backImageView).setOnClickListener(this);

		// ログアウト
		this.findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openExitDialog();
			}
		});

		// アカウント削除
		this.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Account deletion opens a web page rather than running in the app.
				Intent intent = new Intent(SetActivity.this, WebViewActivity.class);
				intent.putExtra("url", ApiUrls.getDeleteAccountUrl());
				SetActivity.this.startActivity(intent);
			}
		});

	}

	// ログアウトダイアログを表示
	public final void openExitDialog() {

		// Index 1 is the red sign-out button; cancel and dismissal do nothing.
		DialogBuilder.getInstance().show(this, null, getString(R.string.exit_app_dialog), getString(R.string.cancel),
				0, getString(R.string.sign_out), ContextCompat.getColor(this, R.color.RedColor),
				new DialogBuilder.DialogListener() {

					@Override
					public void onClick(int index) {
						if (index == 1) {
							// ログアウト
							signOut();
						}
					}
				});
	}


	/**
	 * Shows a loading indicator while APP.logout runs, and the listener hides it in both outcomes.
	 */
	public void signOut() {
		showLoading(getString(R.string.loading));

		APP.getInstance().logout(6, new ResultListener() {

			@Override
			public void onSuccess() {
				hideLoading();
				// Login data is cleared before SignOutHelper runs and before every activity is
				// finished.
				APP.getInstance().clearLoginData();

				SignOutHelper.onSignedOut(SetActivity.this);
				APP.getInstance().finishAllActivities();
			}

			@Override
			public void onError() {
				// On failure the user stays signed in and no message is shown.
				hideLoading();
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.adLL:
				startActivity(new Intent(SetActivity.this, ADSettingActivity.class));
				break;
			case R.id.messageSettingLL:
				startActivity(new Intent(SetActivity.this, NewMessageSetActivity.class));
				break;
			case R.id.aboutLL:
				startActivity(new Intent(SetActivity.this, AboutActivity.class));
				break;
			case R.id.passwordLL:
				startActivity(new Intent(SetActivity.this, ChangePasswordActivity.class));
				break;
			case R.id.backImageView:
				finish();
				break;
			case R.id.clearCacheLL:
				startActivity(new Intent(SetActivity.this, ClearCacheActivity.class));
				break;
			case R.id.clearHistoryLL:
				showClearHistoryDialog();
				break;
			// The help row opens a web view with the about-us URL.
			case R.id.helpLL: {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", ApiUrls.getAboutUsUrl());
				startActivity(intent);
			}
			break;
			case R.id.mobilePhoneLL: {
				Intent intent = new Intent(this, BindPhoneActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	private void showClearHistoryDialog() {
		DialogBuilder.getInstance().show(this, null, getString(R.string.clear_all_msg_confirm),
				getString(R.string.cancel), 0, getString(R.string.clear), ContextCompat.getColor(this, R.color.RedColor),
				new DialogBuilder.DialogListener() {

					@Override
					public void onClick(int index) {
						if (index == 1) {
							// Deletes all chats and messages, then posts PacketType(15, 0) for
							// other EventBus subscribers.
							cacheManager.clearChatsAndMsgs();
							EventBus.getDefault().post(new PacketType(15, 0));

							ToastUtils.showSuccess(SetActivity.this, R.string.delete_completed);
						}

					}
				});
	}

	/**
	 * Runs on the main thread, so the dot's visibility can be changed directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType packet) {
		// Ignores null packets and events that arrive after the activity is destroyed.
		if (packet != null && !isActivityDestroyed()) {
			if (packet.minor == 172) {

				if (APP.getInstance().hasNewVersion()) {
					if (aboutNewDot != null) {
						aboutNewDot.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (aboutNewDot != null)
						aboutNewDot.setVisibility(View.GONE);
				}
			}

		}
	}

}

/*
 * Hosts the live call view that APP keeps across activity instances, and runs the permission steps
 * that let a call start or move into a floating window. onCreate reuses APP.getInstance().callView
 * when it exists, detaching it from any old parent; otherwise it builds the view from the intent.
 * It then wires the view to callViewListener, through which the view reports back. Starting a call
 * walks the camera and then the microphone permission via requestMediaPermissions, and a denial
 * leads to a settings dialog or a hangup. Moving to a floating window first checks an overlay
 * permission chosen by device type and SDK level, while EventBus events set the call language and
 * confirm or cancel the call.
 */
package com.zendatec.sweetalk.talk;

import app.util.ScreenUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.alvivan.voiceengine.mgr.AlviVanManager;

import h5.FloatingPermissionHelperA;
import h5.FloatingPermissionHelperB;
import h5.FloatingPermissionHelperC;
import h5.FloatingPermissionHelperD;
import h5.FloatingPermissionHelperE;
import h5.PermissionTypeChecker;

import toast.ToastUtils;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.ProfileItem;
import userprofile.PacketType;

import app.popup.DialogBuilder;

public class FriendVoiceCallActivity extends Activity {

	/**
	 * A one-shot answer from the overlay permission dialog. It is true when the dialog's second
	 * button (position 1) was pressed.
	 */
	public interface PermissionCallback {
		public void onConfirm(boolean result);
	}

	/**
	 * Holds the callback from the latest showOverlayPermissionDialog call; each new call replaces
	 * it.
	 */
	private PermissionCallback permissionCallback;

	/**
	 * Set by close() and by the declining 184 event. When set, onDestroy detaches and drops the
	 * shared call view and floating window and clears APP's call state.
	 */
	private boolean closeOnDestroy = false;


	/**
	 * 确认设置界面返回后，是否需要重新检测权限
	 */
	private boolean awaitingSettingsResult = false;

	/**
	 * showProgressRunnable reads this label when it runs, so it uses the latest label queued with
	 * showProgressDelayed.
	 */
	private String pendingContent;
	private KProgressHUD progressHud;
	public Handler handler = new Handler();
	private Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			showProgress(pendingContent);
		}
	};

	@Override
	public void onBackPressed() {
		// Back is ignored on the call screen.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before the recreated-instance check, so it runs on every creation, including
		// one that finishes at once.
		AlviVanManager.Init(getApplicationContext());

		super.onCreate(savedInstanceState);
		// A recreated instance takes back the call view that APP still holds; with none left (the
		// call view lives in APP and not in saved state) it finishes.
		if (savedInstanceState != null && APP.getInstance().callView == null) {
			finish();
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
			return;
		}

		setupTransparentStatusBar();

		// register runs only when isRegistered reports false for this activity, and onDestroy unregisters.
		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
			org.greenrobot.eventbus.EventBus.getDefault().register(this);
		}

		// The first creation builds the shared view from the launch intent. Later creations reuse
		// it and must first detach it from its old parent, because a View can have only one parent
		// and setContentView would otherwise throw.
		if (APP.getInstance().callView == null) {
			APP.getInstance().callView = new LiveCallView(getApplicationContext(), callViewListener);
			APP.getInstance().callView.initFromIntent(getIntent());
		} else {
			if (APP.getInstance().callView.getParent() instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) APP.getInstance().callView.getParent();
				if (viewGroup != null) {
					viewGroup.removeView(APP.getInstance().callView);
				}
			}
		}

		setContentView(APP.getInstance().callView);

		// Rebinds the reused view's listener to this instance. Callbacks then reach the live
		// activity, and the ownership test in onDestroy matches.
		APP.getInstance().callView.setCallViewListener(callViewListener);

	}

	private void setupTransparentStatusBar() {
		// 透明状态栏，5.0以上
		int flag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		Window window = getWindow();

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, the flag set is replaced by one that also draws system bar
			// backgrounds and a translucent navigation bar, and the status bar is made
			// transparent.
			flag = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(Color.parseColor("#00000000"));
		}

		WindowManager.LayoutParams attr = getWindow().getAttributes();
		// OR-ing the flags keeps the ones the window already has.
		attr.flags |= flag;

		window.setAttributes(attr);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed progress and dismisses the HUD, so it does not outlive this
		// window.
		cancelProgress();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

		// Only an explicit close releases the shared state. A finish without this flag, as in
		// onRequestLayout, keeps callView and floatingCallWindow in APP.
		if (closeOnDestroy) {
			if (APP.getInstance().callView != null) {
				if (APP.getInstance().callView.getParent() instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) APP.getInstance().callView.getParent();
					if (viewGroup != null) {
						viewGroup.removeView(APP.getInstance().callView);
					}
				}
			}
			APP.getInstance().callView = null;
			APP.getInstance().floatingCallWindow = null;

			APP.inCall = false;
			APP.callStartTime = 0;

		}

		// The last activity in the task, when it finishes, resets call state and releases the call
		// view it still hosts, even without closeOnDestroy. A view the floating window has taken
		// over, or one a recreated instance takes back, stays.
		if (this.isTaskRoot() && isFinishing()) {
			APP.inCall = false;
			APP.callStartTime = 0;
			if (APP.getInstance().callView != null && APP.getInstance().callView.getCallViewListener() == callViewListener) { APP.getInstance().callView.release(); APP.getInstance().callView = null; }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the current-call record while this screen is not in front. onResume sets it again
		// from the call view's custId.
		APP.getInstance().setCurrentCall(0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (APP.getInstance().callView != null) {
			APP.getInstance().setCurrentCall(0, APP.getInstance().callView.custId);
		}
	}

	public void cancelProgress() {
		// Removes a queued delayed show first, so a HUD scheduled by showProgressDelayed cannot
		// appear after loading has finished. If no HUD was ever created, it stops there.
		handler.removeCallbacks(showProgressRunnable);
		if (progressHud == null)
			return;

		progressHud.dismiss();

	}

	public boolean isActivityDestroyed() {
		// isDestroyed exists from API 17 on; earlier versions fall back to isFinishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return isDestroyed();
		} else {
			return isFinishing();
		}
	}

	public void showProgressDelayed(String content) {
		pendingContent = content;
		// Waits 1000 ms before showing, so a load that finishes sooner never shows the HUD,
		// because onLoadingFinished calls cancelProgress.
		handler.postDelayed(showProgressRunnable, 1000);
	}

	public void showProgress(String content) {
		// A HUD that is already showing is kept, so a second call with another label leaves the
		// first label up. A new HUD is created only when none exists or the last one was
		// dismissed.
		if (progressHud == null || !progressHud.isShowing()) {
			progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(content)
					.setCancellable(true).setCornerRadius(8).show();
		}
	}

	private void showErrorDialog(String msg) {
		// The only button is passed in the second label slot, which the listener reports as
		// position 1. Pressing it tells the call view that the call failed.
		DialogBuilder.getInstance().show(this, null, msg, null, 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
			@Override
			public void onClick(int position) {
				if (position == 1) {
					if (APP.getInstance().callView != null) {
						APP.getInstance().callView.onCallFailed();
					}
				}
			}
		});
	}

	private void showSystemVersionTooLow() {
		ToastUtils.show(this, R.string.system_version_too_low);
	}

	/**
	 * Receives every event from the shared call view. onCreate attaches it, and onDestroy compares
	 * against it to tell whether this instance still owns the view.
	 */
	public LiveCallView.CallViewListener callViewListener = new LiveCallView.CallViewListener() {

		@Override
		public void onSpeakerToggled() {
			// Opens the language picker with code 10000, the same type that dictionaryEventBus
			// accepts for setting the call language.
			Intent intent = new Intent(FriendVoiceCallActivity.this, TranslationLanguageActivity.class);
			intent.putExtra("code", 10000);
			FriendVoiceCallActivity.this.startActivity(intent);
		}

		@Override
		public void onShowCallUi() {
			APP.getInstance().handleUserAction("" + APP.getInstance().callView.custId, "call", 3);
		}

		@Override
		public void onTranslationText(String err) {
			showErrorDialog(err);
		}

		@Override
		public void close() {
			// Marks the destroy as a full close before finishing, so that onDestroy releases the
			// shared call view.
			closeOnDestroy = true;
			FriendVoiceCallActivity.this.finish();
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}

		@Override
		public boolean onRequestLayout(int x, int y, int w, int h) {
			if (hasOverlayPermission(FriendVoiceCallActivity.this)) {

				// The view leaves this activity's layout and switches to its calling display
				// before the activity finishes. closeOnDestroy stays false, so onDestroy keeps the
				// view in APP.
				if (APP.getInstance().callView != null) {
					if (APP.getInstance().callView.getParent() instanceof ViewGroup) {
						ViewGroup viewGroup = (ViewGroup) APP.getInstance().callView.getParent();
						if (viewGroup != null) {
							viewGroup.removeView(APP.getInstance().callView);
						}
					}
				}

				APP.getInstance().callView.showCallingView();

				FriendVoiceCallActivity.this.finish();
				overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

				// APP keeps a single floating window and reuses it across moves.
				if (APP.getInstance().floatingCallWindow == null) {
					APP.getInstance().floatingCallWindow = new FloatingCallWindow(getApplicationContext());
				}
				APP.getInstance().floatingCallWindow.show(x, y, w, h);

				return true;
			} else {
				requestOverlayPermission(FriendVoiceCallActivity.this);
				return false;
			}

		}

		@Override
		public void onDragMove(int x, int y) {

		}

		@Override
		public void onWindowSize(int w, int h) {

		}

		@Override
		public void onTranslationReady() {
			requestMediaPermissions();
		}

		public void onSystemVersionTooLow() {
			showSystemVersionTooLow();
		}

		@Override
		public void onLoadingStarted() {
			showProgressDelayed(getString(R.string.loading));
		}

		@Override
		public void onLoadingFinished() {
			cancelProgress();
		}

		@Override
		public void showToast(String message) {
			ToastUtils.show(FriendVoiceCallActivity.this, message);
		}

		@Override
		public void onCallEnd() {
		}

		@Override
		public void onNoCustomer() {
			// This screen calls the customer its intent names; without one there is no call.
			close();
		}

		@Override
		public void onZoomClicked() {
			// The free-trial sharing of the live call screen; this version has none.
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The loop stops at the first denial, and an empty result counts as granted. For example,
		// a camera result of {GRANTED} leads back to requestMediaPermissions, which then asks for
		// the microphone, while {DENIED} goes to handlePermissionDenied with REQUEST_CAMERA.
		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		if (granted) {
			requestMediaPermissions();
		} else {
			handlePermissionDenied(requestCode);
		}
	}

	private void handlePermissionDenied(int requestCode) {
		if (isActivityDestroyed())
			return;

		// While the app is in the background, no dialog is shown and the call is hung up.
		if (!APP.isForeground) {
			APP.getInstance().callView.performHangup();
			return;
		}

		String content = null;
		String title = null;

		// Only the camera and microphone codes get a dialog. Any other code leaves content null,
		// and nothing happens.
		if (requestCode == ScreenUtils.REQUEST_CAMERA) {
			content = getString(R.string.access_camera_content);
			title = getString(R.string.access_camera);
		} else if (requestCode == ScreenUtils.REQUEST_RECORD_AUDIO) {
			content = getString(R.string.access_microphone_content);
			title = getString(R.string.access_microphone);
		}

		if (content != null) {
			DialogBuilder.getInstance().show(this, title, content,
					getString(R.string.cancel), 0,
					getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
						@Override
						public void onClick(int position) {
							if (position == 1) {
								// This flag tells onActivityResult that returning from settings
								// must recheck the permissions. Both dialogs use REQUEST_CAMERA as
								// the result code, whichever permission was denied.
								awaitingSettingsResult = true;
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								FriendVoiceCallActivity.this.startActivityForResult(intent, ScreenUtils.REQUEST_CAMERA);
							} else {
								// Cancel hangs up the call.
								APP.getInstance().callView.performHangup();
							}
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ScreenUtils.REQUEST_CAMERA) {
			// Only a return from the settings screen opened in handlePermissionDenied rechecks.
			// The flag is cleared first, so one return triggers one recheck.
			if (awaitingSettingsResult) {
				awaitingSettingsResult = false;
				requestMediaPermissions();
			}
		}
	}

	/**
	 * Asks for one permission at a time, camera before microphone, and starts the call only when
	 * both are held. Below Android M both checks are skipped and the call starts at once. Each
	 * grant comes back through onRequestPermissionsResult, which calls this method again.
	 */
	private void requestMediaPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					ScreenUtils.REQUEST_CAMERA);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
					ScreenUtils.REQUEST_RECORD_AUDIO);
		} else {
			APP.getInstance().callView.startCall(APP.getInstance().callView.trialSeconds, APP.getInstance().callView.isFree);
		}
	}


	/**
	 * Below Android M, the first matching device type picks its check. Each type letter ends at
	 * the FloatingPermissionHelper of the same letter, through private wrappers whose own letters
	 * differ. On M and later, or when no type matches, canDrawOverlays decides.
	 */
	private boolean hasOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (PermissionTypeChecker.isTypeC()) {
				return hasPermissionD(context);
			} else if (PermissionTypeChecker.isTypeA()) {
				return hasPermissionB(context);
			} else if (PermissionTypeChecker.isTypeB()) {
				return hasPermissionC(context);
			} else if (PermissionTypeChecker.isTypeE()) {
				return hasPermissionA(context);
			} else if (PermissionTypeChecker.isTypeD()) {
				return hasPermissionE(context);
			}
		}
		return canDrawOverlays(context);
	}


	/**
	 * Uses the same type-to-helper pairing as hasOverlayPermission. Below M with no matching type,
	 * nothing is requested; on M and later, the request goes to requestOverlayPermissionByVersion.
	 */
	private void requestOverlayPermission(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (PermissionTypeChecker.isTypeC()) {
				requestPermissionD(context);
			} else if (PermissionTypeChecker.isTypeA()) {
				requestPermissionB(context);
			} else if (PermissionTypeChecker.isTypeB()) {
				requestPermissionC(context);
			} else if (PermissionTypeChecker.isTypeE()) {
				requestPermissionA(context);
			} else if (PermissionTypeChecker.isTypeD()) {
				requestPermissionE(context);
			}
		} else {
			requestOverlayPermissionByVersion(context);
		}
	}

	private void requestOverlayPermissionByVersion(final Context context) {
		// Type A keeps its own helper even on M and later. Other devices get the explanation
		// dialog and then the system overlay settings screen.
		if (PermissionTypeChecker.isTypeA()) {
			requestPermissionB(context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			showOverlayPermissionDialog(new PermissionCallback() {

				@Override
				public void onConfirm(boolean result) {
					if (result) {
						openOverlaySettings();
					}
				}
			});
		}
	}

	/**
	 * 申请悬浮窗权限
	 */
	public void openOverlaySettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		} else {
			// Below M, the action constant is looked up by reflection. If the field is missing,
			// the exceptions are swallowed and no screen opens.
			try {
				Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
				Intent intent = new Intent(field.get(null).toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);
				startActivity(intent);
			} catch (NoSuchFieldException e1) {
			} catch (IllegalAccessException e) {
			}
		}
	}

	private void showOverlayPermissionDialog(final PermissionCallback result) {
		// The dialog listener reads this field at click time, so the answer goes to the callback
		// from the latest call.
		this.permissionCallback = result;

		String title = this.getString(R.string.floating_window_permissions_title);

		String content = this.getString(R.string.floating_window_permissions_content);
		String Bottom = this.getString(R.string.open);

		DialogBuilder.getInstance()
				.show(this, title, content, null, 0, Bottom, 0, new DialogBuilder.DialogListener() {
					@Override
					public void onClick(int position) {
						if (position == 1) {
							permissionCallback.onConfirm(true);
						} else {
							permissionCallback.onConfirm(false);
						}
					}
				});

	}

	private boolean canDrawOverlays(Context context) {
		// Type A uses helper A on any SDK level. Other devices ask Settings.canDrawOverlays on M
		// and later, and earlier versions report true.
		if (PermissionTypeChecker.isTypeA()) {
			return hasPermissionB(context);
		} else {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
		}
	}

	/**
	 * Each request wrapper shows the explanation dialog first and calls its helper's
	 * requestPermission only when the user confirms.
	 */
	private void requestPermissionE(final Context context) {
		showOverlayPermissionDialog(new PermissionCallback() {
			@Override
			public void onConfirm(boolean result) {
				if (result) {
					FloatingPermissionHelperD.requestPermission(context);
				}
			}
		});
	}

	private boolean hasPermissionE(Context context) {
		return FloatingPermissionHelperD.hasPermission(context);
	}

	private boolean hasPermissionA(Context context) {
		return FloatingPermissionHelperE.hasPermission(context);
	}

	private void requestPermissionA(final Context context) {
		showOverlayPermissionDialog(new PermissionCallback() {
			@Override
			public void onConfirm(boolean result) {
				if (result) {
					FloatingPermissionHelperE.requestPermission(context);
				}
			}
		});
	}

	private boolean hasPermissionB(Context context) {
		return FloatingPermissionHelperA.hasPermission(context);
	}

	private void requestPermissionB(final Context context) {
		showOverlayPermissionDialog(new PermissionCallback() {
			@Override
			public void onConfirm(boolean result) {
				if (result) {
					FloatingPermissionHelperA.requestPermission(context);
				}
			}
		});
	}

	private boolean hasPermissionC(Context context) {
		return FloatingPermissionHelperB.hasPermission(context);
	}

	private void requestPermissionC(final Context context) {
		showOverlayPermissionDialog(new PermissionCallback() {
			@Override
			public void onConfirm(boolean result) {
				if (result) {
					FloatingPermissionHelperB.requestPermission(context);
				}
			}
		});
	}

	private boolean hasPermissionD(Context context) {
		return FloatingPermissionHelperC.hasPermission(context);
	}

	private void requestPermissionD(final Context context) {
		showOverlayPermissionDialog(new PermissionCallback() {
			@Override
			public void onConfirm(boolean result) {
				if (result) {
					FloatingPermissionHelperC.requestPermission(context);
				}
			}
		});
	}

	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void dictionaryEventBus(ProfileItem dictionaryEvent) {
		// Applies a language name from a ProfileItem of type 10000, the code onSpeakerToggled
		// sends to the language picker. An empty name or a missing call view is ignored.
		if (dictionaryEvent == null)
			return;

		if (dictionaryEvent.type == 10000) {
			String lang = dictionaryEvent.name;
			if (TextUtils.isEmpty(lang))
				return;
			if (APP.getInstance().callView != null) {
				APP.getInstance().callView.setLang(lang);
			}
		}
	}

	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void intEventBus(PacketType intEvent) {
		if (intEvent == null)
			return;

		// Event 183 shows the call confirmation and waits when APP still needs one; otherwise it
		// goes straight to permissions. Event 184 carries the answer: major 1 clears the need for
		// confirmation and proceeds, and any other major closes the screen with a full release.
		// Other minor values are ignored.
		if (intEvent.minor == 183) {
			if (APP.needCallConfirm) {
				APP.getInstance().showCallConfirm(this, "call");
				return;
			}

			requestMediaPermissions();
		} else if (intEvent.minor == 184) {
			if (intEvent.major == 1) {
				APP.needCallConfirm = false;
				requestMediaPermissions();
			} else {
				closeOnDestroy = true;

				finish();

				overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
			}
		}
	}
}

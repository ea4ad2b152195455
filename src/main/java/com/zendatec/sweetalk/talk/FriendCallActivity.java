/*
 * Hosts one shared call view kept on the APP singleton, so it outlives any single
 * FriendCallActivity and can move into a floating window. onCreate detaches that view from its old
 * parent, sets it as the content and points it at callViewListener, and the view then drives this
 * screen through that listener. Showing the call UI runs loadCallInfo, which uses a cached VIP
 * expiry or asks the server, and then requestCallPermissions asks for camera and then microphone
 * before starting the call. EventBus subscribers take in results from the friend picker, the
 * language picker and the share screen. The finishing flag decides whether onDestroy clears the
 * shared view and window.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import app.api.ShareCallTranslationVipRequest;
import app.chat.CallTranslationVipRequest;
import androidx.core.content.ContextCompat;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.callback.RequestCallback;
import app.permission.AccessibilityPermission;
import app.permission.AutoStartPermission;
import app.permission.BatteryOptimizationPermission;
import app.permission.LockScreenPermission;
import app.permission.NotificationPermission;
import app.permission.NotificationSettings;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;
import userprofile.UserListPage;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FriendCallActivity extends BaseActivity {

    /**
     * Receives whether the user confirmed the floating-window explanation dialog shown by
     * requestFloatingWindowPermission.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Set from the server's freeTitle field by loadCallInfo and pollCallStatus, and passed on to
     * resumeCall.
     */
    public String roomId;
    /**
     * Set from the server's trialTime field. A value above zero lets a non-VIP user go straight to
     * the permission step in loadCallInfo, and startCall receives it.
     */
    public int callState = 0;
    /**
     * Set from the server's isFree field. shareEventBus polls for new status only when this is
     * above zero.
     */
    public int callMode = 0;
    /**
     * Holds only the callback from the latest requestFloatingWindowPermission call. An earlier
     * dialog that is still open will report to the newer callback.
     */
    public PermissionCallback permissionCallback;
    /**
     * Registered in onCreate. Its result goes to onPermissionSettingsResult, which re-checks call
     * permissions after the user returns from app settings.
     */
    public ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Set only on the paths that end the call for good (close and closeCallView). onDestroy then
     * clears the shared call view and floating window. A plain finish, such as switching to the
     * floating window, leaves them alive.
     */
    public boolean finishing = false;

    /**
     * Set by the permission-denied dialog before it opens app settings, so that only that trip
     * back from settings retries the permission chain.
     */
    public boolean pendingPermissionRetry = false;

    /**
     * Single listener the shared LiveCallView calls into. onCreate attaches it again each time, so
     * the view always reports to the activity that currently hosts it.
     */
    public LiveCallView.CallViewListener callViewListener = new LiveCallView.CallViewListener() {
        @Override
        public void onLoadingFinished() {
            hideLoading();
        }

        @Override
        public void onLoadingStarted() {
            showLoading(getString(R.string.loading));
        }

        @Override
        public void onTranslationReady() {
            // Once translation is ready, the permission chain runs. It ends in startCall when both
            // camera and microphone are granted.
            requestCallPermissions();
        }

        @Override
        public void showToast(String message) {
            showInfoMessage(message);
        }

        @Override
        public void close() {
            // Set before finish so that onDestroy tears down the shared view instead of keeping it
            // for a floating window.
            finishing = true;
            finish();
            // From API 34 the transition is set once in onCreate through
            // overrideActivityTransition, so the older call is needed only below that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }

        @Override
        public void onCallEnd() {
            // Turning translation back on after a call also shows the loading indicator, and it
            // stays up until hideLoading runs, for example through onLoadingFinished.
            enableTranslationView();
        }

        @Override
        public void onWindowSize(int width, int height) {

        }

        @Override
        public void onDragMove(int typeId, int winId) {
        }

        @Override
        public boolean onRequestLayout(int lp, int sw, int sh, int w) {
            // Moves the call into a floating window. With permission, the view is detached from
            // this activity, the activity finishes without setting finishing so the shared view
            // survives, and the window is shown with the given layout values. Returns true.
            // Without permission, it starts the permission request and returns false.
            if (hasOverlayPermission(FriendCallActivity.this)) {
                if (APP.getInstance().callView != null) {
                    // The view must be detached from this activity's layout before the floating
                    // window can attach it, because Android allows a view only one parent.
                    ViewParent parent = APP.getInstance().callView.getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup v = (ViewGroup) parent;
                        if (v != null) {
                            v.removeView(APP.getInstance().callView);
                        }
                    }
                }
                APP.getInstance().callView.showCallingView();
                finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }

                if (APP.getInstance().floatingCallWindow == null) {
                    // Created lazily with the application context, because the window must outlive
                    // this activity. Later calls reuse the instance kept on APP until onDestroy
                    // clears it after a final close.
                    APP.getInstance().floatingCallWindow = new FloatingCallWindow(FriendCallActivity.this.getApplicationContext());
                }
                APP.getInstance().floatingCallWindow.show(lp, sw, sh, w);
                return true;
            } else {
                requestOverlayPermission(FriendCallActivity.this);
            }
            return false;
        }

        @Override
        public void onShowCallUi() {
            loadCallInfo();
        }

        @Override
        public void onNoCustomer() {
            // Opens the friend picker for a single pick. The 201 event code is the same value
            // userListEventBus checks in UserListPage.total.
            Intent i = new Intent(FriendCallActivity.this, SelectFriendActivity.class);
            i.putExtra("select_max_count", 1);
            i.putExtra("event_code", 201);
            startActivity(i);
        }

        @Override
        public void onZoomClicked() {
            // Builds a share payload carrying this user's share URL. It is wrapped in a Bundle
            // under "data", and the Intent also uses the key "data".
            ShareDataEntity shareData = new ShareDataEntity();
            shareData.title = getString(R.string.share_app_title);
            shareData.description = getString(R.string.share_app_introduction);
            shareData.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
            Intent i = new Intent();
            i.setClass(FriendCallActivity.this, ShareVIPActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("data", shareData);
            i.putExtra("data", b);
            startActivity(i);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out,
                        R.anim.fade_in);
            }
        }

        @Override
        public void onSpeakerToggled() {
            // The code 10000 matches the ProfileItem type that dictionaryEventBus handles to apply
            // the picked language.
            Intent i = new Intent(FriendCallActivity.this, TranslationLanguageActivity.class);
            i.putExtra("code", 10000);
            startActivity(i);
        }

        @Override
        public void onTranslationText(String text) {
            showCallMessage(text);
        }
    };


    // Queries the shared VIP state, retrying until the attempts run out.
    private void pollCallStatus(final int remainingAttempts) {
        // Ends the loop. Loading is hidden here because shareEventBus showed it before the first
        // attempt.
        if (remainingAttempts <= 0) {
            hideLoading();
            return;
        }
        ShareCallTranslationVipRequest request = new ShareCallTranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object callbackTarget, ApiResponse response, boolean isFinish, String path) {
                        // The result is dropped when the callback target is not a live
                        // FriendCallActivity. This keeps a late reply from touching a destroyed
                        // screen.
                        if (!(callbackTarget instanceof FriendCallActivity)) {
                            return;
                        }
                        FriendCallActivity activity = (FriendCallActivity) callbackTarget;
                        if (activity.isActivityDestroyed()) {
                            return;
                        }
                        ShareCallTranslationVipRequest resp = (ShareCallTranslationVipRequest) response;
                        // Code 2000 carries fresh call state. It is copied into the fields and
                        // given to the shared view through resumeCall, and polling stops.
                        if (resp != null && resp.code == 2000) {
                            hideLoading();
                            FriendCallActivity.this.callState = resp.trialTime;
                            FriendCallActivity.this.roomId = resp.freeTitle;
                            FriendCallActivity.this.callMode = resp.isFree;
                            if (APP.getInstance().callView != null) {
                                APP.getInstance().callView.resumeCall(callState, callMode, roomId);
                            }
                            return;
                        }
                        // Codes 2007 and 2001 end polling without changing state. Any other code,
                        // or a null response, uses up one attempt. For example, starting at 3, two
                        // unexpected replies lead to a third request, and a third unexpected reply
                        // reaches 0 and just hides loading.
                        if (resp != null && (resp.code == 2007 || resp.code == 2001)) {
                            hideLoading();
                            return;
                        }
                        activity.pollCallStatus(remainingAttempts - 1);
                    }

                    @Override
                    public void onProgress(Object callbackTarget, long offset, long total, String path) {
                    }

                    @Override
                    public void onFailure(Object callbackTarget, boolean isFinish, String errorMessage, String url) {
                        if (!(callbackTarget instanceof FriendCallActivity)) {
                            return;
                        }
                        FriendCallActivity activity = (FriendCallActivity) callbackTarget;
                        if (activity.isActivityDestroyed()) {
                            return;
                        }
                        // A transport failure uses up one attempt, the same as an unexpected code.
                        activity.pollCallStatus(remainingAttempts - 1);
                    }
                });
    }

    /**
     * Each request method below first shows the floating-window explanation dialog and opens the
     * matching settings through apply only when the user confirms. Cancel does nothing.
     */
    public final void requestAutoStartPermission(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    AutoStartPermission.apply(context);
                }
            }
        });
    }

    public final boolean hasAutoStartPermission(Context context) {
        return AutoStartPermission.check(context);
    }

    /**
     * The flag is cleared before retrying, so each trip to settings causes at most one re-run of
     * the chain, whatever the result code.
     */
    public final void onPermissionSettingsResult(ActivityResult result) {
        if (pendingPermissionRetry) {
            pendingPermissionRetry = false;
            requestCallPermissions();
        }
    }

    public final boolean hasNotificationPermission(Context context) {
        return NotificationPermission.check(context);
    }

    /**
     * The overlay request path also uses this when NotificationSettings reports notifications as
     * enabled.
     */
    public final void requestNotificationPermission(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    NotificationPermission.apply(context);
                }
            }
        });
    }

    public final boolean hasBatteryOptimizationExemption(Context context) {
        return BatteryOptimizationPermission.check(context);
    }

    public final void requestBatteryOptimizationExemption(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    BatteryOptimizationPermission.apply(context);
                }
            }
        });
    }

    public final void requestLockScreenPermission(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    LockScreenPermission.apply(context);
                }
            }
        });
    }

    public final boolean hasLockScreenPermission(Context context) {
        return LockScreenPermission.check(context);
    }

    public final boolean hasAccessibilityPermission(Context context) {
        return AccessibilityPermission.check(context);
    }

    public final void requestAccessibilityPermission(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    AccessibilityPermission.apply(context);
                }
            }
        });
    }


    /**
     * Asks for one missing permission per call, camera first and then microphone. Each system
     * grant comes back through onRequestPermissionsResult, which calls this method again. With
     * both missing, this takes three runs: camera request, microphone request, then startCall.
     */
    public final void requestCallPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only until the user confirms it once. After that the
            // flag is set, and later runs go straight to the system prompt. Any click code other
            // than 1 hangs up the call.
            if (!APP.setCurrentActivity.isCameraPermissionExplained()) {
                String content1 = getString(R.string.apply_camera_permission_content);
                String title1 = getString(R.string.apply_camera_permission);
                DialogBuilder.getInstance().show(this, title1, content1, getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int code) {
                                if (code == 1) {
                                    APP.setCurrentActivity.setCameraPermissionExplained(true);
                                    ActivityCompat.requestPermissions(FriendCallActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
                                } else {
                                    APP.getInstance().callView.performHangup();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!APP.setCurrentActivity.isMicrophonePermissionExplained()) {
                String content2 = getString(R.string.apply_microphone_permission_content);
                String title2 = getString(R.string.apply_microphone_permission);
                DialogBuilder.getInstance().show(this, title2, content2, getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int code) {
                                if (code == 1) {
                                    APP.setCurrentActivity.setMicrophonePermissionExplained(true);
                                    ActivityCompat.requestPermissions(FriendCallActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.REQUEST_CODE_MICROPHONE);
                                } else {
                                    APP.getInstance().callView.performHangup();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.REQUEST_CODE_MICROPHONE);
            }
        } else {
            // Reached only when both permissions are already granted, using callState and callMode
            // from the latest server reply.
            APP.getInstance().callView.startCall(callState, callMode);
        }
    }

    /**
     * A cached VIP expiry at or after now skips the server round trip. Failures and unexpected
     * codes retry until three attempts are used; 2000, 2007, 2001 or a destroyed activity also
     * end the loop.
     */
    private void loadCallInfo() {
        loadCallInfo(3);
    }

    /**
     * Zero or fewer attempts return quietly. Unlike pollCallStatus, this method does not hide a
     * loading indicator.
     */
    private void loadCallInfo(final int remainingAttempts) {
        if (remainingAttempts <= 0) {
            return;
        }
        // The cached expiry is in seconds. A stored 0 or -1 (non-VIP) is always below the current
        // time, so only a VIP cache skips the request.
        if (APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            requestCallPermissions();
            return;
        }
        CallTranslationVipRequest request = new CallTranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object callbackTarget, ApiResponse response, boolean isFinish, String path) {
                        // This callback checks the enclosing activity itself rather than the
                        // callback target.
                        if (FriendCallActivity.this.isActivityDestroyed()) {
                            return;
                        }
                        CallTranslationVipRequest resp = (CallTranslationVipRequest) response;
                        if (resp == null || resp.code != 2000) {
                            if (resp != null && (resp.code == 2007 || resp.code == 2001)) {
                                return;
                            }
                            loadCallInfo(remainingAttempts - 1);
                            return;
                        }
                        // Negative isVip values become -1. For example, -5 becomes -1, 0 stays 0,
                        // and 1 stays 1.
                        int isVip = resp.isVip >= 0 ? resp.isVip : -1;
                        callState = resp.trialTime;
                        callMode = resp.isFree;
                        roomId = resp.freeTitle;
                        if (isVip > 0) {
                            // A VIP result is cached for 600 seconds. For example, at now = 1000
                            // both expiries become 1600, and calls to loadCallInfo until then go
                            // straight to requestCallPermissions.
                            APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                            APP.getCurrentActivity.setTranslationVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                        } else {
                            // For a non-VIP user, 0 or -1 is stored as the expiry, which forces a
                            // server check next time.
                            APP.getCurrentActivity.setVipExpireTime(isVip);
                            APP.getCurrentActivity.setTranslationVipExpireTime(isVip);
                        }
                        // A non-VIP user still goes on to permissions while callState is above
                        // zero. Otherwise the view shows a trial prompt built from isVip and
                        // callMode.
                        if (isVip <= 0) {
                            if (callState > 0) {
                                requestCallPermissions();
                            } else {
                                if (APP.getInstance().callView != null) {
                                    APP.getInstance().callView.showTrialPrompt(isVip, callMode);
                                }
                            }
                        } else {
                            requestCallPermissions();
                        }
                    }

                    @Override
                    public void onProgress(Object callbackTarget, long offset, long total, String path) {
                    }

                    @Override
                    public void onFailure(Object callbackTarget, boolean isFinish, String errorMessage, String url) {
                        if (FriendCallActivity.this.isActivityDestroyed()) {
                            return;
                        }
                        loadCallInfo(remainingAttempts - 1);
                    }
                });
    }


    public final void requestOverlayPermission(Context context) {
        requestNotificationOrOverlay(context);
    }

    public final boolean hasOverlayPermission(Context context) {
        return checkOverlayPermission(context);
    }

    /**
     * Matches the branch in checkOverlayPermission. When NotificationSettings reports
     * notifications as enabled, notification permission stands in for overlay permission.
     * Otherwise the system overlay settings are opened after the user confirms.
     */
    public final void requestNotificationOrOverlay(final Context context) {
        boolean isNotificationEnabled = NotificationSettings.isNotificationEnabled();
        if (isNotificationEnabled) {
            requestNotificationPermission(context);
        } else {
            requestFloatingWindowPermission(new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        openOverlaySettings();
                    }
                }
            });
        }
    }

    /**
     * Returns the notification check in the first case and Settings.canDrawOverlays in the other,
     * so the request and check paths stay paired.
     */
    public final boolean checkOverlayPermission(Context context) {
        boolean isChatForbidden = NotificationSettings.isNotificationEnabled();
        if (isChatForbidden) {
            return hasNotificationPermission(context);
        }
        final boolean granted = Settings.canDrawOverlays(this);
        return granted;
    }

    public void openOverlaySettings() {
        // The "package:" URI points the overlay settings page at this app. NEW_TASK is added
        // because the intent may be started from a context that is not an activity task.
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

        /**
         * Does the same as the 145 event in intEventBus: zooms the call into its floating form,
         * but only when overlay permission is present.
         */
        public void resumeCallView() {
        if (hasOverlayPermission(this)) {
            if (APP.getInstance().callView != null) {
                APP.getInstance().callView.clickZoom();
            }
        }
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    
    public boolean isStatusBarHidden() {
        return false;
    }

    @Override
    public boolean isActivityDestroyed() {
        // Backed by the platform's isDestroyed, which the network callbacks use to drop late
        // replies.
        return isDestroyed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 34 the open and close animations are set here once. Older levels call
        // overridePendingTransition after each finish or start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        FriendCallActivity activity = this;
        // Registered during onCreate, because an ActivityResultLauncher must be registered before
        // the activity reaches STARTED.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> activity.onPermissionSettingsResult(result));
        // The check avoids EventBus throwing on a second register for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The first activity creates the shared view from its own intent. Later instances reuse
        // the existing view and keep its state.
        if (APP.getInstance().callView == null) {
            APP.getInstance().callView = new LiveCallView(getApplicationContext(), callViewListener);
            APP.getInstance().callView.initFromIntent(getIntent());
        } else {
            // A reused view may still be attached, either to an earlier activity's layout or
            // directly to the WindowManager as a floating window. It must be detached before
            // setContentView, or adding it would fail because it already has a parent.
            if (APP.getInstance().callView.getParent() != null) {
                if (APP.getInstance().callView.getParent() instanceof ViewGroup) {
                    ViewGroup v = (ViewGroup) APP.getInstance().callView.getParent();
                    if (v != null) {
                        v.removeView(APP.getInstance().callView);
                    }
                } else {
                    final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        try {
                            // removeView is tried first and removeViewImmediate only if a parent
                            // remains. Both ignore IllegalArgumentException, which the
                            // WindowManager throws when the view is not attached to it.
                            wm.removeView(APP.getInstance().callView);
                        } catch (IllegalArgumentException e) {
                        }
                        if (APP.getInstance().callView.getParent() != null) {
                            try {
                                wm.removeViewImmediate(APP.getInstance().callView);
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                }
            }
        }
        ViewGroup.LayoutParams svp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(APP.getInstance().callView, svp);
        // Rebinds the listener so that a reused view reports to this instance, not to one that has
        // finished.
        APP.getInstance().callView.setCallViewListener(callViewListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the current call on pause. onResume sets it again with the view's custId.
        APP.getInstance().setCurrentCall(0L, 0L);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (APP.getInstance().callView != null) {
            APP.getInstance().setCurrentCall(0L, APP.getInstance().callView.custId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem profileItem) {
        if (profileItem == null)
            return;
        switch (profileItem.type) {
            case 10000:
                String userName = profileItem.name;
                if (!TextUtils.isEmpty(userName)) {
                    if (APP.getInstance().callView != null) {
                        APP.getInstance().callView.setLang(userName);
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion protocolVersion) {
        if (protocolVersion == null)
            return;
        // A share result triggers status polling only when callMode is above zero, with up to
        // three attempts and a loading indicator that pollCallStatus hides.
        if (callMode > 0) {
            showLoading(getString(R.string.loading));
            pollCallStatus(3);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userListEventBus(UserListPage userListPage) {
        if (userListPage == null) {
            return;
        }
        // 201 matches the event_code sent by onNoCustomer. A null user list closes the call, and
        // otherwise the first user becomes the call's customer.
        if (userListPage.total == 201) {
            if (userListPage.users == null) {
                closeCallView();
                return;
            }
            if (APP.getInstance().callView != null) {
                APP.getInstance().callView.setCustomer(userListPage.users.get(0).custId,
                        (userListPage.users.get(0)).custName);
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType type) {
        if (type == null)
            return;
        // Minor 205 refreshes the view's UI. Minor 145 zooms the call into its floating form, but
        // only when overlay permission is present.
        switch (type.minor) {
            case 205:
                if (APP.getInstance().callView != null) {
                    APP.getInstance().callView.refreshUi();
                }
                break;
            case 145:
                if (hasOverlayPermission(this)) {
                    if (APP.getInstance().callView != null) {
                        APP.getInstance().callView.clickZoom();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void enableTranslationView() {
        showLoading(getString(R.string.loading));
        if (APP.getInstance().callView != null) {
            APP.getInstance().callView.setTranslationViewEnable(true);
            APP.getInstance().callView.getTranslationConfig();
        }
    }

    /**
     * Stores the callback in permissionCallback and reports true for click code 1 and false for
     * any other code.
     */
    public final void requestFloatingWindowPermission(final PermissionCallback callback) {
        permissionCallback = callback;
        DialogBuilder.getInstance().show(this,
                getString(R.string.floating_window_permissions_title),
                getString(R.string.floating_window_permissions_content),
                getString(R.string.cancel), 0,
                getString(R.string.open), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int code) {
                        if (code == 1) {
                            permissionCallback.onResult(true);
                        } else {
                            permissionCallback.onResult(false);
                        }
                    }
                });
    }

    public final void showCallMessage(String message) {
        // The call view's failure handling runs only when the OK button (code 1) is clicked.
        DialogBuilder.getInstance().show(this, null, message, null, 0,
                getString(R.string.ok), 0,
                new DialogBuilder.DialogListener() {

                    @Override
                    public void onClick(int code) {
                        if (code == 1) {
                            if (APP.getInstance().callView != null) {
                                APP.getInstance().callView.onCallFailed();
                            }
                        }
                    }
                });
    }

    public final void showInfoMessage(String message) {
        DialogBuilder.getInstance().show(this, null, message, null, 0,
                getString(R.string.ok), 0,
                new DialogBuilder.DialogListener() {

                    @Override
                    public void onClick(int code) {
                    }
                });
    }

    /**
     * Only the camera and microphone request codes have text. Any other code returns without a
     * dialog, and the call is neither retried nor hung up.
     */
    private void showPermissionDeniedDialog(int requestCode) {
        if (isActivityDestroyed()) {
            return;
        }
        String message = null;
        String title = null;
        if (requestCode == ScreenUtils.REQUEST_CODE_CAMERA) {
            message = getString(R.string.apply_camera_permission_content);
            title = getString(R.string.apply_camera_permission);
        } else if (requestCode == ScreenUtils.REQUEST_CODE_MICROPHONE) {
            message = getString(R.string.apply_microphone_permission_content);
            title = getString(R.string.apply_microphone_permission);
        }
        if (message == null) {
            return;
        }
        DialogBuilder.getInstance().show(this, title, message, getString(R.string.cancel), 0,
                getString(R.string.setting), 0, new DialogBuilder.DialogListener() {

                    @Override
                    public void onClick(int code) {
                        if (code == 1) {
                            // Retry the permission check once the user returns from the app settings
                            pendingPermissionRetry = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // The launcher's result arrives in onPermissionSettingsResult, which
                            // sees pendingPermissionRetry and runs requestCallPermissions again.
                            settingsLauncher.launch(intent);
                        } else {
                            // Cancel hangs up, as refusing the first explanation dialog does.
                            APP.getInstance().callView.performHangup();
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty result arrays, which Android can deliver when a request is interrupted, count as a
        // denial.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionDeniedDialog(requestCode);
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog(requestCode);
                return;
            }
        }
        // All permissions were granted, so the chain runs again to ask for the next missing
        // permission or to start the call.
        requestCallPermissions();
    }

    /**
     * Releases the shared view and sets finishing so onDestroy clears the shared state. This
     * activity finishes itself only when the view's listener is not its own callViewListener, or
     * when no view exists.
     */
    private void closeCallView() {
        finishing = true;
        if (APP.getInstance().callView != null) {
            APP.getInstance().callView.release();
            if (APP.getInstance().callView.getCallViewListener() != callViewListener) {
                finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out,
                            R.anim.fade_in);
                }
            }
        } else {
            finish();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out,
                        R.anim.fade_in);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        EventBus.getDefault().unregister(this);
        // Without finishing set, for example after onRequestLayout moves the call into the
        // floating window, the shared view and window stay on APP for the next activity or the
        // floating window to reuse.
        if (finishing) {
            if (APP.getInstance().callView != null) {
                ViewParent parent = APP.getInstance().callView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup v = (ViewGroup) parent;
                    if (v != null) {
                        v.removeView(APP.getInstance().callView);
                    }
                }
            }
            APP.getInstance().callView = null;
            APP.getInstance().floatingCallWindow = null;
            APP.inCallScreen = false;
            APP.callStartTime = 0L;
        }
    }
}

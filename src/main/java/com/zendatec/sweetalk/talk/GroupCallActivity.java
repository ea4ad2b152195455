/*
 * Runs a group call whose view is kept on the APP singleton, so the same GroupCallView can move
 * between this activity's content and a floating window without being rebuilt. The view reports
 * user actions through callListener. The activity answers them with dialogs, other screens,
 * permission requests and server queries. A call starts in checkTimeAndStartCall, which either
 * trusts a stored expiry time or asks the server through fetchConferenceConfig, and then goes
 * through startCallWithPermissions, which obtains camera and then microphone permission before
 * handing sessionType and roomStatus to the view. EventBus brings the chosen language, selected
 * members and share events back into the view, and onDestroy releases the shared view only after
 * close() has set needsRelease.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import androidx.core.content.ContextCompat;

import app.api.ShareMeetingTranslationVipRequest;
import app.callback.RequestCallback;
import app.chat.MeetingTranslationVipRequest;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.permission.AutoStartPermission;
import app.permission.NotificationPermission;
import app.permission.BatteryOptimizationPermission;
import app.permission.LockScreenPermission;
import app.permission.AccessibilityPermission;
import app.permission.NotificationSettings;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;

import java.text.MessageFormat;
import java.util.ArrayList;

import userprofile.ProfileItem;
import userprofile.ProtocolVersion;
import userprofile.UserListPage;

import org.greenrobot.eventbus.ThreadMode;

public class GroupCallActivity extends BaseActivity {
    /**
     * Registered in onCreate, because androidx rejects registration once the activity has started;
     * its result resumes the permission flow through onSettingsResult.
     */
    public ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Holds the callback of the latest requestFloatingWindowPermission call. The dialog listener
     * reads this field when it is clicked, so a later call replaces the callback that an earlier
     * open dialog will use.
     */
    public PermissionCallback permissionCallback;
    /**
     * Set from the isFree field of both server replies and passed to applyCallState; a value above
     * 0 lets a share event trigger queryConferenceStatus.
     */
    public int roomStatus = 0;
    /**
     * Set from freeTitle in both replies and read only when showing the aborted state.
     */
    public String sessionId;
    /**
     * Set from trialTime; when the config reply gives no call time, a value above 0 still lets the
     * call start.
     */
    public int sessionType = 0;
    /**
     * Only close() sets this. onDestroy then drops the shared view and resets the APP call flags,
     * while finishing for the floating window leaves it false so the view survives.
     */
    public boolean needsRelease = false;
    /**
     * True while the app details screen opened by onPermissionDenied is showing, so only that
     * return re-runs the permission check.
     */
    public boolean waitingForSettings = false;
    /**
     * Counts failed config requests, shared by both failure paths in fetchConferenceConfig; reset
     * to 0 before each new fetch.
     */
    private int configFailures = 0;
    /**
     * Handles every event the call view raises. onCreate hands it to the view on every creation,
     * so events reach the activity that is currently showing.
     */
    public GroupCallView.CallViewListener callListener = new GroupCallView.CallViewListener() {

        @Override
        public void close() {
            // Set before finish so that onDestroy releases the shared view instead of keeping it
            // for a floating window.
            needsRelease = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            finish();
            // On API 34 and up onCreate sets the transitions once with overrideActivityTransition,
            // so the per-call override is used only on older versions.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }

        @Override
        public void onTranslationStop() {
            // Asks for confirmation before leaving; the view is told to time out the call only for
            // code 1, and only while the activity is still alive.
            DialogBuilder.getInstance().show(GroupCallActivity.this, null, getString(R.string.you_want_leave_conference), getString(R.string.cancel), 0, getString(R.string.exit_conference), ContextCompat.getColor(GroupCallActivity.this, R.color.RedColor), new DialogBuilder.DialogListener() {
                @Override
                public void onClick(int code) {
                    if (code == 1) {
                        if (isActivityDestroyed()) {
                            return;
                        }
                        if (APP.getInstance().groupCallView != null) {
                            APP.getInstance().groupCallView.onCallTimeout();
                        }
                    }
                }
            });
        }

        // Volume and drag events need no action here.
        @Override
        public void onVolumeChanged(int videoWidth, int videoHeight) {
        }

        @Override
        public void onDragged(int dx, int dy) {
        }

        @Override
        public void onFreeTrialClick() {
            // The share data is put in a Bundle under "data", and that Bundle goes into the intent
            // under the same key, so a reader has to fetch the Bundle first and then the
            // parcelable inside it.
            ShareDataEntity shareDataEntity = new ShareDataEntity();
            shareDataEntity.title = getString(R.string.share_app_title);
            shareDataEntity.description = getString(R.string.share_app_introduction);
            shareDataEntity.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
            Intent shareIntent = new Intent();
            shareIntent.setClass(GroupCallActivity.this, ShareVIPActivity.class);
            Bundle shareBundle = new Bundle();
            shareBundle.putParcelable("data", shareDataEntity);
            shareIntent.putExtra("data", shareBundle);
            startActivity(shareIntent);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }

        @Override
        public void onCallStatus(String msg) {
            GroupCallActivity.this.showInfoDialog(msg);
        }

        @Override
        public void onTranslationStart() {
            // Hides the loading indicator shown by onTranslationConfigLoading or
            // showLoadingAndEnableTranslation.
            GroupCallActivity.this.hideLoading();
        }

        @Override
        public void onCallFinished() {
            // A finished call goes back through the permission check, which ends in applyCallState
            // once camera and microphone are granted.
            GroupCallActivity.this.startCallWithPermissions();
        }

        @Override
        public void onTranslationConfigLoading() {
            GroupCallActivity.this.showLoading(GroupCallActivity.this.getString(R.string.loading));
        }

        @Override
        public void onTranslationUnavailable() {
            GroupCallActivity.this.showLoadingAndEnableTranslation();
        }

        @Override
        public void onCastClick() {
            Intent webIntent = new Intent(GroupCallActivity.this, WebViewActivity.class);
            webIntent.putExtra("url", ApiUrls.getCastScreenUrl());
            GroupCallActivity.this.startActivity(webIntent);
        }

        @Override
        public void onLangSelect() {
            Intent langIntent = new Intent(GroupCallActivity.this, TranslationLanguageActivity.class);
            // 10000 is the same type that dictionaryEventBus waits for, so the language chosen
            // there comes back to the call view.
            langIntent.putExtra("code", 10000);
            GroupCallActivity.this.startActivity(langIntent);
        }

        @Override
        public boolean onVideoPositionChanged(int floatX, int floatY, int viewWidth, int viewHeight) {
            if (GroupCallActivity.this.hasOverlayPermission(GroupCallActivity.this)) {
                if (APP.getInstance().groupCallView != null) {
                    // Detached first, because an Android view may have only one parent at a time.
                    ViewParent viewParent = APP.getInstance().groupCallView.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) viewParent;
                        if (viewGroup != null) {
                            viewGroup.removeView(APP.getInstance().groupCallView);
                        }
                    }
                }
                APP.getInstance().groupCallView.showZoomCallingView();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Finishing without setting needsRelease leaves the shared view alive for the
                // floating window.
                finish();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
                // The floating window is created once, with the application context, and reused by
                // later moves.
                if (APP.getInstance().floatingCallWindow == null) {
                    APP.getInstance().floatingCallWindow = new FloatingCallWindow(getApplicationContext());
                }
                // Opens at the position and size the view reported.
                APP.getInstance().floatingCallWindow.show(floatX, floatY, viewWidth, viewHeight);
                return true;
            } else {
                GroupCallActivity.this.handleOverlayRequest(GroupCallActivity.this);
                return false;
            }
        }

        @Override
        public void onWaitingForJoin() {
            GroupCallActivity.this.checkTimeAndStartCall();
        }

        @Override
        public void onErrorMessage(String msg) {
            GroupCallActivity.this.showMessageWithOk(msg);
        }

        @Override
        public void onRotate(int requestedOrientation) {
            // An orientation value of 1 switches to landscape; any other value returns to
            // portrait.
            if (requestedOrientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onInvite(ArrayList<UserEntity> list, int maxCount) {
            // Counts members flagged isBlack == 1 and subtracts them from maxCount to get how many
            // can still be picked. For example, maxCount 5 with 2 flagged members lets 3 more be
            // chosen, while 5 flagged members reach the limit and show the capacity dialog
            // instead.
            int blackCount = 0;
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    if (list.get(i).isBlack == 1) {
                        blackCount++;
                    }
                }
            }
            // Also true when maxCount is 0 or below, even for a null list.
            if (blackCount >= maxCount) {
                DialogBuilder.getInstance().show(GroupCallActivity.this, null, MessageFormat.format(getString(R.string.conference_supports_people), Integer.valueOf(maxCount)), null, 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int code) {
                    }
                });
                return;
            }
            if (list != null) {
                // Posted sticky, so a subscriber that registers later still receives it; its total
                // of 0 is ignored by userListEventBus, which acts only on 202.
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new UserListPage(0, list));
            }
            Intent selectFriendIntent = new Intent(GroupCallActivity.this, SelectFriendActivity.class);
            selectFriendIntent.putExtra("select_max_count", maxCount - blackCount);
            // 202 is the same value userListEventBus checks on the pages that come back.
            selectFriendIntent.putExtra("event_code", 202);
            GroupCallActivity.this.startActivity(selectFriendIntent);
        }
    };

    private boolean hasPermissionGroupA(Context context) {
        return AutoStartPermission.check(context);
    }

    /**
     * Each requestPermissionGroup method first shows the floating window explanation, then calls
     * the matching apply only when the dialog returns true.
     */
    private void requestPermissionGroupA(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    AutoStartPermission.apply(context);
                }
            }
        });
    }

    /**
     * Called on any return from a screen launched by settingsLauncher. The flag limits the retry
     * to returns from the app details screen, and it is cleared first so that one return causes
     * one retry.
     */
    private void onSettingsResult(ActivityResult activityResult) {
        if (waitingForSettings) {
            waitingForSettings = false;
            startCallWithPermissions();
        }
    }

    private boolean hasPermissionGroupB(Context context) {
        return NotificationPermission.check(context);
    }

    private void requestPermissionGroupB(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    NotificationPermission.apply(context);
                }
            }
        });
    }

    private boolean hasPermissionGroupC(Context context) {
        return BatteryOptimizationPermission.check(context);
    }

    private void requestPermissionGroupC(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    BatteryOptimizationPermission.apply(context);
                }
            }
        });
    }

    /**
     * Only the camera and microphone request codes get a dialog; any other code returns without
     * ending the call.
     */
    private void onPermissionDenied(int requestCode) {
        if (isActivityDestroyed()) {
            return;
        }
        String content = null;
        String title = null;
        if (requestCode == ScreenUtils.CAMERA_PERMISSION_REQUEST) {
            content = getString(R.string.apply_camera_permission_content);
            title = getString(R.string.apply_camera_permission);
        } else if (requestCode == ScreenUtils.MICROPHONE_PERMISSION_REQUEST) {
            content = getString(R.string.apply_microphone_permission_content);
            title = getString(R.string.apply_microphone_permission);
        }
        if (content == null) {
            return;
        }
        DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int code) {
                if (code == 1) {
                    waitingForSettings = true;
                    // Opens this app's details page in system settings; the launcher result later
                    // re-runs startCallWithPermissions through onSettingsResult.
                    Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    settingsLauncher.launch(settingsIntent);
                    return;
                }
                // Any other choice ends the call in the view.
                APP.getInstance().groupCallView.markCallEnded();
            }
        });
    }

    private void requestPermissionGroupD(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    LockScreenPermission.apply(context);
                }
            }
        });
    }

    private boolean hasPermissionGroupD(Context context) {
        return LockScreenPermission.check(context);
    }

    private boolean hasPermissionGroupE(Context context) {
        return AccessibilityPermission.check(context);
    }

    private void requestPermissionGroupE(Context context) {
        requestFloatingWindowPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    AccessibilityPermission.apply(context);
                }
            }
        });
    }

    /**
     * Receives true when the explanation dialog closes with code 1, and false for any other code.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Used by dialog and network callbacks to skip work after destruction, since those callbacks
     * can fire after onDestroy.
     */
    @Override
    public boolean isActivityDestroyed() {
        return isDestroyed();
    }

    
    public boolean isFullScreenSlide() {
        return false;
    }

    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

        /**
         * Left empty, because onCreate builds the content from the shared call view.
         */
        public void initView() {
    }

    /**
     * Takes ProfileItem events of type 10000, the code passed to TranslationLanguageActivity. An
     * empty name is ignored, and the language is passed on only while the shared view exists.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem response) {
        if (response == null) {
            return;
        }
        if (response.type == 10000) {
            String language = response.name;
            if (TextUtils.isEmpty(language)) {
                return;
            }
            if (APP.getInstance().groupCallView != null) {
                APP.getInstance().groupCallView.setLang(language);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting both transitions here replaces the overridePendingTransition calls made on older
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));
        // Guarded because EventBus throws when the same subscriber is registered twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        // A first creation builds the view with the application context, so it can outlive this
        // activity, and reads the call details from the launching intent. A returning activity
        // reuses the existing view and only detaches it from wherever it is attached.
        if (APP.getInstance().groupCallView == null) {
            APP.getInstance().groupCallView = new GroupCallView(getApplicationContext(), callListener);
            APP.getInstance().groupCallView.initFromIntent(getIntent());
        } else {
            if (APP.getInstance().groupCallView.getParent() == null) {
            } else {
                if (APP.getInstance().groupCallView.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) APP.getInstance().groupCallView.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(APP.getInstance().groupCallView);
                    }
                } else {
                    // The call view is still attached as a floating window
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        // removeView throws IllegalArgumentException when the view is not attached
                        // to this window manager. The exception is ignored, and
                        // removeViewImmediate is tried only if a parent still remains.
                        try {
                            windowManager.removeView(APP.getInstance().groupCallView);
                        } catch (IllegalArgumentException ignored) {
                        }
                        if (APP.getInstance().groupCallView.getParent() == null) {
                        } else {
                            try {
                                windowManager.removeViewImmediate(APP.getInstance().groupCallView);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
            }
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setContentView throws if the view still has a parent, which is why it is detached above.
        setContentView(APP.getInstance().groupCallView, layoutParams);
        // Rebinds events to this instance, because a reused view still holds the listener of the
        // activity that created it.
        APP.getInstance().groupCallView.setCallViewListener(callListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any loading dialog still showing.
        hideLoading();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Without needsRelease, the shared view and the APP call flags stay as they are, as when
        // the call has moved to the floating window.
        if (needsRelease) {
            if (APP.getInstance().groupCallView != null) {
                ViewParent viewParent = APP.getInstance().groupCallView.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) viewParent;
                    if (viewGroup != null) {
                        viewGroup.removeView(APP.getInstance().groupCallView);
                    }
                }
            }
            // Clearing the reference makes the next onCreate build a new view from its intent.
            APP.getInstance().groupCallView = null;
            APP.inCallScreen = false;
            APP.callEndTime = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array, as for an interrupted request, or a grantResults array
        // shorter than it, counts as a denial.
        if (0 != permissions.length) {
            if (grantResults.length >= permissions.length) {
                boolean allGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    // 0 is PackageManager.PERMISSION_GRANTED, so a single non-zero entry marks the
                    // whole request as denied.
                    if (grantResults[i] != 0) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    // Running the check again moves on to the next missing permission, so camera
                    // and microphone are requested one after the other before the call starts.
                    startCallWithPermissions();
                    return;
                } else {
                    onPermissionDenied(requestCode);
                    return;
                }
            }
        }
        onPermissionDenied(requestCode);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion response) {
        if (response == null) {
            return;
        }
        if (roomStatus > 0) {
            this.showLoading(getString(R.string.loading));
            queryConferenceStatus(3);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void userListEventBus(UserListPage response) {
        if (response == null) {
            return;
        }
        if (response.total == 202) {
            ArrayList<UserEntity> list = response.users;
            if (list == null || list.size() == 0) {
                return;
            }
            if (APP.getInstance().groupCallView != null) {
                APP.getInstance().groupCallView.onMembersUpdated(response.users);
            }
        }
    }

    /**
     * The stored expiry time caches the last positive server answer. While it is at or after the
     * current time, the call starts at once with lastCallState 1. Otherwise the failure counter is
     * reset so that fetchConferenceConfig gets its full set of retries.
     */
    private void checkTimeAndStartCall() {
        if (APP.getCurrentActivity.getMeetingVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            APP.lastCallState = 1;
            startCallWithPermissions();
        } else {
            configFailures = 0;
            fetchConferenceConfig();
        }
    }

    /**
     * Opens the system overlay permission page for this package, started in a new task.
     */
    public void openOverlaySettings() {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean hasOverlayPermission(Context context) {
        return checkOverlayPermission(context);
    }

    private void handleOverlayRequest(Context context) {
        ensureOverlayPermission(context);
    }

    /**
     * Mirrors checkOverlayPermission. When NotificationSettings reports enabled, the notification
     * permission is requested instead of overlay drawing, so the two methods must change together.
     */
    private void ensureOverlayPermission(Context context) {
        if (NotificationSettings.isNotificationEnabled()) {
            requestPermissionGroupB(context);
        } else {
            requestFloatingWindowPermission(new PermissionCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        openOverlaySettings();
                    }
                }
            });
        }
    }

    private boolean checkOverlayPermission(Context context) {
        if (NotificationSettings.isNotificationEnabled()) {
            return hasPermissionGroupB(context);
        }
        // Settings.canDrawOverlays is the system check for drawing over other apps.
        return Boolean.valueOf(Settings.canDrawOverlays(this));
    }

    /**
     * Shows loading, which onTranslationStart hides again, and asks the view to enable and load
     * its translation config.
     */
    private void showLoadingAndEnableTranslation() {
        this.showLoading(this.getString(R.string.loading));
        if (APP.getInstance().groupCallView != null) {
            APP.getInstance().groupCallView.setTranslationViewEnable(true);
            APP.getInstance().groupCallView.getTranslationConfig();
        }
    }

    /**
     * Used by every permission request here: dialog code 1 gives true, and any other code gives
     * false.
     */
    public final void requestFloatingWindowPermission(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
        DialogBuilder.getInstance().show(this, getString(R.string.floating_window_permissions_title), getString(R.string.floating_window_permissions_content), getString(R.string.cancel), 0, getString(R.string.open), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int code) {
                if (code == 1) {
                    GroupCallActivity.this.permissionCallback.onResult(true);
                } else {
                    GroupCallActivity.this.permissionCallback.onResult(false);
                }
            }
        });
    }

    /**
     * Error messages end in this dialog, and code 1 then shows the call as ended in the view.
     */
    private void showMessageWithOk(String message) {
        DialogBuilder.getInstance().show(this, null, message, null, 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int code) {
                if (code == 1) {
                    if (APP.getInstance().groupCallView != null) {
                        APP.getInstance().groupCallView.showCallEnded();
                    }
                }
            }
        });
    }

    /**
     * Camera is checked before the microphone, and the method returns after starting one request.
     * onRequestPermissionsResult calls it again, so each pass handles one missing permission. The
     * explanation dialog appears only on the first request for each permission, tracked by the
     * flags on APP.setCurrentActivity; later passes ask the system directly.
     */
    private void startCallWithPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!APP.setCurrentActivity.isRequestCameraPermission()) {
                String content = getString(R.string.apply_camera_permission_content);
                String title = getString(R.string.apply_camera_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int code) {
                        if (code == 1) {
                            APP.setCurrentActivity.setRequestCameraPermission(true);
                            ActivityCompat.requestPermissions(GroupCallActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.CAMERA_PERMISSION_REQUEST);
                        } else {
                            // Declining the explanation ends the call instead of asking again.
                            APP.getInstance().groupCallView.markCallEnded();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.CAMERA_PERMISSION_REQUEST);
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!APP.setCurrentActivity.isRequestAudioPermission()) {
                String content = getString(R.string.apply_microphone_permission_content);
                String title = getString(R.string.apply_microphone_permission);
                DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int code) {
                        if (code == 1) {
                            APP.setCurrentActivity.setRequestAudioPermission(true);
                            ActivityCompat.requestPermissions(GroupCallActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.MICROPHONE_PERMISSION_REQUEST);
                        } else {
                            APP.getInstance().groupCallView.markCallEnded();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, ScreenUtils.MICROPHONE_PERMISSION_REQUEST);
            }
            return;
        }
        // Both permissions are granted, so the call state from the last server reply goes to the
        // view.
        APP.getInstance().groupCallView.applyCallState(sessionType, roomStatus);
    }

    /**
     * Asks the server for the conference settings, stores sessionType, sessionId and roomStatus,
     * and then decides whether the call starts or a free trial prompt appears.
     */
    private void fetchConferenceConfig() {
        MeetingTranslationVipRequest vipRequest = new MeetingTranslationVipRequest();
        TextRequestBuilder textRequestBuilder = new TextRequestBuilder(GroupCallActivity.this, vipRequest).setMaxLength(0);
        RequestManager.getInstance().submitTarget(requestTag, textRequestBuilder, new RequestCallback() {
            @Override
            public void onFailure(Object target, boolean isBackground, String msg, String msgCode) {
                // Checks that the target is a GroupCallActivity that is not destroyed before using
                // it.
                if (!(target instanceof GroupCallActivity)) {
                    return;
                }
                GroupCallActivity targetObject = (GroupCallActivity) target;
                if (targetObject.isActivityDestroyed()) {
                    return;
                }
                // The post-increment compares the count before adding one: failures 0, 1 and 2
                // retry and the next one stops, so at most four requests go out.
                if (targetObject.configFailures++ < 3) {
                    targetObject.fetchConferenceConfig();
                }
            }

            @Override
            public void onProgress(Object target, long bytesWritten, long totalSize, String taskId) {
            }

            @Override
            public void onSuccess(Object target, ApiResponse response, boolean debugMode, String traceId) {
                if (!(target instanceof GroupCallActivity)) {
                    return;
                }
                GroupCallActivity targetObject = (GroupCallActivity) target;
                if (targetObject.isActivityDestroyed()) {
                    return;
                }
                MeetingTranslationVipRequest vipRequest = (MeetingTranslationVipRequest) response;
                // 2000 is success. 2007 and 2001 stop without a retry. Any other code, a null
                // response or an error callback sends the request again, up to three times.
                if (vipRequest == null || vipRequest.code != 2000) {
                    if (vipRequest != null) {
                        int code = vipRequest.code;
                        if (code == 2007 || code == 2001) {
                            return;
                        }
                    }
                    if (targetObject.configFailures++ < 3) {
                        targetObject.fetchConferenceConfig();
                    }
                    return;
                }
                // isVip is read as a call time, and every negative value is folded into -1. For
                // example, isVip -3 stores -1 as both the expiry time and lastCallState, and then
                // sessionType decides between starting the call and the free trial prompt.
                int callTime = vipRequest.isVip;
                if (callTime < 0) {
                    callTime = -1;
                }
                sessionType = vipRequest.trialTime;
                sessionId = vipRequest.freeTitle;
                roomStatus = vipRequest.isFree;
                if (callTime > 0) {
                    // Remember the result for the next 600 seconds
                    APP.getCurrentActivity.setMeetingVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                } else {
                    // 0 or -1 lies before the current time, so the next checkTimeAndStartCall
                    // fetches again.
                    APP.getCurrentActivity.setMeetingVipExpireTime(callTime);
                }
                if (callTime <= 0) {
                    APP.lastCallState = callTime;
                    // Without call time, the call still starts when sessionType is above 0;
                    // otherwise the view shows the free trial prompt with the call time and
                    // roomStatus.
                    if (sessionType > 0) {
                        startCallWithPermissions();
                    } else if (APP.getInstance().groupCallView != null) {
                        APP.getInstance().groupCallView.showFreeTrialPrompt(callTime, roomStatus);
                    }
                } else {
                    APP.lastCallState = 1;
                    startCallWithPermissions();
                }
            }
        });
    }

    /**
     * Each attempt passes maxRetries minus one to the next, so queryConferenceStatus(3) sends at
     * most three requests, at counts 3, 2 and 1. The call with 0 only hides the loading indicator.
     */
    private void queryConferenceStatus(int maxRetries) {
        int reloadTimes = maxRetries;
        if (reloadTimes <= 0) {
            hideLoading();
            return;
        }
        ShareMeetingTranslationVipRequest shareVipRequest = new ShareMeetingTranslationVipRequest();
        TextRequestBuilder textRequestBuilder = new TextRequestBuilder(GroupCallActivity.this, shareVipRequest).setMaxLength(0);
        RequestManager.getInstance().submitUrl(textRequestBuilder, new RequestCallback() {
            @Override
            public void onFailure(Object target, boolean isPolling, String requestTag, String errorMsg) {
                if (!(target instanceof GroupCallActivity)) {
                    return;
                }
                GroupCallActivity targetObject = (GroupCallActivity) target;
                if (targetObject.isActivityDestroyed()) {
                    return;
                }
                // A failure retries at once, with one count fewer.
                targetObject.queryConferenceStatus(reloadTimes - 1);
            }

            @Override
            public void onProgress(Object target, long bytesWritten, long totalSize, String taskId) {
            }

            @Override
            public void onSuccess(Object target, ApiResponse response, boolean debugMode, String traceId) {
                if (!(target instanceof GroupCallActivity)) {
                    return;
                }
                GroupCallActivity targetObject = (GroupCallActivity) target;
                if (targetObject.isActivityDestroyed()) {
                    return;
                }
                ShareMeetingTranslationVipRequest shareVipRequest = (ShareMeetingTranslationVipRequest) response;
                // On code 2000 the room fields are replaced and the view shows the aborted state
                // with them; 2007 and 2001 stop without a retry, and any other result tries again.
                if (shareVipRequest != null && shareVipRequest.code == 2000) {
                    hideLoading();
                    sessionType = shareVipRequest.trialTime;
                    sessionId = shareVipRequest.freeTitle;
                    roomStatus = shareVipRequest.isFree;
                    if (APP.getInstance().groupCallView != null) {
                        APP.getInstance().groupCallView.showCallAborted(sessionType, roomStatus, sessionId);
                    }
                    return;
                }
                if (shareVipRequest != null) {
                    int code = shareVipRequest.code;
                    if (code == 2007 || code == 2001) {
                        hideLoading();
                        return;
                    }
                }
                targetObject.queryConferenceStatus(reloadTimes - 1);
            }
        });
    }

    /**
     * Shows call status text with a single OK button, and the click does nothing more.
     */
    private void showInfoDialog(String message) {
        DialogBuilder.getInstance().show(this, null, message, null, 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int code) {
            }
        });
    }
}

/*
 * Scans QR codes from the camera or from a photo the user picks, and sends the decoded text to a
 * user profile, an in-app web page or a plain text screen. onCreate registers the two result
 * launchers, reads the event code and calls initScanner. initScanner either runs the camera
 * permission flow or builds the preview and the CaptureHelper. onRequestPermissionsResult and the
 * settings result both call initScanner again. Camera results arrive in onResultCallback and photo
 * results in onPhotoResult, and both end in handleScanResult. The capture helper exists only once
 * permission is held, so the lifecycle hooks null-check it before forwarding.
 */
package com.zendatec.sweetalk.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.personal.TwoDimensionalCodeActivity;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.king.zxing.CaptureHelper;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.camera.CameraManager;

import app.popup.DialogBuilder;

import qrcode.QrCodeEncoder;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import toast.ToastUtils;

import userprofile.StringEvent;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnCaptureCallback is what lets the capture helper deliver decoded camera text to
 * onResultCallback.
 */
public class ScanActivity extends BaseActivity implements OnCaptureCallback {
    public ASWImageView qrcodeImageView;
    public ASWImageView picImageView;
    public ASWImageView fastLightImageView;
    public LinearLayout fastLightLayout;
    public SurfaceView previewView;
    public LinearLayout headerLayout;
    public ViewfinderView viewfinderView;

    /**
     * Stays null until initScanner runs with the camera permission held. The torch handler and the
     * lifecycle hooks do nothing while it is null.
     */
    public CaptureHelper cameraScan;

    /**
     * onRequestPermissionsResult sets this on a grant. The next initScanner call then restarts the
     * activity instead of building the scanner in place.
     */
    public boolean permissionGranted = false;
    /**
     * When true and the camera permission is still missing, initScanner closes the screen without
     * asking again.
     */
    public boolean permissionDenied = false;
    /**
     * Stamped right before each permission request. onRequestPermissionsResult subtracts it from
     * the answer time to judge how fast the denial came back.
     */
    public long permissionRequestTime = 0;


    /**
     * Without the permission, this closes the screen, shows the explanation dialog, or requests
     * the permission directly. With it, it either relaunches a fresh ScanActivity (right after a
     * grant) or inflates the layout and starts camera capture.
     */
    private void initScanner() {
        int sdkInt = Build.VERSION.SDK_INT;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (permissionDenied) {
                finish();
                // On API 34 and up, overrideActivityTransition replaces overridePendingTransition.
                // The zero resources turn the close animation off.
                if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                else
                    overridePendingTransition(0, 0);
                return;
            }
            permissionDenied = false;
            // The explanation flag on APP.setCurrentActivity is set only when the user continues.
            // If the user cancels, the dialog is shown again on the next attempt.
            if (!APP.setCurrentActivity.isCameraPermissionExplained()) {
                String message = getString(R.string.apply_camera_permission_content);
                String t = getString(R.string.apply_camera_permission);

                DialogBuilder.getInstance().show(this, t, message, getString(R.string.cancel),
                        0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int buttonClicked) {
                                // Value 1 stores the flag and starts the system request. Any other
                                // value closes the screen without asking.
                                if (buttonClicked == 1) {
                                    APP.setCurrentActivity.setCameraPermissionExplained(true);

                                    permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                                    ActivityCompat.requestPermissions(ScanActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.PERMISSION_REQUEST_CODE);

                                } else {
                                    finish();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                                        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                                    else
                                        overridePendingTransition(0, 0);
                                }
                            }
                        });
            } else {
                permissionRequestTime = ScreenUtils.getCurrentTimeMillis();
                ActivityCompat.requestPermissions(ScanActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.PERMISSION_REQUEST_CODE);
            }
        } else {
            // A true flag means the grant has just arrived. A new ScanActivity is started with
            // CLEAR_TOP and this one finishes. The event code is forwarded only when positive,
            // which matches the default 0 read in onCreate.
            if (permissionGranted) {
                Intent intent = new Intent(this, ScanActivity.class);
                if (eventCode > 0) {
                    intent.putExtra("event_code", eventCode);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // On API 34 and up nothing is overridden here, so the close transition registered
                // in onCreate applies.
                if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    overridePendingTransition(0, 0);
                return;
            }

            setContentView(R.layout.activity_qrcode_scan);

            headerLayout = findViewById(R.id.headerLL);
            // The cast requires the header's parent to be a FrameLayout. The header's top margin
            // is set to the status bar height; when that height reads 0, 28dp converted to pixels
            // is used instead.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerLayout.getLayoutParams();
            int statusBarHeight = ScreenUtils.getStatusBarHeightCompat(this);
            if (statusBarHeight == 0) {
                statusBarHeight = ScreenUtils.dpToPx(28.0F);
            }
            params.topMargin = statusBarHeight;
            headerLayout.setLayoutParams(params);

            previewView = findViewById(R.id.preview_view);
            qrcodeImageView = findViewById(R.id.qrcodeIV);
            picImageView = findViewById(R.id.picIV);
            fastLightImageView = findViewById(R.id.fastLightIV);
            fastLightLayout = findViewById(R.id.fastLightLL);
            // The torch state lives in this layout's selected flag and starts as off.
            fastLightLayout.setSelected(false);
            viewfinderView = findViewById(R.id.viewfinder_view);

            ASWTextView t = (ASWTextView) findViewById(R.id.middleTextView);
            t.setText(R.string.scan_qrcode);

            findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                    else
                        overridePendingTransition(0, 0);
                }
            });

            qrcodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ScanActivity.this, TwoDimensionalCodeActivity.class);
                    startActivity(intent);
                }
            });

            picImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ScanActivity.this, PhotoActivity.class);
                    // Limits the picker to one image, since onPhotoResult decodes only the first
                    // item.
                    intent.putExtra("max_select_count", 1);
                    // The picked image comes back through photoLauncher into onPhotoResult.
                    photoLauncher.launch(intent);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            });

            fastLightLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps that arrive before the helper or its camera manager exists are ignored.
                    if (cameraScan == null) {
                        return;
                    }
                    CameraManager c = cameraScan.getCameraManager();
                    if (c == null) {
                        return;
                    }
                    // Selected means the torch is on. A tap shows the opposite icon, calls
                    // setTorch(!isOn) and flips the flag. For example, starting off: isOn is
                    // false, the selected icon is shown, the torch turns on and the flag becomes
                    // true, so the next tap reverses each step.
                    boolean isOn = v.isSelected();
                    if (isOn) {
                        fastLightImageView.setImageResource(R.drawable.ic_fastlight);
                    } else {
                        fastLightImageView.setImageResource(R.drawable.ic_fastlight_select);
                    }
                    // 设置闪光灯状态
                    c.setTorch(!isOn);
                    v.setSelected(!isOn);
                }
            });

            // 初始化扫码
            cameraScan = new CaptureHelper(this, previewView, viewfinderView, null);
            // 设置扫码结果回调
            cameraScan.setOnCaptureCallback(this);
            // 初始化相机
            cameraScan.onCreate();

            // Decoding beeps on a result, reads only QR formats, skips vertical codes, accepts
            // luminance-inverted codes, and runs as a single scan rather than a continuous one.
            cameraScan.playBeep(true).decodeFormats(DecodeFormatManager.QR_CODE_FORMATS)
                    .supportVerticalCode(false).supportLuminanceInvert(true).continuousScan(false);
        }
    }

    /**
     * Runs when the user returns from the app settings page. initScanner checks the permission
     * again: a grant made in settings builds the scanner, and a refusal restarts the request flow.
     */
    private void onSettingsResult(ActivityResult result) {
        initScanner();
    }

    /**
     * Set in onPhotoResult. super.onActivityResult delivers launcher results to their callbacks
     * before the override's own check, so the check that follows sees the flag and skips the
     * picker's result once.
     */
    private boolean photoResultDispatched = false;

    /**
     * On RESULT_OK this reads the picked list and decodes the first image's path. A missing
     * intent, a missing list, an empty list or a null decode each return quietly and leave the
     * scanner open.
     */
    private void onPhotoResult(ActivityResult result) {
        photoResultDispatched = true;
        if (result.getResultCode() == RESULT_OK) {

            if (result.getData() == null) {
                return;
            }

            // The unchecked cast requires the gl_arr extra to be an ArrayList of PhotoItem.
            ArrayList<PhotoItem> gl_arr = (ArrayList<PhotoItem>) result.getData().getSerializableExtra("gl_arr");

            if (gl_arr == null) {
                return;
            }

            if (gl_arr.size() > 0) {
                String result_text = QrCodeEncoder.decodeFromPath(gl_arr.get(0).getPath());


                if (result_text == null) {
                    return;
                }

                handleScanResult(result_text);
            }
        }
    }

    public ActivityResultLauncher<Intent> settingsLauncher;
    public ActivityResultLauncher<Intent> photoLauncher;
    /**
     * Does nothing once the activity is destroyed. Button 1 opens this app's system details page
     * through settingsLauncher, whose result runs initScanner again. Any other button closes the
     * screen.
     */
    private void showPermissionDialog() {

        if (isActivityDestroyed()) {
            return;
        }

        String message = getString(R.string.apply_camera_permission_content);
        DialogBuilder.getInstance().show(this, getString(R.string.apply_camera_permission),
                message, getString(R.string.cancel), 0,
                getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int buttonClicked) {
                        if (buttonClicked == 1) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package scheme with this app's own package name selects this
                            // app's page in system settings.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            settingsLauncher.launch(intent);
                        } else {
                            finish();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                            else
                                overridePendingTransition(0, 0);
                        }
                    }
                });
    }

    public void onScanCanceled() {
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        else
            overridePendingTransition(0, 0);
    }

    public boolean isContinuousScan() {
        return false;
    }

    public boolean isZoomEnabled() {
        return false;
    }

    @Override
    public boolean onResultCallback(String text) {
        handleScanResult(text);
        return true;
    }

    public boolean isUrl(String input) {
        final String urlRegex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

        Pattern pattern = Pattern.compile(urlRegex);
        Matcher matcher = pattern.matcher(input);

        return matcher.matches();
    }

    /**
     * Read from the event_code extra with a default of 0. Only positive values are forwarded on a
     * restart or posted from onDestroy.
     */
    public int eventCode;
    /**
     * Posted together with eventCode from onDestroy, and only when it is non-empty.
     */
    public String eventSource;

    /**
     * Must run during onCreate, because registerForActivityResult has to be called before the
     * activity reaches STARTED.
     */
    public void registerLaunchers() {
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));
        photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPhotoResult(result));
    }

    /**
     * Text that parses as a JSON object opens a profile when it has a non-empty cust_id; otherwise
     * it is shown as a toast. Otherwise, an http or https URL either opens a profile from its
     * query or opens in the web view, and any other text goes to ScanContentActivity. Null input
     * is ignored.
     */
    public final void handleScanResult(String text) {
        if (text == null) {
            return;
        }

        try {
            // The JSONObject constructor throws for anything that is not a JSON object, and that
            // exception is what sends URLs and plain text to the catch branch.
            JSONObject json = new JSONObject(text);
            // optString returns an empty string when the key is missing, so such JSON falls
            // through to the toast.
            String cust_id = json.optString("cust_id");
            if (!TextUtils.isEmpty(cust_id)) {
                Intent intent = new Intent(this, UserDetail2Activity.class);
                intent.putExtra("cust_id", cust_id);
                startActivity(intent);
                finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                else
                    overridePendingTransition(0, 0);
            } else {
                ToastUtils.show(this, text);
            }
        } catch (JSONException e) {
            // isUrl also accepts the ftp and file schemes. The startsWith checks let only http and
            // https through to this branch.
            if (isUrl(text) && (text.startsWith("http://") || text.startsWith("https://"))) {
                // ss[1] holds only the text between the first and second '?'.
                String[] ss = text.split("\\?");

                if (ss.length > 1) {
                    // Splitting on both '=' and '&' makes the tokens alternate between name and
                    // value. For a query "k=42&a=x", where k is the expected id name, params is
                    // [k, 42, a, x]. The cust_id is then 42, and scan_auth is x whatever the
                    // second name is.
                    String[] params = ss[1].split("[=&]");

                    if (params.length > 1 && params[0].equalsIgnoreCase("sweetalk_id")) {
                        if (!TextUtils.isEmpty(params[1])) {
                            Intent intent = new Intent(ScanActivity.this, UserDetail2Activity.class);
                            intent.putExtra("cust_id", params[1]);
                            if (params.length >= 4) {
                                intent.putExtra("scan_auth", params[3]);
                            }
                            startActivity(intent);
                            finish();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                            else
                                overridePendingTransition(0, 0);
                            return;
                        }
                    }
                }

                if (!text.contains("?")) {
                    text += "?";
                }

                text += "&zendatec_id=" + APP.getInstance().getCustId();

                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", text);
                // The scanner is not finished here, unlike on the profile routes.
                startActivity(intent);
            } else {
                // Text that is neither JSON nor an http(s) URL is passed as the content extra.
                Intent intent = new Intent();
                intent.putExtra("content", text);
                intent.setClass(this, ScanContentActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is reset as soon as it is read, so it skips exactly one result.
        if (photoResultDispatched) {
            photoResultDispatched = false;
            return;
        }
        if (resultCode == RESULT_OK) {
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
            else
                overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 34 and up, the open and close animations are registered once here. Older versions
        // call overridePendingTransition at each exit instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }

        registerLaunchers();
        eventCode = getIntent().getIntExtra("event_code", 0);

        // Runs after registerLaunchers, because the permission and photo paths launch through
        // those launchers.
        initScanner();
    }

    @Override
    public void onDestroy() {
        if (cameraScan != null) {
            cameraScan.onDestroy();
        }

        if (eventCode > 0 && !TextUtils.isEmpty(eventSource)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringEvent(eventCode, eventSource));
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraScan != null) {
            cameraScan.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionDialog();
        } else {
            if (requestCode == ScreenUtils.PERMISSION_REQUEST_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    initScanner();
                } else {
                    long requestTime = ScreenUtils.getCurrentTimeMillis() - permissionRequestTime;

                    if (requestTime > 500) {
                        finish();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                        else
                            overridePendingTransition(0, 0);
                    } else {
                        showPermissionDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraScan != null) {
            cameraScan.onResume();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cameraScan != null) {
            cameraScan.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Hosts a web page in an in-app WebView and lets pages on the trusted domain drive native features
 * through a JavaScript bridge. onCreate reads the intent, builds the views and listeners, then
 * loads either the "url" extra or a URL carried in a deep link. Untrusted URLs go through a
 * redirect wrapper and get no bridge handlers. Trusted pages can open screens, share, save media,
 * read user info, delete the account and start Alipay, PayPal or WeChat payments. Payment outcomes
 * come back through activity-result launchers or EventBus and are reported to the page as
 * "paidOrder" or "payCancel", and VIP purchase outcomes are posted as PacketType events.
 */
package com.zendatec.sweetalk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.ImageUtils;
import app.util.TextUtil;
import app.util.ScreenUtils;

import toast.ToastUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.ASWWebView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.moments.PublishMomentActivity;
import com.zendatec.sweetalk.personal.MeDetailActivity;
import com.zendatec.sweetalk.personal.PhoneContactsActivity;
import com.zendatec.sweetalk.personal.QRCodeActivity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareDialogActivity;
import com.zendatec.sweetalk.views.NumberProgressBar;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;
import com.zendatec.sweetalk.wallet.paypal.PaypalActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.country.WeChatShare;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.DeleteAccountRequest;
import account.SignOutHelper;
import app.popup.DialogBuilder;

import app.callback.RequestCallback;
import callback.WebViewCallback;

import java.io.File;

import userprofile.PacketType;
import userprofile.PayEvent;
import userprofile.ProtocolVersion;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import bridge.BridgeCallback;
import bridge.BridgeHandler;

/**
 * The fields carry state between the bridge handlers, the permission callback, the payment
 * callbacks and onDestroy, so they all live on the activity instance and not in locals.
 */
public class WebViewActivity extends SlideActivity {

    /**
     * Only the scheme of this URI is used: a deep link is accepted when its scheme matches this
     * one.
     */
    private static final Uri APP_URI = Uri.parse("com.zendatec.sweetalk://url");
    ASWWebView webView;
    NumberProgressBar progressBar;
    ASWTextView titleView;

    String shareData;
    ASWImageView rightImage;
    ASWImageView closeImage;
    View topView;
    String pageUrl;
    /**
     * Set once by checkTrustedHost from pageUrl. It decides whether the page is loaded directly
     * and whether any bridge handler is registered at all.
     */
    private boolean trustedHost = false;
    /**
     * Read from the "is_buy_vip" extra. It enables VIP event posting in sendVipEvent and
     * onDestroy, and in onCreate it swaps the top bar for the close button.
     */
    boolean buyVip = false;
    /**
     * Set by sendVipEvent so that onDestroy does not post a second, failed VIP event after a
     * successful one.
     */
    boolean vipEventSent = false;
    /**
     * Starts from the "vip_event_code" extra and may be replaced by the page's "paidOrder" call. A
     * value of 0 or less means no PacketType is ever posted.
     */
    int vipEventCode = 0;

    /*pay*/
    private String orderNo;
    /**
     * The payOrder handler sets orderNo before it launches a payment, so the later result
     * callbacks can put the same order number in their payload.
     */
    private int productId;
    /**
     * Both launchers are created in registerPayLaunchers during onCreate. The Activity Result API
     * requires registration before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> aliPayLauncher;
    private ActivityResultLauncher<Intent> payPalLauncher;
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 9000;
    /**
     * Holds a save request that was blocked by missing storage permission.
     * onRequestPermissionsResult replays it with saveImage once every permission is granted.
     */
    private String pendingUrl;
    private String pendingExt;

    /**
     * 检查存储权限
     */
    private boolean hasStoragePermission() {
        // From Android 13 the legacy read and write storage permissions are not checked, so saving
        // goes ahead straight away.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        // A missing read or write grant is enough to start a request. The method then returns
        // false right away, because the grant result arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown until the user taps its second button. A cancel
            // leaves the flag unset, so the dialog appears again on the next save. Once the flag
            // is set, later requests skip the dialog and go straight to the system prompt.
            if (!APP.setCurrentActivity.isPromptShown()) {
                String promptMessage = getString(R.string.apply_storage_permission_content);
                String permission = getString(R.string.apply_storage_permission);
                DialogBuilder.getInstance().show(WebViewActivity.this, permission, promptMessage,
                        getString(R.string.cancel), 0,
                        getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int position) {
                                if (position == 1) {
                                    APP.setCurrentActivity.setPromptShown(true);
                                    ActivityCompat.requestPermissions(
                                            WebViewActivity.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                            },
                                            ScreenUtils.STORAGE_PERMISSION_CODE
                                    );
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        WebViewActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        ScreenUtils.STORAGE_PERMISSION_CODE
                );
            }
            // False tells saveImage to park the request in pendingUrl and pendingExt instead of
            // downloading.
            return false;
        }
        return true;
    }

    /**
     * 显示跳转设置页面的提示弹窗
     */
    private void showPermissionSettingsDialog() {
        // Guards against showing a dialog on a finishing activity, because this can run from a
        // permission callback after the user has left.
        if (isActivityDestroyed()) return;
        String promptMessage = getString(R.string.apply_storage_permission_content);
        String permission = getString(R.string.apply_storage_permission);
        DialogBuilder.getInstance().show(WebViewActivity.this, permission, promptMessage,
                getString(R.string.cancel), 0,
                getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int position) {
                        // Index 1 is the second button. It opens this app's details page in system
                        // settings, found from a "package:" URI built from getPackageName.
                        if (position == 1) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }
                });
    }

    private void notifyPaidOrder(String result) {
        if (webView != null) {
            // Sends the JSON result built by the payment callbacks to the page's "paidOrder"
            // JavaScript handler. Any reply from the page is ignored, and nothing is sent once
            // onDestroy has cleared webView.
            webView.callHandler("paidOrder", result, new BridgeCallback() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    private void notifyPayCancel() {
        if (webView != null) {
            // Sends an empty payload to the page's "payCancel" handler. It is used whenever a
            // payment result arrives without data.
            webView.callHandler("payCancel", "", new BridgeCallback() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    private void onPayRequested() {
    }

    /**
     * Downloads the file at url into app storage and then inserts it into the system gallery
     * through saveFileToAlbum. The loading indicator shown here is hidden on every path that
     * follows.
     */
    private void saveImage(String url, String fileExt) {
        // Without permission the request is remembered and this call ends. It restarts from the
        // top when the grant arrives, so the permission check runs again.
        if (!hasStoragePermission()) {
            pendingUrl = url;
            pendingExt = fileExt;
            return;
        }
        File[] fs = APP.getInstance().getStorageDirs();
        File sweetalkDir;
        // On Android 10 and later the second storage directory is used, and on older versions the
        // first.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sweetalkDir = new File(fs[1], "Sweetalk");
        } else {
            sweetalkDir = new File(fs[0], "Sweetalk");
        }
        // mkdir creates only the last directory level, so the parent returned by getStorageDirs
        // must already exist.
        if (!sweetalkDir.exists()) sweetalkDir.mkdir();
        String ext = fileExt;
        // An explicit "ext" from the page wins. Otherwise the extension is taken from the URL, and
        // if neither gives one the save fails before any download starts.
        if (TextUtils.isEmpty(ext)) {
            ext = ScreenUtils.getFileExtension(url);
        }
        if (TextUtils.isEmpty(ext)) {
            ToastUtils.showError(WebViewActivity.this, R.string.save_fail);
            return;
        }
        WebViewActivity.this.showLoading(WebViewActivity.this.getString(R.string.loading));
        // The file name is "sweetalk_" plus the current millis plus the extension, so two saves in
        // different milliseconds never collide. setOverwrite covers a repeat within the same
        // millisecond.
        String fileName = "sweetalk_" + ScreenUtils.getCurrentTimeMillis() + "." + ext;
        File file = new File(sweetalkDir, fileName);
        String filePath = file.getAbsolutePath();
        // Retry count 0 means a single attempt. A failure goes straight to onFailure and the
        // save-failed toast.
        RequestManager.getInstance().submitUrl(new FileRequestBuilder(WebViewActivity.this, url).setRetryCount(0)
                .setSavePath(filePath).setOverwrite(true), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse result, boolean isCache, String extra) {
                // After a successful download the activity may already be gone, so the gallery
                // insert and its toast are skipped.
                if (WebViewActivity.this.isActivityDestroyed()) return;
                saveFileToAlbum(file);
            }

            @Override
            public void onProgress(Object target, long total, long current, String extra) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String extra) {
                // The failure UI work is posted with runOnUiThread, and the destroyed check runs
                // again inside the Runnable because the activity can die before it executes.
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (WebViewActivity.this.isActivityDestroyed()) return;
                        WebViewActivity.this.hideLoading();
                        ToastUtils.showError(WebViewActivity.this, R.string.save_fail);
                    }
                });
            }
        });
    }

    /**
     * 立即写入系统相册
     */
    private void saveFileToAlbum(File file) {
        // An empty download counts as a failure even though the request reported success.
        if (file.length() == 0) {
            WebViewActivity.this.hideLoading();
            ToastUtils.showError(WebViewActivity.this, R.string.save_fail);
            return;
        }
        // The MIME type picks the MediaStore collection. Anything starting with "video/" goes to
        // videos and every other type goes to images. An unknown type fails.
        String mimeType = ImageUtils.getMimeType(file);
        if (TextUtils.isEmpty(mimeType)) {
            WebViewActivity.this.hideLoading();
            ToastUtils.showError(WebViewActivity.this, R.string.save_fail);
            return;
        }
        boolean success;
        if (mimeType.startsWith("video/")) {
            success = ImageUtils.insertVideoToMediaStore(WebViewActivity.this, file);
        } else {
            success = ImageUtils.insertImageToMediaStore(WebViewActivity.this, file);
        }
        if (!success) {
            WebViewActivity.this.hideLoading();
            ToastUtils.showError(WebViewActivity.this, R.string.save_fail);
            return;
        }
        WebViewActivity.this.hideLoading();
        ToastUtils.showSuccess(WebViewActivity.this, R.string.saved_to_system_album);
    }

    /**
     * Posts PacketType(vipEventCode, 1) only in the buy-VIP flow. vipEventSent is set even when
     * the code is 0, so onDestroy never posts a failure event for that flow.
     */
    private void sendVipEvent() {
        // VIP event for buyVip scene
        if (buyVip) {
            vipEventSent = true;
            if (vipEventCode > 0) {
                EventBus.getDefault().post(new PacketType(vipEventCode, 1));
            }
        }
    }

    /*share*/
    private void handleShare(String data) {
        // Malformed JSON is dropped without any message to the page.
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            return;
        }
        String shareTo = json.optString("share_to");
        String title = json.optString("title");
        String content = json.optString("content");
        String url = json.optString("url");
        String text = json.optString("text", "");
        // share_to is matched without regard to case. "wechat", "wechat_moment", "sms" and "copy"
        // act directly and return. An empty or unknown value falls through to the share dialog.
        if (!TextUtils.isEmpty(shareTo)) {
            if (shareTo.equalsIgnoreCase("wechat")) {//微信好友
                WeChatShare.shareWebpage(this, title, content, url);
                return;
            } else if (shareTo.equalsIgnoreCase("wechat_moment")) {//微信朋友圈
                WeChatShare.shareWebpageToTimeline(this, title, content, url);
                return;
            } else if (shareTo.equalsIgnoreCase("sms")) {//短信
                WeChatShare.sendSms(this, content);
                return;
            } else if (shareTo.equalsIgnoreCase("copy")) {//复制
                TextUtil.copyToClipboard(this, content);
                ToastUtils.showSuccess(this, R.string.copy_success);
                return;
            }
        }
        ShareDataEntity share_data = new ShareDataEntity();
        share_data.shareText = text;
        share_data.title = title;
        share_data.description = content;
        if (TextUtils.isEmpty(url)) {
            if (pageUrl.indexOf("?") > -1) {
                share_data.url = pageUrl + "&display_id=" + APP.getInstance().getCustDisplayId();
            } else {
                share_data.url = pageUrl + "?display_id=" + APP.getInstance().getCustDisplayId();
            }
        } else {
            share_data.url = url;
        }
        Intent intent1 = new Intent();
        intent1.setClass(this, ShareDialogActivity.class);
        Bundle share_bundle = new Bundle();
        // The ShareDataEntity is passed as a Parcelable inside a Bundle, and that Bundle is stored
        // under the "data" extra.
        share_bundle.putParcelable("data", share_data);
        intent1.putExtra("data", share_bundle);
        intent1.putExtra("is_copy_link", true);
        // "is_contacts" is added only when the page supplied share text.
        if (!TextUtils.isEmpty(text)) {
            intent1.putExtra("is_contacts", true);
        }
        this.startActivity(intent1);
        // overridePendingTransition is deprecated from API 34, so the fade animation is applied
        // only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the web page's file chooser
        if (requestCode == ASWWebView.FILE_CHOOSER_REQUEST) {
            if (webView.fileCallback != null) {
                // A cancelled chooser or a missing result Intent delivers null, which tells the
                // page that no file was picked.
                Uri uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
                webView.fileCallback.onReceiveValue(uri);
                webView.fileCallback = null;
            }
            ValueCallback<Uri[]> filePathCallback = webView.filePathCallback;
            if (filePathCallback != null) {
                // parseResult returns null for a result other than OK, so cancellation reaches
                // this callback the same way.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                webView.filePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hardware acceleration is set on the window before super.onCreate and setContentView, so
        // the WebView is created in an accelerated window.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.
                FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        // buyVip is read first because the flow below and onDestroy depend on it.
        this.buyVip = this.getIntent().getBooleanExtra("is_buy_vip", false);
        setContentView(R.layout.activity_webview);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
                (v, insets) -> applySystemInsets(v, insets));
        // The order matters. The launchers must exist before start, setupListeners needs the views
        // found by initViews, and loadPageAndRegisterBridge needs the WebView.
        registerPayLaunchers();
        initViews();
        setupListeners();
        loadPageAndRegisterBridge();
        // In the buy-VIP flow the top bar is hidden and only the close button remains for leaving.
        if (this.buyVip) {
            this.topView.setVisibility(View.GONE);
            this.closeImage.setVisibility(View.VISIBLE);
        }
        // The check avoids registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A buy-VIP screen that closes without a successful payment posts PacketType(code, 0), so
        // the caller learns the result either way.
        if (buyVip && !vipEventSent && this.vipEventCode > 0) {
            EventBus.getDefault().post(new PacketType(this.vipEventCode, 0));
        }
        // webView is set to null after destroy, so notifyPaidOrder, notifyPayCancel and
        // isCurrentPageTrusted turn into no-ops if they are called later.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty or short result, as when the request was interrupted, is treated as a denial
        // for any request code and sends the user to settings.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionSettingsDialog();
            return;
        }

        // One denied permission is enough to show the settings dialog. Only when every permission
        // is granted is the saved request replayed.
        if (requestCode == ScreenUtils.STORAGE_PERMISSION_CODE) {
            boolean denied = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    break;
                }
            }
            if (denied) {
                showPermissionSettingsDialog();
            } else if (!TextUtils.isEmpty(pendingUrl)) {
                saveImage(pendingUrl, pendingExt);
            }
        }
    }

    /**
     * Pads the root view by the system bar insets so content sits between the status and
     * navigation bars. The insets are returned unconsumed, so child views still receive them.
     */
    private static WindowInsetsCompat applySystemInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payEventBus(PayEvent _event) {
        // Only type 2 events are handled here. Empty data is reported to the page as a cancel.
        if (_event == null) return;
        if (_event.type == 2) { // WeChat Pay result
            if (TextUtils.isEmpty(_event.data)) {
                notifyPayCancel();
                return;
            }
            // The payload carries the orderNo stored by the last payOrder call together with
            // pay_type 2. sendVipEvent runs before the page is notified.
            JSONObject json = new JSONObject();
            try {
                json.put("order_no", orderNo);
                json.put("channel", APP.channel);
                json.put("pay_type", 2);
                json.put("system", "android");
                json.put("version", APP.versionName);
            } catch (JSONException e) {
                return;
            }
            sendVipEvent();
            notifyPaidOrder(json.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion event) {
        if (event == null) return;
        if (webView != null) {
            webView.callHandler("shareSuccess", "", new BridgeCallback() {
                @Override
                public void onCallBack(String data) {

                }
            });
        }
    }


    /**
     * With an empty pageUrl, trustedHost keeps its earlier value, which is false on a fresh
     * activity.
     */
    private void checkTrustedHost() {
        if (!TextUtils.isEmpty(this.pageUrl)) {
            this.trustedHost = isTrustedUrl(this.pageUrl);
        }
    }

    /**
     * The host must end with ".chatservice.example", dot included. So "a.chatservice.example"
     * passes, while the bare "chatservice.example" and "xchatservice.example" fail. A null or
     * empty URL, one with no host, or one whose scheme is not https, also fails.
     */
    private static boolean isTrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri parsed = Uri.parse(url);
        if (!"https".equalsIgnoreCase(parsed.getScheme())) return false;
        String host = parsed.getHost();
        return !TextUtils.isEmpty(host) && host.endsWith(".chatservice.example");
    }

    /**
     * This checks the URL the WebView shows now, not the starting pageUrl. After the page
     * navigates off the trusted domain, the handlers are still registered but do nothing.
     */
    private boolean isCurrentPageTrusted() {
        return webView != null && isTrustedUrl(webView.getUrl());
    }

    /**
     * The request is tagged with requestTag, and the callback receives the activity as target. A
     * response code of 2000 clears login data, signs out and finishes every activity. Any other
     * code, or a failure, only hides the loading indicator.
     */
    public void deleteAccount() {
        WebViewActivity.this.showLoading(WebViewActivity.this.getString(R.string.loading));
        DeleteAccountRequest _request = new DeleteAccountRequest();
        RequestManager.getInstance().submitTarget(requestTag,
                new TextRequestBuilder(WebViewActivity.this, _request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse result, boolean isCache, String extra) {
                // The activity is reached through the callback's target, and the destroyed check
                // stops UI work after the screen has closed.
                if (target instanceof WebViewActivity) {
                    WebViewActivity ac = (WebViewActivity) target;
                    if (ac.isActivityDestroyed()) return;
                    ac.hideLoading();
                    DeleteAccountRequest r = (DeleteAccountRequest) result;
                    if (r != null && r.code == 2000) {
                        APP.getInstance().clearLoginData();
                        SignOutHelper.onSignedOut(WebViewActivity.this);
                        APP.getInstance().finishAllActivities();
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String extra) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String extra) {
                if (target instanceof WebViewActivity) {
                    WebViewActivity ac = (WebViewActivity) target;
                    if (ac.isActivityDestroyed()) return;
                    ac.hideLoading();
                }
            }
        });
    }

    public void registerPayLaunchers() {
        // AliPay result
        aliPayLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onAliPayResult(result);
                }
        );

        // PayPal result
        payPalLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onPaypalResult(result);
                }
        );
    }

    /**
     * A non-empty "url" extra takes priority. Otherwise the deep-link data URI is used. Trusted
     * URLs load directly and others load through ApiUrls.getRedirectUrl.
     */
    public void loadPageAndRegisterBridge() {
        String url = this.getIntent().getStringExtra("url");
        this.vipEventCode = this.getIntent().getIntExtra("vip_event_code", 0);
        this.pageUrl = url;
        if (!TextUtils.isEmpty(url)) {
            checkTrustedHost();
            if (this.trustedHost) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(ApiUrls.getRedirectUrl(url));
            }
        } else {
            Uri uri = this.getIntent().getData();
            String uri_url = "";
            // The target is everything after the first "=" in the query. For example,
            // "url=h.com/p?k=v" gives "h.com/p?k=v". A query with no "=" gives the whole query,
            // since indexOf returns -1.
            if (uri != null && APP_URI.getScheme().equals(uri.getScheme())) {
                String query = uri.getQuery();//url=xxx
                if (query != null) {
                    uri_url = query.substring(query.indexOf("=") + 1);
                }
            }
            if (uri_url != null && uri_url.length() > 4 && !uri_url.substring(0, 4).equalsIgnoreCase("http")) {
                uri_url = "http://" + uri_url;
            }
            if (!TextUtils.isEmpty(uri_url)) {
                this.pageUrl = uri_url;
                checkTrustedHost();
                if (this.trustedHost) {
                    webView.loadUrl(uri_url);
                } else {
                    webView.loadUrl(ApiUrls.getRedirectUrl(uri_url));
                }
            }
        }
        // Handlers are registered only when the first page is trusted. Each handler also rechecks
        // the current URL before it acts.
        if (!TextUtils.isEmpty(this.pageUrl) && this.trustedHost) {

            //open page => tab
            webView.registerHandler("openPage", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        return;
                    }
                    String infoKey = json.optString("info_key");
                    int categoryId = json.optInt("category_id", 0);
                    // tab switch
                    if (categoryId == 0) {
                        int type = TextUtil.getPageType(infoKey);
                        switch (type) {
                            case 5:
                                Intent i = new Intent(WebViewActivity.this, PhoneContactsActivity.class);
                                WebViewActivity.this.startActivity(i);
                                break;
                            case 1: {//myPage
                                Intent intent = new Intent(WebViewActivity.this, MeDetailActivity.class);
                                WebViewActivity.this.startActivity(intent);
                            }
                            break;
                            case 4: {// momentPage
                                Intent intent = new Intent();
                                intent.setClass(WebViewActivity.this, PublishMomentActivity.class);
                                WebViewActivity.this.startActivity(intent);
                            }
                            break;
                            case 3: {// vip
                                Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                                // Opens a new instance of this screen in buy-VIP mode with event
                                // code 184. That instance reads these extras in onCreate and
                                // loadPageAndRegisterBridge.
                                intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
                                intent.putExtra("is_buy_vip", true);
                                intent.putExtra("vip_event_code", 184);
                                WebViewActivity.this.startActivity(intent);
                            }
                            break;
                        }
                    }
                }

            });

            //open QR Code
            webView.registerHandler("openQRCode", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        return;
                    }
                    // optInt gives 0 and optString gives an empty string for missing keys, so
                    // QRCodeActivity always receives every extra.
                    int is_show_name = json.optInt("is_show_name");
                    int is_show_avatar = json.optInt("is_show_avatar");
                    String name = json.optString("name");
                    String desc = json.optString("desc");
                    String qrdata = json.optString("data");
                    String color = json.optString("color");
                    String avatar_url = json.optString("avatar_url");
                    Intent intent = new Intent(WebViewActivity.this, QRCodeActivity.class);
                    intent.putExtra("is_show_name", is_show_name);
                    intent.putExtra("is_show_avatar", is_show_avatar);
                    intent.putExtra("name", name);
                    intent.putExtra("desc", desc);
                    intent.putExtra("content", qrdata);
                    intent.putExtra("color", color);
                    intent.putExtra("avatar_url", avatar_url);
                    WebViewActivity.this.startActivity(intent);
                }
            });

            //openUrl(open follow-up page)
            webView.registerHandler("openUrl", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        return;
                    }
                    String url = json.optString("url");
                    // The new instance runs its own trust check, so an untrusted URL passed here
                    // goes through the redirect wrapper and gets no handlers.
                    Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    WebViewActivity.this.startActivity(intent);
                }
            });

            //pay order
            webView.registerHandler("payOrder", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        return;
                    }
                    // A later payOrder overwrites orderNo, so a result that arrives afterwards is
                    // reported with the newer order number.
                    orderNo = json.optString("order_no");
                    productId = json.optInt("product_id");
                    int payType = json.optInt("pay_type");
                    if (payType == 3) {// PayPal
                        Intent intent = new Intent(WebViewActivity.this, PaypalActivity.class);
                        intent.putExtra("is_card", json.optInt("is_card"));
                        intent.putExtra("order_no", orderNo);
                        intent.putExtra("prepay_id", json.optString("prepay_id"));
                        intent.putExtra("sign", json.optString("sign"));
                        // The PayPal result returns through payPalLauncher to onPaypalResult. The
                        // WeChat branch below instead returns through a PayEvent on EventBus.
                        payPalLauncher.launch(intent);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            WebViewActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }
                        return;
                    } else if (payType == 1) {// aliPay
                        Intent intent = new Intent(WebViewActivity.this, AliPayActivity.class);
                        intent.putExtra("data", json.optString("data"));
                        aliPayLauncher.launch(intent);
                        return;
                    } else if (payType == 2) {// wxPay
                        // "seller" is used as the WeChat app id for creating the API, registering
                        // it, storing it in APP.weChatAppId and filling the request. A null API
                        // shows the not-installed toast.
                        IWXAPI wxApi = APP.createWeChatApi(WebViewActivity.this, json.optString("seller"));
                        if (wxApi == null) {
                            ToastUtils.showError(WebViewActivity.this, R.string.weixin_app_not_install);
                            return;
                        }
                        wxApi.registerApp(json.optString("seller"));
                        APP.weChatAppId = json.optString("seller");
                        PayReq request = new PayReq();
                        request.appId = json.optString("seller");
                        request.partnerId = json.optString("partner");
                        request.prepayId = json.optString("prepay_id");
                        request.packageValue = "Sign=WXPay";
                        request.nonceStr = json.optString("random");
                        // The timestamp is read as an int and turned into a string, so a missing
                        // timestamp is sent as "0".
                        request.timeStamp = json.optInt("timestamp") + "";
                        request.sign = json.optString("sign");
                        wxApi.sendReq(request);
                    } else if (payType == 6) {
                        onPayRequested();
                    }
                }
            });

            // show the share menu button
            webView.registerHandler("showMore", new BridgeHandler() {

                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    // The raw payload is kept for the share button, which passes it to
                    // handleShare. The button becomes visible only from this point.
                    shareData = data;
                    if (rightImage != null) {
                        rightImage.setVisibility(View.VISIBLE);
                        rightImage.setEnabled(true);
                    }
                }
            });


            //share
            webView.registerHandler("share", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    handleShare(data);
                }
            });

            // save image/video
            webView.registerHandler("save", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        return;
                    }
                    String url = json.optString("url");
                    String ext = json.optString("ext");
                    saveImage(url, ext);
                }
            });

            // user info
            webView.registerHandler("getUserInfo", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {//system=>android,chennel, version, cust_id, display_id, token
                    if (!isCurrentPageTrusted()) return;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("system", "android");
                        json.put("channel", APP.channel);
                        json.put("version", APP.versionName);
                        json.put("wxid", APP.wxId);
                        json.put("cust_id", APP.getInstance().getCustomerId());
                        json.put("display_id", APP.getInstance().getCustDisplayId());
                        json.put("token", APP.getInstance().getToken());
                    } catch (JSONException e) {
                    }
                    callback.onCallBack(json.toString());
                }
            });

            //delete account
            webView.registerHandler("deleteAccount", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    // call delete-account-api
                    deleteAccount();
                }
            });

            webView.registerHandler("paidOrder", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    if (!isCurrentPageTrusted()) return;
                    // Invalid JSON leaves json null, and sendVipEvent still runs with the current
                    // code. vip_type "meeting", "call" or "chat" sets 195, 194 or 184. Any other
                    // value keeps the previous code.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                    }
                    if (json != null) {
                        String vipType = json.optString("vip_type");
                        if (vipType != null) {
                            if (vipType.equalsIgnoreCase("meeting")) {
                                vipEventCode = 195;
                            } else if (vipType.equalsIgnoreCase("call")) {
                                vipEventCode = 194;
                            } else if (vipType.equalsIgnoreCase("chat")) {
                                vipEventCode = 184;
                            }
                        }
                    }
                    sendVipEvent();
                }
            });
        }
    }

    /**
     * Needs closeImage, rightImage and webView from initViews, which onCreate calls first.
     */
    public void setupListeners() {
        this.findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The share button does nothing until a "showMore" call has stored share data.
                if (TextUtils.isEmpty(shareData)) return;
                handleShare(shareData);
            }
        });

        this.webView.setWebViewCallback(new WebViewCallback() {
                           @Override
                           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                               titleView.setText("");
                           }

                           @Override
                           public void onPageFinished(WebView view, String url) {
                               // Enabling the share button here does not make it visible. It stays
                               // GONE until "showMore" runs.
                               rightImage.setEnabled(true);
                           }

                           @Override
                           public void onProgressChanged(WebView view, int newProgress) {
                               // The bar takes a fraction, so 45 gives 0.45. The window progress
                               // feature uses 0 to 10000, so 45 gives 4500. At 100 the bar is
                               // hidden.
                               if (newProgress == 100) {
                                   progressBar.setVisibility(View.GONE);
                               }
                               progressBar.setProgress(newProgress * 1.0f / 100);
                               // 更新进度（0~10000，100倍）
                               WebViewActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
                           }

                           @Override
                           public void onReceivedTitle(WebView view, String title) {
                               titleView.setText(title);
                               rightImage.setEnabled(true);
                           }

                           @Override
                           public void onFileChooser(Intent intent) {

                           }
                       }

        );
    }

    public void initViews() {

        this.topView = this.findViewById(R.id.topView);
        this.closeImage = this.findViewById(R.id.closeIV);
        this.rightImage = this.findViewById(R.id.rightImageView);
        rightImage.setImageDrawable(ContextCompat.getDrawable(WebViewActivity.this, R.drawable.ic_add_menu_user));
        this.rightImage.setVisibility(View.GONE);


        this.progressBar = this.findViewById(R.id.loadingPB);
        this.progressBar.setReachedBarColor(ContextCompat.getColor(WebViewActivity.this, R.color.NormalColor));
        this.progressBar.setTextPreview(false);
        this.progressBar.setVisibility(View.VISIBLE);

        this.webView = this.findViewById(R.id.webView);
        // The app marker is added to the default user agent, for example "<default UA>;
        // Sweetalk/<versionName>", so pages can detect the app.
        String ua = this.webView.getSettings().getUserAgentString();
        this.webView.setBackgroundColor(ContextCompat.getColor(WebViewActivity.this, R.color.PageBgColor));
        this.webView.getSettings().setUserAgentString(ua + "; Sweetalk/" + APP.versionName);
        this.titleView = this.findViewById(R.id.middleTextView);
    }

    /**
     * A missing result Intent or an empty "data" extra counts as a cancel. On success the page
     * gets orderNo with pay_type 1, and the Alipay data string itself is not forwarded.
     */
    private void onAliPayResult(ActivityResult result) {
        if (result.getData() == null) {
            notifyPayCancel();
            return;
        }
        String data = result.getData().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {//cancel
            notifyPayCancel();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("order_no", this.orderNo);
            json.put("pay_type", 1);
            json.put("system", "android");
            json.put("channel", APP.channel);
            json.put("version", APP.versionName);
        } catch (JSONException e) {
            return;
        }
        sendVipEvent();
        notifyPaidOrder(json.toString());
    }

    /**
     * Same cancel rules as Alipay. On success the PayPal "data" string is forwarded together with
     * orderNo and pay_type 3.
     */
    private void onPaypalResult(ActivityResult result) {
        if (result.getData() == null) {
            notifyPayCancel();
            return;
        }
        String data = result.getData().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {//cancel
            notifyPayCancel();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("data", data);
            json.put("order_no", this.orderNo);
            json.put("pay_type", 3);
            json.put("system", "android");
            json.put("channel", APP.channel);
            json.put("version", APP.versionName);
        } catch (JSONException e) {
            return;
        }
        sendVipEvent();
        notifyPaidOrder(json.toString());
    }
}

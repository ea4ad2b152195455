/*
 * Shows the user's QR code screen: the avatar and name, plus a QR bitmap drawn from data fetched
 * from the server. onCreate sizes the QR image, logo and logo background from the screen width,
 * registers on EventBus and starts fetchQrCode. A successful fetch calls drawQrCode, which encodes
 * the data with ZXing in the returned color and tints the logo with that color. Page 10 is entered
 * on create, entered or left again on certain PacketType events, and left in onDestroy, where the
 * EventBus registration is also removed.
 */
package com.zendatec.sweetalk.personal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import qrcode.QrCodeEncoder;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.QrCodeRequest;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import java.util.Hashtable;

import userprofile.PacketType;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TwoDimensionalCodeActivity extends SlideActivity {
    private ASWImageView backButton;
    private LinearLayout rootLayout;
    private ProgressBar loadingBar;
    private MaskImageView qrImageView;
    private RoundedImageView logoView;
    private RoundedImageView logoBgView;
    private RoundedImageView avatarView;
    private ASWTextView nameView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        // When insets are dispatched this listener replaces the padding set below with the system
        // bar insets; the manual padding covers the time before that.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLL), (v, insets) ->
                applyInsetPadding(v, insets)
        );
        // Paired with leavePage(10) in onDestroy and with the PacketType handler.
        APP.getInstance().enterPage(10);
        rootLayout = (LinearLayout) findViewById(R.id.rootLL);
        rootLayout.setPadding(0,
                ScreenUtils.getStatusBarHeightCompat(this),
                0,
                ScreenUtils.getNavigationBarHeightCompat(this)
        );

        logoView = (RoundedImageView) findViewById(R.id.logoIV);
        logoBgView = (RoundedImageView) findViewById(R.id.logoBgIV);
        backButton = (ASWImageView) findViewById(R.id.backImageView);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPB);
        qrImageView = findViewById(R.id.imageView);
        nameView = findViewById(R.id.nameTV);
        avatarView = findViewById(R.id.avatarView);

        int iconSize = ApiUrls.getIconSize();
        // The logged-in customer's avatar, square at the icon size.
        avatarView.loadUrlSized(ApiUrls.getAvatarUrl(APP.getInstance().getCustId()), iconSize, iconSize);

        nameView.setText(APP.getCurrentActivity.getUserName());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoDimensionalCodeActivity.this.finish();
            }
        });

        // The QR side is the screen width minus 128dp; e.g. 1080px wide at density 3 gives 1080 -
        // 384 = 696px.
        int qrSize = APP.getInstance().getScreenWidth();
        qrSize = qrSize - ScreenUtils.dpToPx(128.0F);

        RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) qrImageView.getLayoutParams();
        ivLayoutParams.width = qrSize;
        ivLayoutParams.height = qrSize;
        qrImageView.setLayoutParams(ivLayoutParams);

        ivLayoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        // The logo is a sixth of the QR side: 696 / 6 = 116px with integer division.
        ivLayoutParams.width = qrSize / 6;
        ivLayoutParams.height = qrSize / 6;
        logoView.setLayoutParams(ivLayoutParams);

        ivLayoutParams = (RelativeLayout.LayoutParams) logoBgView.getLayoutParams();
        // The chained assignment sets height on the same params object that getLayoutParams
        // returns, so the background is square: e.g. 116 + 24 = 140px at density 3, leaving a 4dp
        // ring around the logo.
        ivLayoutParams.width = logoBgView.getLayoutParams().height = qrSize / 6 + ScreenUtils.dpToPx(8.0F);
        logoBgView.setLayoutParams(ivLayoutParams);

        // The guard keeps an already registered subscriber from being registered a second time.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        // Drawing happens only in this fetch's success callback.
        fetchQrCode();
    }

    private void drawQrCode(String str, String qrColor){
        int color;
        // A null or empty color falls back to BlackColor; any other string must be one
        // Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        if (TextUtils.isEmpty(qrColor)){
            color = ContextCompat.getColor(this, R.color.BlackColor);
        }else {
            color = Color.parseColor(qrColor);
        }
        // The logo is tinted with the same color as the QR modules.
        logoView.setColorFilter(color);
        // Uses the same formula as onCreate so the bitmap matches the image view's size.
        int qrSize = APP.getInstance().getScreenWidth();
        qrSize = qrSize - ScreenUtils.dpToPx(128.0F);

        Bitmap bm = null;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High error correction lets the code still scan with its centre covered by the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A one-module quiet zone around the code.
        hints.put(EncodeHintType.MARGIN, 1);

        int tryTime = 0;
        // Encoding is tried up to three times and stops at the first non-null bitmap; if every try
        // fails, the views are still made visible with no new bitmap set.
        while (tryTime < 3) {
            tryTime++;
            bm = QrCodeEncoder.encodeAsBitmap(str, BarcodeFormat.QR_CODE, qrSize, qrSize, hints, false, color);
            if (bm != null) {
                qrImageView.customBitmap = true;
                qrImageView.setBitmap(bm);
                break;
            }
        }
        qrImageView.setVisibility(View.VISIBLE);
        logoBgView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType pkt) {
        if (pkt == null) {
            return;
        }
        // Only minor values 16 and 145 act: 16 re-enters page 10, 145 leaves it, and all others
        // are ignored.
        if (pkt.minor == 16) {
            APP.getInstance().enterPage(10);
        }else if (pkt.minor == 145) {
            APP.getInstance().leavePage(10);
        }
    }
    @Override
    public void onDestroy() {
        APP.getInstance().leavePage(10);
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static void showQrCode(TwoDimensionalCodeActivity act, String qrData, String qrColor) {
        act.drawQrCode(qrData, qrColor);
    }
    /**
     * Static accessor the callbacks use to reach the progress bar of the activity they receive.
     */
    private static ProgressBar getLoadingBar(TwoDimensionalCodeActivity act) {
        return act.loadingBar;
    }
    private void fetchQrCode(){
        QrCodeRequest qrCodeRequest = new QrCodeRequest();
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, qrCodeRequest).setMaxLength(0),
                new RequestCallback(){

                    @Override
                    public void onSuccess(Object t, ApiResponse apiResponse, boolean fromCache, String raw) {
                        // Callbacks act on the object given as t and skip all view work once it is
                        // destroyed.
                        if (t instanceof TwoDimensionalCodeActivity) {
                            TwoDimensionalCodeActivity act = (TwoDimensionalCodeActivity) t;
                            if (act.isActivityDestroyed()) {
                                return;
                            }

                            // The loading bar hides after any completed response and after a
                            // failure, even when no code gets drawn.
                            TwoDimensionalCodeActivity.getLoadingBar(act).setVisibility(View.GONE);
                            QrCodeRequest reply = (QrCodeRequest) apiResponse;
                            if (reply != null) {
                                // A code is drawn only when the reply succeeds and qrData is
                                // non-null; qrColor may be empty.
                                if (reply.code == ApiResponse.CODE_SUCCESS) {
                                    if (reply.qrData != null) {
                                        showQrCode(TwoDimensionalCodeActivity.this, reply.qrData, reply.qrColor);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object t, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object t, boolean fromCache, String msg, String url) {
                        if (t instanceof TwoDimensionalCodeActivity) {
                            TwoDimensionalCodeActivity act = (TwoDimensionalCodeActivity) t;
                            if (act.isActivityDestroyed()) {
                                return;
                            }

                            TwoDimensionalCodeActivity.getLoadingBar(act).setVisibility(View.GONE);
                        }
                    }
                });
    }
    /**
     * Pads the view by the system bar insets on each side and returns the insets unchanged.
     */
    private static WindowInsetsCompat applyInsetPadding(View v, WindowInsetsCompat insets) {

        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);

        return insets;
    }
}

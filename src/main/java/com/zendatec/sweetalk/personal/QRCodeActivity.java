/*
 * Shows a QR code built from intent extras, optionally with the user's name, avatar and a
 * description, and lets the user save the whole card as a JPEG in the system album. onCreate reads
 * the extras and falls back to the current user's name and avatar URL when those are switched on
 * but missing. It sizes the code and its centre logo from the screen width, then calls
 * generateQrCode. The save button runs saveQrCodeToAlbum, which first goes through
 * checkStoragePermission. Below Android 13 without storage permission, that check asks for it and
 * returns, and onRequestPermissionsResult calls saveQrCodeToAlbum again once every requested
 * permission is granted; other results open a dialog that leads to the app's system settings page.
 */
package com.zendatec.sweetalk.personal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import app.util.ImageUtils;
import app.util.ScreenUtils;

import qrcode.QrCodeEncoder;

import app.config.ApiUrls;
import app.popup.DialogBuilder;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import androidx.core.content.ContextCompat;

import toast.ToastUtils;

import androidx.core.graphics.Insets;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class QRCodeActivity extends SlideActivity {
    public LinearLayout rootLayout;
    public ASWTextView saveText;
    public MaskImageView qrCodeImage;
    public RoundedImageView avatarView;
    public RoundedImageView logoView;
    public RoundedImageView logoBgView;
    public ASWTextView nameText;
    public ASWTextView descText;
    public LinearLayout contentLayout;
    public String displayName;
    public String description;
    /**
     * A value of 1 shows the name; any other value, including the default 0 when the extra is
     * absent, hides it.
     */
    public int showNameFlag;
    /**
     * A value of 1 shows the avatar; any other value hides it.
     */
    public int showAvatarFlag;
    public String qrContent;
    /**
     * Color string passed to Color.parseColor, so it must be in a format that method accepts, such
     * as #RRGGBB; null or empty means the BlackColor resource.
     */
    public String qrColor;
    public String avatarUrl;
    /**
     * Pads the view by the system bar insets on all four sides and passes the insets on unchanged.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsets;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLL), QRCodeActivity::applyWindowInsets);

        rootLayout = (LinearLayout) findViewById(R.id.rootLL);

        // The inset listener registered above overwrites this padding whenever insets are
        // dispatched to the root view.
        rootLayout.setPadding(0, ScreenUtils.getStatusBarHeightCompat(this), 0, ScreenUtils.getNavigationBarHeightCompat(this));
        // Without an intent, every extra field stays null or 0, so the name, avatar and
        // description are all hidden.
        if(getIntent() != null) {
            displayName = getIntent().getStringExtra("name");
            description = getIntent().getStringExtra("desc");
            showNameFlag = getIntent().getIntExtra("is_show_name", 0);
            showAvatarFlag = getIntent().getIntExtra("is_show_avatar", 0);
            qrContent = getIntent().getStringExtra("content");
            qrColor = getIntent().getStringExtra("color");
            avatarUrl = getIntent().getStringExtra("avatar_url");
        }
        saveText = (ASWTextView) findViewById(R.id.saveTV);
        qrCodeImage = (MaskImageView) findViewById(R.id.qrcodeIV);
        avatarView = (RoundedImageView) findViewById(R.id.avatarIV);
        logoView = (RoundedImageView) findViewById(R.id.logoIV);
        logoBgView = (RoundedImageView) findViewById(R.id.logoBgIV);
        nameText = (ASWTextView) findViewById(R.id.nameTV);
        descText = (ASWTextView) findViewById(R.id.descTV);
        contentLayout = (LinearLayout) findViewById(R.id.qrcodeContentLL);

        // Only fills in defaults for parts that will be shown, so an empty name with the flag off
        // stays empty.
        if(showNameFlag == 1 && TextUtils.isEmpty(displayName)) {
            displayName = APP.getCurrentActivity.getUserName();
        }
        if(showAvatarFlag == 1 && TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = ApiUrls.getAvatarUrl(APP.getInstance().getCustId());
        }
        if(showNameFlag == 1) {
            nameText.setText(displayName);
            nameText.setVisibility(View.VISIBLE);
        }
        else {
            nameText.setVisibility(View.GONE);
        }
        if(showAvatarFlag == 1) {
            int iconSize = ApiUrls.getIconSize();
            avatarView.loadImage(avatarUrl, iconSize, iconSize);
            avatarView.setVisibility(View.VISIBLE);
        }
        else {
            avatarView.setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(description)) {
            descText.setVisibility(View.GONE);
        }
        else {
            descText.setText(description);
            descText.setVisibility(View.VISIBLE);
        }

        int colorInt;
        if(TextUtils.isEmpty(qrColor)) {
            colorInt = ContextCompat.getColor(this, R.color.BlackColor);
        }
        else {
            colorInt = Color.parseColor(qrColor);
        }
        // If the screen is 1080 px wide and dpToPx(128) returns 384, the code is 696 px square,
        // the logo 696/6 = 116 px, and its background 116 plus dpToPx(8).
        int qrSizeI = APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(128.0F);
        RelativeLayout.LayoutParams qrLp = (RelativeLayout.LayoutParams) qrCodeImage.getLayoutParams();
        qrLp.width = qrSizeI;
        qrLp.height = qrSizeI;
        qrCodeImage.setLayoutParams(qrLp);
        RelativeLayout.LayoutParams logoLp = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        logoLp.width = qrSizeI/6;
        logoLp.height = qrSizeI/6;
        logoView.setLayoutParams(logoLp);
        // Tints the logo with the same color as the QR modules.
        logoView.setColorFilter(colorInt);
        RelativeLayout.LayoutParams bgLp = (RelativeLayout.LayoutParams) logoBgView.getLayoutParams();
        // Makes the background square wider than the logo by dpToPx(8), leaving half of that as a
        // border on each side.
        bgLp.height = bgLp.width = logoLp.width + ScreenUtils.dpToPx(8.0F);
        logoBgView.setLayoutParams(bgLp);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveQrCodeToAlbum();
            }
        });

        // generateQrCode recomputes the same size as qrSizeI, so the bitmap matches the view's
        // fixed dimensions.
        generateQrCode(colorInt);
    }

    /**
     * Encodes qrContent at the same pixel size the view was given in onCreate, in the given color,
     * and hands the bitmap to qrCodeImage.
     */
    public final void generateQrCode(int colorInt) {
        // 获取屏幕宽度，生成相应大小的二维码
        int width = APP.getInstance().getScreenWidth();
        int qrSize = width - ScreenUtils.dpToPx(128.0F);
        Bitmap qrBitmap = null;

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // UTF-8 lets non-ASCII content be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H is the highest QR error-correction level, which keeps the code decodable while
        // the centre logo covers part of it.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of 1 keeps a one-module quiet zone around the code.
        hints.put(EncodeHintType.MARGIN, 1);

        // Makes up to three attempts and stops at the first non-null bitmap; if all three return
        // null, the view keeps whatever it showed before.
        for(int i=0; i<3; i++) {
            qrBitmap = QrCodeEncoder.encodeAsBitmap(qrContent, BarcodeFormat.QR_CODE, qrSize, qrSize, hints, false, colorInt);

            if(qrBitmap != null) {
                qrCodeImage.customBitmap = true;
                qrCodeImage.setBitmap(qrBitmap);
                break;
            }
        }
    }

    /**
     * Renders contentLayout, not just the QR bitmap, so any visible name, avatar and description
     * are saved too. Without permission it returns at once and is called again from
     * onRequestPermissionsResult.
     */
    public final void saveQrCodeToAlbum() {
        if(!checkStoragePermission()) {
            return;
        }

        // The bitmap takes the layout's current on-screen size, so it reflects what has already
        // been laid out.
        Bitmap image = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
        if(image == null) {
            ToastUtils.showError(this, R.string.save_fail);
            return;
        }
        Canvas canvas = new Canvas(image);
        contentLayout.draw(canvas);

        File rootFile;
        File[] fileArr = APP.getInstance().getStorageDirs();
        // Android 10 and later use the second entry of getStorageDirs and older versions the
        // first, so the array needs at least two entries on Android 10 and later.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
            rootFile = new File(fileArr[1], "Sweetalk");
        }
        else {
            rootFile = new File(fileArr[0], "Sweetalk");
        }
        if(!rootFile.exists()) {
            // mkdir creates only the last directory level, so the parent chosen above must already
            // exist.
            rootFile.mkdir();
        }

        // A millisecond timestamp gives names such as sweetalk_<millis>.jpg, distinct for saves
        // made in different milliseconds.
        String fileName = new StringBuilder().append("sweetalk_").append(ScreenUtils.getCurrentTimeMillis()).append(".jpg").toString();
        // 保存到本地相册
        File file = new File(rootFile, fileName);
        String path = file.getAbsolutePath();
        try {
            FileOutputStream fos = new FileOutputStream(path);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // The success toast appears only when the media store insert returns true; a false
            // result or any exception earlier falls through to the error toast below.
            if (ImageUtils.insertImageToMediaStore(this, file)){
                ToastUtils.showSuccess(this, R.string.saved_to_system_album);
                return;
            }

        }
        catch (Exception e) {
        }

        ToastUtils.showError(this, R.string.save_fail);
    }
    /**
     * Android 13 and later return true without checking; older versions need both write and read
     * external storage granted.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // On the first request an explanation dialog appears, and only its continue button
                // (index 1) sets the flag and asks the system. Once the flag is set, later calls
                // go straight to the system prompt.
                if(!APP.setCurrentActivity.isRequestStoragePermission()) {
                    String content = getString(R.string.apply_storage_permission_content);
                    String title = getString(R.string.apply_storage_permission);
                    DialogBuilder.getInstance().show(this, title, content, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int index) {
                            if(index == 1) {
                                APP.setCurrentActivity.setRequestStoragePermission(true);
                                ActivityCompat.requestPermissions(QRCodeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.CODE_1000);
                            }
                        }
                    });
                }
                else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.CODE_1000);
                }

                // Returning false stops the current save; it resumes only through
                // onRequestPermissionsResult.
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, which Android delivers when a request is interrupted, or fewer results
        // than permissions lead to the settings dialog for any request code.
        if(permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionSettingsDialog();
        }
        else {
            // Retries the save only when every permission from the storage request with code
            // CODE_1000 was granted.
            if(requestCode == ScreenUtils.CODE_1000) {
                for(int i=0; i< permissions.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionSettingsDialog();
                        return;
                    }
                }
                saveQrCodeToAlbum();
            }
        }
    }
    private void showPermissionSettingsDialog() {
        // Skips the dialog when the activity is already destroyed, since the result can arrive
        // late.
        if(isActivityDestroyed()) {
            return;
        }

        String content = getString(R.string.apply_storage_permission_content);
        DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission), content, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int index) {
                if(index == 1) {
                    // Opens this app's details page in system settings, where the user can grant
                    // the storage permission by hand.
                    Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(localIntent);
                }
            }
        });
    }
}

/*
 * Runs a camera text-translation screen. Permissions are checked first (storage only below Android
 * 13, then camera). Recognition keys are fetched next, then membership or trial time, and only
 * then is a CameraX preview, capture and analysis pipeline bound to the activity lifecycle. Images
 * come from a shutter tap, a gallery pick, or an analysis frame taken once the sensor listener
 * sees the phone hold still. Each image is rotated and downscaled into a full JPEG plus a small
 * one, and the small one goes to translateImage with a rising translateIndex. The flags
 * isProcessing, isResultShown, isFocusing and autoCaptureCount decide which path may run, each
 * successfully written temp JPEG is recorded in tempFiles for deletion in onDestroy, and a
 * main-looper handler drives the trial countdown and the progress-ring animations.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LiveData;

import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.util.FileUtils2;

import app.country.LocaleResources;

import app.popup.DialogBuilder;

import app.api.ShareConversationTranslationVipRequest;

import app.config.ApiUrls;

import app.chat.ConversationTranslationVipRequest;
import app.chat.FreeTrialConversationRequest;
import app.chat.ImageTextTranslator;
import app.chat.VisionCheckRequest;

import app.download.ApiResponse;
import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.callback.RequestCallback;
import menu.MenuSheet;
import toast.ToastUtils;

import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.ProtocolVersion;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.common.TranslationLanguageActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;
import com.zendatec.sweetalk.views.FinderView;
import com.zendatec.sweetalk.views.RoundProgressBar;
import com.zendatec.sweetalk.widget.MenuEntity;
import com.github.chrisbanes.photoview.PhotoView;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Slide-back and slide-finish from BaseActivity are both switched off below, so leaving goes
 * through onBackAction, the back button or an account event.
 */
public class CameraTranslationActivity extends BaseActivity {

    /**
     * 源语言
     */
    public String fromLang;
    /**
     * 目标语言
     */
    public String toLang;

    /**
     * 图片识别使用的参数
     */
    public String textKey;
    /**
     * Filled together by a successful VisionCheckRequest and passed unchanged into
     * ImageTextTranslator.configure. They stay null until then, and checkVip, and therefore the
     * camera, only starts after that request succeeds.
     */
    public String regionKey;
    public String region;
    public String location;

    /**
     * 加载中的进度条控件
     */
    public RoundProgressBar loadingProgressBar;
    /**
     * 免费试用的次数
     */
    public int freeTrialCount = 0;
    /**
     * 免费试用按钮的标题
     */
    public String freeTitle;
    /**
     * 免费试用提示文本
     */
    public ASWTextView freeTrialContentTV;
    /**
     * 源语言 文字
     */
    public ASWTextView fromLangTV;
    /**
     * 目标语言 文字
     */
    public ASWTextView toLangTV;
    /**
     * 网络不稳定提示
     */
    public ASWTextView networkNotGoodTV;

    /**
     * 双指缩放时两指的距离
     */
    public float fingerDistance = 0.0F;
    /**
     * Spread measured on the previous two-finger scroll event. It is reset to 0 on each
     * ACTION_DOWN, so the first move of a new pinch only records a baseline instead of zooming.
     */
    public float lastFingerDistance = 0.0F;
    /**
     * 缩放前的镜头缩放比例
     */
    public float originalZoomRatio = 0.0F;
    /**
     * 是否打开了系统设置页（返回后重新检查权限）
     */
    public boolean isOpenSettings = false;

    /**
     * 头部视图
     */
    public View headerView;
    /**
     * connect 状态 头部视图
     */
    public View connectHeaderView;
    /**
     * 语言选择栏
     */
    public View langView;
    /**
     * 源语言 容器视图
     */
    public View fromLangView;
    /**
     * 目标 语言 容器视图
     */
    public View toLangView;
    /**
     * 源语言 图标
     */
    public MaskImageView fromLangIV;
    /**
     * 翻译结果图片
     */
    public MaskImageView translationImgIV;
    /**
     * 目标 语言 图标
     */
    public MaskImageView toLangIV;
    /**
     * 拍摄或选中的图片
     */
    public PhotoView imgIV;
    /**
     * 换位置的箭头
     */
    public ASWImageView arrowIV;
    /**
     * 手电筒容器视图
     */
    public View fastLightView;
    /**
     * 拍照容器视图
     */
    public View takePhotoView;
    /**
     * 相册容器视图
     */
    public View selectImageView;
    /**
     * 操作栏
     */
    public View operView;
    /**
     * 未连接时的视图
     */
    public View disconnectView;
    /**
     * 手电筒按钮（点亮与否）
     */
    public ASWImageView fastLightIV;
    /**
     * 手电筒文字
     */
    public ASWTextView fastLightTV;
    /**
     * 拍照按钮
     */
    public ASWImageView takePhotoIV;
    /**
     * 拍照 开始翻译 之前进度条
     */
    public RoundProgressBar takePhotoProgressBar;
    /**
     * 免费试用视图
     */
    public View freeTrialView;
    /**
     * 免费试用按钮
     */
    public ASWButton freeTrialBtn;
    /**
     * 会员按钮
     */
    public ASWButton vipBtn;
    /**
     * 连接后的视图
     */
    public RelativeLayout connectView;
    /**
     * 标题文本
     */
    public ASWTextView middleTextView;
    /**
     * 返回按钮
     */
    public ASWImageView backImageView;
    public ASWImageView fromLangSelectIV;
    public ASWImageView toLangSelectIV;
    /**
     * 试用剩余时间
     */
    public ASWTextView trialTimeBuyTV;
    /**
     * 取景框
     */
    public FinderView finderView;

    /**
     * Raised before every translateImage call and passed along as selectIndex, so each recognition
     * request carries its own sequence number.
     */
    public int translateIndex = 0;
    /**
     * 是否正在处理图片
     */
    public boolean isProcessing = false;
    /**
     * 是否正在显示翻译结果
     */
    public boolean isResultShown = false;
    /**
     * 手机是否在移动
     */
    public boolean isMoving = false;

    /**
     * 相机预览视图
     */
    public PreviewView previewView;
    public Preview preview;  //预览对象
    public ImageCapture imageCapture;  //图片捕获对象
    public ImageAnalysis imageAnalysis;  //图片分析对象
    public CameraSelector cameraSelector;  //镜头选择
    /**
     * Stays null until the future in startCamera completes; unbindCamera and bindCamera do nothing
     * before that.
     */
    public ProcessCameraProvider cameraProvider;  //相机管理对象
    /**
     * cameraControl and cameraInfo are assigned only in bindCamera, which is why the zoom, focus,
     * torch and reset code test them for null before use.
     */
    public CameraControl cameraControl;  //相机控制对象
    public CameraInfo cameraInfo;  //相机信息对象

    /**
     * Obtained in onCreate. Each of the three sensors below is looked up only if the device lists
     * a sensor of that type, and stays null otherwise so onResume skips registering it.
     */
    public SensorManager sensorManager;
    public Sensor accelerometerSensor;  //加速度传感器

    public Sensor magneticSensor;  //磁场感应

    public Sensor gyroscopeSensor;  //陀螺仪

    /**
     * Set by focusAt and cleared when its focus future finishes; analyzeImage ignores frames while
     * it is true.
     */
    public boolean isFocusing = false;  //是否点击对焦
    /**
     * 旋转矩阵
     */
    public float[] rotationMatrix = new float[9];
    /**
     * 方向角度
     */
    public float[] orientationValues = new float[3];
    /**
     * 加速度传感器的值
     */
    public float[] accelerometerValues = new float[3];
    /**
     * 磁场传感器的值
     */
    public float[] magneticValues = new float[3];
    /**
     * 上一次的方向角度
     */
    public float lastAzimuth = 0.0F, lastPitch = 0.0F, lastRoll = 0.0F;

    /**
     * Fed only from the touch listener on translationImgIV: two-finger scrolls step the zoom and
     * confirmed single taps start tap-to-focus.
     */
    public GestureDetector gestureDetector;

    /**
     * 试用剩余秒数
     */
    public int trialTime = 0;
    //自动识别的次数
    public int autoCaptureCount = 0;
    //上一次移动的时间
    public long lastMoveTime = 0L;
    //保存到相册的图片文件
    public File savedFile;
    //选择图片
    public ActivityResultLauncher<Intent> photoLauncher;
    //跳转系统设置
    public ActivityResultLauncher<Intent> settingsLauncher;
    //临时图片文件的路径
    public ArrayList<String> tempFiles = new ArrayList<>();

    /**
     * 处理点击事件
     */
    private void initListeners() {
        // Swaps the pair and stores both as the saved image languages first. It then routes them
        // through the setters, so zh-CN and zh-TW are normalized and the labels and flags refresh.
        arrowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp = fromLang;
                fromLang = toLang;
                toLang = temp;
                APP.getCurrentActivity.setImageToLang(toLang);
                APP.getCurrentActivity.setImageLang(fromLang);
                // 语言 转换
                setFromLanguage(fromLang);
                setToLanguage(toLang);
            }
        });

        // isProcessing is raised before the picker opens so analyzeImage stops auto-translating
        // meanwhile. onPhotoResult lowers it again on each cancel or failure path unless a result
        // is already on screen.
        selectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProcessing = true;
                Intent it = new Intent(CameraTranslationActivity.this, PhotoActivity.class);
                it.putExtra("selected_count", 0);
                it.putExtra("max_select_count", 1);
                it.putExtra("is_select_video", false);
                it.putExtra("is_select_photo", true);
                it.putExtra("done_text", getResources().getString(R.string.confirm));
                photoLauncher.launch(it);
                // The pending-transition override is only applied below API level 34; onCreate
                // declares the transitions with overrideActivityTransition on newer versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    CameraTranslationActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        // One button serves two roles: while a translated result is shown it opens a save/share
        // sheet, otherwise it toggles the torch.
        fastLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isResultShown) {
                    // 保存或分享
                    ArrayList<MenuEntity> arr = new ArrayList<>();
                    MenuEntity entity = new MenuEntity();
                    entity.textColor = ContextCompat.getColor(CameraTranslationActivity.this, R.color.TextColor);
                    entity.text = CameraTranslationActivity.this.getString(R.string.save);
                    arr.add(entity);

                    entity = new MenuEntity();
                    entity.textColor = ContextCompat.getColor(CameraTranslationActivity.this, R.color.TextColor);
                    entity.text = CameraTranslationActivity.this.getString(R.string.share);
                    arr.add(entity);
                    // intEventBus handles minor 233 with major 0 as save and major 1 as share,
                    // which is the same order the two entries are added here.
                    MenuSheet.show(CameraTranslationActivity.this, 233, arr, 0x24000000);

                    return;
                }
                if (cameraControl == null) {
                    return;
                }
                // Only the values OFF and ON from getTorchState() change anything. The icon is
                // switched together with each call so it mirrors the requested state.
                if (cameraInfo != null && cameraInfo.hasFlashUnit()) {
                    int torchState = cameraInfo.getTorchState().getValue();
                    // 0：手电筒关闭，1：手电筒打开
                    if (torchState == TorchState.OFF) {
                        cameraControl.enableTorch(true);
                        fastLightIV.setImageResource(R.drawable.ic_fastlight_select);
                    } else if (torchState == TorchState.ON) {
                        cameraControl.enableTorch(false);
                        fastLightIV.setImageResource(R.drawable.ic_fastlight);
                    }
                }
            }
        });

        // With a result on screen the shutter means retake. Otherwise the three action views are
        // disabled and isProcessing is raised, so no second capture or auto frame starts until
        // this capture finishes or fails.
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isResultShown) {
                    //重新拍摄
                    resetToPreview();
                    return;
                }
                isProcessing = true;
                takePhotoView.setEnabled(false);
                selectImageView.setEnabled(false);
                fastLightView.setEnabled(false);
                translationImgIV.showPlaceholder();

                // The callback runs on the main executor, so the view changes inside it need no
                // thread switch, and the decoding, rotating and JPEG writing below run on the UI
                // thread as well.
                imageCapture.takePicture(
                        ContextCompat.getMainExecutor(CameraTranslationActivity.this),
                        new ImageCapture.OnImageCapturedCallback() {
                            @Override
                            public void onCaptureSuccess(@NonNull ImageProxy image) {
                                super.onCaptureSuccess(image);
                                // A null frame only unlocks the controls; there is nothing to
                                // close.
                                if (image == null) {
                                    isProcessing = false;
                                    takePhotoView.setEnabled(true);
                                    selectImageView.setEnabled(true);
                                    fastLightView.setEnabled(true);
                                    return;
                                }

                                // Both files share one millisecond-based name. name.jpg is the
                                // full rotated image shown in imgIV, and name_small.jpg is the
                                // copy with a short side of at most 480 px that goes to
                                // recognition. translateImage relies on this pairing to delete
                                // both when the small file proves unreadable.
                                Bitmap bitmap = imageProxyToBitmap(image);
                                if (bitmap != null) {
                                    int rotationDegrees = image.getImageInfo().getRotationDegrees();
                                    bitmap = rotateAndScale(bitmap, rotationDegrees);
                                    String fileName = "" + ScreenUtils.getCurrentTimeMillis();
                                    File file = new File(APP.getInstance().getTempDir(), fileName + ".jpg");
                                    String newImagePath = file.getAbsolutePath();
                                    boolean result = ImageUtils.saveBitmapAsJpeg(bitmap, file.getAbsolutePath());

                                    // bitmap is not touched after scaleToSmall: that call recycles
                                    // it when it makes a smaller copy, or hands the same object
                                    // back as sBitmap, which is then recycled below.
                                    if (result) {
                                        synchronized (tempFiles) { tempFiles.add(file.getAbsolutePath()); }
                                        Bitmap sBitmap = scaleToSmall(bitmap);
                                        file = new File(APP.getInstance().getTempDir(), fileName + "_small.jpg");
                                        result = ImageUtils.saveBitmapAsJpeg(sBitmap, file.getAbsolutePath());

                                        if (result) {
                                            if (sBitmap != null && !sBitmap.isRecycled()) {
                                                sBitmap.recycle();
                                            }
                                            if (finderView != null) {
                                                finderView.setIsPause(true);
                                            }
                                            synchronized (tempFiles) { tempFiles.add(file.getAbsolutePath()); }
                                            imgIV.setVisibility(View.VISIBLE);
                                            imgIV.setImageUrl(newImagePath);
                                            savedFile = null;
                                            //开始进行识别翻译
                                            translateIndex++;
                                            // On success the ImageProxy is not closed here but
                                            // handed to translateImage. translateImage closes it
                                            // on its own failure paths or passes it to
                                            // OcrResultCallback, and the return skips the close
                                            // further down.
                                            translateImage(file.getAbsolutePath(), image, translateIndex, true);
                                            startTakePhotoProgress();
                                            return;
                                        } else {
                                            if (sBitmap != null && !sBitmap.isRecycled()) {
                                                sBitmap.recycle();
                                            }
                                        }
                                    } else {
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                }


                                // Reached by every failed branch of the success callback: the
                                // frame is closed, processing ends and the three controls are
                                // enabled again.
                                image.close();
                                isProcessing = false;
                                takePhotoView.setEnabled(true);
                                selectImageView.setEnabled(true);
                                fastLightView.setEnabled(true);
                            }

                            @Override
                            public void onError(@NonNull ImageCaptureException exception) {
                                super.onError(exception);
                                //错误处理
                                isProcessing = false;
                                takePhotoView.setEnabled(true);
                                selectImageView.setEnabled(true);
                                fastLightView.setEnabled(true);
                            }
                        });
            }
        });

        gestureDetector = new GestureDetector(CameraTranslationActivity.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                //处理双指缩放
                if (e2.getPointerCount() >= 2) {
                    float dx = e2.getX(0) - e2.getX(1);
                    float dy = e2.getY(0) - e2.getY(1);
                    // 计算两点距离
                    fingerDistance = (float) Math.sqrt(dx * dx + dy * dy);
                    // Zoom moves in steps rather than following the pinch exactly. Each two-finger
                    // event whose spread changed by more than 10 px against the previous one moves
                    // the ratio by 0.1, within the camera's min and max. Example: a spread going
                    // from 200 to 215 px raises 1.0 to 1.1, while a change of 8 px zooms nothing
                    // but still becomes the new baseline.
                    if (lastFingerDistance != 0) {
                        //当两根手指的距离变化大于10像素时 才进行放大与缩小的运算
                        if (fingerDistance - lastFingerDistance > 10) {  //放大
                            if (cameraInfo != null && cameraControl != null) {
                                LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
                                if (zoomState != null) {
                                    // The ratio from before the first pinch is kept so
                                    // resetToPreview can restore it when leaving a result; it is
                                    // never set back to 0 afterwards.
                                    if (originalZoomRatio == 0) {
                                        originalZoomRatio = zoomState.getValue().getZoomRatio();
                                    }
                                    float maxZoom = zoomState.getValue().getMaxZoomRatio();
                                    float curZoom = zoomState.getValue().getZoomRatio();
                                    if (curZoom < maxZoom) {
                                        cameraControl.setZoomRatio((float) (curZoom + 0.1));
                                    }
                                }
                            }
                        } else if (lastFingerDistance - fingerDistance > 10) {  //缩小
                            if (cameraInfo != null && cameraControl != null) {
                                LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
                                if (zoomState != null) {
                                    if (originalZoomRatio == 0) {
                                        originalZoomRatio = zoomState.getValue().getZoomRatio();
                                    }
                                    float minZoom = zoomState.getValue().getMinZoomRatio();
                                    float curZoom = zoomState.getValue().getZoomRatio();
                                    if (curZoom > minZoom) {
                                        cameraControl.setZoomRatio((float) (curZoom - 0.1));
                                    }
                                }
                            }
                        }
                    }
                    lastFingerDistance = fingerDistance;
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                focusAt(e.getX(), e.getY());
                return false;
            }
        });

        //处理点击事件
        translationImgIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastFingerDistance = 0;
                }
                // Every touch on translationImgIV goes to the gesture detector and is consumed, so
                // the view itself never handles clicks.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        trialTimeBuyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });

        // Opens ShareVIPActivity with a ShareDataEntity placed in a Bundle under "data", which is
        // itself stored under "data" in the intent. The share link is built from the customer id.
        freeTrialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDataEntity shareData = new ShareDataEntity();
                shareData.title = CameraTranslationActivity.this.getString(R.string.share_app_title);
                shareData.description = CameraTranslationActivity.this.getString(R.string.share_app_introduction);
                shareData.url = ApiUrls.getShareUrl(APP.getInstance().getCustId());
                Intent it = new Intent();
                it.setClass(CameraTranslationActivity.this, ShareVIPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", shareData);
                it.putExtra("data", bundle);

                startActivity(it);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    CameraTranslationActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });

        vipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVipPage();
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraTranslationActivity.this.onBackAction();
            }
        });

        // Both language pickers open TranslationLanguageActivity in image mode. dictionaryEventBus
        // treats a ProfileItem of type 4002 as a target pick and every other type as a source
        // pick.
        fromLangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraTranslationActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4001);
                intent.putExtra("type", "image");
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });

        toLangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraTranslationActivity.this, TranslationLanguageActivity.class);
                intent.putExtra("code", 4002);
                intent.putExtra("type", "image");
                intent.putExtra("is_all_enable", true);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化视图，并根据状态栏和导航栏设置间距
     */
    private void initViews() {
        finderView = findViewById(R.id.viewfinder_view);
        networkNotGoodTV = findViewById(R.id.networkNotGoodTV);
        arrowIV = findViewById(R.id.arrowIV);
        fromLangSelectIV = findViewById(R.id.fromLangSelectIV);
        toLangSelectIV = findViewById(R.id.toLangSelectIV);
        fastLightIV = findViewById(R.id.fastLightIV);
        operView = findViewById(R.id.operLL);
        // The bottom padding adds the navigation bar height plus 32dp, keeping the action row
        // above the system navigation area.
        operView.setPadding(ScreenUtils.dpToPx(16), 0, ScreenUtils.dpToPx(16), ScreenUtils.getNavigationBarHeightCompat(this) + ScreenUtils.dpToPx(32));
        selectImageView = findViewById(R.id.selectImageLL);
        fastLightView = findViewById(R.id.fastLightLL);
        takePhotoView = findViewById(R.id.takePhotoRL);
        takePhotoProgressBar = findViewById(R.id.takePhotoProgressBar);
        takePhotoProgressBar.setCricleColor(ContextCompat.getColor(this, R.color.WhiteColor));
        takePhotoProgressBar.setRoundWidth(ScreenUtils.dpToPx(4));
        takePhotoProgressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        takePhotoProgressBar.setAnimateDuration(1500);
        // The Integer tag 0 or 1 on each progress bar is its running flag. It is read by
        // startTakePhotoProgress, startLoading and the two animation runnables, whose casts to int
        // expect it to be set here before any of them run.
        takePhotoProgressBar.setTag(0);
        previewView = findViewById(R.id.cameraPreviewView);
        trialTimeBuyTV = findViewById(R.id.trialTimeBuyTV);
        freeTrialView = findViewById(R.id.freeTrialLL);
        freeTrialContentTV = findViewById(R.id.freeTrialContentTV);
        freeTrialBtn = findViewById(R.id.freeTrialBtn);
        vipBtn = findViewById(R.id.vipBtn);
        fastLightTV = findViewById(R.id.fastLightTV);
        takePhotoIV = findViewById(R.id.takePhotoIV);
        middleTextView = findViewById(R.id.middleTextView);
        backImageView = findViewById(R.id.backImageView);
        loadingProgressBar = findViewById(R.id.roundProgressBar);
        loadingProgressBar.setCricleColor(ContextCompat.getColor(this, R.color.LineDarkColor));
        loadingProgressBar.setCricleProgressColor(ContextCompat.getColor(this, R.color.NormalColor));
        loadingProgressBar.setAnimateDuration(1500);
        loadingProgressBar.setRoundWidth(ScreenUtils.dpToPx(1));
        loadingProgressBar.setTag(0);
        connectView = findViewById(R.id.connectView);

        disconnectView = findViewById(R.id.disconnectView);
        disconnectView.setPadding(ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32) + ScreenUtils.getStatusBarHeightCompat(this), ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32) + ScreenUtils.getNavigationBarHeightCompat(this));
        langView = findViewById(R.id.langLL);
        fromLangView = findViewById(R.id.fromLangLL);
        toLangView = findViewById(R.id.toLangLL);
        fromLangIV = findViewById(R.id.fromLangIV);
        translationImgIV = findViewById(R.id.translationImgIV);
        imgIV = findViewById(R.id.imgIV);
        translationImgIV.recycleOld = true;
        imgIV.recycleOld = true;
        toLangIV = findViewById(R.id.toLangIV);
        fromLangTV = findViewById(R.id.fromLangTV);
        toLangTV = findViewById(R.id.toLangTV);
        headerView = findViewById(R.id.headerLL);
        connectHeaderView = findViewById(R.id.connectHeaderLL);
        // The cast requires headerView and connectHeaderView to sit directly in a RelativeLayout.
        // The first clears the status bar, and the second sits a further 48dp lower.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        params.topMargin = ScreenUtils.getStatusBarHeightCompat(this);
        headerView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) connectHeaderView.getLayoutParams();
        params.topMargin = ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(48);
        connectHeaderView.setLayoutParams(params);
        freeTrialView.setPadding(0, ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(48), 0, ScreenUtils.getNavigationBarHeightCompat(this));
    }

    /**
     * 点击对焦
     *
     * @param x
     * @param y
     */
    public final void focusAt(float x, float y) {
        if (cameraControl == null) {
            return;
        }
        // The action is autofocus-only and CameraX cancels it after 3 seconds. isFocusing keeps
        // analyzeImage idle until the returned future completes.
        isFocusing = true;
        // The preview's own factory maps the tap from view coordinates to the camera's.
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
        ListenableFuture<FocusMeteringResult> future = cameraControl.startFocusAndMetering(action);
        // The listener runs on the main executor, and any exception from get() is caught, so
        // isFocusing is cleared whether focusing succeeds or fails.
        future.addListener(() -> {
            try {
                FocusMeteringResult result = future.get();
                //获取对焦结果反馈
                result.isFocusSuccessful();
            } catch (Exception e) {

            }
            isFocusing = false;
        }, ContextCompat.getMainExecutor(this));
    }

    //构建并配置相机的用例
    public final void setupCameraUseCases() {
        //预览一般设置
        preview = new Preview.Builder().build();
        //为预览提供一个接收视频流的活动表面
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        //选择后置摄像头
        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        //图片分析的一些属性设置
        Display display = previewView.getDisplay();
        // The analyzer runs on APP.threadPool rather than the main thread. analyzeImage therefore
        // reads the shared flags from a worker thread, and its writes to tempFiles are
        // synchronized.
        imageAnalysis = new ImageAnalysis.Builder()
                .setOutputImageFormat(1)
                .setOutputImageRotationEnabled(true)
                .setBackpressureStrategy(0)
                .build();
        // getDisplay() returns null until the view is attached to a window; in that case both use
        // cases keep their default target rotation.
        if (display != null) {
            imageAnalysis.setTargetRotation(display.getRotation());
        }
        imageAnalysis.setAnalyzer(APP.threadPool, this::analyzeImage);

        //拍摄图片的一般设置 与上面的图片分析器类似
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(1)
                .setFlashMode(2)
                .setTargetAspectRatio(1)
                .build();
        if (display != null) {
            imageCapture.setTargetRotation(display.getRotation());
        }
        //重新绑定对象前，先解绑
        unbindCamera();
        //选择要将哪个生命周期对应到那个UseCase实例，并开始预览
        bindCamera();
    }

    /**
     * 处理图片分析的每一帧
     */
    public final void analyzeImage(ImageProxy image) {
        if (image == null) {
            return;
        }
        // The while(true) is only a breakable block: it runs once and leaves through break or
        // return.
        while (true) {
            // A frame is used only when no capture, pick or result is holding isProcessing, no
            // tap-to-focus is pending, and the sensor listener has armed autoCaptureCount. The
            // listener sets it to 1 after more than 500 ms of stillness and to 0 on movement.
            if (isProcessing || autoCaptureCount <= 0 || isFocusing) {
                break;
            }
            Bitmap bitmap = imageProxyToBitmap(image);
            if (bitmap != null) {
                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                bitmap = rotateAndScale(bitmap, rotationDegrees);
                Bitmap sBitmap = scaleToSmall(bitmap);
                File file = new File(APP.getInstance().getTempDir(), ScreenUtils.getCurrentTimeMillis() + "_small.jpg");
                boolean result = ImageUtils.saveBitmapAsJpeg(sBitmap, file.getAbsolutePath());
                if (result) {
                    if (sBitmap != null && !sBitmap.isRecycled()) {
                        sBitmap.recycle();
                    }
                    synchronized (tempFiles) { tempFiles.add(file.getAbsolutePath()); }
                    // Decrementing consumes the armed capture. With the usual count of 1 this
                    // leaves 0, so the else branch runs and the frame goes to translateImage
                    // instead of being closed here. Later frames are then skipped until the phone
                    // moves and settles again.
                    int remaining = --autoCaptureCount;
                    translateIndex++;
                    // 执行翻译
                    if (remaining > 0) {
                        translateImage(file.getAbsolutePath(), null, translateIndex, false);
                        image.close();
                    } else {
                        translateImage(file.getAbsolutePath(), image, translateIndex, false);
                    }
                    // The return skips the final close because the frame was either closed just
                    // above or handed to translateImage.
                    return;
                } else {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            break;
        }

        image.close();
    }

    /**
     * Walks the permission chain in a fixed order: storage, then camera, then the recognition-key
     * request. Each missing permission ends the call after asking for it, and
     * onRequestPermissionsResult calls back here when all requested permissions are granted, so
     * the chain resumes at the next step.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // A stored flag records that the explanation dialog was accepted once before; from
            // then on the system request is made directly without the dialog.
            boolean shouldApply = APP.setCurrentActivity.isRequestStoragePermission();
            if (!shouldApply) {
                String message = getString(R.string.apply_storage_permission_content);
                String title = getString(R.string.apply_storage_permission);
                DialogBuilder.getInstance().show(this, title,
                        message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int which) {
                                if (which == 1) {
                                    APP.setCurrentActivity.setRequestStoragePermission(true);
                                    ActivityCompat.requestPermissions(CameraTranslationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.REQUEST_CODE_STORAGE);
                                } else {
                                    // Declining the explanation closes the screen instead of
                                    // continuing without the permission.
                                    CameraTranslationActivity.this.onBackAction();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.REQUEST_CODE_STORAGE);
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldApply = APP.setCurrentActivity.isRequestCameraPermission();
            if (!shouldApply) {
                String message = getString(R.string.apply_camera_permission_content);
                String title = getString(R.string.apply_camera_permission);
                DialogBuilder.getInstance().show(this, title,
                        message, getString(R.string.cancel), 0, getString(R.string.continues), 0, new DialogBuilder.DialogListener() {
                            @Override
                            public void onClick(int which) {
                                if (which == 1) {
                                    APP.setCurrentActivity.setRequestCameraPermission(true);
                                    ActivityCompat.requestPermissions(CameraTranslationActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
                                } else {
                                    CameraTranslationActivity.this.onBackAction();
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
            }
            return;
        }
        requestVisionKey();
    }

    /**
     * A locally stored expiry still in the future skips the network check. requestVipState stores
     * now plus 600 s for members, so a member reopening the screen within ten minutes goes
     * straight to the camera.
     */
    public final void checkVip() {
        if (APP.getCurrentActivity.getVipExpireTime() >= ScreenUtils.getCurrentTimeSeconds()) {
            showConnectView();
        } else {
            requestVipState();
        }
    }

    @Override
    public void onBackAction() {
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Both slide gestures offered by BaseActivity are disabled for this screen.
     */
    @Override
    public boolean isSlideBackEnabled() {
        return false;
    }

    
    public boolean isSlideFinishEnabled() {
        return false;
    }

    /**
     * Returns from a result, or from a failed tapped or picked translation, to live preview. It
     * restores the zoom from before the first pinch and clears savedFile so the next result can be
     * saved again. It also re-enables the controls, stops the shutter ring and resumes the finder
     * animation. Must run on the main thread; translateImage posts it with runOnUiThread.
     */
    public final void resetToPreview() {
        if ((originalZoomRatio != 0) && cameraInfo != null && cameraControl != null) {
            cameraControl.setZoomRatio(originalZoomRatio);
        }

        isResultShown = false;
        savedFile = null;
        fastLightTV.setText(R.string.click_light);
        fastLightIV.setImageResource(R.drawable.ic_fastlight);
        takePhotoIV.setImageResource(R.drawable.ic_camera_action_top);
        takePhotoProgressBar.setVisibility(View.VISIBLE);
        previewView.setVisibility(View.VISIBLE);
        takePhotoView.setEnabled(true);
        selectImageView.setEnabled(true);
        fastLightView.setEnabled(true);
        stopTakePhotoProgress();

        imgIV.release();
        imgIV.setVisibility(View.GONE);
        imgIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        translationImgIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        translationImgIV.showPlaceholder();
        backImageView.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        operView.setVisibility(View.VISIBLE);
        langView.setVisibility(View.VISIBLE);
        takePhotoProgressBar.setProgress(0);
        isProcessing = false;
        if (finderView != null) {
            finderView.setIsPause(false);
        }
    }

    /**
     * 缩放bitmap的大小，并进行新的压缩，返回Bitmap是新的Bitmap，需要回收旧的Bitmap
     *
     * @param bitmap 原图
     * @return 缩放后的Bitmap
     */
    public final Bitmap scaleToSmall(Bitmap bitmap) {
        // Shrinks the image so its shorter side is at most 480 px, keeping the aspect ratio with
        // integer math. Example: 1080x1920 becomes 480x853, since 1920*480/1080 = 853. A bitmap
        // whose short side is already 480 or less comes back unchanged, and so does the input when
        // the smaller bitmap cannot be allocated.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int nw = 0, nh = 0;
        final int max = 480;
        if (w < h) {
            if (w > max) {
                nw = max;
                nh = h * max / w;
            }
        } else {
            if (h > max) {
                nh = max;
                nw = w * max / h;
            }
        }
        if (nw != 0 || nh != 0) {

            Bitmap.Config config = bitmap.getConfig();
            if(config==null) config = Bitmap.Config.ARGB_8888;
            Bitmap nbitmap;
            try {
                nbitmap = Bitmap.createBitmap(nw, nh, config);
            } catch (OutOfMemoryError e) {
                return bitmap;
            }
            Canvas canvas = new Canvas(nbitmap);
            canvas.scale(nw * 1.0f / w, nh * 1.0f / h);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(bitmap, 0, 0, null);

            // The source is recycled only after it has been drawn. Callers must treat the argument
            // as consumed, except that on the unchanged and out-of-memory paths the same object is
            // what they get back.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // The output of ImageUtils.recompressBitmap at quality 90 is preferred; when it
            // returns null the uncompressed scaled bitmap is returned instead.
            Bitmap result = ImageUtils.recompressBitmap(nbitmap, 90);
            if (result != null) {
                return result;
            }

            return nbitmap;
        }
        return bitmap;
    }

    /**
     * 旋转图片，并缩放到不超过 1080（竖图宽）或 1920（横图高）
     *
     * @param bitmap  原图
     * @param degrees 旋转角度
     * @return 处理后的Bitmap
     */
    public final Bitmap rotateAndScale(Bitmap bitmap, int degrees) {
        // Rotation comes first so the size limit below is tested on the upright image.
        // createBitmap can return its source, hence the identity test before recycling.
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            if (rotated != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int nw = 0, nh = 0;
        // Portrait images are capped at 1080 px wide and landscape or square ones at 1920 px high.
        // Example: 3000x4000 becomes 1080x1440, and 4000x3000 becomes 2560x1920. A 1920x1080 frame
        // is left as is because its height is below 1920.
        if (w < h) {
            if (w > 1080) {
                nw = 1080;
                nh = h * 1080 / w;
            }
        } else {
            if (h > 1920) {
                nh = 1920;
                nw = w * 1920 / h;
            }
        }
        if (nw != 0 || nh != 0) {

            Bitmap.Config config = bitmap.getConfig();
            if(config==null) config = Bitmap.Config.ARGB_8888;
            Bitmap nbitmap;
            try {
                nbitmap = Bitmap.createBitmap(nw, nh, config);
            } catch (OutOfMemoryError e) {
                return bitmap;
            }
            Canvas canvas = new Canvas(nbitmap);
            canvas.scale(nw * 1.0f / w, nh * 1.0f / h);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(bitmap, 0, 0, null);

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            Bitmap result = ImageUtils.recompressBitmap(nbitmap, 90);
            if (result != null) {
                return result;
            }

            return nbitmap;
        }
        return bitmap;
    }

    /**
     * 提交免费试用请求，失败时重试
     *
     * @param times 失败重试的次数
     * @param type  请求类型
     */
    public final void consumeFreeTrial(int times, final int type) {
        // Reports trial usage, making up to times attempts. Each failed request, or reply whose
        // code is not 2000, calls again with times - 1, so times = 3 means at most three requests.
        // Retries only happen while the callback's target is a live CameraTranslationActivity.
        if (times <= 0) {
            return;
        }
        FreeTrialConversationRequest req = new FreeTrialConversationRequest(type);
        RequestManager.getInstance().submitTarget(this.requestTag, new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean isMock, String via) {
                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    FreeTrialConversationRequest rsp = ((FreeTrialConversationRequest) response);
                    if (rsp != null && rsp.code == 2000) {
                        return;
                    }

                    ctx.consumeFreeTrial(times - 1, type);
                }
            }

            @Override
            public void onProgress(Object target, long transferred, long total, String via) {

            }

            @Override
            public void onFailure(Object target, boolean isMock, String via, String errMsg) {

                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    ctx.consumeFreeTrial(times - 1, type);
                }
            }
        });
    }

    /**
     * 获取点的像素颜色
     */
    public final int getPixelColor(Bitmap bitmap, int x, int y) {
        // Clamps both coordinates into the bitmap so out-of-range points read the nearest edge
        // pixel, and a null bitmap yields 0. Example: on a 100x50 bitmap, (-5, 70) reads pixel (0,
        // 49).
        if (bitmap == null)
            return 0;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        return bitmap.getPixel(x >= bitmap.getWidth() ? bitmap.getWidth() - 1 : x, y >= bitmap.getHeight() ? bitmap.getHeight() - 1 : y);
    }

    /**
     * 获取上传图片识别的key等
     */
    public void requestVisionKey() {
        // Starts the loading ring, which keeps cycling until stopLoading clears its tag;
        // showFreeTrialView is where that happens.
        startLoading();
        VisionCheckRequest req = new VisionCheckRequest(APP.latitude, APP.longitude);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                if(target instanceof CameraTranslationActivity){
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }

                    VisionCheckRequest rsp = (VisionCheckRequest) response;

                    // On a success code the four recognition values are stored and the membership
                    // check follows. Any other reply, or a failed request, sends the same request
                    // again at once, repeating until it succeeds or the activity is destroyed.
                    if(rsp!=null&&rsp.code == ApiResponse.CODE_SUCCESS){
                        ctx.region = rsp.region;
                        ctx.textKey = rsp.textKey;
                        ctx.regionKey = rsp.regionKey;
                        ctx.location = rsp.location;
                        checkVip();
                    }else{

                        ctx.requestVisionKey();
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    ctx.requestVisionKey();
                }
            }
        });
    }

    /**
     * 获取会员状态和试用信息
     */
    public void requestVipState() {
        // Fetches the member flag and trial data and chooses which panel to show. It also rewrites
        // the locally stored expiry that checkVip reads next time.
        ConversationTranslationVipRequest req = new ConversationTranslationVipRequest();
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean isMock, String via) {
                if(target instanceof CameraTranslationActivity){
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    ConversationTranslationVipRequest rsp = (ConversationTranslationVipRequest) response;
                    if (rsp != null) {
                        int isVip = rsp.isVip;
                        // Negative flags collapse to -1 and 0 stays 0. For non-members this value
                        // is stored as the expiry, and it is never later than the current time, so
                        // checkVip falls back to the server again.
                        if (isVip < 0) {
                            isVip = -1;
                        }
                        trialTime = rsp.trialTime;
                        freeTitle = rsp.freeTitle;
                        freeTrialCount = rsp.isFree;
                        if (isVip > 0) {
                            APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                            APP.getCurrentActivity.setTranslationVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                        } else {
                            APP.getCurrentActivity.setVipExpireTime(isVip);
                            APP.getCurrentActivity.setTranslationVipExpireTime(isVip);
                        }
                        // Members and users with trial seconds left get the camera. Everyone else
                        // sees the trial panel, and the clamped flag passed to it helps decide
                        // whether the free-trial button appears.
                        if (isVip > 0) {
                            showConnectView();
                        } else {
                            // 没有购买付费会员
                            if (trialTime > 0) {
                                ctx.showConnectView();
                            } else {
                                // 试用时间没有了
                                ctx.showFreeTrialView(isVip);
                            }
                        }
                    } else {
                        // A null response is retried immediately, like a failed request.
                        ctx.requestVipState();
                    }
                }
            }

            @Override
            public void onProgress(Object target, long transferred, long total, String via) {

            }

            @Override
            public void onFailure(Object target, boolean isMock, String via, String errMsg) {
                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    ctx.requestVipState();
                }
            }
        });
    }

    public final void hideTrialTime() {
        trialTimeBuyTV.setVisibility(View.GONE);
    }

    /**
     * 将 YUV_420_888 的各个平面复制为 NV21 格式的数据
     */
    public final void copyPlanesToNv21(ImageProxy image, byte[] data, int offset) {
        // Writes NV21 into data. The cropped Y plane is copied first at one byte per pixel. The
        // chroma samples follow from offset (the Y size), interleaved as V then U: plane 2 fills
        // the even slots and plane 1 the odd slots from offset + 1, each stepping by 2.
        Rect crop = image.getCropRect();
        ImageProxy.PlaneProxy[] planes = image.getPlanes();

        for (int i = 0, planeCount = planes.length; i < planeCount; i++) {
            ImageProxy.PlaneProxy plane = planes[i];
            //每个平面由行排列表示
            ByteBuffer buffer;
            int outputStride = 0;
            //当前索引表示输出缓冲区中的偏移量
            int outputOffset = 0;
            //每个平面缓冲区的行程
            int rowStride = 0;
            //表示每个像素的跨距
            int pixelStride = 0;
            switch (i) {
                case 0:
                    //默认情况下我们复制而不采样
                    outputStride = 1;
                    outputOffset = 0;
                    break;
                case 1:
                    outputStride = 2;
                    // U通道从Y和V偏移一个字节
                    outputOffset = offset + 1;
                    break;
                case 2:
                    outputStride = 2;
                    outputOffset = offset;
                    break;
                default:
                    continue;
            }

            buffer = plane.getBuffer();
            rowStride = plane.getRowStride();
            pixelStride = plane.getPixelStride();
            Rect planeCrop;
            // Chroma planes have half the resolution in both directions, so the crop is halved.
            // Example: a crop of 0,0,640,480 gives a 320x240 chroma region.
            if (i == 0) {
                planeCrop = crop;
            } else {
                //子采样因子为2
                planeCrop = new Rect(
                        crop.left / 2,
                        crop.top / 2,
                        crop.right / 2,
                        crop.bottom / 2);
            }

            int planeWidth = planeCrop.width();
            int planeHeight = planeCrop.height();

            byte[] rowData = new byte[plane.getRowStride()];
            int length;
            // Packed pixels copied one-to-one are taken a whole row at once. Otherwise only (width
            // - 1) * pixelStride + 1 bytes are read, which reaches the last needed sample without
            // running past the end of the final row. Example: 320 chroma samples with pixelStride
            // 2 read 639 bytes per row.
            if (pixelStride == 1 && outputStride == 1) {
                //优化：一次复制整行
                length = planeWidth;
            } else {
                //每次只取一行中需要的数据
                length = (planeWidth - 1) * pixelStride + 1;
            }
            //校正缓冲区位置
            for (int row = 0; row < planeHeight; row++) {
                // Every row is positioned from scratch because rowStride can be wider than the
                // visible pixels, and the crop's left edge is scaled by pixelStride.
                buffer.position(((row + planeCrop.top) * rowStride) + (planeCrop.left * pixelStride));
                if (pixelStride == 1 && outputStride == 1) {
                    //优化：在一次调用中复制整行的有效宽度
                    buffer.get(data, outputOffset, length);
                    outputOffset += length;
                } else {
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < planeWidth; col++) {
                        data[outputOffset] = rowData[col * pixelStride];
                        outputOffset += outputStride;
                    }
                }
            }
        }
    }

    /**
     * registerForActivityResult must be called before the activity is started, so onCreate does
     * this before anything can launch either launcher.
     */
    public void registerLaunchers() {
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onSettingsResult(result);
                }
        );

        photoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onPhotoResult(result);
                }
        );
    }

    /**
     * Any MessageEvent closes the screen by clicking the back button in code, which ends in
     * onBackAction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void accountDisableEventBus(MessageEvent event) {
        if (event == null) {
            return;
        }
        if (backImageView != null) {
            backImageView.performClick();
        }
    }

    /**
     * 根据背景颜色判断是深色还是浅色，再转换字体颜色
     * @return true设置深色，false设置浅色
     */
    public final boolean isLightColor(int color) {
        // Relative luminance above 0.5 counts as light; for example, white gives 1.0 and black
        // 0.0.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem event) {
        if (event == null) {
            return;
        }
        if (isActivityDestroyed()) {
            return;
        }

        // An empty name is ignored. Otherwise the choice is stored before the setter runs, so the
        // saved value keeps the form received while the field holds the normalized code. The
        // finder animation is then resumed.
        String value = event.name;

        if (TextUtils.isEmpty(value)) {
            return;
        }

        if (event.type == 4002) {
            APP.getCurrentActivity.setImageToLang(value);
            setToLanguage(value);
        } else {
            APP.getCurrentActivity.setImageLang(value);
            setFromLanguage(value);
        }
        if (finderView != null) {
            finderView.setIsPause(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType event) {
        if (event == null) {
            return;
        }
        // minor 233 is the result sheet opened from the torch/save button.
        if (event.minor == 233) {
            if (event.major == 0) {
                saveToAlbum();
                // saveToAlbum leaves savedFile null on any failure, which picks the failure toast.
                // When a file was already saved it returns early, so saving the same result again
                // shows the success toast without writing a new file.
                if (savedFile != null) {
                    ToastUtils.show(this, getString(R.string.saved_to_system_album));
                } else {
                    ToastUtils.show(this, getString(R.string.save_fail));
                }
            } else if (event.major == 1) {
                shareImage();
            }
            return;
        }
        // minor 184 is the vip_event_code that openVipPage sends, and major 1 marks a finished
        // purchase. The trial is cleared and both expiries are set ten minutes ahead, and if the
        // trial panel is up it is replaced by the camera view. isProcessing is released only when
        // no result is on screen.
        if (event.minor == 184) {
            if (event.major == 1) {
                trialTime = 0;
                APP.pendingState = 1;
                // 完成支付
                APP.getCurrentActivity.setTranslationVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                APP.getCurrentActivity.setVipExpireTime(ScreenUtils.getCurrentTimeSeconds() + 600);
                if (freeTrialView != null && freeTrialView.getVisibility() == View.VISIBLE) {
                    freeTrialView.setVisibility(View.GONE);
                    if (!isResultShown) {
                        isProcessing = false;
                    }
                    showConnectView();
                }
                // 倒计时
                if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                    hideTrialTime();
                }
            }
            return;
        }
        // minor 205 restarts the permission chain from its first step.
        if (event.minor == 205) {
            checkPermissions();
            return;
        }
    }

    /**
     * Built during field initialization on the main thread, so it uses the main looper. It is used
     * only to post and remove the countdown and animation runnables, and it holds the activity
     * through a WeakReference.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<CameraTranslationActivity> activityRef;

        public ActivityHandler(CameraTranslationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraTranslationActivity activity = activityRef.get();
        }
    }

    /**
     * 将ImageProxy的数据转换为Bitmap
     * @param image 图片属性集合
     * @return bitmap
     */
    public final Bitmap imageProxyToBitmap(ImageProxy image) {
        // Handles three cases. JPEG bytes in plane 0 are decoded directly. Any format other than
        // YUV_420_888 is copied from plane 0 straight into an ARGB_8888 bitmap of the image size.
        // YUV_420_888 goes through NV21 and a quality-90 JPEG round trip before decoding.
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            int length = byteBuffer.remaining();
            byte[] bytes = new byte[length];
            byteBuffer.get(bytes, 0, length);
            return ImageUtils.bytesToBitmap(bytes);
        } else if (image.getFormat() != ImageFormat.YUV_420_888) {
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                bitmap.copyPixelsFromBuffer(byteBuffer);
            }
            return bitmap;
        }

        byte[] nv21 = imageToNv21(image);
        if (nv21 == null) {
            return null;
        }

        YuvImage yuv = null;
        try {
            yuv = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        } catch (Exception e) {

        }

        if (yuv == null) {
            return null;
        }

        // YuvImage can only output JPEG, so the NV21 data is compressed over its whole area and
        // decoded again by BitmapFactory; any failure along the way returns null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ret;
        try {
            ret = yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 90,
                    out);
        } catch (Exception e) {
            return null;
        }
        if (!ret) {
            return null;
        }

        byte[] imageBytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * 将 YUV_420_888 格式的图片转换为 NV21 数据
     */
    public final byte[] imageToNv21(ImageProxy image) {
        // The buffer is crop width times crop height times 12 / 8 bytes, because YUV_420_888
        // reports 12 bits per pixel. A 640x480 crop gives 460800 bytes, with the chroma pairs
        // starting at byte 307200, the offset passed on.
        int size = image.getCropRect().width() * image.getCropRect().height();
        byte[] nv21 = new byte[ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) * size / 8];
        copyPlanesToNv21(image, nv21, size);
        return nv21;
    }

    /**
     * 进行图片文字识别翻译
     *
     * @param path 翻译图片的路径
     * @param image  图片，如果不为空，需要释放
     * @param selectIndex 翻译序号
     * @param isClick 是否点击的
     */
    public final void translateImage(String path, ImageProxy image, int selectIndex, boolean isClick) {
        // Recognition starts only for an existing, non-empty small JPEG with a readable size. The
        // translator gets the keys from requestVisionKey and the current languages, and
        // OcrResultCallback receives the frame to release together with selectIndex and isClick.
        if (!TextUtils.isEmpty(path) && FileUtils2.isNonEmptyFile(path)) {
            Size size = ImageUtils.getImageSize(path);
            // Only a null size or width and height both 0 count as unreadable. The small file and
            // its full-size sibling, the same path without _small, are then deleted.
            if (size == null || (size.getWidth() == 0 && size.getHeight() == 0)) {
                FileUtils2.deleteFile(path);
                path = path.replace("_small", "");
                FileUtils2.deleteFile(path);
                if (image != null) {
                    image.close();
                }
                if (isClick) {
                    // This can run on the analyzer thread, so the reset is posted to the UI
                    // thread. Automatic requests (isClick false) never reset the screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetToPreview();
                        }
                    });
                }
                return;
            }
            ImageTextTranslator ocrTranslator = new ImageTextTranslator();
            ocrTranslator.configure(region, regionKey, textKey, location, new OcrResultCallback(this, selectIndex, isClick, image));

            ocrTranslator.setLanguages(fromLang, toLang);
            ocrTranslator.startOcr(3, 0, path);
        } else {
            if (image != null) {
                image.close();
            }
            if (isClick) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetToPreview();
                    }
                });
            }
        }

    }

    /**
     * Writes the bitmap currently held by imgIV to an app folder as a quality-90 JPEG and
     * registers it with MediaStore. savedFile is set only when registration succeeds, and while it
     * still points to a file, repeat saves do nothing. Android 10 and later use the second storage
     * directory, older versions the first.
     */
    private void saveToAlbum() {
        if (savedFile != null && savedFile.isFile()) {
            return;
        }
        Bitmap bitmap = imgIV.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File[] topDirFiles = APP.getInstance().getStorageDirs();
        File appDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            appDir = new File(topDirFiles[1], "Sweetalk");
        else
            appDir = new File(topDirFiles[0], "Sweetalk");
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        String srcName = "sweetalk_" + ScreenUtils.getCurrentTimeMillis() + ".jpg";

        File nfile = new File(appDir, srcName);
        String newImagePath = nfile.getAbsolutePath();

        // Exceptions are swallowed; callers see failure only through savedFile staying null.
        try (FileOutputStream out = new FileOutputStream(newImagePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            boolean isSuccess = ImageUtils.insertImageToMediaStore(this, nfile);
            if (isSuccess) {
                savedFile = nfile;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 设置源语言
     *
     * @param value
     */
    public void setFromLanguage(String value) {
        // zh-CN and zh-TW, in any letter case, become zh-Hans and zh-Hant; other codes pass
        // through unchanged. Only the field and its views change here, and callers persist the
        // choice themselves.
        if (value.equalsIgnoreCase("zh-CN")) {
            value = "zh-Hans";
        } else if (value.equalsIgnoreCase("zh-TW")) {
            value = "zh-Hant";
        }
        fromLang = value;
        fromLangTV.setText(LocaleResources.getLanguageNameRes(fromLang));
        fromLangIV.setImageResource(LocaleResources.getFlagResByLocale(fromLang));
    }

    public void setToLanguage(String value) {
        if (value.equalsIgnoreCase("zh-CN")) {
            value = "zh-Hans";
        } else if (value.equalsIgnoreCase("zh-TW")) {
            value = "zh-Hant";
        }
        toLang = value;
        toLangTV.setText(LocaleResources.getLanguageNameRes(toLang));
        toLangIV.setImageResource(LocaleResources.getFlagResByLocale(toLang));
    }

    /**
     * Sharing goes through the album copy, so a failed save shares nothing.
     */
    public final void shareImage() {
        saveToAlbum();
        if (savedFile == null) {
            return;
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // The file is exposed as a content Uri from the package's ".provider" FileProvider
        // authority with read and write grants; a missing chooser target is ignored.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", savedFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.translated_image));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.translated_image)));
        } catch (ActivityNotFoundException anf) {
        }
    }


    /**
     * 解绑相机用例
     */
    public final void unbindCamera() {
        // Unbinding also hides the action row; bindCamera shows it again once capture is bound.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            operView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定相机用例
     */
    public final void bindCamera() {
        // All three use cases are tied to this activity's lifecycle, so CameraX stops and restarts
        // them with it. The returned control and info replace any from an earlier bind.
        if (cameraProvider != null) {
            Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
            cameraControl = camera.getCameraControl();
            cameraInfo = camera.getCameraInfo();
            if (imageCapture != null) {
                operView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void openVipPage() {
        Intent intent = new Intent(CameraTranslationActivity.this, WebViewActivity.class);
        // The event code 184 sent here is the minor value that intEventBus treats as a completed
        // purchase.
        intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
        intent.putExtra("is_buy_vip", true);
        intent.putExtra("vip_event_code", 184);
        startActivity(intent);
    }

    private void onSettingsResult(ActivityResult result) {
        // Permissions are rechecked only when the settings screen was opened from
        // showPermissionSettingDialog (isOpenSettings), whatever result code it returns.
        if (!isOpenSettings) {
            return;
        }
        if (isOpenSettings) {
            isOpenSettings = false;
            checkPermissions();
        }
    }

    private void onPhotoResult(ActivityResult result) {
        // Each early exit clears isProcessing only when no result is on screen. The picker launch
        // raised it, and with a result still shown it must stay raised so auto capture remains
        // off.
        if (result.getResultCode() != RESULT_OK) {
            if (!isResultShown) {
                isProcessing = false;
            }
            return;
        }

        if (result.getData() == null) {
            if (!isResultShown) {
                isProcessing = false;
            }
            return;
        }
        boolean isCancel = result.getData().getBooleanExtra("is_cancel", false);
        if (isCancel) {
            if (!isResultShown) {
                isProcessing = false;
            }
            return;
        }
        // Only the first selected item is used, since the picker was opened with max_select_count
        // 1.
        ArrayList gl_arr = (ArrayList) result.getData().getSerializableExtra("gl_arr");

        if (gl_arr == null) {
            if (!isResultShown) {
                isProcessing = false;
            }
            return;
        }

        if (gl_arr.size() > 0) {
            takePhotoView.setEnabled(false);
            selectImageView.setEnabled(false);
            fastLightView.setEnabled(false);
            PhotoItem item = (PhotoItem) gl_arr.get(0);
            String path = item.getPath();

            Size size = ImageUtils.getImageSize(path);
            int orientation = ImageUtils.getExifRotation(path);
            int w, h;
            // The decode size uses the EXIF-corrected orientation and the same 1080/1920 limits as
            // rotateAndScale. The height is scaled before the width is overwritten because it
            // needs the old width. Example: a 4000x3000 file with EXIF rotation 90 is treated as
            // 3000x4000 and decoded toward 1080x1440.
            if (orientation == 90 || orientation == 270) {
                w = size.getHeight();
                h = size.getWidth();
            } else {
                w = size.getWidth();
                h = size.getHeight();
            }
            if (w < h) {
                if (w > 1080) {
                    h = h * 1080 / w;
                    w = 1080;
                }
            } else {
                if (h > 1920) {
                    w = w * 1920 / h;
                    h = 1920;
                }
            }
            Bitmap bitmap = ImageUtils.decodeCompressedBitmap(path, 90, w, h);
            if (bitmap == null) {
                if (!isResultShown) {
                    isProcessing = false;
                }
                takePhotoView.setEnabled(true);
                selectImageView.setEnabled(true);
                fastLightView.setEnabled(true);
                return;
            }
            String fileName = "" + ScreenUtils.getCurrentTimeMillis();
            File file = new File(APP.getInstance().getTempDir(), fileName + ".jpg");
            String newImagePath = file.getAbsolutePath();
            boolean saved = ImageUtils.saveBitmapAsJpeg(bitmap, file.getAbsolutePath());

            if (saved) {
                synchronized (tempFiles) { tempFiles.add(file.getAbsolutePath()); }
                Bitmap sBitmap = scaleToSmall(bitmap);
                file = new File(APP.getInstance().getTempDir(), fileName + "_small.jpg");
                saved = ImageUtils.saveBitmapAsJpeg(sBitmap, file.getAbsolutePath());
                if (saved) {
                    synchronized (tempFiles) { tempFiles.add(file.getAbsolutePath()); }

                    if (sBitmap != null && !sBitmap.isRecycled()) {
                        sBitmap.recycle();
                    }

                    fastLightTV.setText(R.string.click_light);
                    fastLightIV.setImageResource(R.drawable.ic_fastlight);

                    takePhotoIV.setImageResource(R.drawable.ic_camera_action_top);
                    takePhotoProgressBar.setVisibility(View.VISIBLE);
                    translationImgIV.showPlaceholder();
                    takePhotoView.setEnabled(false);
                    selectImageView.setEnabled(false);
                    fastLightView.setEnabled(false);
                    // 隐藏相机预览
                    previewView.setVisibility(View.INVISIBLE);
                    synchronized (tempFiles) { tempFiles.add(newImagePath); }
                    // A picked image can have any aspect ratio, so both views switch to
                    // FIT_CENTER; resetToPreview restores CENTER_CROP for the camera path.
                    translationImgIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgIV.setVisibility(View.VISIBLE);
                    imgIV.setImageUrl(newImagePath);
                    savedFile = null;
                    translateIndex++;
                    if (finderView != null) {
                        finderView.setIsPause(true);
                    }

                    // A gallery pick has no ImageProxy, so null is passed. isClick true makes
                    // translateImage return to preview if the small file turns out unreadable.
                    translateImage(file.getAbsolutePath(), null, translateIndex, true);
                    startTakePhotoProgress();
                    return;
                } else {
                    if (sBitmap != null && !sBitmap.isRecycled()) {
                        sBitmap.recycle();
                    }
                    if (!isResultShown) {
                        isProcessing = false;
                    }
                    takePhotoView.setEnabled(true);
                    selectImageView.setEnabled(true);
                    fastLightView.setEnabled(true);
                    return;
                }
            } else {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!isResultShown) {
                    isProcessing = false;
                }
                takePhotoView.setEnabled(true);
                selectImageView.setEnabled(true);
                fastLightView.setEnabled(true);
                return;
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API level 34 the fade transitions for opening and closing are declared once here;
        // older versions call overridePendingTransition at each start and finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_camera_translation);

        // Must come before the activity starts, as registerForActivityResult requires.
        registerLaunchers();

        // 获取传感器实例
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Scanning the list only tells whether each type exists; what gets stored is the default
        // sensor of that type.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            //获取加速度、磁场和陀螺仪传感器
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            } else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            } else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }

        // Views are bound before listeners and languages, which use them. checkPermissions runs
        // last and starts the chain that ends in startCamera.
        initViews();
        initListeners();
        initLanguages();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkPermissions();
    }

    @Override
    public void onPause() {
        // 注销传感器监听
        super.onPause();
        // Sensor callbacks stop while paused and onResume registers them again, so no auto capture
        // is armed in the background.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    public void onResume() {
        // 注册传感器监听
        super.onResume();

        // One listener serves all three sensors at the normal rate; any sensor that was not found
        // is skipped.
        if (magneticSensor != null) {
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (accelerometerSensor != null) {
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (gyroscopeSensor != null) {
            sensorManager.registerListener(sensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onDestroy() {
        // Pending countdown and animation runnables are removed. Every recorded temp file is then
        // deleted under the same lock the analyzer thread holds while adding to the list.
        if (finderView != null) {
            finderView.setIsPause(true);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        synchronized (tempFiles) {
            for (String s : tempFiles) {
                FileUtils2.deleteFile(s);
            }
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty or short result array counts as a denial. Any denied entry opens the settings
        // dialog for that request code. When all are granted, checkPermissions runs again and
        // moves on to the next missing permission.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showPermissionSettingDialog(requestCode);
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showPermissionSettingDialog(requestCode);
                return;
            }
        }
        checkPermissions();
    }

    /**
     * 初始化源语言和目标语言
     */
    private void initLanguages() {
        // The target falls back to the device locale and the source to the target, so on first use
        // both start out the same. normalizeLocale runs before the setters.
        toLang = APP.getCurrentActivity.getImageToLang();
        fromLang = APP.getCurrentActivity.getImageLang();
        String defaultLanguage = LocaleResources.getCurrentLocale();
        if (TextUtils.isEmpty(toLang)) {
            toLang = defaultLanguage;
        }

        if (TextUtils.isEmpty(fromLang)) {
            fromLang = toLang;
        }

        fromLang = LocaleResources.normalizeLocale(fromLang);
        toLang = LocaleResources.normalizeLocale(toLang);

        setFromLanguage(fromLang);
        setToLanguage(toLang);
    }

    /**
     * Shown after a denial. Choosing settings sets isOpenSettings and opens the app's system
     * details page through settingsLauncher, so onSettingsResult rechecks on return; cancelling
     * closes the screen. Request codes other than camera and storage show nothing.
     */
    private void showPermissionSettingDialog(int requestCode) {
        if (isActivityDestroyed()) return;
        if (requestCode == ScreenUtils.REQUEST_CODE_CAMERA) {
            String message = getString(R.string.apply_camera_permission_content);
            String title = getString(R.string.apply_camera_permission);
            DialogBuilder.getInstance().show(this, title,
                    message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                isOpenSettings = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                settingsLauncher.launch(intent);
                            } else {
                                CameraTranslationActivity.this.onBackAction();
                            }
                        }
                    });
        } else if (requestCode == ScreenUtils.REQUEST_CODE_STORAGE) {
            String message = getString(R.string.apply_storage_permission_content);
            DialogBuilder.getInstance().show(this, getString(R.string.apply_storage_permission),
                    message, getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                isOpenSettings = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                settingsLauncher.launch(intent);
                            } else {
                                CameraTranslationActivity.this.onBackAction();
                            }
                        }
                    });
        }
    }

    /**
     * 显示免费试用视图
     */
    public final void showFreeTrialView(int times) {
        // Stops the loading ring and shows the panel with a fixed list of feature lines joined by
        // newlines.
        stopLoading();
        freeTrialView.setVisibility(View.VISIBLE);

        String audioTranslation = this.getString(R.string.video_translation);
        String callTranslation = this.getString(R.string.call_translation);
        String textAudioTranslation = this.getString(R.string.text_speech_translation);
        String conversationTranslation = this.getString(R.string.dialogue_translation);
        String smartCamera = this.getString(R.string.smart_camera_translation);
        String headsetTranslation = this.getString(R.string.headphone_translation);
        String supports = this.getString(R.string.support_languages);
        // 翻译准确度
        String correct = this.getString(R.string.translation_accurate_fast);
        // 无限次数
        String unlimitedTimes = this.getString(R.string.unlimited_translation);

        String string = audioTranslation + "\n" + callTranslation + "\n" + textAudioTranslation + "\n"
                + conversationTranslation + "\n" + smartCamera + "\n" + headsetTranslation + "\n" + supports + "\n"
                + correct + "\n" + unlimitedTimes;

        freeTrialContentTV.setText(string);
        // The trial button appears only when times is 0 or less and the server reported free
        // trials (freeTrialCount > 0). Its title is freeTitle, or a default string when that is
        // empty.
        if (times <= 0 && freeTrialCount > 0) {
            //显示免费试用按钮
            if (TextUtils.isEmpty(freeTitle)) {
                freeTitle = getString(R.string.free_trial);
            }
            freeTrialBtn.setText(freeTitle);
            freeTrialBtn.setVisibility(View.VISIBLE);
        } else {
            freeTrialBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 进行未连接的处理
     */
    public final void showDisconnectView() {
        // Called when the trial countdown reaches 0. It hides the camera panel and raises
        // isProcessing so analysis and the result-gated paths stay idle. It then shows the trial
        // panel and tints the title and back icon with TextColor.
        connectView.setVisibility(View.GONE);
        disconnectView.setVisibility(View.VISIBLE);
        isProcessing = true;
        showFreeTrialView(0);
        try {
            int color = ContextCompat.getColor(this, R.color.TextColor);
            middleTextView.setTextColor(color);
            Drawable drawable = backImageView.getDrawable();
            if (drawable != null) {
                // mutate() comes before tinting so the tint does not spread to other users of the
                // same drawable.
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTint(drawable, color);
            }
        } catch (IllegalArgumentException ier) {

        }
    }

    /**
     * 刷新时间显示
     */
    public final void updateTrialTimeText() {
        // 将秒转化为 分:秒 显示
        int minute = trialTime / 60;
        // Example: 125 seconds gives minute 2 and sec 5, shown as 02:05. Minutes are not capped at
        // 59, but the countdown only shows the label below 3600, so the largest shown value is
        // 59:59.
        int sec = (trialTime - minute * 60);
        String value = "";
        if (minute < 10) {
            value = "0" + minute + ":";
        } else {
            value = minute + ":";
        }
        if (sec < 10) {
            value += "0" + sec;
        } else {
            value += sec;
        }
        trialTimeBuyTV.setText(value);
    }

    /**
     * 时间 倒计时显示
     */
    public final void showTrialTime() {
        // Makes the label visible the first time it is needed, then refreshes the text on every
        // call.
        if (trialTimeBuyTV.getVisibility() != View.VISIBLE) {
            trialTimeBuyTV.setVisibility(View.VISIBLE);
        }

        updateTrialTimeText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion event) {
        if (event == null) {
            return;
        }
        // 有免费试用时，刷新试用信息（失败重试3次）
        if (freeTrialCount > 0) {
            // Trial data is refreshed only when the server said free trials remain.
            // requestShareVip hides the loading dialog on each path where it stops, except when
            // the activity was destroyed.
            showLoading(getString(R.string.loading));
            requestShareVip(3);
        }
    }

    /**
     * 分享之后获取试用信息
     *
     * @param times 失败重试的次数
     */
    private void requestShareVip(int times) {
        // Makes up to times attempts. Code 2000 applies the new trial values and, if the trial
        // panel is visible, swaps back to the camera. Codes 2007 and 2001 stop without retrying,
        // and any other code or a failure retries with times - 1. Example: with times 3, two
        // failures followed by 2000 make three requests.
        if (times <= 0) {
            hideLoading();
            return;
        }
        ShareConversationTranslationVipRequest req = new ShareConversationTranslationVipRequest();
        // Unlike the other requests here, this one goes through submitUrl without requestTag.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, req).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean isMock, String via) {
                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    ShareConversationTranslationVipRequest rsp = (ShareConversationTranslationVipRequest) response;
                    if (rsp != null && rsp.code == 2000) {
                        hideLoading();
                        trialTime = rsp.trialTime;
                        freeTitle = rsp.freeTitle;
                        freeTrialCount = rsp.isFree;
                        if (freeTrialView != null && freeTrialView.getVisibility() == View.VISIBLE) {
                            freeTrialView.setVisibility(View.GONE);
                            if (!isResultShown) {
                                isProcessing = false;
                            }
                            showConnectView();
                        }
                        if (trialTimeBuyTV != null && trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                            hideTrialTime();
                        }
                        return;
                    }
                    if (rsp != null) {
                        int code = rsp.code;
                        if (code == 2007 || code == 2001) {
                            hideLoading();
                            return;
                        }
                    }
                    ctx.requestShareVip(times - 1);
                }
            }

            @Override
            public void onProgress(Object target, long transferred, long total, String via) {

            }

            @Override
            public void onFailure(Object target, boolean isMock, String via, String errMsg) {
                if (target instanceof CameraTranslationActivity) {
                    CameraTranslationActivity ctx = (CameraTranslationActivity) target;
                    if (ctx.isActivityDestroyed()) {
                        return;
                    }
                    ctx.requestShareVip(times - 1);
                }
            }
        });
    }

    /**
     * 连接了之后，绑定相机
     */
    public final void startCamera() {
        // The provider arrives asynchronously, and the use cases are built on the main executor
        // once it does. A failure to obtain it is swallowed, leaving cameraProvider null and
        // nothing bound.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = future.get();
                    setupCameraUseCases();
                } catch (ExecutionException e) {

                } catch (InterruptedException e) {

                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Can run more than once: from checkVip, requestVipState, a purchase event or a share refresh.
     * startCamera rebinds after unbinding everything, and startCountdown removes the previous
     * countdown first, so only one countdown loop runs.
     */
    public final void showConnectView() {
        disconnectView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
        middleTextView.setTextColor(ContextCompat.getColor(this, R.color.WhiteColor));
        backImageView.setImageResource(R.drawable.ic_back_white);

        try {
            int color = ContextCompat.getColor(this, R.color.BlackColor);
            Drawable drawable = fromLangSelectIV.getDrawable();
            if (drawable != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
            }
            drawable = toLangSelectIV.getDrawable();
            if (drawable != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
            }
        } catch (IllegalArgumentException ier) {

        }

        startCamera();
        // 开始试用倒计时
        startCountdown();
    }

    /**
     * 开始倒计时器
     */
    private void startCountdown() {
        stopCountdown();
        // The first tick fires one second after the camera view appears.
        handler.postDelayed(countdownRunnable, 1000L);
    }

    /**
     * 开始加载进度动画
     */
    private void startLoading() {
        // Tag 1 means the ring is already cycling, so repeated calls do not stack runnables.
        // Setting progress to 0 and then 1 restarts the bar's animation, and loadingRunnable
        // repeats that every animate duration (1500 ms as set in initViews).
        int tag = (int) loadingProgressBar.getTag();
        if (tag == 1) {
            return;
        }
        loadingProgressBar.setTag(1);
        loadingProgressBar.setProgress(0);
        loadingProgressBar.setProgress(1);
        handler.removeCallbacks(loadingRunnable);
        handler.postDelayed(loadingRunnable, loadingProgressBar.getAnimateDuration());
    }

    /**
     * 取消进度等加载
     */
    private void stopLoading() {
        // Only clears the flag; the next loadingRunnable tick sees 0 and stops reposting itself.
        loadingProgressBar.setTag(0);
    }

    /**
     * 取消计时器
     */
    private void stopCountdown() {
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * 开始拍照进度动画
     */
    public final void startTakePhotoProgress() {
        // Same tag-guarded cycle as startLoading, driven by takePhotoRunnable;
        // stopTakePhotoProgress ends it at the next tick.
        int tag = (int) takePhotoProgressBar.getTag();
        if (tag == 1) {
            return;
        }
        takePhotoProgressBar.setTag(1);
        takePhotoProgressBar.setProgress(0);
        takePhotoProgressBar.setProgress(1);
        handler.removeCallbacks(takePhotoRunnable);
        handler.postDelayed(takePhotoRunnable, takePhotoProgressBar.getAnimateDuration());
    }

    /**
     * 停止拍照进度动画
     */
    public final void stopTakePhotoProgress() {
        takePhotoProgressBar.setTag(0);
    }

    /**
     * The runnables below call postDelayed on this handler themselves, so each cycle keeps going
     * until its flag or condition stops it or onDestroy removes it.
     */
    public ActivityHandler handler = new ActivityHandler(this);

    /**
     * 进行加载
     */
    public Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            int tag = (int) loadingProgressBar.getTag();
            if (tag == 0) {
                return;
            }

            loadingProgressBar.setProgress(0);
            loadingProgressBar.setProgress(1);
            handler.postDelayed(loadingRunnable, loadingProgressBar.getAnimateDuration());
        }
    };

    /**
     * 拍照进度动画
     */
    public Runnable takePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            int tag = (int) takePhotoProgressBar.getTag();
            if (tag == 0) {
                return;
            }

            takePhotoProgressBar.setProgress(0);
            takePhotoProgressBar.setProgress(1);
            handler.postDelayed(takePhotoRunnable, takePhotoProgressBar.getAnimateDuration());
        }
    };

    /**
     * 进行试用的倒计时
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // With time left, each tick subtracts one second and reports usage through
            // consumeFreeTrial with 3 attempts whenever the new value is a multiple of 10.
            // Example: counting down from 25 reports at 20, 10 and 0. The label appears only below
            // an hour. At 0 with the label visible the disconnect view is shown and the loop ends.
            // Otherwise it keeps ticking every second and does nothing while trialTime is 0.
            if (trialTime > 0) {
                trialTime--;
                if (trialTime % 10 == 0) {
                    // 向服务器端上报试用消耗
                    consumeFreeTrial(3, 10);
                }
                // 时间显示
                if (trialTime < 3600) {
                    showTrialTime();
                }
                if (trialTime <= 0) {
                    if (trialTimeBuyTV.getVisibility() == View.VISIBLE) {
                        // 试用时间用完了
                        showDisconnectView();
                        return;
                    }
                }
            }
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * 传感器监听，判断手机是否静止以自动识别
     */
    public final SensorEventListener sensorListener = new SensorEventListener() {
        //如果传感器准确度发生变化，回调此方法
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        //传感器数据发生变化时回调此方法
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Keeps the latest accelerometer or magnetic vector. Gyroscope events also arrive, but
            // they only recompute the orientation from the stored values.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues[0] = event.values[0];
                accelerometerValues[1] = event.values[1];
                accelerometerValues[2] = event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues[0] = event.values[0];
                magneticValues[1] = event.values[1];
                magneticValues[2] = event.values[2];
            }
            if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
                SensorManager.getOrientation(rotationMatrix, orientationValues);
                float azimuth = (float) Math.toDegrees(orientationValues[0]);
                float pitch = (float) Math.toDegrees(orientationValues[1]);
                float roll = (float) Math.toDegrees(orientationValues[2]);
                // A change of more than 10 degrees in azimuth, pitch or roll since the last
                // recorded pose counts as movement: auto capture is disarmed and the new pose and
                // time are recorded. Smaller changes leave the pose untouched, so slow drift
                // builds up until it crosses 10 degrees.
                if (Math.abs(lastAzimuth - azimuth) > 10 || Math.abs(lastPitch - pitch) > 10 || Math.abs(lastRoll - roll) > 10) {
                    lastMoveTime = ScreenUtils.getCurrentTimeMillis();
                    autoCaptureCount = 0;
                    isMoving = true;
                    lastAzimuth = azimuth;
                    lastPitch = pitch;
                    lastRoll = roll;
                } else {
                    // After more than 500 ms without such movement, and once per still period
                    // (while isMoving is true), auto capture is armed with a count of 1 for
                    // analyzeImage to consume. The placeholder and the finder animation are reset
                    // only when nothing is being processed.
                    if (ScreenUtils.getCurrentTimeMillis() - lastMoveTime > 500) {
                        if (isMoving) {
                            if (!isProcessing) {
                                translationImgIV.showPlaceholder();
                            }
                            autoCaptureCount = 1;
                            isMoving = false;
                            if (finderView != null && !isProcessing) {
                                finderView.setIsPause(false);
                            }
                        }
                    }
                }
            }
        }
    };
}

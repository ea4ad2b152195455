/*
 * Shows the user's own profile and lets each field be edited in place. onCreate registers three
 * result launchers, finds views, binds clicks and starts loadUserInfo, whose successful result
 * becomes the shared `user` field and is drawn by bindUserToViews. Row clicks open dictionary or
 * text-edit screens or bottom menus. Their choices come back as EventBus events (ProfileItem,
 * PacketType, StringEvent) that change `user` and either redraw a row locally or send the field
 * through saveUserField. The avatar passes camera or gallery, then crop, compression,
 * uploadAvatar, cache copies and submitUserInfo, with automatic retries before a retry dialog. All
 * profile requests share requestTag, which onDestroy cancels along with the EventBus registration.
 */
package com.zendatec.sweetalk.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.CropImageActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.photo.CameraActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.views.FlowLayout;
import com.zendatec.sweetalk.widget.MenuEntity;

import cache.CacheManager;

import app.api.CustomerInfoRequest;
import app.config.ApiUrls;
import app.country2.LanguageNames;
import app.country2.ProfileFields;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;
import app.moments2.SaveAvatarRequest;
import app.moments2.SetCustomerInfoRequest;
import app.popup.DialogBuilder;
import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.StringEvent;

import toast.ToastUtils;
import app.callback.RequestCallback;
import app.callback.UploadListener;
import menu.MenuSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Serves as the single click listener for the avatar and every profile row; onClick tells them
 * apart by view id.
 */
public class MeDetailActivity extends SlideActivity
        implements View.OnClickListener {

  // ====================== Manager & helper instances ====================== //
  public Object requestTag = new Object();                     // 请求标签，用于取消请求
  /**
   * Stays null until loadUserInfo gets a successful response. onClick ignores every click while it
   * is null, so no editor can open before a profile exists. The event handlers and saveUserField
   * read and write this same object.
   */
  public UserEntity user;                                     // 当前正在编辑的用户实体
  /**
   * Built on the first showBirthdayPicker call and reused afterwards, so the picker keeps its last
   * position between openings.
   */
  public Dialog birthdayDialog;                               // 生日选择弹窗
  /**
   * Holds showLoadingRunnable while it waits. scheduleLoadingAnimation posts it and hideLoading
   * removes it, so only one pending copy exists at a time.
   */
  public Handler handler = new Handler();                     // 用于处理延迟显示加载页面

  // 需要显示/隐藏的视图
  public ScrollView scrollView;
  /**
   * Loading overlay. It is made visible only by showLoadingRunnable and hidden by hideLoading.
   */
  public View pageLoadingLayout;
  /**
   * Its background is started and stopped as a frame animation by the loading helpers.
   */
  public ASWImageView pageLoadingImageView;

  // 用户头像相关视图
  public View avatarView;
  /**
   * Drawn as a circle. bindUserToViews and a successful upload fill it from the 300x300 avatar
   * link for the current customer id.
   */
  public RoundedImageView avatarImageView;

  /**
   * Flag next to the country name. It is hidden when countryId is 0 and otherwise loaded from
   * ApiUrls.getFlagUrl.
   */
  public MaskImageView countryImageView;

  // 爱好等的FlowLayout
  public FlowLayout playFlowLayout;
  /**
   * The three flow layouts hold one chip per entry of user.play, user.music and user.film.
   * refreshTagFlow rebuilds them.
   */
  public FlowLayout musicFlowLayout;
  public FlowLayout filmFlowLayout;

  // 语言列表
  public LinearLayout sayLayout;
  /**
   * sayParentLayout is the clickable row that opens the language picker. sayLayout inside it is
   * emptied and refilled with flag and name pairs by refreshSayLanguages.
   */
  public LinearLayout sayParentLayout;

  /**
   * Tapping it copies the text of idTextView, which findViews sets to the customer id.
   */
  public ASWTextView copyIdTextView;

  // 本地图片路径
  public String selectedFilePath;
  /**
   * bigPicPath receives the crop output. smallPicPath receives the compressed copy that is
   * uploaded. launchCropImage resets both to fixed names in the app temp directory, so each new
   * crop overwrites the files from the last one.
   */
  public String bigPicPath;
  public String smallPicPath;

  // 为了在上传失败重新请求时保持同步路径
  public String pendingUploadPath;

  // 需要注册的启动器
  public ActivityResultLauncher<Intent> photoLauncher;
  /**
   * All three launchers are registered in onCreate. AndroidX requires registration before the
   * activity reaches STARTED.
   */
  public ActivityResultLauncher<Intent> cameraLauncher;
  public ActivityResultLauncher<Intent> cropLauncher;

  // 各种请求码
  public int countryCode = 1; // 国家请求码
  /**
   * These local codes tell saveUserField which row to update after a successful save. They differ
   * from the 1000–9000 "code" extras sent to dictionary screens and from the 1/3/5/17 codes sent
   * to EditMeInfoActivity. Only the degree, job, birthday, country, sex and industry codes have a
   * branch in saveUserField.
   */
  public int nameCode = 8; // 名字请求码
  public int jobCode = 9; // 职业请求码
  public int schoolCode = 10; // 大学请求码
  public int companyCode = 11; // 公司请求码
  public int birthdayCode = 12; // 生日请求码
  public int sexCode = 13; // 性别请求码
  public int industryCode = 14; // 行业请求码
  public int introduceCode = 18; // 自我介绍请求码
  public int degreeCode = 20; // 教育/学位请求码
  /**
   * Written by onClick and by the birthday submit. saveUserField branches on its own code
   * argument, not on this field.
   */
  public int currentEditCode = 0;

  // 用户信息视图
  public LinearLayout degreeLayout;
  public LinearLayout playLayout;
  public LinearLayout musicLayout;
  public LinearLayout filmLayout;

  /**
   * Each row view is a whole clickable row. The matching ASWTextView inside it shows the current
   * value.
   */
  public View nameRowView, companyRowView, sexRowView, jobRowView,
               schoolRowView, countryRowView, ageRowView, wantGoCityRowView,
               industryRowView;         // 完整的行视图
  public LinearLayout idLayout, introduceLayout;      // 其他布局
  public ASWTextView nameTextView, companyTextView, sexTextView, jobTextView,
                      schoolTextView, countryTextView, ageTextView,
                      wantGoTextView, industryTextView, degreeTextView,
                      introduceTextView, idTextView;

  // 延迟显示加载页面
  public Runnable showLoadingRunnable = new Runnable() {
    // Runs one second after scheduleLoadingAnimation unless hideLoading removes it first, so fast
    // responses never show the overlay.
    @Override
    public void run() {
      if (pageLoadingLayout != null) {
        pageLoadingLayout.setVisibility(View.VISIBLE);
      }
      if (pageLoadingImageView != null) {
        // The cast requires the image's background to be an AnimationDrawable. The null check only
        // covers a missing background.
        AnimationDrawable frameAnimation =
            (AnimationDrawable)pageLoadingImageView.getBackground();
        if (null != frameAnimation) {
          frameAnimation.start();
        }
      }
    }
  };

  // ==================================================================== //
  @Override public void onCreate(Bundle savedInstanceState) {
    // The layout must be inflated before insets are wired or views are looked up.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_me_detail);

    final View mainView = findViewById(R.id.mainView);
    // Pads mainView by the system bar insets so content stays clear of the status and navigation
    // bars.
    ViewCompat.setOnApplyWindowInsetsListener(mainView, MeDetailActivity::applyWindowInsets);

    // Launchers are registered before any other setup, as AndroidX requires registration before
    // STARTED.
    registerActivityLaunchers();
    // findViews must run before bindClickListeners and loadUserInfo, because both use the view
    // fields it fills.
    findViews();
    bindClickListeners();
    loadUserInfo();

    // EventBus throws if one subscriber is registered twice, so registration is guarded.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Copies the system bar insets into the view's padding. It returns the insets unchanged, so
   * children can still read them.
   */
  private static WindowInsetsCompat applyWindowInsets(View v,
      WindowInsetsCompat insets) {
    final Insets innerInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    v.setPadding(innerInsets.left, innerInsets.top, innerInsets.right,
                 innerInsets.bottom);
    return insets;
  }

  // ----------------------------------------------------------------------- //
  //  初始化
  // ----------------------------------------------------------------------- //
  public void findViews() {
    // 头像视图
    avatarView = findViewById(R.id.avatarTV);
    // Each view is cast to its custom type here. A layout whose ids point at other view classes
    // would fail with a ClassCastException at this point.
    scrollView = (ScrollView)findViewById(R.id.scrollView);
    pageLoadingImageView = (ASWImageView)findViewById(R.id.pageLoadingIV);
    pageLoadingLayout = findViewById(R.id.pageLoadingLL);

    // 中间标题
    ASWTextView middleText = (ASWTextView)findViewById(R.id.middleTextView);
    middleText.setText(R.string.edit_info);

    // 保存按钮
    ASWTextView rightTextView =
        (ASWTextView)findViewById(R.id.rightTextView);
    // Save only closes the screen. Field changes are sent when each value is picked, through
    // saveUserField, not from this button.
    rightTextView.setText(R.string.save);
    rightTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { finish(); }
    });

    avatarImageView = (RoundedImageView)findViewById(R.id.pic1View);
    // isCircle is set before any image loads, so the avatar is drawn round from the first frame.
    avatarImageView.isCircle = true;
    avatarImageView.setOnClickListener(this);
    // The avatar image and its surrounding view both route to onClick, which opens showAvatarMenu
    // for either id.
    avatarView.setOnClickListener(this);

    // 国旗图标
    countryImageView =
        (MaskImageView)findViewById(R.id.countryImageView);

    // 标签容器
    playLayout = (LinearLayout)findViewById(R.id.playLL);
    musicLayout = (LinearLayout)findViewById(R.id.musicLL);
    filmLayout = (LinearLayout)findViewById(R.id.filmLL);

    playFlowLayout = (FlowLayout)findViewById(R.id.playFL);
    musicFlowLayout = (FlowLayout)findViewById(R.id.musicFL);
    filmFlowLayout = (FlowLayout)findViewById(R.id.filmFL);

    // 语言
    sayLayout = (LinearLayout)findViewById(R.id.sayLL);
    sayParentLayout = (LinearLayout)findViewById(R.id.sayParentLL);

    // 学位行
    degreeLayout = (LinearLayout)findViewById(R.id.degreeLL);

    // 行
    nameRowView = findViewById(R.id.nameLL);
    companyRowView = findViewById(R.id.companyLL);
    sexRowView = findViewById(R.id.sexLL);
    jobRowView = findViewById(R.id.jobLL);
    schoolRowView = findViewById(R.id.schoolLL);
    countryRowView = findViewById(R.id.countryLL);
    ageRowView = findViewById(R.id.ageLL);
    wantGoCityRowView = findViewById(R.id.wantGoCityLL);
    industryRowView = findViewById(R.id.industryLL);

    idLayout = (LinearLayout)findViewById(R.id.idLL);
    copyIdTextView = (ASWTextView)findViewById(R.id.copyIdTV);

    // 文本视图
    nameTextView = (ASWTextView)findViewById(R.id.nameTextView);
    companyTextView =
        (ASWTextView)findViewById(R.id.companyTextView);
    sexTextView = (ASWTextView)findViewById(R.id.sexTextView);
    jobTextView = (ASWTextView)findViewById(R.id.jobTextView);
    schoolTextView =
        (ASWTextView)findViewById(R.id.schoolTextView);
    countryTextView =
        (ASWTextView)findViewById(R.id.countryTextView);
    ageTextView = (ASWTextView)findViewById(R.id.ageTextView);
    wantGoTextView =
        (ASWTextView)findViewById(R.id.wantGoTextView);
    industryTextView =
        (ASWTextView)findViewById(R.id.industryTextView);
    degreeTextView =
        (ASWTextView)findViewById(R.id.degreeTextView);
    idTextView = (ASWTextView)findViewById(R.id.idTextView);
    introduceLayout = (LinearLayout)findViewById(R.id.introduceLL);
    introduceTextView =
        (ASWTextView)findViewById(R.id.introduceTextView);

    // 显示自己的ID
    idTextView.setText(APP.getInstance().getCustId());
  }

  public void bindClickListeners() {
    // 点击处理程序
    degreeLayout.setOnClickListener(this);
    // The tag and language rows open multi-select dictionaries. The degree row opens a
    // single-choice dictionary, and the introduce row opens the text editor.
    playLayout.setOnClickListener(this);
    musicLayout.setOnClickListener(this);
    filmLayout.setOnClickListener(this);
    sayParentLayout.setOnClickListener(this);
    introduceLayout.setOnClickListener(this);

    // The nine single-value rows share the activity listener. onClick maps each id to its editor,
    // menu or picker.
    nameRowView.setOnClickListener(this);
    companyRowView.setOnClickListener(this);
    sexRowView.setOnClickListener(this);
    jobRowView.setOnClickListener(this);
    schoolRowView.setOnClickListener(this);
    countryRowView.setOnClickListener(this);
    ageRowView.setOnClickListener(this);
    wantGoCityRowView.setOnClickListener(this);
    industryRowView.setOnClickListener(this);

    // 复制ID按钮
    copyIdTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Copies the text currently shown in idTextView, which is the customer id set in
        // findViews.
        TextUtil.copyToClipboard(
            MeDetailActivity.this, idTextView.getText().toString());
        ToastUtils.show(MeDetailActivity.this,
                                     R.string.copy_success);
      }
    });

    // 返回按钮
    findViewById(R.id.backImageView)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) { finish(); }
        });
  }

  // ----------------------------------------------------------------------- //
  //  启动器
  // ----------------------------------------------------------------------- //
  public void registerActivityLaunchers() {
    // Each launcher forwards its ActivityResult to one handler, which starts the next step of the
    // avatar flow: gallery or camera, then crop, then upload.
    photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> { onPhotoResult(result); });

    cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> { onCameraResult(result); });

    cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> { onCropResult(result); });
  }
  // ----------------------------------------------------------------------- //
  //  A. Photo / camera callbacks
  // ----------------------------------------------------------------------- //
  private void onPhotoResult(ActivityResult res) {
    // Ignores cancelled results. It scans the "gl_arr" list in order and crops the first item
    // whose path is non-empty and points to a non-empty file, then returns, so at most one crop
    // starts. For the list [null, item with an empty file, good item], the third item is cropped.
    // selectedFilePath is overwritten for each item examined, so when none qualifies it keeps the
    // last path seen.
    if (res.getResultCode() != Activity.RESULT_OK)
      return;
    Intent data = res.getData();
    if (null != data) {
      @SuppressWarnings("unchecked")
      ArrayList<PhotoItem> imgList =
          (ArrayList<PhotoItem>)data.getSerializableExtra("gl_arr");
      if (null != imgList) {
        if (imgList.size() > 0) {
          for (int i = 0; i < imgList.size(); i++) {
            PhotoItem selectedItem = imgList.get(i);
            if (null != selectedItem) {
              selectedFilePath = selectedItem.getPath();
              if (!TextUtils.isEmpty(selectedFilePath)) {
                if (FileUtils2.isNonEmptyFile(selectedFilePath)) {
                  launchCropImage();
                  return;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reads the "big_pic_filename" list and uses only its first entry. The crop starts only when
   * that entry has a non-empty path to a non-empty file.
   */
  private void onCameraResult(ActivityResult res) {
    if (res.getResultCode() != Activity.RESULT_OK)
      return;
    Intent data = res.getData();
    if (null != data) {
      @SuppressWarnings("unchecked")
      ArrayList<PhotoItem> imgList = (ArrayList<PhotoItem>)data
                                         .getSerializableExtra("big_pic_filename");
      if (null != imgList) {
        PhotoItem selectedItem = imgList.get(0);
        if (null != selectedItem) {
          selectedFilePath = selectedItem.getPath();
          if (!TextUtils.isEmpty(selectedFilePath)) {
            if (FileUtils2.isNonEmptyFile(selectedFilePath))
              launchCropImage();
          }
        }
      }
    }
  }

  /**
   * Each guard stops the flow silently, with no message and no upload. Order matters: the crop
   * must have produced bigPicPath, compression must succeed into smallPicPath, and the compressed
   * file must exist. Only then does the upload start with a failure count of 0.
   */
  private void onCropResult(ActivityResult res) {
    if (res.getResultCode() != Activity.RESULT_OK)
      return;
    if (!FileUtils2.isNonEmptyFile(bigPicPath))
      return;
    // Writes a compressed copy of the crop output to smallPicPath. A false return means nothing is
    // uploaded.
    if (!ImageUtils.compressImageFile(
            bigPicPath, smallPicPath, 80, 1080, 1080))
      return;
    if (TextUtils.isEmpty(smallPicPath))
      return;
    if (!(new File(smallPicPath)).exists())
      return;
    uploadAvatar(0, smallPicPath);
  }

  /**
   * Both temp paths are set before the crop intent is built, because onCropResult later reads them
   * back from the fields.
   */
  private void launchCropImage() {
    smallPicPath =
        (new File(APP.getInstance().getTempDir(), "tmp.jpg"))
            .getAbsolutePath();
    bigPicPath =
        (new File(APP.getInstance().getTempDir(), "tmpbig.jpg"))
            .getAbsolutePath();
    Intent intent = new Intent(this, CropImageActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing crop activity on the stack instead of stacking
    // a second one.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("file_path", selectedFilePath);
    intent.putExtra("save_path", bigPicPath);
    // Width and height both come from the same APP crop size.
    intent.putExtra("width", APP.getInstance().getCropSize());
    intent.putExtra("height", APP.getInstance().getCropSize());
    cropLauncher.launch(intent);
    // overridePendingTransition is deprecated from API 34, so the fade is applied only on older
    // versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
  }

  /**
   * Fetches the profile under requestTag, which onDestroy cancels; the callbacks also check
   * isActivityDestroyed. Loading is hidden on any
   * result, but the user is bound only for code 2000 with a non-null user.
   */
  private void loadUserInfo() {
    // Starts the one-second timer. If the response arrives first, hideLoading cancels it and the
    // overlay never appears.
    scheduleLoadingAnimation();

    CustomerInfoRequest request = new CustomerInfoRequest("1");

    TextRequestBuilder builder =
        new TextRequestBuilder(this, request);

    RequestManager.getInstance().submitTarget(
        requestTag, builder.setMaxLength(0),
        new RequestCallback() {
          @Override
          public void onSuccess(Object tag, ApiResponse result,
                                             boolean isFromCache, String raw) {
            // The tag delivered to the callback must be a MeDetailActivity. Any other tag drops
            // the result without touching views.
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;

            activity.hideLoading();

            // A response whose code is not CODE_SUCCESS, or that has no user, leaves `user` null.
            // onClick then keeps ignoring row taps.
            CustomerInfoRequest ret = (CustomerInfoRequest)result;
            if (null != ret && ret.code == ApiResponse.CODE_SUCCESS) {
              UserEntity user = ret.user;
              if (null != user) {
                activity.user = user;
                // bind user data to views
                activity.bindUserToViews();
              }
            }
          }

          @Override
          public void onProgress(Object tag,
                                           long total,
                                           long current, String url) {
          }

          @Override
          public void onFailure(Object tag,
                                             boolean fromCache, String errorMsg, String url) {
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;

            activity.hideLoading();
          }
        });
  }

  /**
   * Sends the profile save that follows a successful avatar upload. failCount counts automatic
   * retries and is handed to handleSaveFailure on a bad code or a network failure. This request
   * does not touch the loading overlay.
   */
  private void submitUserInfo(int failCount) {
    SaveAvatarRequest request = new SaveAvatarRequest();
    TextRequestBuilder builder =
        new TextRequestBuilder(this, request);
    RequestManager.getInstance().submitTarget(
        requestTag, builder.setMaxLength(0),
        new RequestCallback() {
          @Override
          public void onSuccess(Object tag, ApiResponse result,
                                             boolean isFromCache, String raw) {
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;

            SaveAvatarRequest saveResult =
                (SaveAvatarRequest)result;
            if (null != saveResult &&
                saveResult.code == ApiResponse.CODE_SUCCESS) {
              // Tells other subscribers the avatar was saved, then confirms it to the user with a
              // toast.
              EventBus.getDefault().post(
                  new PacketType(10, 1));
              ToastUtils.show(
                  activity, R.string.save_success);
            } else { activity.handleSaveFailure(failCount); }
          }

          @Override
          public void onProgress(Object tag,
                                           long total,
                                           long current, String url) {
          }

          @Override
          public void onFailure(Object tag,
                                             boolean fromCache, String errorMsg, String url) {
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;
            // Network failure is treated like a non-success code. Both go through the same retry
            // counter.
            activity.handleSaveFailure(failCount);
          }
        });
  }

  /**
   * Removing the callback before posting keeps a single pending runnable, so repeated calls
   * restart the one-second delay instead of stacking.
   */
  private void scheduleLoadingAnimation() {
    handler.removeCallbacks(showLoadingRunnable);
    handler.postDelayed(showLoadingRunnable, 1000);
  }

  /**
   * Safe to call repeatedly. It cancels the pending runnable, hides the overlay, and rewinds the
   * frame animation to frame 0 so the next start begins at the first frame.
   */
  public void hideLoading() {
    handler.removeCallbacks(showLoadingRunnable);
    if (pageLoadingLayout != null) {
      pageLoadingLayout.setVisibility(View.GONE);
    }
    if (pageLoadingImageView != null) {
      if (pageLoadingImageView.getBackground() instanceof
          AnimationDrawable) {
        AnimationDrawable frameAnimation =
            (AnimationDrawable)pageLoadingImageView.getBackground();
        frameAnimation.stop();
        frameAnimation.selectDrawable(0);
      }
    }
  }

  // ----------------------------------------------------------------------- //
  //  D. Dialog helpers
  // ----------------------------------------------------------------------- //
  private void handleSaveFailure(final int failCount) {
    // Counts automatic retries. A failure at count 0 retries with 1, and a failure at 1 retries
    // with 2. A failure at 2 shows the dialog, so three attempts run before the user is asked.
    // Only choice 1 in the dialog retries, and it starts again from 0.
    if (failCount >= 2)
      DialogBuilder.getInstance().show(
          MeDetailActivity.this, null,
          getString(R.string.save_fail),
          getString(R.string.cancel), 0,
          getString(R.string.sure), 0,
          new DialogBuilder.DialogListener() {
            @Override public void onClick(int choice) {
              if (choice == 1)
                submitUserInfo(0);
            }
          });
    else { submitUserInfo(failCount + 1); }
  }

  // ----------------------------------------------------------------------- //
  //  E. Upload helpers
  // ----------------------------------------------------------------------- //
  private void handleUploadFailure(final int failCount,
                                   final String path) {
    // Uses the same three-attempt rule as handleSaveFailure. The path is stored in
    // pendingUploadPath before the dialog opens, and the dialog's retry reads it from there to
    // upload the same compressed file from count 0.
    if (failCount >= 2) {
      pendingUploadPath = path;
      DialogBuilder.getInstance().show(
          MeDetailActivity.this, null,
          getString(R.string.save_fail),
          getString(R.string.cancel), 0,
          getString(R.string.sure), 0,
          new DialogBuilder.DialogListener() {
            @Override public void onClick(int choice) {
              if (choice == 1)
                uploadAvatar(0,
                             pendingUploadPath);
            }
          });
    } else { uploadAvatar(failCount + 1, path); }
  }

  /**
   * The dialog and its listeners are built once. Later calls only show it again.
   */
  public final void showBirthdayPicker() {
    if (null == birthdayDialog) {
      Calendar c = Calendar.getInstance();
      birthdayDialog = new Dialog(
          MeDetailActivity.this, R.style.PopupDialog);
      birthdayDialog.setContentView(
          R.layout.dialog_birthday_datepicker);

      Window window = birthdayDialog.getWindow();
      // Anchored at the bottom with the full screen width, so it opens as a bottom sheet.
      window.setGravity(Gravity.BOTTOM);
      window.setWindowAnimations(R.style.dialogWindowAnim);
      birthdayDialog.setCanceledOnTouchOutside(true);
      window.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      View cancelBtn = birthdayDialog.findViewById(
          R.id.cancelBtn);
      View submitBtn = birthdayDialog.findViewById(
          R.id.submitBtn);
      final DatePicker datePicker =
          (DatePicker)birthdayDialog.findViewById(
              R.id.datePicker);
      // Blocks focus on the picker's inner fields, so touching them does not bring up the soft
      // keyboard.
      datePicker.setDescendantFocusability(
          DatePicker.FOCUS_BLOCK_DESCENDANTS);

      // The latest selectable date is 1 January of the year twelve years before the current one,
      // at the current time of day. For current year Y, the maximum is Y−12, month 0, day 1.
      c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 12);
      c.set(Calendar.MONTH, 0);
      c.set(Calendar.DAY_OF_MONTH, 1);
      datePicker.setMaxDate(c.getTime().getTime());

      cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          birthdayDialog.dismiss();
        }
      });
      submitBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Closes the dialog before the save starts, so the loading indicator is not covered.
          birthdayDialog.dismiss();

          currentEditCode = birthdayCode;
          int year = datePicker.getYear();
          int monthOfYear = datePicker.getMonth();
          int dayOfMonth = datePicker.getDayOfMonth();
          // DatePicker months are 0-based, so one is added and nothing is zero-padded. Month index
          // 0 with day 7 ends the string in "-1-7".
          user.birthday = year + "-" + (monthOfYear + 1) +
                   "-" + dayOfMonth;

          ProfileFields updateFlags = new ProfileFields();
          updateFlags.birthday = true;
          // The birthday branch in saveUserField copies the server's age and constellation into
          // `user` on success.
          saveUserField(currentEditCode, updateFlags);
        }
      });
    }
    birthdayDialog.show();
  }

  /**
   * Menu id 44. intEventBus treats PacketType minor 44 as this menu, with major 0 opening the
   * camera and 1 the gallery. That matches the order of this list.
   */
  public void showAvatarMenu() {
    ArrayList<MenuEntity> menuList = new ArrayList<MenuEntity>();
    MenuEntity menuEntity_0 = new MenuEntity();
    menuEntity_0.textColor = ContextCompat.getColor(
        MeDetailActivity.this, R.color.TextColor);
    menuEntity_0.text = getString(R.string.action_take_photo);
    menuList.add(menuEntity_0);

    MenuEntity menuEntity_1 = new MenuEntity();
    menuEntity_1.textColor = ContextCompat.getColor(
        MeDetailActivity.this, R.color.TextColor);
    menuEntity_1.text = getString(R.string.action_pick_image);
    menuList.add(menuEntity_1);

    MenuSheet.show(MeDetailActivity.this, 44,
                                      menuList);
  }

  /**
   * Menu id 45. intEventBus maps major 0 to sexId 1 (male) and major 1 to sexId 2 (female), in the
   * same order as this list.
   */
  public void showSexMenu() {
    ArrayList<MenuEntity> menuList = new ArrayList<MenuEntity>();

    MenuEntity menuEntity_0 = new MenuEntity();
    menuEntity_0.textColor = ContextCompat.getColor(
        MeDetailActivity.this, R.color.TextColor);
    menuEntity_0.text = getString(R.string.male);
    menuList.add(menuEntity_0);

    MenuEntity menuEntity_1 = new MenuEntity();
    menuEntity_1.textColor = ContextCompat.getColor(
        MeDetailActivity.this, R.color.TextColor);
    menuEntity_1.text = getString(R.string.female);
    menuList.add(menuEntity_1);

    MenuSheet.show(MeDetailActivity.this, 45,
                                      menuList);
  }

  /**
   * 通用字段保存。
   * @param code  本地请求代码
   * @param updateFlags  需要更新的字段标志
   */
  public final void saveUserField(int code, ProfileFields updateFlags) {
    String loading = getString(R.string.loading);
    // Shows loading text through the base class. Both callbacks call hideLoading when they return
    // to a live activity.
    showLoading(loading);
    // Built from the whole user object. The updateFlags choose which fields the request carries,
    // and the changed value must already be written into `user` by the caller.
    SetCustomerInfoRequest request = new SetCustomerInfoRequest(user, updateFlags, "");

    TextRequestBuilder builder =
        new TextRequestBuilder(this, request);

    RequestManager.getInstance().submitTarget(
        requestTag, builder.setMaxLength(0),
        new RequestCallback() {
          @Override
          public void onSuccess(Object tag, ApiResponse result,
                                             boolean isFromCache, String raw) {
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;
            activity.hideLoading();

            SetCustomerInfoRequest ret = (SetCustomerInfoRequest)result;
            if (null != ret) {
              if (ret.code == ApiResponse.CODE_SUCCESS) {
                // On success, only the row named by code is redrawn from `user`, and a matching
                // event is posted for other screens.
                if (code == activity.degreeCode) {
                  // 学位请求码
                  activity.degreeTextView.setText(user.degree);
                  EventBus.getDefault().post(new PacketType(4, activity.user.degreeId));
                } else if (code == activity.jobCode) {
                  // 职业请求码
                  activity.jobTextView.setText(activity.user.job);
                  // This StringEvent type 6, like type 4 in the birthday branch, has no branch in
                  // this activity's stringEventBus, so this screen ignores its own post.
                  EventBus.getDefault().post(new StringEvent(6, activity.user.industryText));
                } else if (code == activity.birthdayCode) {
                  // 生日请求码
                  activity.user.age = ret.age;
                  activity.user.constellation = ret.constellation;
                  activity.ageTextView.setText(activity.user.birthday);
                  EventBus.getDefault().post(new StringEvent(4,
                                                 activity.user.age));
                } else if (code == activity.countryCode) {
                  // 国家请求码
                  EventBus.getDefault().post(new PacketType(1,
                                                activity.user.countryId));
                  activity.countryTextView.setText(activity.user.country);
                  // The flag is loaded from the new countryId and made visible, even if
                  // bindUserToViews had hidden it for id 0.
                  activity.countryImageView.loadUrlSimple(
                      ApiUrls.getFlagUrl("" + activity.user.countryId));
                  activity.countryImageView.setVisibility(View.VISIBLE);
                } else if (code == activity.sexCode) {
                  // 性别请求码
                  activity.sexTextView.setText(activity.user.sex);
                  EventBus.getDefault().post(new PacketType(2,
                                                activity.user.sexId));
                } else if (code == activity.industryCode) {
                  // 行业请求码
                  activity.industryTextView.setText(activity.user.industry);
                  EventBus.getDefault().post(new PacketType(3,
                                                activity.user.industryId));
                }
              } else {
                // A non-success code shows the server message only when it is non-null. No row is
                // redrawn.
                String err = ret.msg;
                if (null != err)
                  ToastUtils.show(activity, err);
              }
            }
          }

          @Override
          public void onProgress(Object tag,
                                           long total,
                                           long current, String url) {
          }

          @Override
          public void onFailure(Object tag,
                                             boolean fromCache, String errorMsg, String url) {
            if (!(tag instanceof MeDetailActivity))
              return;
            MeDetailActivity activity = (MeDetailActivity)tag;
            if (activity.isActivityDestroyed())
              return;
            activity.hideLoading();
            // Transport failures show the callback's error text as a toast after the overlay is
            // hidden.
            ToastUtils.show(activity, errorMsg);
          }
        });
  }

  public void uploadAvatar(int failCount, final String filePath) {
    // The upload goes to the avatar upload URL with "m=avatar" appended, as multipart field
    // "uploadedFile" under the file's own name.
    String m_link = ApiUrls.getAvatarUploadUrl() + "m=avatar";
    String filename = FileUtils2.getFileName(filePath);
    UploadTask task = new UploadTask(this, "0", filePath, m_link,
                               "uploadedFile", filename) {};
    RequestManager.getInstance().submitTask(task, new UploadListener() {
      @Override
      public void onProgress(Object tag,
                             String what, long total,
                             long progress) {}

      @Override
      public void onSuccess(Object tag,
                             String what,
                             String body, String extra) {
        if (!(tag instanceof MeDetailActivity))
          return;

        MeDetailActivity activity = (MeDetailActivity)tag;
        if (activity.isActivityDestroyed())
          return;

        // Success needs both code equal to CODE_SUCCESS and a non-null "data" object. A
        // JSONException, another code or a missing "data" all fall through to handleUploadFailure
        // with the same failCount.
        try {
          JsonBuilder json = new JsonBuilder(body);
          int code = json.getInt("code");
          if (code == ApiResponse.CODE_SUCCESS) {
            if (null != json.optObject("data")) {
              // 更新头像
              String profile_pic_link_150x150 = ApiUrls.getAvatarUrl(APP.getInstance().getCustId());
              String profile_pic_link_big = ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustId(), "300x300");
              // The original-size link is the 150x150 link with "_150x150" removed. A link ending
              // "abc_150x150.jpg" becomes "abc.jpg".
              String profile_pic_link_origin = profile_pic_link_150x150.replace("_150x150", "");

              // Copies the uploaded file into the cache under each link's cache path, so the new
              // picture shows without downloading it again.
              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_150x150));
              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_big));
              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_origin));

              // 更新头像时间戳
              APP.getCurrentActivity
                  .setAvatarTime("" + ScreenUtils.getCurrentTimeSeconds());

              // The links are rebuilt after the avatar timestamp changes and the file is copied
              // under these keys too. Links built before and after the update both find the new
              // picture in the cache.
              profile_pic_link_150x150 = ApiUrls.getAvatarUrl(APP.getInstance().getCustId());
              profile_pic_link_big = ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustId(), "300x300");
              profile_pic_link_origin = profile_pic_link_150x150.replace("_150x150", "");

              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_150x150));
              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_big));
              FileUtils2.copyFile(filePath,
                                  CacheManager.getInstance().getCachePath(
                                      profile_pic_link_origin));

              // Both temp files are removed only after every cache copy is made. The failure path
              // keeps them so a retry can upload filePath again.
              FileUtils2.deleteFile(filePath);
              FileUtils2.deleteFile(activity.bigPicPath);

              // Clearing first drops the old bitmap, so loadImage does not keep showing the
              // previous avatar.
              activity.avatarImageView.clearImage();
              activity.avatarImageView.loadImage(
                  profile_pic_link_big, 300, 300);

              // 保存头像
              activity.submitUserInfo(0);
              return;
            }
          }
        } catch (JSONException e) {}
        // 失败时
        activity.handleUploadFailure(failCount, filePath);
      }

      @Override public void onFailure(Object tag,
                                             String what, String extraInfo) {
        if (!(tag instanceof MeDetailActivity))
          return;
        MeDetailActivity activity = (MeDetailActivity)tag;
        if (activity.isActivityDestroyed())
          return;
        // Network failure shares the retry counter with bad responses. The file path travels with
        // it so a retry uploads the same file.
        activity.handleUploadFailure(failCount, filePath);
      }
    });
  }

  /**
   * Rebuilds one tag row from the "、"-separated display text: 1 is play, 2 music, anything else
   * film. An empty field leaves the row cleared. Chips are added to the film row only when row is 3,
   * so other values clear it without refilling.
   */
  public final void refreshTagFlow(int row) {
    FlowLayout flowLayout;
    String dataStr;
    String dataArr[];

    // One 4dp step: each chip gets 4dp right and bottom margins, 8dp horizontal padding and 4dp
    // vertical padding.
    int margin = ScreenUtils.dpToPx(4);

    int dataLen = 0;
    if (row == 1) {
      flowLayout = playFlowLayout;
      flowLayout.removeAllViews();
      if (TextUtils.isEmpty(user.play))
        return;
      dataStr = user.play;
      // Entries are split on "、", so "A、B、C" becomes three chips.
      dataArr = dataStr.split("、");
      dataLen = dataArr.length;

    } else if (row == 2) {
      flowLayout = musicFlowLayout;
      flowLayout.removeAllViews();
      if (TextUtils.isEmpty(user.music))
        return;
      dataStr = user.music;
      dataArr = dataStr.split("、");
      dataLen = dataArr.length;

    } else {
      flowLayout = filmFlowLayout;
      flowLayout.removeAllViews();
      if (TextUtils.isEmpty(user.film))
        return;
      dataStr = user.film;
      dataArr = dataStr.split("、");
      dataLen = dataArr.length;
    }

    ASWTextView aswTextView = null;

    // Chips are added in the order the entries appear in the user field.
    for (int i = 0; i < dataLen; i++) {
      aswTextView = new ASWTextView(MeDetailActivity.this);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(0, 0, margin, margin);
      aswTextView.setPadding(margin * 2, margin, margin * 2, margin);

      aswTextView.setTextSize(16);
      aswTextView.setTextColor(ContextCompat.getColor(
          MeDetailActivity.this, R.color.TextColor));
      aswTextView.setText(dataArr[i]);
      aswTextView.setLayoutParams(layoutParams);

      if (row == 1) {
        aswTextView.setBackgroundResource(R.drawable.botton_shape_bg_1);
        playFlowLayout.addView(aswTextView);

      } else if (row == 2) {
        aswTextView.setBackgroundResource(R.drawable.botton_shape_bg_1);
        musicFlowLayout.addView(aswTextView);

      } else if (row == 3) {
        aswTextView.setBackgroundResource(R.drawable.botton_shape_bg_1);
        filmFlowLayout.addView(aswTextView);
      }
    }
  }

  /**
   * Each comma-separated code in user.sayLanguage is turned into a key through the locale map.
   * That key then picks a flag code and a display name. Every language adds a 20×16dp flag
   * followed by its name.
   */
  private void refreshSayLanguages() {
    sayLayout.removeAllViews();
    String data[] = user.sayLanguage.split(",");
    for (String lang : data) {
      lang = LanguageNames.getLocaleNames().get(lang);
      String code = LanguageNames.getCodeNames().get(lang);
      String lang_name = LanguageNames.getLanguageNames().get(lang);

      MaskImageView iconImage = new MaskImageView(this);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(16));
      iconImage.setLayoutParams(params);
      iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iconImage.loadUrlSimple(ApiUrls.getFlagUrl(code));

      ASWTextView langTV = new ASWTextView(this);
      LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // These margins are in pixels, unlike the dp sizes used for the flag.
      tvParams.setMargins(5, 0, 5, 0);
      langTV.setText(lang_name);
      langTV.setTextSize(16);
      langTV.setLayoutParams(tvParams);
      langTV.setTextColor(
          ContextCompat.getColor(this, R.color.TextColor));

      sayLayout.addView(iconImage);
      sayLayout.addView(langTV);
    }
  }

  /**
   * Fills every row from `user` and hides the flag when countryId is 0. The avatar link comes from
   * the customer id, not from a user field. It then rebuilds the languages and the three tag rows,
   * and makes the scroll view visible.
   */
  public void bindUserToViews() {
    if (null == user)
      return;

    introduceTextView.setText(user.introduce);
    industryTextView.setText(user.industry);
    wantGoTextView.setText(user.wantGo);
    degreeTextView.setText(user.degree);
    nameTextView.setText(user.custName);
    jobTextView.setText(user.job);
    companyTextView.setText(user.company);
    ageTextView.setText(user.birthday);
    sexTextView.setText(user.sex);
    schoolTextView.setText(user.school);
    countryTextView.setText(user.country);
    if (user.countryId == 0)
      countryImageView.setVisibility(View.GONE);
    else {
      countryImageView.loadUrlSimple(
          ApiUrls.getFlagUrl("" + user.countryId));
      countryImageView.setVisibility(View.VISIBLE);
    }

    String pic_url = ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustId(), "300x300");
    avatarImageView.clearImage();
    avatarImageView.loadImage(pic_url, 300, 300);

    refreshSayLanguages();
    refreshTagFlow(1);
    refreshTagFlow(2);
    refreshTagFlow(3);

    scrollView.setVisibility(View.VISIBLE);
  }

  // ==================== Unified click dispatcher ====================
  @Override public void onClick(View v) {
    // No editor opens until loadUserInfo has produced a user.
    if (null == user)
      return;

    int id = v.getId();
    // Each dictionary screen gets a "code" that comes back as ProfileItem.type in
    // dictionaryEventBus. Those are 4000 for languages, 5000 for country, 2000 play, 3000 music,
    // 6000 want-go, 7000 job, 8000 industry, 1000 film and 9000 degree. Multi-select screens also
    // get a selection limit and the ids already chosen.
    if (id == R.id.sayParentLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 MultiSelectDictionaryActivity.class);
      intent.putExtra("select_count", 3);
      intent.putExtra("dictionary_type", "language");
      intent.putExtra("code", 4000);
      intent.putExtra("field_name", "say_language");
      intent.putExtra("select_id", user.sayLanguage);
      startActivity(intent);

    } else if (id == R.id.countryLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 DictionaryActivity.class);
      intent.putExtra("type", "country");
      intent.putExtra("code", 5000);
      startActivity(intent);

    } else if (id == R.id.playLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 MultiSelectDictionaryActivity.class);
      intent.putExtra("select_count", 10);
      intent.putExtra("dictionary_type", "play");
      intent.putExtra("code", 2000);
      intent.putExtra("field_name", "interest_play");
      intent.putExtra("select_id", user.playId);
      startActivity(intent);

    } else if (id == R.id.musicLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 MultiSelectDictionaryActivity.class);
      intent.putExtra("select_count", 10);
      intent.putExtra("dictionary_type", "music");
      intent.putExtra("code", 3000);
      intent.putExtra("field_name", "interest_music");
      intent.putExtra("select_id", user.musicId);
      startActivity(intent);

    } else if (id == R.id.sexLL) {
      currentEditCode = sexCode;
      showSexMenu();

    } else if (id == R.id.ageLL) {
      // currentEditCode is set only when the birthday dialog is submitted, not here.
      showBirthdayPicker();

    } else if (id == R.id.wantGoCityLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 MultiSelectDictionaryActivity.class);
      intent.putExtra("select_count", 20);
      intent.putExtra("dictionary_type", "country");
      intent.putExtra("code", 6000);
      intent.putExtra("field_name", "want_go_id");
      intent.putExtra("select_id", user.wantGoId);
      startActivity(intent);

    } else if (id == R.id.jobLL) {
      currentEditCode = jobCode;
      Intent intent = new Intent(MeDetailActivity.this,
                                 DictionaryActivity.class);
      intent.putExtra("type", "job");
      intent.putExtra("code", 7000);
      startActivity(intent);

    } else if (id == R.id.industryLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 DictionaryActivity.class);
      intent.putExtra("type", "industry");
      intent.putExtra("code", 8000);
      startActivity(intent);

    } else if (id == R.id.companyLL) {
      currentEditCode = companyCode;
      // EditMeInfoActivity "code" values 5, 17, 3 and 1 are the StringEvent types stringEventBus
      // handles for company, introduce, school and name.
      Intent intent =
          new Intent(MeDetailActivity.this, EditMeInfoActivity.class);
      intent.putExtra("val", user.company);
      intent.putExtra("code", 5);
      intent.putExtra("max_count", 100);
      intent.putExtra("field_name", "company");
      startActivity(intent);

    } else if (id == R.id.introduceLL) {
      currentEditCode = introduceCode;
      Intent intent =
          new Intent(MeDetailActivity.this, EditMeInfoActivity.class);
      intent.putExtra("val", user.introduce);
      intent.putExtra("code", 17);
      intent.putExtra("max_count", 100);
      intent.putExtra("field_name", "introduce");
      startActivity(intent);

    } else if (id == R.id.filmLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 MultiSelectDictionaryActivity.class);
      intent.putExtra("select_count", 10);
      intent.putExtra("dictionary_type", "film");
      intent.putExtra("code", 1000);
      intent.putExtra("field_name", "interest_film");
      intent.putExtra("select_id", user.filmId);
      startActivity(intent);

    } else if (id == R.id.schoolLL) {
      currentEditCode = schoolCode;
      Intent intent =
          new Intent(MeDetailActivity.this, EditMeInfoActivity.class);
      intent.putExtra("val", user.school);
      intent.putExtra("code", 3);
      intent.putExtra("max_count", 100);
      intent.putExtra("field_name", "school");
      startActivity(intent);

    } else if (id == R.id.nameLL) {
      currentEditCode = nameCode;
      Intent intent =
          new Intent(MeDetailActivity.this, EditMeInfoActivity.class);
      intent.putExtra("val", user.custName);
      intent.putExtra("code", 1);
      intent.putExtra("max_count", 16);
      intent.putExtra("field_name", "cust_name");
      startActivity(intent);

    } else if (id == R.id.degreeLL) {
      Intent intent = new Intent(MeDetailActivity.this,
                                 DictionaryActivity.class);
      intent.putExtra("type", "degree");
      intent.putExtra("code", 9000);
      startActivity(intent);

    } else if (id == R.id.pic1View || id == R.id.avatarTV) {
      showAvatarMenu();
    }
  }

  // ==================== EventBus callbacks for user input ====================
  /**
   * Callback for dictionary selections (single and multi-select).
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void dictionaryEventBus(ProfileItem event) {
    // `name` carries the id or ids and `value` the display text. Languages, tags and want-go
    // cities update `user` and redraw locally without a request. Country, job, industry and degree
    // need a non-empty name and are sent through saveUserField. saveUserField then redraws their
    // rows on success.
    if (null != event && !isActivityDestroyed()) {
      String name, value;
      if (event.type == 4000) {
        // Say lang
        name = event.name;
        value = event.value;
        user.sayLanguage = name;
        user.say = value;
        refreshSayLanguages();

      } else if (event.type == 1000) {
        // Film (multi‑select)
        name = event.name;
        value = event.value;
        user.filmId = name;
        user.film = value;
        refreshTagFlow(3);

      } else if (event.type == 2000) {
        // Play (multi‑select)
        name = event.name;
        value = event.value;
        user.playId = name;
        user.play = value;
        refreshTagFlow(1);

      } else if (event.type == 3000) {
        // Music
        name = event.name;
        value = event.value;
        user.musicId = name;
        user.music = value;
        refreshTagFlow(2);

      } else if (event.type == 5000) {
        // Country
        name = event.name;
        value = event.value;
        if (TextUtils.isEmpty(name))
          return;
        user.country = value;
        user.countryId = TextUtil.toIntOrZero(name);

        ProfileFields updateFlags = new ProfileFields();
        updateFlags.countryId = true;
        saveUserField(countryCode, updateFlags);

      } else if (event.type == 6000) {
        // Want go
        name = event.name;
        value = event.value;
        user.wantGoId = name;
        user.wantGo = value;
        wantGoTextView.setText(user.wantGo);

      } else if (event.type == 7000) {
        // Job
        name = event.name;
        value = event.value;
        if (TextUtils.isEmpty(name))
          return;
        user.job = value;
        // For jobs, the selection's name is kept as industryText and its value as the job text.
        // That field is the one flagged for saving.
        user.industryText = name;
        ProfileFields updateFlags = new ProfileFields();
        updateFlags.industryText = true;
        saveUserField(jobCode, updateFlags);

      } else if (event.type == 8000) {
        // Industry
        name = event.name;
        value = event.value;
        if (TextUtils.isEmpty(name))
          return;
        user.industry = value;
        user.industryId = TextUtil.toIntOrZero(name);

        ProfileFields updateFlags = new ProfileFields();
        updateFlags.industryId = true;
        saveUserField(industryCode, updateFlags);

      } else if (event.type == 9000) {
        // Degree
        name = event.name;
        value = event.value;
        if (TextUtils.isEmpty(name))
          return;
        user.degree = value;
        user.degreeId = TextUtil.toIntOrZero(name);

        ProfileFields updateFlags = new ProfileFields();
        updateFlags.degreeId = true;
        saveUserField(degreeCode, updateFlags);
      }
    }
  }

  /**
   * Handle simple menu selections (camera/gallery for avatar, sex).
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void intEventBus(
      PacketType event) {
    // Minor 44 is the avatar menu and 45 the sex menu; other values do nothing.
    if (null != event && !isActivityDestroyed()) {
      // Avatar menu
      if (event.minor == 44) {
        if (0 == event.major) {
          Intent intent =
              new Intent(MeDetailActivity.this, CameraActivity.class);
          // CLEAR_TOP with SINGLE_TOP reuses an existing camera activity instead of stacking a new
          // one.
          intent.addFlags(
              Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          cameraLauncher.launch(intent);

        } else if (1 == event.major) {
          Intent intent =
              new Intent(MeDetailActivity.this, PhotoActivity.class);
          // The gallery is limited to one pick. onPhotoResult still scans the list for the first
          // usable file.
          intent.putExtra("max_select_count", 1);
          photoLauncher.launch(intent);
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
      } else if (event.minor == 45) {
        if (0 == event.major) {
          // The new id and localized label are written into `user` before the save.
          // saveUserField's sex branch shows the label on success.
          user.sexId = 1;
          user.sex = getString(R.string.male);
          ProfileFields updateFlags = new ProfileFields();
          updateFlags.sexId = true;
          saveUserField(sexCode, updateFlags);

        } else if (1 == event.major) {
          user.sexId = 2;
          user.sex = getString(R.string.female);
          ProfileFields updateFlags = new ProfileFields();
          updateFlags.sexId = true;
          saveUserField(sexCode, updateFlags);
        }
      }
    }
  }

  /**
   * Generic text event handling for simple fields (name, company, school, intro).
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void stringEventBus(StringEvent event) {
    if (null != event && !isActivityDestroyed()) {
      // An empty value is ignored, so these text fields cannot be cleared through this event.
      if (TextUtils.isEmpty(event.value))
        return;
      if (event.type == 1) {
        // The name is stored in `user`, shown in the row, and passed to APP.getCurrentActivity.
        // These text fields are not sent through saveUserField here.
        user.custName = event.value;
        nameTextView.setText(event.value);

        APP.getCurrentActivity
            .setUserName(event.value);

      } else if (event.type == 5) {
        user.company = event.value;
        companyTextView.setText(event.value);

      } else if (event.type == 3) {
        user.school = event.value;
        schoolTextView.setText(event.value);

      } else if (event.type == 17) {
        user.introduce = event.value;
        introduceTextView.setText(event.value);
      }
    }
  }

  /**
   * hideLoading also removes the delayed runnable so it cannot run after destroy. Requests under
   * requestTag are cancelled.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    hideLoading();

    // Cancelling requestTag stops pending profile requests. The callbacks' isActivityDestroyed
    // checks cover any result that is already on its way.
    RequestManager.getInstance().cancelTarget(requestTag);

    // Matches the register call in onCreate. After this, no profile, menu or text events reach
    // this instance.
    EventBus.getDefault().unregister(this);
  }
}

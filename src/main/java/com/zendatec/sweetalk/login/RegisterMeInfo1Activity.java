/*
 * Registration step that collects a display name and, unless the launching intent says it isn't
 * needed, an avatar, before opening the main tab screen. Tapping the avatar opens a two-item menu
 * sheet whose choice comes back as an EventBus PacketType. That leads to the camera or gallery,
 * then the cropper, compression, upload, cache seeding and a profile save. Only a successful save
 * sets avatarNotRequired, which together with a non-empty name enables the complete button. Upload
 * and save each make up to three automatic tries before a retry dialog, and submitName sends the
 * name and, on success, replaces the task with TabMenuActivity.
 */
package com.zendatec.sweetalk.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cache.BitmapCache;
import cache.CacheManager;

import app.callback.RequestCallback;
import app.callback.UploadListener;

import app.config.ApiUrls;
import app.country2.ProfileFields;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;
import app.moments2.SaveAvatarRequest;
import app.moments2.SetCustomerInfoRequest;
import app.popup.DialogBuilder;
import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.util.FileUtils2;

import toast.ToastUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;
import com.zendatec.sweetalk.common.CropImageActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.photo.CameraActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.MenuEntity;

import menu.MenuSheet;

import userprofile.PacketType;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Network callbacks receive the activity as owner and check isActivityDestroyed before touching
 * views, because responses can arrive after the screen is gone.
 */
public class RegisterMeInfo1Activity extends SlideActivity {

    public MaskImageView avatarView;
    public ASWButton completeButton;
    public ASWEditText nameEditText;

    public ActivityResultLauncher<Intent> pickPhotoLauncher;
    public ActivityResultLauncher<Intent> cameraLauncher;
    public ActivityResultLauncher<Intent> cropLauncher;

    /**
     * Image picked from the gallery or camera; this is the input file handed to the cropper.
     */
    public String sourcePath;
    /**
     * Compressed copy of the crop, shown in avatarView and uploaded; a fixed cache file reused by
     * every crop.
     */
    public String tmpPath;
    /**
     * File the cropper writes to; onCropResult reads it and the upload success path deletes it.
     */
    public String bigPicPath;
    /**
     * Upload file kept so the retry dialog's listener can upload the same path again.
     */
    public String pendingAvatarPath;
    /**
     * True when no avatar is needed; set from the intent extra in onCreate and switched to true
     * after a successful profile save.
     */
    public boolean avatarNotRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_me_info1);

        // Pads the root view by the system-bar insets so content isn't drawn under the status or
        // navigation bar, and returns the insets so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.mainView),
                (view, insets) -> {
                    Insets bars =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                }
        );

        ASWTextView title = (ASWTextView) findViewById(R.id.middleTextView);
        title.setText(R.string.my_info);

        avatarView = (MaskImageView) findViewById(R.id.pic1View);
        completeButton = (ASWButton) findViewById(R.id.completeBtn);
        nameEditText = (ASWEditText) findViewById(R.id.nameEditText);

        // The extra defaults to true, so a launch without it requires an avatar and the button
        // stays disabled until one is saved.
        avatarNotRequired = !getIntent().getBooleanExtra("is_need_avatar", true);

        // Launchers must be registered during onCreate, before the activity is started, or
        // registerForActivityResult throws.
        registerLaunchers();
        bindListeners();
        // Passing false keeps the button disabled on entry even when the avatar is optional; it
        // can only enable after the first text change or a saved avatar.
        updateSubmitState(false);

        // EventBus throws if the same subscriber registers twice, hence the check; onDestroy
        // removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (completeButton != null) {
            // Removes the button's background drawable before the base teardown runs.
            completeButton.setBackgroundResource(0);
        }
        super.onDestroy();
    }

    private void bindListeners() {
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardNow();
                showPhotoChooser();
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-evaluates the button with afterTextChanged true, so clearing
                // the field disables it again.
                updateSubmitState(true);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardNow();
                submitName();
            }
        });
    }

    // Enabled only when a name is entered and no avatar is still required.
    private void updateSubmitState(boolean afterTextChanged) {
        // For example, name "Ann" with avatarNotRequired true and afterTextChanged true gives
        // enabled; an empty name or avatarNotRequired false gives disabled whatever the flag.
        boolean enabled = !TextUtils.isEmpty(nameEditText.getText().toString());
        if (enabled) {
            enabled = afterTextChanged && this.avatarNotRequired;
        }
        completeButton.setEnabled(enabled);
    }

    public void showPhotoChooser() {
        // Item order matters: index 0 (take photo) and index 1 (pick image) come back as
        // PacketType.major 0 and 1 in intEventBus.
        ArrayList<MenuEntity> items = new ArrayList<MenuEntity>();

        MenuEntity takePhoto = new MenuEntity();
        takePhoto.textColor = ContextCompat.getColor(this, R.color.TextColor);
        takePhoto.text = getString(R.string.action_take_photo);
        items.add(takePhoto);

        MenuEntity pickImage = new MenuEntity();
        pickImage.textColor = ContextCompat.getColor(this, R.color.TextColor);
        pickImage.text = getString(R.string.action_pick_image);
        items.add(pickImage);

        // 46 is the sheet id that intEventBus matches against msg.minor to ignore events from
        // other menus.
        MenuSheet.show(this, 46, items, 603979776);
    }

    // Handles the selection from the menu opened by showPhotoChooser (id 46).
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType msg) {
        // Events can be delivered after the activity is destroyed, and launching from a destroyed
        // activity would fail, so those are dropped.
        if (msg == null || isActivityDestroyed()) {
            return;
        }
        if (msg.minor != 46) {
            return;
        }

        if (msg.major == 0) {
            Intent cameraIntent = new Intent(this, CameraActivity.class);
            // SINGLE_TOP and CLEAR_TOP reuse an existing CameraActivity on top of the stack
            // instead of stacking a second one.
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cameraLauncher.launch(cameraIntent);
            return;
        }

        if (msg.major == 1) {
            Intent pickIntent = new Intent(this, PhotoActivity.class);
            // A single-image selection; the result arrives in onPickResult under the "gl_arr"
            // extra.
            pickIntent.putExtra("max_select_count", 1);
            pickPhotoLauncher.launch(pickIntent);
            // The custom fade transition is applied only below API 34 (Android 14), where
            // overridePendingTransition is not deprecated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }
    }

    public void registerLaunchers() {
        // All three launchers use the generic start-for-result contract; each one's callback only
        // reads its own result extras.
        pickPhotoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPickResult(result));
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onCameraResult(result));
        cropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onCropResult(result));
    }

    private void onPickResult(ActivityResult result) {
        // -1 is Activity.RESULT_OK; a cancelled or failed pick leaves the current avatar
        // unchanged.
        if (result.getResultCode() != -1) {
            return;
        }
        if (result.getData() == null) {
            return;
        }

        ArrayList<PhotoItem> selected =
                (ArrayList<PhotoItem>) result.getData().getSerializableExtra("gl_arr");
        if (selected == null) {
            return;
        }

        // Crops the first usable entry: for [null, empty path, missing file, valid file] the
        // fourth is cropped. sourcePath is overwritten by each non-null item's path as it is
        // examined.
        int i = 0;
        while (i < selected.size()) {
            PhotoItem item = selected.get(i);
            if (item != null) {
                sourcePath = item.getPath();
                if (!TextUtils.isEmpty(sourcePath)) {
                    // Skips paths whose file is missing or zero-length so the cropper never gets
                    // an unreadable source.
                    if (!FileUtils2.isNonEmptyFile(sourcePath)) {
                        i++;
                        continue;
                    }
                    // Returns after the first crop so only one image is used even if several were
                    // returned.
                    launchCrop();
                    return;
                }
            }
            i++;
        }
    }

    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() != -1) {
            return;
        }
        if (result.getData() == null) {
            return;
        }

        // The camera returns its capture as a list of PhotoItem under "big_pic_filename".
        ArrayList<PhotoItem> items =
                (ArrayList<PhotoItem>) result.getData().getSerializableExtra("big_pic_filename");
        if (items == null) {
            return;
        }

        // Only the first captured item is used as the crop source.
        sourcePath = items.get(0).getPath();
        launchCrop();
    }

    public final void onCropResult(ActivityResult result) {
        // A cancelled crop leaves bigPicPath unread; the previous avatar and its state stay as
        // they were.
        if (result.getResultCode() != -1) {
            return;
        }

        // Stops when the cropper produced no file or an empty one.
        if (!FileUtils2.isNonEmptyFile(bigPicPath)) {
            return;
        }

        // Shrinks the crop output into tmpPath with the given quality and size arguments; if
        // compression fails nothing is shown or uploaded.
        if (!ImageUtils.compressImageFile(bigPicPath, tmpPath, 80, 1080, 1080)) {
            return;
        }

        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Because tmpPath is the same file name on every crop, the view's old bitmap reference is
        // dropped so the new image is loaded rather than the previous one.
        avatarView.clearBitmapRef();
        avatarView.loadUrlSimple(tmpPath);

        // Preview has already been attempted; the upload only starts when tmpPath names an
        // existing file.
        if (TextUtils.isEmpty(tmpPath)) {
            return;
        }

        if (!new File(tmpPath).exists()) {
            return;
        }

        // The loading indicator stays up through the whole upload-and-save chain and is hidden on
        // final success or before a failure dialog.
        showLoading(getString(R.string.loading));
        uploadAvatar(0, tmpPath);
    }

    /**
     * Attempt counts from 0; handleAvatarUploadFailure retries while attempt < 2, so each chain
     * makes three tries (0, 1, 2) before asking the user.
     */
    public void uploadAvatar(final int attempt, final String filePath) {
        if (attempt > 2) {
            showLoading(getString(R.string.loading));
        }

        // The upload URL gets the "m=avatar" query argument appended, and the file is posted under
        // the form field "uploadedFile" with its own file name.
        String apiUrl = ApiUrls.getAvatarUploadUrl() + "m=avatar";
        String fileName = FileUtils2.getFileName(filePath);

        RequestManager.getInstance().submitTask(
                new UploadTask(this, "0", filePath, apiUrl, "uploadedFile", fileName) {
                },
                new UploadListener() {
                    @Override
                    public void onProgress(Object owner, String url, long total, long progress) {
                    }

                    @Override
                    public void onFailure(Object owner, String url, String errorMessage) {
                        // Upload failures go through the shared retry counter only while the
                        // activity is alive.
                        if (owner instanceof RegisterMeInfo1Activity) {
                            RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                            if (!activity.isActivityDestroyed()) {
                                activity.handleAvatarUploadFailure(attempt, filePath);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object owner, String url, String responseText, String extra) {
                        if (!(owner instanceof RegisterMeInfo1Activity)) {
                            return;
                        }

                        RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                        if (activity.isActivityDestroyed()) {
                            return;
                        }

                        try {
                            JsonBuilder json = new JsonBuilder(responseText);
                            // Success needs both a success code and a non-null "data" entry;
                            // anything else, including a JSONException from parsing, falls through
                            // to the retry path.
                            if (json.getInt("code") == ApiResponse.CODE_SUCCESS && json.opt("data") != null) {
                                // Seed the local avatar cache with the uploaded file,
                                // before and after the avatar timestamp is updated.
                                String currentAvatarUrl =
                                        ApiUrls.getAvatarUrl(APP.getInstance().getCustId());
                                String currentAvatarUrl60 =
                                        ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustId(), "300x300");
                                String currentAvatarUrlBase =
                                        currentAvatarUrl.replace("_150x150", "");

                                // Three cache keys are filled from the same local file: the
                                // default avatar URL, the "300x300" size URL and a base URL made
                                // by removing "_150x150" (for example ".../123_150x150.jpg"
                                // becomes ".../123.jpg"; without that substring the base equals
                                // the default URL).
                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(currentAvatarUrl)
                                );
                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(currentAvatarUrl60)
                                );
                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(currentAvatarUrlBase)
                                );

                                // The avatar time is set to the current time in seconds, and the
                                // URLs are then rebuilt from the same customer id.
                                APP.getCurrentActivity.setAvatarTime(
                                        "" + ScreenUtils.getCurrentTimeSeconds()
                                );

                                String avatarUrl = ApiUrls.getAvatarUrl(APP.getInstance().getCustId());
                                String avatarUrl60 =
                                        ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustId(), "300x300");
                                String avatarUrlBase = avatarUrl.replace("_150x150", "");

                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(avatarUrl)
                                );
                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(avatarUrl60)
                                );
                                FileUtils2.copyFile(
                                        filePath,
                                        CacheManager.getInstance().getCachePath(avatarUrlBase)
                                );

                                // Temporary files are deleted only on success, so a failed upload
                                // can still be retried from the same tmpPath.
                                FileUtils2.deleteFile(filePath);
                                FileUtils2.deleteFile(activity.bigPicPath);

                                // The avatar file is in place on the server, so the profile save
                                // starts with a fresh attempt counter of 0.
                                activity.submitProfile(0);
                                return;
                            }
                        } catch (JSONException e) {
                        }

                        // Reached when the code is not success, "data" is missing or the JSON
                        // can't be parsed.
                        activity.handleAvatarUploadFailure(attempt, filePath);
                    }
                }
        );
    }

    /**
     * Same three-try scheme as uploadAvatar; the request carries no fields set here and is sent
     * under this screen's requestTag.
     */
    public final void submitProfile(final int attempt) {
        if (attempt > 2) {
            showLoading(getString(R.string.loading));
        }

        SaveAvatarRequest request = new SaveAvatarRequest();
        RequestManager.getInstance().submitTarget(
                requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object owner, ApiResponse response, boolean fromCache, String raw) {
                        if (owner instanceof RegisterMeInfo1Activity) {
                            RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                            if (!activity.isActivityDestroyed()) {
                                SaveAvatarRequest result = (SaveAvatarRequest) response;
                                // Only a non-null result with the success code counts; any other
                                // reply is treated like a network failure and retried.
                                if (result != null && result.code == ApiResponse.CODE_SUCCESS) {
                                    activity.hideLoading();
                                    // The avatar requirement is satisfied, so the button re-check
                                    // below enables it if a name is already entered.
                                    RegisterMeInfo1Activity.this.avatarNotRequired = true;
                                    activity.updateSubmitState(true);
                                } else {
                                    activity.handleSaveFailure(attempt);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object owner, long total, long current, String url) {
                    }

                    @Override
                    public void onFailure(Object owner, boolean fromCache, String error, String url) {
                        if (owner instanceof RegisterMeInfo1Activity) {
                            RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                            if (!activity.isActivityDestroyed()) {
                                activity.handleSaveFailure(attempt);
                            }
                        }
                    }
                }
        );
    }

    public final void handleSaveFailure(int attempt) {
        // Attempts 0 and 1 retry at once; a failure on attempt 2 shows the dialog instead.
        if (attempt < 2) {
            submitProfile(attempt + 1);
            return;
        }

        hideLoading();
        DialogBuilder.getInstance().show(
                this,
                null,
                getString(R.string.save_fail),
                getString(R.string.cancel),
                0,
                getString(R.string.sure),
                0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // A click reported as 1 restarts the save with attempt 0, giving a new
                        // three-try budget; any other value leaves the screen as it is.
                        if (which == 1) {
                            submitProfile(0);
                        }
                    }
                }
        );
    }

    /**
     * Mirrors handleSaveFailure but re-runs the upload, since the save can't start until the file
     * is on the server.
     */
    public final void handleAvatarUploadFailure(int attempt, String avatarPath) {
        if (attempt < 2) {
            uploadAvatar(attempt + 1, avatarPath);
            return;
        }

        hideLoading();
        // Stored in a field so the dialog listener, which runs later, uploads the same file.
        pendingAvatarPath = avatarPath;
        DialogBuilder.getInstance().show(
                this,
                null,
                getString(R.string.save_fail),
                getString(R.string.cancel),
                0,
                getString(R.string.sure),
                0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            // Restarts the upload from attempt 0 using the file kept in
                            // pendingAvatarPath.
                            uploadAvatar(0, pendingAvatarPath);
                        }
                    }
                }
        );
    }

    public final void submitName() {
        showLoading(getString(R.string.loading));

        // Only the name field is marked in ProfileFields, so this request updates the customer
        // name alone; "reg" is passed along with the user entity.
        ProfileFields countryFilter = new ProfileFields();
        countryFilter.custName = true;

        UserEntity user = new UserEntity();
        user.custName = nameEditText.getText().toString();

        // The name is read from the field at submit time; the success handler reads the field
        // again when storing it.
        SetCustomerInfoRequest request =
                new SetCustomerInfoRequest(user, countryFilter, "reg");

        RequestManager.getInstance().submitTarget(
                requestTag,
                new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object owner, ApiResponse response, boolean fromCache, String raw) {
                        if (!(owner instanceof RegisterMeInfo1Activity)) {
                            return;
                        }

                        RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                        if (activity.isActivityDestroyed()) {
                            return;
                        }

                        // Loading is hidden before the null check, so a null result leaves the
                        // user on the screen with no message.
                        activity.hideLoading();
                        SetCustomerInfoRequest result = (SetCustomerInfoRequest) response;
                        if (result == null) {
                            return;
                        }

                        if (result.code == ApiResponse.CODE_SUCCESS) {
                            // Stores the entered name through APP.getCurrentActivity before
                            // leaving the screen.
                            APP.getCurrentActivity.setUserName(nameEditText.getText().toString());
                            hideSoftKeyboard();

                            Intent intent = new Intent(RegisterMeInfo1Activity.this, TabMenuActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and every activity
                            // below it, so Back from the tab screen can't return to registration.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                overridePendingTransition(0, 0);
                            }
                            return;
                        }

                        // On a server-side refusal the reply's dialog text, when present, is shown
                        // as a toast and the user can edit and resubmit.
                        String errorText = result.dialog;
                        if (errorText != null) {
                            ToastUtils.show(activity, errorText);
                        }
                    }

                    @Override
                    public void onProgress(Object owner, long contentLength, long current, String url) {
                    }

                    @Override
                    public void onFailure(Object owner, boolean fromCache, String error, String url) {
                        // Network errors show the raw error string as a toast; unlike avatar
                        // upload and profile save, there is no automatic retry.
                        if (!(owner instanceof RegisterMeInfo1Activity)) {
                            return;
                        }

                        RegisterMeInfo1Activity activity = (RegisterMeInfo1Activity) owner;
                        if (!activity.isActivityDestroyed()) {
                            activity.hideLoading();
                            ToastUtils.show(activity, error);
                        }
                    }
                }
        );
    }

    public final void launchCrop() {
        // Both paths are fixed names in the app cache directory, so each crop overwrites the files
        // of the previous one.
        File tmpFile = new File(getCacheDir(), "tmp.jpg");
        tmpPath = tmpFile.getAbsolutePath();

        File bigFile = new File(getCacheDir(), "tmpbig.jpg");
        bigPicPath = bigFile.getAbsolutePath();

        // Evicts the cached bitmap for tmp.jpg so the next preview decodes the new crop instead of
        // a stale image.
        BitmapCache.getInstance().remove(tmpPath);

        Intent intent = new Intent(this, CropImageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("file_path", sourcePath);
        intent.putExtra("save_path", bigPicPath);
        // Width and height are both the screen width, asking for a square crop; a screen 1080
        // pixels wide requests 1080 by 1080.
        intent.putExtra("width", APP.getInstance().getScreenWidth());
        intent.putExtra("height", APP.getInstance().getScreenWidth());

        // The cropper reads file_path and writes save_path; onCropResult then picks up bigPicPath.
        cropLauncher.launch(intent);

        // The fade transition is applied only below API 34, as for the gallery launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    private void hideKeyboardNow() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                );
        // Hides the keyboard using the name field's window token; used before opening the photo
        // menu or submitting.
        inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
    }

    private void hideSoftKeyboard() {
        // Unlike hideKeyboardNow, this guards against a null field because it runs from a network
        // callback after the screen was built.
        if (nameEditText == null) {
            return;
        }

        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                );
        inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
    }
}

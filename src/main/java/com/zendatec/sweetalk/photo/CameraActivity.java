/*
 * Gets camera permission and, below API 33, storage read and write permission, then starts the
 * system camera for one photo and returns it to the caller as a one-item PhotoItem list. onCreate
 * registers both result launchers and then runs checkPermissions. That check runs again after each
 * fully granted request and after each return from the app settings page, so it steps from camera
 * to storage to launchCamera. A denial either opens a settings dialog or finishes the activity,
 * depending on how fast it came back. launchCamera picks the target in photoPath and photoUri, and
 * onCaptureResult copies into it or cleans it up.
 */
package com.zendatec.sweetalk.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.popup.DialogBuilder;
import app.popup.DialogBuilder.DialogListener;
import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.io.File;
import java.util.ArrayList;

public class CameraActivity extends BaseActivity {
    /**
     * Set true only when the user opens app settings from the camera dialog; if camera permission
     * is still missing on the next check, the activity finishes instead of asking again.
     */
    public boolean cameraAsked = false;
    /**
     * Same role as cameraAsked, for the storage dialog.
     */
    public boolean storageAsked = false;
    /**
     * Time of the last permission request, used by onRequestPermissionsResult to measure how fast
     * the answer arrived.
     */
    public long requestTime = 0;
    /**
     * MediaStore entry the camera writes to; deleted again if the capture is cancelled.
     */
    public Uri photoUri;
    /**
     * Absolute path reported to the caller; on API 29 and up the picture is copied into it after
     * capture.
     */
    public String photoPath;
    public ActivityResultLauncher<Intent> settingsLauncher;
    public ActivityResultLauncher<Intent> captureLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_local_photo);
        final View mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        // Launchers must be registered before the activity is started, so this stays in onCreate
        // ahead of anything that may launch them.
        registerLaunchers();
        checkPermissions();
    }

    private void checkPermissions() {
        final int android_ver = Build.VERSION.SDK_INT;
        // Camera is checked first; storage is looked at only once camera is granted, because a
        // granted request re-enters this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // still denied after coming back from the settings page
            if (cameraAsked) {
                finish();
                return;
            } else {
                cameraAsked = false;
            }
            // The explanation dialog appears only until the user once chooses to continue; after
            // that the request goes straight to the system prompt. Button type 1 proceeds, any
            // other type finishes.
            if (!APP.setCurrentActivity.isCameraTipShown()) {
                String text = getString(R.string.apply_camera_permission_content);
                String title = getString(R.string.apply_camera_permission);
                String cancel = getString(R.string.cancel);
                String continues = getString(R.string.continues);
                DialogBuilder builder = DialogBuilder.getInstance();
                builder.show(this, title, text, cancel, 0, continues, 0, new DialogListener() {
                    @Override
                    public void onClick(int type) {
                        if (type == 1) {
                            requestTime = ScreenUtils.getCurrentTimeMillis();
                            APP.setCurrentActivity.setCameraTipShown(true);
                            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                requestTime = ScreenUtils.getCurrentTimeMillis();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ScreenUtils.REQUEST_CODE_CAMERA);
            }
        } else if (android_ver < Build.VERSION_CODES.TIRAMISU && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // still denied after coming back from the settings page
            if (storageAsked) {
                finish();
                return;
            } else {
                storageAsked = false;
            }
            // This branch runs only below API 33 with read or write permission missing; it mirrors
            // the camera branch and asks for both permissions in one request.
            if (!APP.setCurrentActivity.isStorageTipShown()) {
                String text = getString(R.string.apply_storage_permission_content);
                String title = getString(R.string.apply_storage_permission);
                String cancel = getString(R.string.cancel);
                String continues = getString(R.string.continues);
                DialogBuilder builder = DialogBuilder.getInstance();
                builder.show(this, title, text, cancel, 0, continues, 0, new DialogListener() {
                    @Override
                    public void onClick(int type) {
                        if (type == 1) {
                            requestTime = ScreenUtils.getCurrentTimeMillis();
                            APP.setCurrentActivity.setStorageTipShown(true);
                            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.REQUEST_CODE_STORAGE);
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                requestTime = ScreenUtils.getCurrentTimeMillis();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ScreenUtils.REQUEST_CODE_STORAGE);
            }
        } else {
            // Reached only with camera granted and, below API 33, both storage permissions too.
            launchCamera();
        }
    }

    private void launchCamera() {
        final PackageManager pm = getPackageManager();
        // A device without any camera closes at once with no result set.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            finish();
            return;
        }
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Target file in the app photo directory, kept so onCaptureResult can report its path.
        photoPath = FileUtils2.createUniqueFile(APP.getInstance().getPhotoDir(), "jpg").getAbsolutePath();
        if (photoPath != null) {
            // API 29 and up: the camera writes into an empty MediaStore entry, and onCaptureResult
            // copies that content to photoPath. Below that, the entry is created with DATA set to
            // photoPath, so the camera writes straight into that file and no copy is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoUri = createImageUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                captureLauncher.launch(intent);
            } else {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.DATA, photoPath);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                photoUri = uri;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                captureLauncher.launch(intent);
            }
        } else {
            finish();
        }
    }

    private void onSettingsReturn(ActivityResult result) {
        checkPermissions();
    }

    private void onCaptureResult(ActivityResult result) {
        // Any other result code, including a closed camera, goes to the cleanup branch.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtils2.copyUriToFile(CameraActivity.this, photoUri, new File(photoPath));
            }
            // The item uses id 0 and type 1, and folder holds the mime type derived from photoPath
            // rather than a folder name.
            PhotoItem photo = new PhotoItem(0, photoPath);
            photo.setType(1);
            photo.setFolder(ImageUtils.getMimeTypeOfPath(photoPath));
            ArrayList<PhotoItem> photos = new ArrayList<>();
            photos.add(photo);
            Intent intent = new Intent();
            // The list travels under the extra key big_pic_filename; PhotoItem is Serializable,
            // which lets the ArrayList go into the Intent.
            intent.putExtra("big_pic_filename", photos);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // The camera was closed without a picture.
            if (photoUri != null) {
                // Removes the entry created before launch on either API branch, so the unused row
                // does not stay in the media store.
                getContentResolver().delete(photoUri, null, null);
            }
            finish();
        }
    }

    /**
     * Settings returns re-run the permission checks; camera returns go to onCaptureResult.
     */
    public void registerLaunchers() {
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onSettingsReturn(result);
                }
        );

        captureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onCaptureResult(result);
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any request code other than the camera code shows the storage version. Choosing settings
     * sets the matching asked flag before opening the app details page, so the check that runs on
     * return finishes if the permission is still denied.
     */
    private void showSettingsDialog(final int requestCode) {
        if (isActivityDestroyed()) {
            return;
        }
        if (requestCode == ScreenUtils.REQUEST_CODE_CAMERA) {
            String text = getString(R.string.apply_camera_permission_content);
            String title = getString(R.string.apply_camera_permission);
            String cancel = getString(R.string.cancel);
            String setting = getString(R.string.setting);
            DialogBuilder builder = DialogBuilder.getInstance();
            builder.show(this, title, text, cancel, 0, setting, 0, new DialogListener() {
                @Override
                public void onClick(int type) {
                    if (type == 1) {
                        cameraAsked = true;
                        Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        settings.setData(Uri.fromParts("package", getPackageName(), null));
                        settingsLauncher.launch(settings);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            String text = getString(R.string.apply_storage_permission_content);
            String title = getString(R.string.apply_storage_permission);
            String cancel = getString(R.string.cancel);
            String setting = getString(R.string.setting);
            DialogBuilder builder = DialogBuilder.getInstance();
            builder.show(this, title, text, cancel, 0, setting, 0, new DialogListener() {
                @Override
                public void onClick(int type) {
                    if (type == 1) {
                        storageAsked = true;
                        Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        settings.setData(Uri.fromParts("package", getPackageName(), null));
                        settingsLauncher.launch(settings);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Inserts a row with no values and returns its content Uri, on external storage when mounted
     * and internal otherwise. Called only on API 29 and up.
     */
    public final Uri createImageUri() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
        return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, goes straight to the settings
        // dialog.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            showSettingsDialog(requestCode);
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // a denial arriving within 500 ms of the request leads to the settings dialog
                if (ScreenUtils.getCurrentTimeMillis() - requestTime > 500) {
                    finish();
                } else {
                    showSettingsDialog(requestCode);
                }
                return;
            }
        }
        // All granted: checking again moves on to the next missing permission or to launchCamera.
        checkPermissions();
    }
}

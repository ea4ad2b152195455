/*
 * Exercises CameraActivity's capture path and CropImageActivity's avatar cropping, with the test
 * itself answering the camera request. setUp registers TestMediaProvider under the media authority
 * so the output Uri the activity sends with ACTION_IMAGE_CAPTURE can be written to, and reports a
 * camera on the device. shoot plays the camera: it takes the pending request, writes a 400x300
 * JPEG to its EXTRA_OUTPUT, delivers RESULT_OK and runs the looper. One test follows the photo
 * into the photo directory and crops it to 150x150; the other goes through a denied permission,
 * the settings screen and back before shooting.
 */
package com.zendatec.sweetalk.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.util.ScreenUtils;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Taking a photo goes through the system camera (ACTION_IMAGE_CAPTURE writing into a media store
 * row) and comes back as "big_pic_filename"; the avatar cropper then cuts the requested size out
 * of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The authority media matches the Uri the capture request points at, so openOutputStream
        // in shoot can write it.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Plays the camera app: writes a 400x300 JPEG where the request says and answers OK. */
    private void shoot(CameraActivity camera) throws Exception {
        // Takes the request the activity made; checking its action ensures shoot answers a capture
        // and not another request.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A solid colour is enough, since only the size is checked later.
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The data intent is null: the image exists only at the output Uri, as with a real camera.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takePhotoThenCropAvatar() throws Exception {
        // Granted before the screen is built, so it goes straight to the capture request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shoot(camera);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<PhotoItem> shot = (ArrayList<PhotoItem>) shadowOf(camera).getResultIntent().getSerializableExtra("big_pic_filename");
        assertEquals(1, shot.size());
        File photo = new File(shot.get(0).getPath());
        // The photo must be copied into the app's photo directory, not left at the media Uri.
        assertEquals(APP.getInstance().getPhotoDir().getAbsolutePath(), photo.getParent());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, filling outWidth without decoding pixels; 400
        // shows the full image was kept.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), size);
        assertEquals(400, size.outWidth);

        // The cropper writes its result to save_path, here a file in the cache directory.
        File avatar = new File(app.getCacheDir(), "avatar.jpg");
        Intent crop = new Intent(app, CropImageActivity.class).putExtra("file_path", photo.getAbsolutePath())
                .putExtra("save_path", avatar.getAbsolutePath()).putExtra("width", 150).putExtra("height", 150);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Lets the cropper finish loading the photo before submitting.
        shadowOf(Looper.getMainLooper()).idle();
        cropper.findViewById(R.id.submitBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(avatar.getAbsolutePath());
        assertNotNull(saved);
        // 150x150 must come out even though the source is 400x300, so the crop is cut to the
        // requested size, not scaled proportionally.
        assertEquals(150, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void grantingInSettingsAfterDenialReachesTheCamera() throws Exception {
        APP.setCurrentActivity.setCameraTipShown(true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The system prompt answers "denied" at once (the user chose "don't ask again" before).
        camera.requestTime = ScreenUtils.getCurrentTimeMillis();
        // Calls the permission callback directly with a denial, as a prompt would report it.
        camera.onRequestPermissionsResult(ScreenUtils.REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial shows a dialog whose positive button leads to the system settings.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The string form of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());

        // Granted before returning, as if the user switched it on in settings.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // RESULT_CANCELED means reaching the camera depends on the now-granted permission, not on
        // the result code.
        shadowOf(camera).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity must stay open after returning from settings rather than give up.
        assertFalse(camera.isFinishing());
        // shoot fails unless a capture request was started after the return.
        shoot(camera);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }
}

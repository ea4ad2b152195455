package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;


import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import server.Account;
import server.StandIn;
import server.api.TranslationApi;
import testing.Pictures;

/**
 * The camera translation screen: a picked picture with printed English goes to the Read service
 * (stand-in on tesseract) and the Translator (stand-in on apertium) at the address ble.checkVision
 * gives; the Spanish translation is drawn over the picture. With the trial used up the screen
 * shows the purchase prompt instead of the camera.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTranslationActivityTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000091", "86", "pw1234"));
        signIn(srv, me);
        // The source is English and the target Spanish; the first test's check for a Spanish word
        // depends on this pair.
        APP.getCurrentActivity.setImageLang("en");
        APP.getCurrentActivity.setImageToLang("es");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Frames (the endless loading and progress animations) run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // One back camera, as a phone has.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Shadow.extract gives the shadow whose set calls fill characteristic keys that are
        // otherwise read-only.
        ShadowCameraCharacteristics backShadow = Shadow.extract(back);
        backShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        backShadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        backShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        backShadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Each of the three formats is offered at four sizes, 3 × 4 = 12 output entries.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Internal (HAL) formats: 0x21 BLOB (JPEG), 0x22 PRIVATE (preview), 0x23 YUV_420_888.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        backShadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // The camera is registered under id "0", so it is the only camera the manager lists.
        shadowOf(cameras).addCamera("0", back);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void pickedPictureIsShownWithItsSpanishTranslationDrawnOverIt() throws Exception {
        File picture = Pictures.printedWords("open the door");
        ActivityController<CameraTranslationActivity> controller = Robolectric.buildActivity(CameraTranslationActivity.class).setup();
        CameraTranslationActivity screen = controller.get();
        // Tapping waits until the connect view is shown.
        waitUntil(() -> screen.connectView.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.selectImageLL).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<PhotoItem> chosen = new ArrayList<>();
        chosen.add(new PhotoItem(1, picture.getAbsolutePath()));
        // receiveResult delivers the picker's answer to the screen as if the picker had returned
        // RESULT_OK with this list under "gl_arr".
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("gl_arr", chosen));

        waitUntil(() -> screen.isResultShown);
        // The bitmap is taken straight from the image view field, so what tesseract reads is what
        // the screen displays.
        Bitmap shown = screen.imgIV.bitmap;
        assertNotNull(shown);
        String read = ocr(shown).toLowerCase(Locale.ROOT);
        assertTrue("overlay reads: " + read, read.contains("puerta"));
        // Both checks together show the translation is drawn over the source words, not beside
        // them.
        assertFalse("source text still visible: " + read, read.contains("door"));
        assertTrue(srv.calls().contains("ble.checkVision"));
        controller.pause().stop().destroy();
    }

    @Test
    public void usedUpTrialShowsThePurchasePromptInsteadOfTheCamera() {
        // The trial is emptied for this account before the screen opens, so its first check
        // already sees none left.
        TranslationApi.store(srv.state()).setTrialLeft(me.custId, 0);
        ActivityController<CameraTranslationActivity> controller = Robolectric.buildActivity(CameraTranslationActivity.class).setup();
        CameraTranslationActivity screen = controller.get();
        waitUntil(() -> screen.freeTrialView.getVisibility() == View.VISIBLE);
        // Any state other than VISIBLE passes here, so GONE and INVISIBLE both count as hidden.
        assertTrue(screen.connectView.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, screen.freeTrialBtn.getVisibility());

        screen.vipBtn.performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getStringExtra("url").endsWith("from=chat"));
        assertEquals(184, buy.getIntExtra("vip_event_code", 0));
        controller.pause().stop().destroy();
    }

    /** What tesseract reads in the bitmap on screen. */
    private static String ocr(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("shown", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With "stdout" as the output base tesseract prints its text to standard output. Errors
        // are discarded so they cannot fill an unread pipe; the binary must be on PATH.
        Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // The output is read in full before waiting, since a process that fills its pipe
            // buffer blocks until someone reads it.
            in.transferTo(bo);
        }
        p.waitFor(60, TimeUnit.SECONDS);
        png.delete();
        return bo.toString(StandardCharsets.UTF_8);
    }

}

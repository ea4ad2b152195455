/*
 * Opens TwoDimensionalCodeActivity for a freshly signed-in account, waits until its image view
 * shows a bitmap and the loading indicator is gone, then decodes that bitmap as a QR code. The
 * decoded text must start with the server's base address, the qrcode.php path and the account's
 * custId followed by an auth parameter, tying the shown code to this account without depending on
 * the auth value. NATIVE graphics mode gives real pixels, which the decoder needs.
 */
package com.zendatec.sweetalk.personal;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import qrcode.QrCodeEncoder;
import server.Account;
import server.StandIn;

/** My QR code screen draws the card the server hands out (customer.getCustQRCodeData): it carries my id. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoDimensionalCodeActivityTest {
    /**
     * Holds the PNG written for decoding; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandIn srv;
    Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000081", "86", "pw"));
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void myCodeCarriesMyId() throws Exception {
        TwoDimensionalCodeActivity screen = Robolectric.buildActivity(TwoDimensionalCodeActivity.class).setup().get();
        MaskImageView code = screen.findViewById(R.id.imageView);
        // The image arrives after loading, so the test waits for it to be both visible and a
        // bitmap.
        waitUntil(() -> code.getVisibility() == View.VISIBLE && code.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, screen.findViewById(R.id.loadingPB).getVisibility());

        // The decoder reads from a path, so the bitmap goes to a file as lossless PNG; quality 100
        // has no effect for PNG.
        File picture = tmp.newFile("mine.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ((BitmapDrawable) code.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        String text = QrCodeEncoder.decodeFromPath(picture.getPath());
        // The decoded text is the failure message, showing what the code actually held.
        assertTrue(text, text.startsWith(srv.base() + "qrcode.php?sweetalk_id=" + me.custId + "&auth="));
    }

}

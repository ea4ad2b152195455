/*
 * Encodes a card link into a 400 by 400 QR bitmap with a dark blue foreground, writes it to a
 * temporary PNG, and decodes it from that file, expecting the same text back. The NATIVE graphics
 * mode gives Bitmap real pixels, which getPixel, compress and the decoder need. A plain white
 * picture decodes to null, and an empty string encodes to null.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

/** The card's QR code drawn as the QR screens draw it reads back from a saved picture as the scanner reads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeEncoderTest {
    /**
     * TemporaryFolder deletes its files after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void codeDrawnInColourReadsBackFromThePicture() throws Exception {
        String card = "http://127.0.0.1:8080/qrcode.php?sweetalk_id=1000123&auth=ab12";
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Error correction H and a one-module margin; the pixel at 0,0 falls in that margin, so it
        // must be white and not the foreground colour.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        Bitmap bm = QrCodeEncoder.encodeAsBitmap(card, BarcodeFormat.QR_CODE, 400, 400, hints, false, Color.parseColor("#FF1E3A8A"));
        assertNotNull(bm);
        assertEquals(Color.WHITE, bm.getPixel(0, 0));

        File png = tmp.newFile("card.png");
        savePng(bm, png);
        assertEquals(card, QrCodeEncoder.decodeFromPath(png.getPath()));
    }

    static void savePng(Bitmap bm, File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the decoder sees exactly the pixels
        // drawn.
        bm.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Files.write(file.toPath(), bytes.toByteArray());
    }

    @Test
    public void pictureWithoutACodeReadsAsNothing() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File png = tmp.newFile("blank.png");
        savePng(blank, png);
        assertNull(QrCodeEncoder.decodeFromPath(png.getPath()));
        // Empty text gives null even with no hints.
        assertNull(QrCodeEncoder.encodeAsBitmap("", BarcodeFormat.QR_CODE, 100, 100, null, false, Color.BLACK));
    }
}

package qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Draws a code (ZXing core) as a bitmap and reads a QR code back from a picture file: the user's
 * card (TwoDimensionalCodeActivity, QRCodeActivity) and the picture branch of ScanActivity.
 */
public class QrCodeEncoder {

    /**
     * Encodes contents as a w x h bitmap, modules in color on white (transparent when
     * transparentBackground is set). Returns null when the contents cannot be encoded.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height,
                                        Hashtable<EncodeHintType, ?> hints, boolean transparentBackground, int color) {
        if (contents == null || contents.length() == 0 || width <= 0 || height <= 0) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (Exception e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int background = transparentBackground ? Color.TRANSPARENT : Color.WHITE;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? color : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Decodes the QR code in the picture at path; null when the file cannot be read or holds no
     * code. Large pictures are read scaled down to about 1200 px on the long side.
     */
    public static String decodeFromPath(String path) {
        if (path == null) {
            return null;
        }
        byte[] data;
        try {
            data = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longSide / options.inSampleSize > 1200) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            Result result = new MultiFormatReader().decode(binary, hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}

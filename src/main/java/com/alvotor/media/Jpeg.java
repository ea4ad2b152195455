package com.alvotor.media;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a JPEG file. Answers "1" when the file was written, "0" otherwise (the
 * caller then writes the file itself).
 */
public class Jpeg {

    public static String compressBitmap(Bitmap bitmap, int quality, String path, boolean optimize) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return "0";
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out) ? "1" : "0";
        } catch (IOException e) {
            return "0";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

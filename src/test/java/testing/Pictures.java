package testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures the OCR tests hand to the program. */
public final class Pictures {
    private Pictures() {
    }

    /** A JPEG of black printed words on white, as a camera or gallery would hold it. */
    public static File printedWords(String words) throws IOException {
        Bitmap picture = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        paint.setTypeface(Typeface.SANS_SERIF);
        canvas.drawText(words, 60, 170, paint);
        File f = File.createTempFile("words", ".jpg");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }
}

package testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** What the screen tests share: a view laid out at phone size, and a screen saved as a PNG to look at. */
public final class Screens {
    static final int WIDTH = 1080, HEIGHT = 1920;

    private Screens() {
    }

    /** Measures and lays the view out at phone size (1080 x 1920), so that a list binds its rows. */
    public static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, WIDTH, HEIGHT);
    }

    /** With -Dshots=DIR: the screen saved as DIR/<its class>.png; nothing otherwise. */
    public static void shot(Activity a) {
        shot(a, a.getClass().getSimpleName());
    }

    /** With -Dshots=DIR: the screen saved as DIR/name.png; nothing otherwise. */
    public static void shot(Activity a, String name) {
        String dir = System.getProperty("shots");
        if (dir == null || dir.isEmpty()) {
            return;
        }
        new File(dir).mkdirs();
        save(a, new File(dir, name + ".png"));
    }

    /** The screen laid out at phone size and drawn into a PNG file. */
    public static void save(Activity a, File png) {
        View root = a.getWindow().getDecorView();
        layOut(root);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

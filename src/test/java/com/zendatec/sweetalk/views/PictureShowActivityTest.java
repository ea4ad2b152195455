/*
 * Each test writes small files into the app cache and opens PictureShowActivity on the second of
 * them with openOnTheSecond. The picture test registers TestMediaProvider under the "media"
 * authority, so the viewer's gallery save lands in TestMediaProvider.rows. The test then checks
 * the toast, the stored MIME type, and that the saved file's bytes match the picture on screen.
 * The video test checks that the download button is hidden when the shown item is an .mp4.
 */
package com.zendatec.sweetalk.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.photo.TestMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * The full-screen viewer pages through the pictures it is given and saves the one on screen to
 * the device's gallery (a new media store row holding the picture's bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class PictureShowActivityTest {

    @Test
    public void opensPicturesAndSavesTheShownOneToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaStore uses the "media" authority, so registering this provider makes the viewer's
        // insert land in TestMediaProvider.rows.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        ArrayList<String> pictures = new ArrayList<>();
        PictureShowActivity viewer = openOnTheSecond(pictures, "one.jpg", "two.jpg", "three.jpg");
        // Index 1 is shown one-based: 1 + 1 = 2 of 3 files gives "2/3".
        assertEquals("2/3", viewer.pageText.getText().toString());

        viewer.findViewById(R.id.iv_showbigimg_download).performClick();
        // Polls for up to 300 rounds of 10 ms each (about 3 s), sleeping in real time and idling
        // the looper, until the save's toast shows.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.saved_to_system_album), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestMediaProvider.rows.size());
        Map<String, Object> row = TestMediaProvider.rows.get(0);
        assertEquals("image/jpeg", row.get("mime_type"));
        // pictures.get(1) is two.jpg, the file on screen; its bytes are compared with the file the
        // new row's _data path points to.
        assertArrayEquals(Files.readAllBytes(new File(pictures.get(1)).toPath()),
                Files.readAllBytes(new File((String) row.get("_data")).toPath()));
    }

    @Test
    public void openedOnAVideoOffersNoDownload() throws Exception {
        PictureShowActivity viewer = openOnTheSecond(new ArrayList<>(), "one.jpg", "clip.mp4");
        assertEquals("2/2", viewer.pageText.getText().toString());
        // Only the shown item decides the button: clip.mp4 is at index 1, so downloading is
        // hidden.
        assertEquals(android.view.View.GONE, viewer.downloadButton.getVisibility());
    }

    /** The viewer opened on the second of these files (written to the cache; their paths go into paths). */
    static PictureShowActivity openOnTheSecond(ArrayList<String> paths, String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each file holds "picture " plus its own name, so files have distinct bytes and a saved
        // copy can be matched to exactly one of them.
        for (String name : names) {
            File f = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("picture " + name).getBytes("UTF-8"));
            }
            paths.add(f.getAbsolutePath());
        }
        Bundle data = new Bundle();
        // The same paths fill both the full-size and small lists.
        data.putStringArrayList("imgList", paths);
        data.putStringArrayList("imgListSmall", paths);
        Intent intent = new Intent(app, PictureShowActivity.class).putExtra("data", data).putExtra("index", 1);
        PictureShowActivity viewer = Robolectric.buildActivity(PictureShowActivity.class, intent).setup().get();
        // Idling runs the work the viewer posted during setup, so the page label is set before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }
}

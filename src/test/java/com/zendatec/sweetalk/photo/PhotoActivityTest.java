/*
 * Robolectric tests drive the photo picker from the grid through the preview to its result. setUp
 * registers TestMediaProvider under the "media" authority and grants the read-media permissions.
 * addMedia writes a small file and inserts its row, and openPicker launches PhotoActivity and
 * waits until one cell per item is laid out. The tests click cells' select icons and images, start
 * the preview from the intent the picker asked for, and hand the preview's result back with
 * receiveResult. Each test then reads the "gl_arr" list from the picker's result intent.
 */
package com.zendatec.sweetalk.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import app.util.TextUtil;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The picker lists the pictures of the device's media store, lets the user tick them, page through
 * them in the preview and untick one there, and answers RESULT_OK with "gl_arr": the chosen items,
 * copied into the caller's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * Application shared by the content resolver, the folders and the shadow that receives
     * permission grants and broadcasts.
     */
    private Application app;
    /**
     * Source folder for the media files whose paths go into the "_data" column.
     */
    private File gallery;
    /**
     * Passed as "save_path"; the tests check that every returned copy lives directly in this
     * folder.
     */
    private File saveDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any insert. Creating the provider runs its onCreate, which clears the
        // static row list, so each test starts with an empty store.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // Both image and video read permissions are granted, so neither list is refused for lack
        // of permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        gallery = new File(app.getCacheDir(), "DCIM");
        gallery.mkdirs();
        saveDir = new File(app.getFilesDir(), "picked");
        saveDir.mkdirs();
    }

    /**
     * The file's content is "bytes of " plus the name, so its length is the name's length plus 9,
     * e.g. 14 bytes for "a.jpg".
     */
    private File addMedia(String name, boolean video, long modified) throws Exception {
        File f = new File(gallery, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Written before the row is built, so "_size" below records the real length.
            out.write(("bytes of " + name).getBytes("UTF-8"));
        }
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_size", f.length());
        v.put("width", 640);
        v.put("height", 480);
        v.put("mime_type", video ? "video/mp4" : "image/jpeg");
        // Every row shares one bucket, so the album menu shows a single folder row besides the
        // combined ones.
        v.put("bucket_id", "7");
        v.put("bucket_display_name", "Camera");
        // The provider sorts by this value, newest first, so the largest value becomes cell 0.
        v.put("date_modified", modified);
        if (video) {
            // Only video rows get a duration; the tests expect 4000 back from the item.
            v.put("duration", 4000);
        }
        // The URI decides whether the provider files the row as video or images.
        app.getContentResolver().insert(video ? MediaStore.Video.Media.getContentUri("external")
                : MediaStore.Images.Media.getContentUri("external"), v);
        return f;
    }

    /**
     * Runs up to 400 rounds of idling the main looper and sleeping 10 ms, about 4 s of real time,
     * so work that posts back to the main thread can finish. It returns quietly on timeout, and
     * the caller's assertions then fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoActivity openPicker(Intent extras, int expectedItems) throws InterruptedException {
        Intent intent = new Intent(app, PhotoActivity.class).putExtras(extras);
        // setup() takes the activity through create, start and resume.
        PhotoActivity picker = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // Waiting for laid-out children, not just the adapter count, matters because cell() finds
        // view holders only for positions that are attached.
        waitFor(() -> picker.photoAdapter != null && picker.photoAdapter.getItemCount() == expectedItems
                && picker.recyclerView.getChildCount() == expectedItems);
        return picker;
    }

    /**
     * Returns null when the position is not laid out; openPicker's wait prevents that for visible
     * items.
     */
    private static PhotoGridAdapter.PhotoViewHolder cell(PhotoActivity picker, int position) {
        RecyclerView.ViewHolder h = picker.recyclerView.findViewHolderForAdapterPosition(position);
        return (PhotoGridAdapter.PhotoViewHolder) h;
    }

    @Test
    public void pickThreeUntickOneInPreviewGetTwo() throws Exception {
        File oldest = addMedia("a.jpg", false, 1000);
        File middle = addMedia("b.jpg", false, 2000);
        File newest = addMedia("c.jpg", false, 3000);
        // The done button reads as the done text followed by (picked/maximum), e.g. "Send(3/9)".
        Intent extras = new Intent().putExtra("max_select_count", 9).putExtra("done_text", "Send")
                .putExtra("save_path", saveDir.getAbsolutePath());
        PhotoActivity picker = openPicker(extras, 3);
        // With only photos allowed, the album title reads "All photos".
        assertEquals("All photos", picker.chooseDirView.getText().toString());

        for (int i = 0; i < 3; i++) {
            cell(picker, i).selectIcon.performClick();
        }
        assertEquals("Send(3/9)", picker.doneButton.getText().toString());

        // Newest first: the first cell is c.jpg; the preview opens on it.
        cell(picker, 0).image.performClick();
        // The picker starts the preview for a result; Robolectric only records the intent, so the
        // test builds the preview from it.
        Intent previewIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, previewIntent).setup().get();
        waitFor(() -> preview.adapter != null && preview.recyclerView.getChildCount() > 0);
        // The preview opens on the first of three items and shows "1/3".
        assertEquals("1/3", preview.countTextView.getText().toString());

        // Unticks c.jpg, the item on show, leaving 2 of 9.
        preview.selectTextView.performClick();
        assertEquals("Send(2/9)", preview.submitButton.getText().toString());
        preview.submitButton.performClick();
        // Submitting finishes the preview, and the test waits for that before reading its result.
        waitFor(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Delivers the preview's result to the picker as the system would, and the picker then
        // finishes with its own result.
        shadowOf(picker).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        @SuppressWarnings("unchecked")
        ArrayList<PhotoItem> picked = (ArrayList<PhotoItem>) result.getSerializableExtra("gl_arr");
        assertEquals(2, picked.size());
        Set<Long> sizes = new HashSet<>();
        for (PhotoItem item : picked) {
            File copy = new File(item.getPath());
            assertEquals(saveDir.getAbsolutePath(), copy.getParent());
            assertTrue(copy.getName().endsWith(".jpg"));
            assertTrue(copy.length() > 0);
            sizes.add(copy.length());
        }
        // With c.jpg unticked, the copies must match the sizes of a.jpg and b.jpg.
        assertEquals(new HashSet<>(java.util.Arrays.asList(oldest.length(), middle.length())), sizes);
        assertFalse(result.getBooleanExtra("is_cancel", false));
    }

    @Test
    public void videoMustBeAloneAndLimitCountsEarlierPicks() throws Exception {
        addMedia("p1.jpg", false, 1000);
        addMedia("p2.jpg", false, 2000);
        addMedia("clip.mp4", true, 3000);
        // max 3 with selected_count 1 leaves two places on this screen, which the button shows as
        // "/2".
        Intent extras = new Intent().putExtra("max_select_count", 3).putExtra("selected_count", 1)
                .putExtra("is_select_video", true).putExtra("done_text", "Send")
                .putExtra("save_path", saveDir.getAbsolutePath());
        PhotoActivity picker = openPicker(extras, 3);
        // Allowing videos changes the combined album title to "Pictures and videos".
        assertEquals("Pictures and videos", picker.chooseDirView.getText().toString());

        // The video (newest, first cell) is refused: one item was picked before this screen.
        PhotoGridAdapter.PhotoViewHolder video = cell(picker, 0);
        // Type 2 marks the video row here; the photos are the other two cells.
        assertEquals(2, video.item.getType());
        assertEquals(4000, video.item.getDuration());
        video.selectIcon.performClick();
        // The video is refused with a toast because an earlier pick exists, and nothing is
        // selected.
        assertEquals("A video can only be sent on its own", ShadowToast.getTextOfLatestToast());
        assertEquals(0, picker.selectedItems.size());

        cell(picker, 1).selectIcon.performClick();
        cell(picker, 2).selectIcon.performClick();
        assertEquals("Send(2/2)", picker.doneButton.getText().toString());
        // The limit (3, one of them picked earlier) is reached; unticking frees a place again.
        assertFalse(picker.toggleSelection(video.item, video));
        cell(picker, 2).selectIcon.performClick();
        assertEquals("Send(1/2)", picker.doneButton.getText().toString());
        // selectedTotal counts the earlier pick too: 1 before this screen plus 1 still ticked
        // gives 2.
        assertEquals(2, picker.selectedTotal);
    }

    @Test
    public void albumMenuSwitchesTheGridToAnotherAlbum() throws Exception {
        addMedia("p1.jpg", false, 1000);
        addMedia("p2.jpg", false, 2000);
        addMedia("clip.mp4", true, 3000);
        Intent extras = new Intent().putExtra("max_select_count", 9).putExtra("is_select_video", true)
                .putExtra("save_path", saveDir.getAbsolutePath());
        PhotoActivity picker = openPicker(extras, 3);

        picker.chooseDirView.performClick();
        // The menu is started without asking for a result.
        Intent menuIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(PhotoMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<PhotoMenuActivity> menuController =
                Robolectric.buildActivity(PhotoMenuActivity.class, menuIntent).setup();
        PhotoMenuActivity menu = menuController.get();
        // Three rows: the combined album, all videos and the "Camera" bucket.
        waitFor(() -> menu.recyclerView.getChildCount() == 3);
        // Rows: combined album, all videos, the "Camera" bucket.
        PhotoFolderAdapter.FolderViewHolder videos =
                (PhotoFolderAdapter.FolderViewHolder) menu.recyclerView.findViewHolderForAdapterPosition(1);
        // The row label carries its item count in brackets.
        assertEquals("All videos (1)", videos.nameText.getText().toString());
        videos.itemView.performClick();
        // Advances the main looper clock by a second so that delayed posts from the click run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(menu.isFinishing());
        // Ends the menu's lifecycle as the system would after finish().
        menuController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("All videos", picker.chooseDirView.getText().toString());
        assertEquals(1, picker.photoAdapter.getItemCount());
        // The grid now holds only the single video.
        assertEquals(2, picker.photoAdapter.getItems().get(0).getType());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedVideoComesBackWithDurationAndCoverFrame() throws Exception {
        File video = addMedia("clip.mp4", true, 3000);
        // The device's decoder knows one frame of the copy the picker makes in the save folder.
        File copy = new File(saveDir, TextUtil.md5(video.getAbsolutePath()) + ".mp4");
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 180, android.graphics.Bitmap.Config.ARGB_8888);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(copy.getAbsolutePath(), 1, frame);
        // Photos are turned off, so the grid holds just the video and openPicker expects 1 item.
        Intent extras = new Intent().putExtra("is_select_video", true).putExtra("is_select_photo", false)
                .putExtra("save_path", saveDir.getAbsolutePath());
        PhotoActivity picker = openPicker(extras, 1);

        cell(picker, 0).selectIcon.performClick();
        // Done is pressed straight from the grid, without the preview.
        picker.doneButton.performClick();
        waitFor(picker::isFinishing);

        @SuppressWarnings("unchecked")
        ArrayList<PhotoItem> picked = (ArrayList<PhotoItem>) shadowOf(picker).getResultIntent().getSerializableExtra("gl_arr");
        assertEquals(1, picked.size());
        PhotoItem item = picked.get(0);
        assertEquals(2, item.getType());
        assertEquals(4000, item.getDuration());
        // The size is the source file's length, while the path points at the copy in saveDir.
        assertEquals(video.length(), item.getSize());
        assertEquals(copy.getAbsolutePath(), item.getPath());
        // Width comes from the decoded frame (320), not from the row's 640.
        assertEquals(320, item.getWidth());
        File cover = new File(item.getThumbPath());
        // The cover's file name ends with the frame's dimensions, 320x180.
        assertTrue(cover.getName().endsWith("_320x180.jpg"));
        assertTrue(cover.length() > 0);
    }
}

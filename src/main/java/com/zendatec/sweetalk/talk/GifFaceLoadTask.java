/*
 * Imports the images picked in the photo screen on a worker thread. Each item is checked for size
 * and name, then written into gifDirs[1] with a JPEG thumbnail beside it. It is also saved to the
 * activity's store and queued for insertion into the grid, and each outcome bumps one of the
 * activity's three counters. When the loop ends, the task posts GifFaceLoadFinishedTask to the UI
 * thread to report the results.
 */
package com.zendatec.sweetalk.talk;

import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.ScreenUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zendatec.sweetalk.activity.APP;

import com.zendatec.sweetalk.photo.PhotoItem;

import app.chat.ResourceItem;

import java.io.File;
import java.util.ArrayList;

public class GifFaceLoadTask implements Runnable {
    public final GifFaceActivity activity;
    /**
     * Raw list of PhotoItem entries; its size is the total the finished task waits for.
     */
    public final ArrayList photoItems;

    public GifFaceLoadTask(final GifFaceActivity activity, final ArrayList photoItems) {
        this.activity = activity;
        this.photoItems = photoItems;
    }

    @Override
    public void run() {
        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem item = (PhotoItem) photoItems.get(i);
            if (null == item) {
                activity.bigGifCount++;
                continue;
            }
            String path = item.getPath();
            File file = new File(path);
            // missing files and files over 1024000 bytes count as too big
            if (!file.exists() || !file.isFile() || file.length() > 1024000l) {
                activity.bigGifCount++;
                continue;
            } else {
                // Strips the last extension from the file name, so "a.b.gif" gives "a.b"; an empty
                // title is counted under existGifCount.
                String title = FileUtils2.getFileName(path).replaceFirst("\\.[^.]*$", "");
                if (TextUtils.isEmpty(title)) {
                    activity.existGifCount++;
                    continue;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, which gives the size without loading pixels; a
                    // failed decode leaves them at or below zero.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    String fileName;
                    String toPath;
                    if (width <= 0 || height <= 0) {
                        activity.existGifCount++;
                        continue;
                    }
                    // Names carry the size, so "cat.gif" at 200x150 becomes "cat_200x150.gif", and
                    // the duplicate check uses that name.
                    fileName = title + "_" + width + "x" + height + ".gif";
                    toPath = new File(APP.getInstance().getGifDirs()[1], fileName).getAbsolutePath();
                    // Gif files are copied as they are; other images are loaded scaled, saved as
                    // JPEG under a name built from the scaled size, and recycled.
                    if (ScreenUtils.isGifFile(path)) {
                        if (activity.getGifFaceStore().hasGifFace(fileName)) {
                            activity.existGifCount++;
                            continue;
                        }
                        FileUtils2.copyFile(path, toPath);
                    } else {
                        Bitmap bitmap = ImageUtils.loadBitmapWithQuality(path, 90, 240, 320);
                        if (null == bitmap) {
                            activity.existGifCount++;
                            continue;
                        }
                        fileName = title + "_" + bitmap.getWidth() + "x" + bitmap.getHeight() + ".gif";
                        if (activity.getGifFaceStore().hasGifFace(fileName)) {
                            activity.existGifCount++;
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            continue;
                        }
                        toPath = new File(APP.getInstance().getGifDirs()[1], fileName).getAbsolutePath();
                        ImageUtils.saveBitmapAsJpeg(bitmap, toPath);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    // thumbnail shown in the grid
                    Bitmap bitmap = ImageUtils.loadBitmapWithQuality(path, 90, 240, 320);
                    if (null == bitmap) {
                        activity.existGifCount++;
                        continue;
                    }
                    // The thumbnail sits beside the stored file with ".jpg" appended, which is the
                    // path the adapter binds.
                    ImageUtils.saveBitmapAsJpeg(bitmap, toPath + ".jpg");
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    ResourceItem gifFaceInfo = new ResourceItem();
                    gifFaceInfo.name = fileName;
                    // Only the name is set on the record before it is saved.
                    activity.getGifFaceStore().saveGifFace(gifFaceInfo);
                    // The adapter's list is changed on the UI thread, ahead of the finished task
                    // that redraws the grid.
                    activity.runOnUiThread(() -> activity.getAdapter().addItem(gifFaceInfo));

                    activity.setDataChanged(true);
                    activity.addedGifCount++;
                }
            }
        }
        // Posted after every item is counted, so the finished task's sum check matches on this
        // run.
        activity.runOnUiThread(new GifFaceLoadFinishedTask(this));
    }
}

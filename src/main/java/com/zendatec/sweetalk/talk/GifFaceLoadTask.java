package com.zendatec.sweetalk.talk;

import util.FileUtils;
import util.ImageUtils;
import util.PermissionRequestCodes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import common.AppStorage;

import com.zendatec.sweetalk.photo.PhotoItem;

import model.GifFaceInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs off the UI thread. Each picked item is counted into one of bigGifCount, existGifCount or
 * addedGifCount, then GifFaceLoadFinishedTask is posted to the UI thread.
 */
public class GifFaceLoadTask implements Runnable {
    public final GifFaceActivity activity;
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
                continue;
            }
            String path = item.getPath();
            File file = new File(path);
            // missing files and files over 1024000 bytes count as too big
            if (!file.exists() || !file.isFile() || file.length() > 1024000l) {
                activity.bigGifCount++;
                continue;
            } else {
                String title = FileUtils.getBaseName(path);
                // An empty base name is counted with the existing ones.
                if (TextUtils.isEmpty(title)) {
                    activity.existGifCount++;
                    continue;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding reads the dimensions without allocating pixels. A
                    // non-positive size means the file could not be read as an image.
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
                    // The stored name carries the size, so "cat" at 200x150 becomes
                    // "cat_200x150.gif". That name is the duplicate check and is always placed
                    // under gifDirs[1].
                    fileName = title + "_" + width + "x" + height + ".gif";
                    toPath = new File(AppStorage.getInstance().getGifDirs()[1], fileName).getAbsolutePath();
                    // GIFs are copied as they are. Other images are decoded sampled and saved, and
                    // their name is rebuilt from the decoded bitmap size.
                    if (PermissionRequestCodes.isGif(path)) {
                        if (activity.getGifFaceStore().containsName(fileName)) {
                            activity.existGifCount++;
                            continue;
                        }
                        FileUtils.copyFile(path, toPath);
                    } else {
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, 90, 240, 320);
                        if (null == bitmap) {
                            activity.existGifCount++;
                            continue;
                        }
                        fileName = title + "_" + bitmap.getWidth() + "x" + bitmap.getHeight() + ".gif";
                        if (activity.getGifFaceStore().containsName(fileName)) {
                            activity.existGifCount++;
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            continue;
                        }
                        toPath = new File(AppStorage.getInstance().getGifDirs()[1], fileName).getAbsolutePath();
                        ImageUtils.saveBitmap(bitmap, toPath);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    // thumbnail shown in the grid
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, 90, 240, 320);
                    if (null == bitmap) {
                        activity.existGifCount++;
                        continue;
                    }
                    ImageUtils.saveBitmap(bitmap, toPath + ".jpg");
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    GifFaceInfo gifFaceInfo = new GifFaceInfo();
                    gifFaceInfo.fileName = fileName;
                    activity.getGifFaceStore().add(gifFaceInfo);
                    // This changes the adapter's list from this thread. The grid is redrawn only
                    // by the finished task on the UI thread.
                    activity.getAdapter().addItem(gifFaceInfo);

                    activity.setDataChanged(true);
                    activity.addedGifCount++;
                }
            }
        }
        activity.runOnUiThread(new GifFaceLoadFinishedTask(this));
    }
}

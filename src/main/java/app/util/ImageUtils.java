/*
 * Decodes, scales, rotates, crops and recompresses Android bitmaps, pulls still frames from
 * videos, maps file names to MIME types and back, and registers image and video files with
 * MediaStore. Decoding from a path runs through decodeScaledBitmap, which reads only the bounds,
 * picks a box that keeps the aspect ratio, decodes with an integer sample size and then redraws
 * into an exact-size bitmap, applying any EXIF rotation. On Android Q and later,
 * decodeBitmapFromUri instead drives ImageDecoder: openImageAssetFile and configureImageDecoder
 * share a one-element orientation array that is written when the source opens and read when the
 * header arrives. Many helpers recycle the bitmap they are given, so callers must switch to the
 * returned bitmap and stop using the input.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import app.video.SafeMetadataRetriever;
import com.alvotor.activity.AlvoTorApplication;
import com.alvotor.media.Jpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class ImageUtils {

    /**
     * 根据文件的扩展名获取系统对该扩展名对应的mime类型
     */
    public static String getMimeType(File path){
        // Only the last name segment is used, so directory names (which may contain dots) never
        // affect the lookup.
        String url = path.getName();
        if(url == null){
            return null;
        }
        // Remove the possible trailing '#ref' in url
        for(int index = 0; (index = url.indexOf('#')) >= 0;){
            url = url.substring(0, index);
        }
        // Keep only the part starting at the last '/'
        int pos = url.lastIndexOf('/');

        // With a plain file name there is usually no '/', so pos is -1 and the name is used whole.
        if(pos >= 0){
            url = url.substring(pos);
        }
        // get type from name alone.
        return URLConnection.getFileNameMap().getContentTypeFor(url);
    }

    public static String getMimeTypeOfPath(String path){
        // Wraps the string in a File, so a full path and a bare name with the same final segment
        // give the same answer.
        return getMimeType(new File(path));
    }

    /**
     * 根据MimeType查询文件对应的后缀名。
     *
     * @param mimeType {@link #getMimeType(File)} 的结果
     */
    public static String getExtensionForMimeType(String mimeType){
        // Null or empty input returns null before the table is built.
        if(TextUtils.isEmpty(mimeType)){
            return null;
        }

        // The table is filled on the first lookup with a non-empty type and reused by every later
        // call; only the listed types resolve, each to a single extension.
        if(extensionByMimeType == null){
            extensionByMimeType = new HashMap<String, String>();
            extensionByMimeType.put("video/3gpp", "3gp");
            extensionByMimeType.put("application/vnd.android.package-archive", "apk");
            extensionByMimeType.put("video/x-msvideo", "avi");
            extensionByMimeType.put("image/bmp", "bmp");
            extensionByMimeType.put("image/webp", "webp");
            extensionByMimeType.put("text/css", "css");
            extensionByMimeType.put("application/msword", "doc");
            extensionByMimeType.put("image/gif", "gif");
            extensionByMimeType.put("text/html", "htm");
            extensionByMimeType.put("image/jpeg", "jpg");
            extensionByMimeType.put("application/x-javascript", "js");
            extensionByMimeType.put("audio/x-mpegurl", "m3u");
            extensionByMimeType.put("video/quicktime", "mov");
            extensionByMimeType.put("video/mp4", "mp4");
            extensionByMimeType.put("video/mpeg", "mpeg");
            extensionByMimeType.put("application/pdf", "pdf");
            extensionByMimeType.put("image/png", "png");
            extensionByMimeType.put("application/vnd.ms-powerpoint", "ppt");
            extensionByMimeType.put("application/x-rar-compressed", "rar");
            extensionByMimeType.put("magnus-internal/parsed-html", "shtml");
            extensionByMimeType.put("image/svg-xml", "svg");
            extensionByMimeType.put("image/tiff", "tif");
            extensionByMimeType.put("application/octet-stream", "ttf");
            extensionByMimeType.put("text/plain", "txt");
            extensionByMimeType.put("audio/x-wav", "wav");
            extensionByMimeType.put("audio/x-ms-wma", "wma");
            extensionByMimeType.put("application/xhtml+xml", "xhtml");
            extensionByMimeType.put("application/vnd.ms-excel", "xls");
            extensionByMimeType.put("text/xml", "xml");
            extensionByMimeType.put("application/zip", "zip");
        }
        // Unlisted types give null. Example: "image/jpeg" gives "jpg", "image/heic" gives null.
        return extensionByMimeType.get(mimeType);
    }

    /**
     * Static MIME-to-extension table that stays null until getExtensionForMimeType first needs it;
     * being public, other code can read or replace it.
     */
    public static HashMap<String, String> extensionByMimeType;

    /**
     * Decodes a raw resource as RGB_565, two bytes per pixel with no alpha channel, half the
     * memory of ARGB_8888.
     */
    public static Bitmap decodeRawResource(Context c, int resId){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        InputStream is = c.getResources().openRawResource(resId);
        try{
            // Closing sits in finally, so the resource stream is released even when decoding
            // throws.
            return BitmapFactory.decodeStream(is, null, options);
        }finally{
            FileUtils2.closeQuietly(is);
        }
    }

    /**
     * Acts as a disk cache: when targetPath already holds a non-empty file it is decoded directly
     * and the video is not opened.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri, String targetPath, int width, int height){
        if(FileUtils2.isNonEmptyFile(targetPath)){
            return decodeScaledBitmap(targetPath, width, height);
        }
        // The full frame is written to targetPath as a JPEG and recycled right away; the scaled
        // result is then decoded back from that file.
        Bitmap frame = ImageUtils.getVideoFrame(context, uri);
        if(frame != null){
            saveBitmapAsJpeg(frame, targetPath);
            frame.recycle();
        }
        // If no frame could be taken and no file exists at targetPath, decodeScaledBitmap returns
        // null.
        return decodeScaledBitmap(targetPath, width, height);
    }

    /**
     * Same caching flow as the Uri variant, but the video is read from a file path.
     */
    public static Bitmap createVideoThumbnail(String videoPath, String targetPath, int width, int height){
        if(FileUtils2.isNonEmptyFile(targetPath)){
            return decodeScaledBitmap(targetPath, width, height);
        }
        Bitmap frame = ImageUtils.getVideoFrame(videoPath);
        if(frame != null){
            saveBitmapAsJpeg(frame, targetPath);
            frame.recycle();
        }
        return decodeScaledBitmap(targetPath, width, height);
    }

    /**
     * 释放动画每一帧的bitmap资源
     */
    public static void recycleAnimationDrawable(AnimationDrawable anim){
        if(anim == null){
            return;
        }
        anim.stop();
        int length = anim.getNumberOfFrames();
        for(int i = 0; i < length; i++){
            Drawable childDraw = anim.getFrame(i);
            if(childDraw != null){
                if(childDraw instanceof BitmapDrawable){
                    Bitmap bm = ((BitmapDrawable) childDraw).getBitmap();
                    // A null or already recycled bitmap makes the loop skip to the next frame, so
                    // that frame's callback is left attached.
                    if(bm == null || bm.isRecycled()){
                        continue;
                    }
                    bm.recycle();
                }
                childDraw.setCallback(null);
            }
        }

        // Detaching the animation's own callback removes its link to the view that hosted it.
        anim.setCallback(null);
    }

    /**
     * 旋转Bitmap
     *
     * @param degrees 90，180，270 中的一个值
     * @return 输入为空或已回收时返回null
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees){
        if(bitmap == null || bitmap.isRecycled()){
            return null;
        }
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can return null for a config that is not one of the public ones, so ARGB_8888
        // is used as the fallback.
        if(config == null){
            config = Bitmap.Config.ARGB_8888;
        }
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        int newWidth = oldWidth;
        int newHeight = oldHeight;
        // A quarter turn swaps the sides, e.g. 400x300 at 90 degrees gives a 300x400 target; 180
        // keeps 400x300.
        if(degrees == 90 || degrees == 270){
            newWidth = bitmap.getHeight();
            newHeight = bitmap.getWidth();
        }
        Bitmap newBitmap;
        try{
            newBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
        }catch(OutOfMemoryError e){
            return bitmap;
        }
        Canvas canvas = new Canvas(newBitmap);

        // Maps the source centre onto the target centre. For 400x300 at 90: translate(150,200),
        // rotate, translate(-200,-150), so the source point (200,150) lands at (150,200). Any
        // angle other than 90, 180 or 270 applies no transform and copies the bitmap at its own
        // size.
        if(degrees == 90 || degrees == 270){
            canvas.translate(newWidth / 2, newHeight / 2);
            canvas.rotate(degrees);
            canvas.translate(-newHeight / 2, -newWidth / 2);
        }else if(degrees == 180){
            canvas.translate(newWidth / 2, newHeight / 2);
            canvas.rotate(degrees);
            canvas.translate(-newWidth / 2, -newHeight / 2);
        }
        // Turns on anti-aliasing and bitmap filtering so rotated edges are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bitmap, 0, 0, null);
        // newBitmap is always a fresh allocation here, so the input is always recycled on this
        // path.
        if(bitmap != newBitmap && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Writes the bitmap at quality 90. The boolean result of compress is not checked, so true only
     * means no IOException was thrown.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File target, Bitmap.CompressFormat format){
        if(bitmap == null || bitmap.isRecycled()){
            return false;
        }
        FileOutputStream fos;
        try{
            fos = new FileOutputStream(target);
            bitmap.compress(format, 90, fos);
            fos.flush();
            fos.close();
            return true;
        }catch(IOException e){
            return false;
        }
    }

    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String targetPath){
        // Fixed to JPEG at quality 90 through the String-path overload.
        return saveBitmapToFile(bitmap, targetPath, Bitmap.CompressFormat.JPEG);
    }

    /**
     * 保存Bitmap到指定文件
     *
     * @param targetPath 不能为空。
     * @param format     {@link Bitmap.CompressFormat}
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String targetPath, Bitmap.CompressFormat format){
        if(bitmap == null || bitmap.isRecycled()){
            return false;
        }
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(targetPath);
            bitmap.compress(format, 90, fos);
            fos.flush();
            fos.close();
            return true;
        }catch(IOException e){
            FileUtils2.closeQuietly(fos);
            return false;
        }
    }

    /**
     * 把文件插入到系统图库
     *
     * @param context
     * @param file    要刷新的文件
     * @return true-如果成功插入并通知到系统
     */
    public static boolean insertImageToMediaStore(Context context, File file){
        // One timestamp feeds all three date columns: DATE_TAKEN in milliseconds and the other two
        // in seconds, e.g. 12345 ms is stored as 12345 and 12.
        long currentTimeMillis = System.currentTimeMillis();
        // Save the name and description of an image in a ContentValues map.
        ContentValues mVideoValues = new ContentValues();
        String mimeType = getMimeType(file);
        // A file whose extension has no known MIME type is rejected before MediaStore is touched.
        if(mimeType == null){
            return false;
        }
        mVideoValues.put(MediaStore.Images.Media.TITLE, file.getName());
        mVideoValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        mVideoValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        mVideoValues.put(MediaStore.Images.Media.DATE_TAKEN, currentTimeMillis);
        mVideoValues.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
        mVideoValues.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
        mVideoValues.put(MediaStore.Images.Media.SIZE, file.length());

        Uri uri;
        ContentResolver resolver = context.getContentResolver();
        // From Android Q on, the row is created under a DCIM subfolder and the bytes are copied
        // into the storage MediaStore provides. Before Q, the DATA column points the row at the
        // existing file and nothing is copied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mVideoValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Sweetalk");
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mVideoValues);
            // insert returns null when the provider refuses the row, which ends the method with
            // false.
            if(uri == null){
                return false;
            }
            OutputStream os = null;
            InputStream is = null;
            try{
                os = resolver.openOutputStream(uri);
                is = new FileInputStream(file);
                // android.os.FileUtils.copy needs API 29, which this branch guarantees.
                FileUtils.copy(is, os);
                is.close();
                os.close();
            }catch(Exception e){
                FileUtils2.closeQuietly(is);
                FileUtils2.closeQuietly(os);
                // If the copy fails, the row is deleted so the gallery is not left with an empty
                // or partial entry.
                resolver.delete(uri, null, null);
                return false;
            }
        }else{
            mVideoValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mVideoValues);
            if(uri == null){
                return false;
            }
        }

        // 通知系统刷新文件系统
        Intent intent = new Intent();
        // Sends a scan broadcast with the content Uri, then asks MediaScannerConnection to scan
        // the absolute path. The completion listener does nothing, so true is returned without
        // waiting for the scan to finish.
        intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
        // 扫描添加到媒体中心
        MediaScannerConnection.scanFile(context.getApplicationContext(),
            new String[]{file.getAbsolutePath()}, new String[]{mimeType},
            new MediaScannerConnection.OnScanCompletedListener(){
                public void onScanCompleted(String path, Uri uri){
                }
            });
        return true;
    }

    /**
     * 把视频文件插入到视频库里并通知系统刷新文件系统.
     *
     * @param context - application context
     * @param file    - video file to be insert.
     * @return true if success.
     */
    public static boolean insertVideoToMediaStore(Context context, File file){
        // Reads width, height and duration from the file first, then builds the same kind of
        // MediaStore row as insertImageToMediaStore, adding video columns.
        String filePath = file.getAbsolutePath();
        if(filePath == null){
            return false;
        }
        Uri uri = null;
        int width, height, duration;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        filePath = filePath.replace("file://", "");
        FileInputStream inputStream = null;
        try{
            // Path-based setDataSource can throw a RuntimeException; the catch retries through a
            // FileInputStream descriptor, and any failure there releases the retriever, closes the
            // stream and returns false.
            retriever.setDataSource(filePath);
        }catch(RuntimeException ex){
            // Fall back to reading through the file descriptor
            try{
                inputStream = new FileInputStream(filePath);
                retriever.setDataSource(inputStream.getFD());
            }catch(FileNotFoundException e){
                releaseQuietly(retriever);
                if(inputStream != null){
                    try{
                        inputStream.close();
                    }catch(IOException ign){
                    }
                }
                return false;
            }catch(IOException e){
                releaseQuietly(retriever);
                if(inputStream != null){
                    try{
                        inputStream.close();
                    }catch(IOException ign){
                    }
                }
                return false;
            }catch(RuntimeException e){
                releaseQuietly(retriever);
                if(inputStream != null){
                    try{
                        inputStream.close();
                    }catch(IOException ign){
                    }
                }
                return false;
            }
        }
        // The metadata strings are converted with TextUtil.toIntOrZero, and all three are read
        // before the retriever is released, since extractMetadata needs a live retriever.
        width = TextUtil.toIntOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        height = TextUtil.toIntOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        duration = TextUtil.toIntOrZero(retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        releaseQuietly(retriever);
        // The fallback stream, if one was opened, stays open until here so its descriptor remains
        // valid while metadata is read.
        FileUtils2.closeQuietly(inputStream);
        long mLastVideoAddedTime = System.currentTimeMillis();

        // Save the name and description of a video in a ContentValues map.
        ContentValues mVideoValues = new ContentValues();
        String mimeType = getMimeType(file);
        if(mimeType == null){
            return false;
        }
        mVideoValues.put(MediaStore.Video.Media.TITLE, file.getName());
        mVideoValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        mVideoValues.put(MediaStore.Video.Media.DATE_TAKEN, mLastVideoAddedTime);
        mVideoValues.put(MediaStore.Video.Media.DATE_MODIFIED, mLastVideoAddedTime / 1000);
        mVideoValues.put(MediaStore.Video.Media.DATE_ADDED, mLastVideoAddedTime / 1000);
        mVideoValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        mVideoValues.put(MediaStore.Video.Media.WIDTH, width);
        mVideoValues.put(MediaStore.Video.Media.HEIGHT, height);
        // Stored as "WIDTHxHEIGHT", e.g. 1920 and 1080 give "1920x1080".
        mVideoValues.put(MediaStore.Video.Media.RESOLUTION, "" + width + "x" + height);

        mVideoValues.put(MediaStore.Video.Media.SIZE, file.length());
        mVideoValues.put(MediaStore.Video.Media.DURATION, duration);

        ContentResolver resolver = context.getContentResolver();
        // Same insert-then-copy flow as for images; a failed copy deletes the row and returns
        // false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mVideoValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Sweetalk");
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mVideoValues);

            if(uri == null){
                return false;
            }
            OutputStream os = null;
            InputStream is = null;
            try{
                os = resolver.openOutputStream(uri);
                is = new FileInputStream(file);
                FileUtils.copy(is, os);
                is.close();
                os.close();
            }catch(Exception e){
                FileUtils2.closeQuietly(is);
                FileUtils2.closeQuietly(os);
                resolver.delete(uri, null, null);
                return false;
            }
        }else{
            mVideoValues.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mVideoValues);

            if(uri == null){
                return false;
            }
        }
        // 通知系统刷新文件系统
        Intent intent = new Intent();
        // Same broadcast and fire-and-forget scan as for images; the scan result is not awaited.
        intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
        // 扫描添加到媒体中心
        MediaScannerConnection.scanFile(context.getApplicationContext(),
            new String[]{file.getAbsolutePath()}, new String[]{mimeType},
            new MediaScannerConnection.OnScanCompletedListener(){
                public void onScanCompleted(String path, Uri uri){
                }
            });
        return true;
    }

    public static AssetFileDescriptor openImageAssetFile(Context context,
                                                         Uri uri,
                                                         Bundle opts,
                                                         CancellationSignal cancellationSignal,
                                                         int[] orientationHolder) throws Exception{
        final ContentResolver resolver = context.getContentResolver();

        // Try to grab orientation metadata from the provider
        AssetFileDescriptor afd = resolver.openTypedAssetFile(uri, "image/*", opts,
            cancellationSignal);
        if(afd != null){
            Bundle metadata = afd.getExtras();
            if(metadata != null){
                orientationHolder[0] = metadata.getInt(DocumentsContract.EXTRA_ORIENTATION, 0);
            }else{
                orientationHolder[0] = 0;
            }
        }
        return afd;
    }

    /**
     * Header callback for ImageDecoder: it sets the allocator, honours cancellation, then picks an
     * integer sample size from the requested box. It bails out without setting a sample size when
     * the decoder, info or reported size is unusable.
     */
    public static void configureImageDecoder(int allocator, CancellationSignal cancellationSignal,
                                             int idealWidth, int idealHeight,
                                             int[] orientationHolder,
                                             ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src){
        if(decoder == null || info == null){
            return;
        }
        decoder.setAllocator(allocator);

        if(cancellationSignal != null){
            // Throws OperationCanceledException if the signal was cancelled, which aborts the
            // decode before any size work.
            cancellationSignal.throwIfCanceled();
        }

        // A non-positive request falls back to the application instance's screen width or height.
        if(idealWidth <= 0){
            idealWidth = AlvoTorApplication.instance.getScreenWidth();
        }
        if(idealHeight <= 0){
            idealHeight = AlvoTorApplication.instance.getScreenHeight();
        }
        // Size the decoded thumbnail so we match the ideal
        android.util.Size actualSize = info.getSize();
        final int actualWidth = actualSize.getWidth();
        final int actualHeight = actualSize.getHeight();
        if(actualWidth <= 0 || actualHeight <= 0){
            return;
        }

        // Flip resulting dimensions if we're rotating (90/270)
        int orientation = orientationHolder[0];
        int targetWidth;
        int targetHeight;
        // For a 90 or 270 degree orientation the box is swapped, so it is compared with the
        // stored, unrotated pixels.
        if(orientation == 90 || orientation == 270){
            targetWidth = idealHeight;
            targetHeight = idealWidth;
        }else{
            targetWidth = idealWidth;
            targetHeight = idealHeight;
        }
        // Each side is clamped to the real size, so the sample size never goes below 1 because of
        // an oversized request.
        if(targetWidth > actualWidth){
            targetWidth = actualWidth;
        }
        if(targetHeight > actualHeight){
            targetHeight = actualHeight;
        }
        // When the clamped box equals the full image, or a side is non-positive, the image is
        // decoded at full size.
        if(targetWidth <= 0 || targetHeight <= 0 || (targetHeight == actualHeight && targetWidth == actualWidth)){
            targetWidth = actualWidth;
            targetHeight = actualHeight;
        }else{
            // The derived side comes from the aspect ratio. Example: actual 4000x3000, ideal
            // 500x500, orientation 0: actualHeight <= actualWidth, ratio 1.333, targetWidth = 500
            // * 1.333 = 666.
            if(orientation == 90 || orientation == 270){
                if(actualWidth > actualHeight){
                    float ratio = (actualWidth * 1.0f / actualHeight);
                    targetWidth = (int) (targetHeight * ratio);
                }else{
                    float ratio = (actualHeight * 1.0f / actualWidth);
                    targetHeight = (int) (targetWidth * ratio);
                }

            }else{
                if(actualHeight <= actualWidth){
                    float ratio = (actualWidth * 1.0f / actualHeight);
                    targetWidth = (int) (targetHeight * ratio);
                }else{
                    float ratio = (actualHeight * 1.0f / actualWidth);
                    targetHeight = (int) (targetWidth * ratio);
                }
            }
        }
        if(targetHeight <= 0 || targetWidth <= 0){
            return;
        }

        // Set decode size
        int sampleSize = actualWidth / targetWidth;
        if(sampleSize > 1){
            decoder.setTargetSampleSize(sampleSize);
        }
    }


    /**
     * 把bitmap压缩为jpeg格式的字节数组
     *
     * @param recycle 是否要回收输入的bitmap
     */
    public static byte[] toJpegBytes(Bitmap bitmap, boolean recycle){
        byte[] cbs;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        if(recycle){
            bitmap.recycle();
        }
        cbs = outputStream.toByteArray();
        try{
            // Closing a ByteArrayOutputStream has no effect; the try block only satisfies the
            // signature.
            outputStream.close();
        }catch(Exception e){
        }
        return cbs;
    }

    /**
     * 按指定质量重新压缩bitmap，成功时回收原bitmap。
     */
    public static Bitmap recompressBitmap(Bitmap original, int quality){
        // Recompresses as JPEG; see the three-argument overload for recycling rules.
        return recompressBitmap(original, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Encodes into memory and decodes back, so the result has the artefacts of the chosen quality
     * and format. The original is recycled only when the round trip succeeds; if decoding fails,
     * null is returned and the original stays untouched.
     */
    public static Bitmap recompressBitmap(Bitmap original, int quality, Bitmap.CompressFormat format){
        if(original == null || original.isRecycled()){
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // quality is 0 - 100.
        original.compress(format, quality, byteArrayOutputStream);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
            byteArrayOutputStream.toByteArray());
        Bitmap newBitmap = BitmapFactory.decodeStream(byteArrayInputStream, null, null);
        if(newBitmap == null){
            return null;
        }
        try{
            byteArrayInputStream.close();
        }catch(IOException e){
        }
        try{
            byteArrayOutputStream.close();
        }catch(IOException e){
        }
        if(!original.isRecycled()){
            original.recycle();
        }
        return newBitmap;
    }

    /**
     * Width and height 0 make decodeScaledBitmap fall back to screen size, then the result is
     * recompressed at the given quality.
     */
    public static Bitmap loadBitmap(String path, int quality){
        return loadBitmapWithQuality(path, quality, 0, 0);
    }

    /**
     * 读取图片到指定的宽高范围内并返回Bitmap对象，不进行二次压缩。
     * 用户务必释放Bitmap
     */
    public static Bitmap loadBitmap(String path, int width, int height){
        // Quality 0 skips recompression, so this only scales and applies EXIF rotation.
        return loadBitmapWithQuality(path, 0, width, height);
    }

    /**
     * 读取图片到指定的屏幕内存限制中，并且进行二次压缩 返回压缩后的bitmap
     */
    public static Bitmap loadBitmapWithQuality(String path, int quality, int width, int height){
        // Fixes the recompression format to JPEG.
        return loadBitmapAndCompress(path, quality, width, height, Bitmap.CompressFormat.JPEG);
    }

    /**
     * 加载图片到一个显示有效区域里面，再进行格式压缩
     *
     * @param quality 0-100, 小于等于0时不进行二次压缩
     * @param format  {@link Bitmap.CompressFormat#JPEG}, {@link Bitmap.CompressFormat#PNG} ......
     * @return 返回null, 或则bitmap对象。 如果返回bitmap对象，务必在View显示完毕后回收此资源 bitmap.recycle()
     */
    public static Bitmap loadBitmapAndCompress(String path, int quality,
                                               int width, int height, Bitmap.CompressFormat format){

        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        Bitmap result = decodeScaledBitmap(path, width, height, true);
        if(result == null || result.isRecycled()){
            return null;
        }
        if(quality > 0){
            result = recompressBitmap(result, quality, format);
        }
        return result;
    }

    /**
     * Decodes with load quality 100, so decodeCompressedBitmap skips its recompress step. Then it
     * writes compressedPath, first through Jpeg.compressBitmap (a "1" result counts as done) and
     * otherwise through Bitmap.compress. The decoded bitmap is always recycled in finally, and the
     * boxed result is never null.
     */
    public static Boolean compressImageFile(String orignalPath,
                                            String compressedPath, int quality,
                                            int idealMaxWidth, int idealMaxHeight){
        if(orignalPath == null){
            return false;
        }
        File file = new File(orignalPath);
        if(!file.exists()){
            return false;
        }

        Bitmap bitmap = null;
        boolean isSkipedCompress = false;
        try{

            bitmap = decodeCompressedBitmap(file.getAbsolutePath(), 100, idealMaxWidth, idealMaxHeight);
            if(bitmap == null){
                return false;
            }
            String compressResult = Jpeg.compressBitmap(bitmap, quality, compressedPath, true);
            if(compressResult != null && compressResult.equalsIgnoreCase("1")){
                // The flag is set only right before returning, so when an exception reaches a
                // catch block the flag is still false and the method returns false.
                isSkipedCompress = true;
                return true;
            }

            File outputFile = new File(compressedPath);
            FileOutputStream fos = new FileOutputStream(outputFile);
            try{
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            }finally{
                // The stream is closed even if compress or flush throws; that exception then
                // reaches the catch blocks.
                fos.close();
            }
            return true;
        }catch(FileNotFoundException e){
            return isSkipedCompress;
        }catch(IOException e){
            return isSkipedCompress;
        }finally{
            // 回收分配的资源。
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }

    /**
     * 读取一张指定压缩比，以及可以显示的区域中最大内存的bitmap。
     */
    public static Bitmap decodeCompressedBitmap(String path, int loadQuality, int width, int height){
        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        Bitmap result = decodeScaledBitmap(path, width, height, true);
        if(result == null || result.isRecycled()){
            return null;
        }
        if(loadQuality > 0 && loadQuality < 100){
            result = recompressBitmap(result, loadQuality);
        }
        return result;
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri, int idealWidth, int idealHeight, boolean rotate){
        // Always lets the provider receive a size hint, subject to the limits in
        // decodeBitmapFromUri.
        return decodeBitmapFromUri(context, uri, idealWidth, idealHeight, rotate, true);
    }

    /**
     * On Android Q and later it decodes through ImageDecoder with the provider's orientation.
     * Earlier versions go through BitmapFactory on a file descriptor, with EXIF orientation and
     * the same sizing steps as decodeScaledBitmap. rotate decides whether the orientation is
     * applied to the pixels.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri,
                                             int idealWidth, int idealHeight,
                                             boolean rotate,
                                             boolean useBundleSize){


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Bitmap bitmap = null;
            final Bundle bundle = new Bundle();
            if(useBundleSize){
                // The size hint is passed only when both sides are positive and the width is under
                // 640.
                if(idealWidth > 0 && idealHeight > 0 && idealWidth < 640){
                    // Pass the requested size to the provider
                    final Point point = new Point(idealWidth, idealHeight);
                    bundle.putParcelable(ContentResolver.EXTRA_SIZE, point);
                }
            }
            // A one-element array lets both lambdas share the orientation: the source callable
            // writes it when the decoder opens the file, and the header listener and the rotation
            // step below read it.
            int[] orientationHolder = new int[1];
            try{
                Callable<AssetFileDescriptor> callable = () -> openImageAssetFile(context, uri, bundle, null, orientationHolder);
                ImageDecoder.Source src = ImageDecoder.createSource(callable);
                ImageDecoder.OnHeaderDecodedListener listener = (imageDecoder, imageInfo, source) -> configureImageDecoder(ImageDecoder.ALLOCATOR_SOFTWARE, null,
                    idealWidth, idealHeight, orientationHolder, imageDecoder, imageInfo, source);
                // An IOException leaves bitmap null; other exceptions, including the cancellation
                // check in configureImageDecoder, are not caught here.
                bitmap = ImageDecoder.decodeBitmap(src, listener);
            }catch(IOException e){
                // Ignore
            }
            if(orientationHolder[0] != 0 && rotate && bitmap != null){
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                Matrix m = new Matrix();
                // Rotates about the centre; createBitmap with a matrix sizes the result to the
                // rotated bounds, so 90 or 270 degrees swaps width and height. The source is
                // recycled when a new bitmap comes back.
                m.setRotate(orientationHolder[0], bw / 2, bh / 2);
                Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, m, false);
                if(newBm != bitmap && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
                return newBm;
            }
            return bitmap;
        }else{
            // Figure out how much to scale down by
            int scaledWidth = idealWidth;
            int scaledHeight = idealHeight;
            // Non-positive requests fall back to the screen size, as in decodeScaledBitmap.
            if(idealWidth <= 0){
                scaledWidth = AlvoTorApplication.instance.getScreenWidth();
            }
            if(idealHeight <= 0){
                scaledHeight = AlvoTorApplication.instance.getScreenHeight();
            }
            int rotation = 0;

            if(rotate){
                // 根据EXIF信息获取旋转角度
                rotation = getExifRotation(context, uri);
            }
            ParcelFileDescriptor parcelFileDescriptor = null;
            try{
                // A failure to open the Uri is swallowed, which leads to the null return further
                // down.
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            }catch(Exception e){
            }
            if(parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null){
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decode just the boundaries
                options.inJustDecodeBounds = true;
                // A bounds-only pass fills outWidth and outHeight without allocating pixels; an
                // undecodable stream leaves them non-positive.
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;
                if(originalWidth <= 0 || originalHeight <= 0){
                    FileUtils2.closeQuietly(parcelFileDescriptor);
                    return null;
                }
                // Flip resulting dimensions if we're rotating (90/270)
                if(rotation == 90 || rotation == 270){
                    int temp = scaledHeight;
                    scaledHeight = scaledWidth;
                    scaledWidth = temp;
                }


                if(scaledWidth > originalWidth){
                    scaledWidth = originalWidth;
                }
                if(scaledHeight > originalHeight){
                    scaledHeight = originalHeight;
                }
                if(scaledWidth <= 0 || scaledHeight <= 0 || (scaledHeight == originalHeight && scaledWidth == originalWidth)){
                    scaledWidth = originalWidth;
                    scaledHeight = originalHeight;
                }else{
                    // Picks the side to derive exactly as decodeScaledBitmap does; see the worked
                    // example there.
                    if((rotation == 90 || rotation == 270) ?
                        (originalWidth <= originalHeight) :
                        (originalWidth < originalHeight)){
                        // 按宽度计算高度
                        float ratio = (originalHeight * 1.0f / originalWidth);
                        scaledHeight = (int) (scaledWidth * ratio);
                    }else{
                        // 按高度计算宽度
                        float ratio = (originalWidth * 1.0f / originalHeight);
                        scaledWidth = (int) (scaledHeight * ratio);
                    }
                }

                if(scaledHeight <= 0 || scaledWidth <= 0){
                    FileUtils2.closeQuietly(parcelFileDescriptor);
                    return null;
                }
                // Integer division; BitmapFactory treats values of 1 or less as no sampling and
                // rounds others down to a power of two.
                options.inSampleSize = originalWidth / scaledWidth;
                options.inJustDecodeBounds = false;
                // The same descriptor is decoded a second time, now with a sample size, and it is
                // closed straight afterwards.
                Bitmap result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                try{
                    parcelFileDescriptor.close();
                }catch(IOException e){
                    // Ignore
                }
                // Handle orientation metadata
                if(result == null || result.isRecycled()){
                    return null;
                }
                Bitmap.Config config = result.getConfig();
                if(config == null){
                    config = Bitmap.Config.ARGB_8888;
                }
                int decodedHeight = result.getHeight();
                int decodedWidth = result.getWidth();
                // If sampling already hit the exact box, only the rotation remains; rotateBitmap
                // recycles the decoded bitmap.
                if(scaledHeight == decodedHeight && scaledWidth == decodedWidth){
                    if(rotation > 0){
                        result = ImageUtils.rotateBitmap(result, rotation);
                    }
                }else{
                    // Otherwise it allocates the exact box, swapped for quarter turns, and draws
                    // the decoded bitmap scaled and rotated into it. If that allocation fails, the
                    // decoded bitmap is returned unscaled and unrotated.
                    int newWidth, newHeight;
                    if(rotation == 90 || rotation == 270){
                        newWidth = scaledHeight;
                        newHeight = scaledWidth;
                    }else{
                        newWidth = scaledWidth;
                        newHeight = scaledHeight;
                    }
                    float scaleX = scaledWidth * 1.0f / decodedWidth;
                    float scaleY = scaledHeight * 1.0f / decodedHeight;
                    Bitmap newResult;
                    try{
                        newResult = Bitmap.createBitmap(newWidth, newHeight, config);
                    }catch(OutOfMemoryError e){
                        return result;
                    }
                    Canvas canvas = new Canvas(newResult);
                    if(rotation == 90 || rotation == 270){
                        canvas.translate(newWidth / 2, newHeight / 2);
                        canvas.rotate(rotation);
                        canvas.translate(-newHeight / 2, -newWidth / 2);
                    }else if(rotation == 180){
                        canvas.translate(newWidth / 2, newHeight / 2);
                        canvas.rotate(rotation);
                        canvas.translate(-newWidth / 2, -newHeight / 2);
                    }
                    // Scaling is added after the rotation transforms, so it acts in source
                    // coordinates and fills the rotated target.
                    canvas.scale(scaleX, scaleY);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    canvas.drawBitmap(result, 0, 0, null);
                    if(result != newResult && !result.isRecycled()){
                        result.recycle();
                    }
                    result = newResult;
                }
                return result;
            }else{
                // Reached when opening failed or no descriptor is available; the handle is closed
                // if one exists.
                if(parcelFileDescriptor != null){
                    try{
                        parcelFileDescriptor.close();
                    }catch(IOException e){
                    }
                }
                return null;
            }
        }
    }

    /**
     * 将图片解码为指定大小或差不多的大小
     *
     * @param path        - 来源地址
     * @param idealWidth  - 期望的宽度，小于等于0时默认压缩为手机屏幕大小
     * @param idealHeight - 期望的长度，小于等于0时默认压缩为手机屏幕大小
     */
    public static Bitmap decodeScaledBitmap(String path, int idealWidth, int idealHeight){
        // Same decode without EXIF rotation, so pixels keep their stored orientation.
        return decodeScaledBitmap(path, idealWidth, idealHeight, false);
    }

    /**
     * Returns null when the file is missing, unreadable, or too large to decode. Example: a
     * 4000x3000 JPEG tagged 90 degrees with ideal 1080x1920 swaps to a 1920x1080 box. The width is
     * then derived as 1080 * 1.333 = 1440, the sample size is 4000 / 1440 = 2, and the decoded
     * 2000x1500 bitmap is redrawn at scale 0.72 into a 1080x1440 result.
     */
    public static Bitmap decodeScaledBitmap(String path, int idealWidth, int idealHeight, boolean useExifRotation){
        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode just the boundaries
        options.inJustDecodeBounds = true;
        // Bounds-only decode; no pixel memory is allocated.
        BitmapFactory.decodeFile(path, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        if(originalWidth <= 0 || originalHeight <= 0){
            return null;
        }
        // Figure out how much to scale down by
        int scaledWidth = idealWidth;
        int scaledHeight = idealHeight;
        // EXIF rotation is read only on request; other callers get the stored orientation.
        int rotation = useExifRotation ? getExifRotation(path) : 0;
        if(scaledWidth <= 0){
            scaledWidth = AlvoTorApplication.instance.getScreenWidth();
        }
        if(scaledHeight <= 0){
            scaledHeight = AlvoTorApplication.instance.getScreenHeight();
        }
        // Flip resulting dimensions if we're rotating (90/270)
        if(rotation == 90 || rotation == 270){
            int temp = scaledHeight;
            scaledHeight = scaledWidth;
            scaledWidth = temp;
        }

        if(scaledWidth > originalWidth){
            scaledWidth = originalWidth;
        }
        if(scaledHeight > originalHeight){
            scaledHeight = originalHeight;
        }
        // An oversized or non-positive request collapses to the full original size.
        if(scaledWidth <= 0 || scaledHeight <= 0 || (scaledHeight == originalHeight && scaledWidth == originalWidth)){
            scaledWidth = originalWidth;
            scaledHeight = originalHeight;
        }else{
            // For quarter turns a square image derives its height, otherwise its width; without
            // rotation only a strictly portrait image derives its height. The derived side follows
            // the original aspect ratio, so the other side stays at its clamped request.
            if((rotation == 90 || rotation == 270) ?
                (originalWidth <= originalHeight) :
                (originalWidth < originalHeight)){
                // 按宽度计算高度
                float ratio = (originalHeight * 1.0f / originalWidth);
                scaledHeight = (int) (scaledWidth * ratio);
            }else{
                // 按高度计算宽度
                float ratio = (originalWidth * 1.0f / originalHeight);
                scaledWidth = (int) (scaledHeight * ratio);
            }
        }

        if(scaledHeight <= 0 || scaledWidth <= 0){
            return null;
        }

        // Sample size is original width over target width with integer division, e.g. 4000 / 1440
        // = 2; powers of two are used as given.
        options.inSampleSize = originalWidth / scaledWidth;
        options.inJustDecodeBounds = false;

        Bitmap result;

        try{
            result = BitmapFactory.decodeFile(path, options);
        }catch(OutOfMemoryError e){
            return null;
        }
        // Handle orientation metadata
        if(result == null || result.isRecycled()){
            return null;
        }
        Bitmap.Config config = result.getConfig();
        if(config == null){
            config = Bitmap.Config.ARGB_8888;
        }
        int decodedHeight = result.getHeight();
        int decodedWidth = result.getWidth();


        // An exact match needs only rotation; a rotation of 0 returns the decoded bitmap
        // unchanged.
        if(scaledHeight == decodedHeight && scaledWidth == decodedWidth){
            if(rotation > 0){
                result = ImageUtils.rotateBitmap(result, rotation);
            }
        }else{
            int newWidth, newHeight;
            if(rotation == 90 || rotation == 270){
                newWidth = scaledHeight;
                newHeight = scaledWidth;
            }else{
                newWidth = scaledWidth;
                newHeight = scaledHeight;
            }
            // Scale factors map the decoded size onto the exact box, e.g. 1440 / 2000 = 0.72 on
            // both axes.
            float scaleX = scaledWidth * 1.0f / decodedWidth;
            float scaleY = scaledHeight * 1.0f / decodedHeight;
            Bitmap newResult;
            try{
                newResult = Bitmap.createBitmap(newWidth, newHeight, config);
            }catch(OutOfMemoryError e){
                // If the target cannot be allocated, the decoded bitmap is returned as is, neither
                // rescaled nor rotated.
                return result;
            }
            Canvas canvas = new Canvas(newResult);
            if(rotation == 90 || rotation == 270){
                canvas.translate(newWidth / 2, newHeight / 2);
                canvas.rotate(rotation);
                canvas.translate(-newHeight / 2, -newWidth / 2);
            }else if(rotation == 180){
                canvas.translate(newWidth / 2, newHeight / 2);
                canvas.rotate(rotation);
                canvas.translate(-newWidth / 2, -newHeight / 2);
            }
            canvas.scale(scaleX, scaleY);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(result, 0, 0, null);
            // The intermediate decoded bitmap is recycled, so only the redrawn result stays alive.
            if(result != newResult && !result.isRecycled()){
                result.recycle();
            }
            result = newResult;
        }
        return result;
    }

    /**
     * bitmap.isRecycled() or bitmap.recycle() 时需要考虑null 的情况，注意回收
     */
    public static Bitmap getVideoFrame(Context context, Uri uri){
        MediaMetadataRetriever retriever = new SafeMetadataRetriever();
        Bitmap result = null;
        try{
            retriever.setDataSource(context, uri);
            result = retriever.getFrameAtTime();
        }catch(RuntimeException ex){
            // Assume this is a corrupt video file.
        }finally{
            releaseQuietly(retriever);
        }
        return result;
    }

    /**
     * bitmap.isRecycled() or bitmap.recycle() 时需要考虑null 的情况，注意回收
     */
    public static Bitmap getVideoFrame(String filePath){
        MediaMetadataRetriever retriever = new SafeMetadataRetriever();
        Bitmap result = null;
        try{
            retriever.setDataSource(new File(filePath).getAbsolutePath());
            result = retriever.getFrameAtTime();
        }catch(RuntimeException ex){
            // Assume this is a corrupt video file.
        }finally{
            releaseQuietly(retriever);
        }
        return result;
    }

    /**
     * Square sources are returned unchanged whatever outWidth and outHeight are. Otherwise a
     * centred outWidth x outHeight window is cut out, e.g. 400x300 to 300x300 starts at (50,0),
     * and the source is recycled. The window must fit inside the source.
     */
    public static Bitmap cropCenter(Bitmap src, int outWidth, int outHeight){
        if(src == null){
            return null;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if(srcWidth == srcHeight){
            return src;
        }
        Bitmap p = Bitmap.createBitmap(src, (srcWidth - outWidth) / 2, (srcHeight - outHeight) / 2, outWidth, outHeight);
        if(p != src && !src.isRecycled()){
            src.recycle();
        }
        return p;
    }

    /**
     * 裁剪为方形。
     */
    public static Bitmap cropToSquare(String path, int quaility, int squareWidth, int squareHeight){
        Bitmap bitmap = decodeCompressedBitmap(path, quaility, squareWidth, squareHeight);
        if(bitmap == null){
            return null;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        if(w == h){
            return bitmap;
        }
        Bitmap clip;
        // 裁剪出新的bitmap后回收原bitmap
        if(h > w){
            clip = Bitmap.createBitmap(bitmap,
                0, (h - w) / 2, w, w);
        }else{
            clip = Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h);
        }
        if(clip != bitmap && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        return clip;
    }

    public static Bitmap bytesToBitmap(byte[] data){
        if(data != null){
            // Decodes the whole array; decodeByteArray gives null for data it cannot read, and
            // null input gives null.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri){
        try{
            // Decodes at full size through the content resolver; any failure, such as a missing
            // Uri or unreadable data, gives null.
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Like the recycling toJpegBytes overload, but with a caller-chosen quality, and it leaves the
     * bitmap alive.
     */
    public static byte[] toJpegBytes(Bitmap bitmap, int quality){
        byte[] cbs;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        cbs = outputStream.toByteArray();
        try{
            outputStream.close();
        }catch(Exception e){
        }
        return cbs;
    }

    /**
     * 根据Uri获取EXIF中记录的图片拍摄角度
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int getExifRotation(Context mContext, Uri mData){
        ParcelFileDescriptor parcelFileDescriptor = null;
        try{
            parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(mData, "r");//有异常的可能性
        }catch(Exception e){
        }
        if(parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null){
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            int rotate = 0;
            try{
                ExifInterface mExifInterface = new ExifInterface(fileDescriptor);
                int orientation = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch(orientation){
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            }catch(IOException e){
            }
            try{
                parcelFileDescriptor.close();
            }catch(IOException e){
            }
            return rotate;
        }else{
            if(parcelFileDescriptor != null){
                try{
                    parcelFileDescriptor.close();
                }catch(IOException e){
                }
                return 0;
            }else{
                return 0;
            }
        }
    }

    /**
     * 获取图片的拍摄角度 度数｛0, 90, 180, 270｝
     */
    public static int getExifRotation(String pathName){
        ExifInterface exifInterface = null;
        try{
            exifInterface = new ExifInterface(pathName);
        }catch(IOException e){
        }
        if(exifInterface == null){
            return 0;
        }
        int orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL);
        switch(orientation){
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 读取pathName里面的图片大小
     */
    public static Size getImageSize(String pathName){
        if(!new File(pathName).exists()){
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode just the boundaries
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        if(originalWidth <= 0 || originalHeight <= 0){
            return null;
        }
        return new Size(originalWidth, originalHeight);
    }

    public static String getMimeTypeFromUri(Context context, Uri uri){
        ContentResolver cr = context.getContentResolver();
        // The provider's declared type; it may be null when the provider does not report one.
        String mimeType = cr.getType(uri);
        return mimeType;
    }

    /**
     * Release errors are ignored, so cleanup in finally and catch blocks never replaces the
     * method's own result.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever){
        try{
            retriever.release();
        }catch(Exception e){
        }
    }
}

/*
 * Prepares a list of picked media items for the app by editing the list in place. Items whose MIME
 * type or extension can't be found are removed, WebP images are re-encoded as JPEG, and videos get
 * a saved frame image and frame size. On Android Q and later, sources are read through MediaStore
 * content URIs and copied into the destination directory on a new thread, and the callback is
 * posted to the UI thread. On older versions the work runs on the caller's thread using file
 * paths, and the callback runs before processPhotos returns. Output names come from the MD5 of the
 * item's path, so existing non-empty files are reused.
 */
package com.zendatec.sweetalk.photo;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.util.FileUtils2;
import app.util.ImageUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoProcessor {
	public static volatile PhotoProcessor instance;
	
	/**
	 * The field is volatile so this double-checked locking sees a fully built object. The second
	 * null check inside the lock stops two threads that both passed the first check from each
	 * creating an instance.
	 */
	public static PhotoProcessor getInstance() {
		if (instance == null) {
			synchronized (PhotoProcessor.class) {
				if (instance == null) {
					instance = new PhotoProcessor();
				}
			}
		}
		
		return instance;
	}
	
	
	public interface PhotoProcessCallback {
		void onFinished();
	}
	
	/**
	 * The photos list is changed in place, and on Q and later that happens on the worker thread,
	 * so its contents are final only once onFinished runs.
	 */
	public void processPhotos(Activity activity, ArrayList<PhotoItem> photos, String dir, PhotoProcessCallback callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final Activity act = activity;
			final String destDir = dir;
			final ArrayList<PhotoItem> photoItems = photos;
			final PhotoProcessCallback cb = callback;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Walking from the end means remove(i) only shifts items already visited. With
					// three items, removing index 2 leaves indices 0 and 1 where the loop expects
					// them.
					for (int i = photoItems.size() - 1; i >= 0; i--) {
						PhotoItem pi = photoItems.get(i);
						
						Uri uri = null;
						// Type 1 is looked up as an image, and any other type as a video, by
						// appending the MediaStore id to the matching content URI.
						if (pi.getType() == 1) {
							uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pi.getPhotoId());
						} else {
							uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pi.getPhotoId());
						}
						
						// An item is dropped when no MIME type, or no known extension for it, can
						// be found.
						String mimeType = ImageUtils.getMimeTypeFromUri(act, uri);
						if (TextUtils.isEmpty(mimeType)) {
							photoItems.remove(i);
							continue;
						}
						
						String knownExt = ImageUtils.getExtensionForMimeType(mimeType);
						if (TextUtils.isEmpty(knownExt)) {
							photoItems.remove(i);
							continue;
						}
						
						// WebP sources are stored as JPEG, so knownExt keeps the real format for
						// the branch below while extension names the output file. A WebP at path P
						// becomes md5(P).jpg in destDir.
						String extension = knownExt;
						if (extension.equalsIgnoreCase("webp")) {
							extension = "jpg";
						}
						
						File filePath = new File(destDir, TextUtil.md5(pi.getPath()) + "." + extension);
						if (!FileUtils2.isNonEmptyFile(filePath)) { // 文件不存在时，开始复制到app目录下
							// WebP is decoded from the item's original file path, not the content
							// URI, and written as quality-90 JPEG. A null decode or any file, IO
							// or security error drops the item.
							if (knownExt.equalsIgnoreCase("webp")) { // webp 格式特殊处理
								Bitmap bitmap = null;
								FileInputStream inputStream = null;
								FileOutputStream outputStream = null;
								try {
									inputStream = new FileInputStream(pi.getPath());
									bitmap = BitmapFactory.decodeStream(inputStream);
									if (bitmap != null) {
										outputStream = new FileOutputStream(filePath);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
										outputStream.flush();
										outputStream.close();
										pi.setPath(filePath.getAbsolutePath());
									} else {
										photoItems.remove(i);
									}
								} catch (FileNotFoundException e) {
									photoItems.remove(i);
								} catch (IOException e) {
									photoItems.remove(i);
								} catch (SecurityException e) {
									photoItems.remove(i);
								} finally {
									if (outputStream != null) {
										try {
											outputStream.close();
										} catch (IOException e) {
											// closing failure does not affect the converted file
										}
									}
									if (bitmap != null) {
										bitmap.recycle();
									}
									if (inputStream != null) {
										try {
											inputStream.close();
										} catch (IOException e) {
											// closing failure does not affect the converted file
										}
									}
								}
								// This continue ends the item whether conversion worked or not, so
								// a WebP item never reaches the video-frame step.
								continue;
							} else {
								// Other formats are copied from the content URI; a failed copy
								// drops the item and skips the frame step.
								if (FileUtils2.copyUriToFile(act, uri, filePath)) {
									pi.setPath(filePath.getAbsolutePath());
								} else {
									photoItems.remove(i);
									continue;
								}
							}
						} else {
							// A non-empty copy from an earlier call is reused. The path still
							// moves to it, so the frame step reads the local file.
							pi.setPath(filePath.getAbsolutePath());
						}
						
						if (pi.getType() == 2) { // 获取视频帧
							Bitmap videoFrame = ImageUtils.getVideoFrame(filePath.getAbsolutePath());
							if (videoFrame != null && !videoFrame.isRecycled()) {
								if (videoFrame.getWidth() > 0) {
									pi.setWidth(videoFrame.getWidth());
								}
								if (videoFrame.getHeight() > 0) {
									pi.setHeight(videoFrame.getHeight());
								}
								
								// The name joins the MD5 of the item's current path, already the
								// destDir copy, with the frame size, e.g. md5(path)_1280x720.jpg
								// for a 1280x720 frame.
								String videoFramePath = new File(destDir, TextUtil.md5(pi.getPath()) + "_" + videoFrame.getWidth() + "x" + videoFrame.getHeight() + ".jpg").getAbsolutePath();
								// The || short-circuits, so an existing non-empty frame file is
								// used without saving again. The bitmap is recycled on both
								// outcomes.
								if (FileUtils2.isNonEmptyFile(videoFramePath) || ImageUtils.saveBitmapAsJpeg(videoFrame, videoFramePath)) {
									pi.setLabel(videoFramePath);
									if (!videoFrame.isRecycled()) {
										videoFrame.recycle();
									}
								} else {
									photoItems.remove(i);
									
									if (!videoFrame.isRecycled()) {
										videoFrame.recycle();
									}
								}
							} else {
								photoItems.remove(i);
							}
						}
					}
					
					// Posted to the UI thread so onFinished can touch views; all list edits are
					// done by then.
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (cb != null) {
								cb.onFinished();
							}
						}
					});
				}
				
			}).start();
		} else {
			// Pre-Q path: the same backward walk over plain file paths with no copying. Only WebP
			// images are rewritten into dir; other items keep their original path.
			for (int i = photos.size() - 1; i >= 0; i--) {
				PhotoItem pi = photos.get(i);
				String mimeType = ImageUtils.getMimeType(new File(pi.getPath()));
				if (TextUtils.isEmpty(mimeType)) {
					photos.remove(i);
				} else {
					String knownExt = ImageUtils.getExtensionForMimeType(mimeType);
					if (TextUtils.isEmpty(knownExt)) {
						photos.remove(i);
					} else {
						if (knownExt.equalsIgnoreCase("webp")) {
							File filePath = new File(dir, TextUtil.md5(pi.getPath()) + ".jpg");
							if (!FileUtils2.isNonEmptyFile(filePath)) { // 文件不存在时，开始复制到app目录下
								Bitmap bitmap = null;
								FileInputStream inputStream = null;
								FileOutputStream outputStream = null;
								try {
									inputStream = new FileInputStream(pi.getPath());
									bitmap = BitmapFactory.decodeStream(inputStream);
									if (bitmap != null) {
										outputStream = new FileOutputStream(filePath);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
										outputStream.flush();
										outputStream.close();
										pi.setPath(filePath.getAbsolutePath());
									} else {
										photos.remove(i);
									}
								} catch (SecurityException e) {
									photos.remove(i);
								} catch (FileNotFoundException e) {
									photos.remove(i);
								} catch (IOException e) {
									photos.remove(i);
								} finally {
									if (outputStream != null) {
										try {
											outputStream.close();
										} catch (IOException e) {
											// closing failure does not affect the converted file
										}
									}
									if (bitmap != null) {
										bitmap.recycle();
									}
									if (inputStream != null) {
										try {
											inputStream.close();
										} catch (IOException e) {
											// closing failure does not affect the converted file
										}
									}
								}
							} else {
								pi.setPath(filePath.getAbsolutePath());
							}
						} else if (pi.getType() == 2) { // 获取视频帧
							Bitmap videoFrame = ImageUtils.getVideoFrame(pi.getPath());
							if (videoFrame != null && !videoFrame.isRecycled()) {
								if (videoFrame.getWidth() > 0) {
									pi.setWidth(videoFrame.getWidth());
								}
								if (videoFrame.getHeight() > 0) {
									pi.setHeight(videoFrame.getHeight());
								}
								
								String videoFramePath = new File(dir, TextUtil.md5(pi.getPath()) + "_" + videoFrame.getWidth() + "x" + videoFrame.getHeight() + ".jpg").getAbsolutePath();
								if (FileUtils2.isNonEmptyFile(videoFramePath) || ImageUtils.saveBitmapAsJpeg(videoFrame, videoFramePath)) {
									pi.setLabel(videoFramePath);
									if (!videoFrame.isRecycled()) {
										videoFrame.recycle();
									}
								} else {
									if (!videoFrame.isRecycled()) {
										videoFrame.recycle();
									}
									
									photos.remove(i);
								}
							} else {
								photos.remove(i);
							}
						}
					}
				}
			}
			
			if (callback != null) {
				callback.onFinished();
			}
		}
	}

}

/*
 * Application subclass that, in onCreate, publishes itself in a static field and builds the app's
 * directory layout. That layout spans an optional package-named folder on external storage and the
 * app's files directory, and the cache managers and the crash handler are pointed at those
 * folders. Each directory getter and setter creates its directory with mkdirs when it is non-null
 * and missing. Screen size and density load lazily from resources whenever the stored value is
 * still zero, and the preferred sizes fall back to the screen size. restartApp relaunches the
 * launcher activity and then kills the current process.
 */
package com.alvotor.activity;

import cache.CacheManager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.download.RequestManager;
import app.util.ScreenUtils;

import cache.CacheManager2;

import crash.CrashHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlvoTorApplication extends Application {

	
	
	/**
	 * Assigned in onCreate, so it is null before the application object is created.
	 */
	public static AlvoTorApplication instance;
	
	public int activityCount = 0;
	
	public ArrayList<Activity> activities = new ArrayList<Activity>();
	
	/**
	 * Zero means not yet loaded, and getScreenHeight then calls loadDisplayMetrics.
	 */
	public int screenHeight;

	public int screenWidth;

	public float density;

	/**
	 * Zero means unset, in which case getPreferredHeight returns the screen height instead.
	 */
	public int preferredHeight;

	public int preferredWidth;
	
	public File appBaseDir;
	
	/**
	 * Null when ScreenUtils.getExternalStorageRoot returned null in onCreate.
	 */
	public File sdCardAppDir;
	
	public File picturesDir;

	public File crashDir;

	public File uploadDir;

	public File textCacheDir;

	public File imageCacheDir;

	public File mediaCacheDir;

	public File gifDir;

	/**
	 * External counterpart of gifDir. It is null whenever sdCardAppDir is null.
	 */
	public File sdCardGifDir;
	
	public File privateDir;

	public void restartApp() {
		final PackageManager pm = getPackageManager();
		String pkname = getPackageName();
		// Falls back to a fixed package name if getPackageName yields an empty string.
		if (TextUtils.isEmpty(pkname)) {
			pkname = "com.example.messenger";
		}
		Intent intent = pm.getLaunchIntentForPackage(pkname);
		// With no launch intent, it scans every launcher activity for one whose package matches
		// case-insensitively.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
					0);
			if (resolveInfos != null && resolveInfos.size() != 0) {
				final int N = resolveInfos.size();
				for (int i = 0; i < N; i++) {
					ResolveInfo ri = resolveInfos.get(i);
					ActivityInfo ai = ri.activityInfo;
					if (ai.applicationInfo.packageName
							.equalsIgnoreCase(pkname)) {
						ComponentName componentName = new ComponentName(
								ai.applicationInfo.packageName, ai.name);
						intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setComponent(componentName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// Killing the process right after startActivity lets the new launch come
						// up in a fresh process.
						Process.killProcess(Process.myPid());
						break;
					}
				}
			}
			// Reached after a restart or when no launcher activity matched. In the no-match case
			// nothing is started and the process keeps running.
			return;
		} else {
			// CLEAR_TASK only takes effect together with NEW_TASK, and here it removes the
			// existing activities so the launcher activity starts on an empty task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		Process.killProcess(Process.myPid());
	}
	
	public File getCrashDir() {
		// The mkdirs result is ignored, so the returned directory may still not exist if creation
		// failed.
		if (this.crashDir != null && !this.crashDir.exists()) {
			this.crashDir.mkdirs();
		}
		return this.crashDir;
	}

	public void setCrashDir(File crashDir) {
		this.crashDir = crashDir;
		if (this.crashDir != null && !this.crashDir.exists()) {
			this.crashDir.mkdirs();
		}
	}

	public File getPicturesDir() {
		if (this.picturesDir != null && !this.picturesDir.exists()) {
			this.picturesDir.mkdirs();
		}
		return this.picturesDir;
	}

	public void setPicturesDir(File picturesDir) {
		this.picturesDir = picturesDir;
		if (this.picturesDir != null && !this.picturesDir.exists()) {
			this.picturesDir.mkdirs();
		}
	}
	

	public File getPrivateDir() {
		if (this.privateDir != null && !this.privateDir.exists()) {
			this.privateDir.mkdirs();
		}
		return this.privateDir;
	}

	public void setPrivateDir(File privateDir) {
		this.privateDir = privateDir;
		if (this.privateDir != null && !this.privateDir.exists()) {
			this.privateDir.mkdirs();
		}
	}

	public int getPreferredHeight() {
		if (this.preferredHeight == 0) {
			return getScreenHeight();
		}
		return preferredHeight;
	}

	public void setPreferredHeight(int preferredHeight) {
		this.preferredHeight = preferredHeight;
	}

	public int getPreferredWidth() {
		if (this.preferredWidth == 0) {
			return getScreenWidth();
		}
		return preferredWidth;
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	/**
	 * Index 0 is the external directory and may be null, and index 1 is the internal one.
	 */
	public File[] getGifDirs() {
		if (this.sdCardGifDir != null && !this.sdCardGifDir.exists()) {
			this.sdCardGifDir.mkdirs();
		}
		if (this.gifDir != null && !this.gifDir.exists()) {
			this.gifDir.mkdirs();
		}
		return new File[] { sdCardGifDir, gifDir };
	}
	
	public void setGifDirs(File sdCardGifDir, File gifDir) {
		 this.sdCardGifDir = sdCardGifDir;
		 this.gifDir = gifDir;
		if (this.sdCardGifDir != null && !this.sdCardGifDir.exists()) {
			this.sdCardGifDir.mkdirs();
		}
		if (this.gifDir != null && !this.gifDir.exists()) {
			this.gifDir.mkdirs();
		}
	}

	public File getImageCacheDir() {
		if (this.imageCacheDir != null && !this.imageCacheDir.exists()) {
			this.imageCacheDir.mkdirs();
		}
		return this.imageCacheDir;
	}

	public void setImageCacheDir(File imageCacheDir) {
		this.imageCacheDir = imageCacheDir;
		if (this.imageCacheDir != null && !this.imageCacheDir.exists()) {
			this.imageCacheDir.mkdirs();
		}
	}

	public File getMediaCacheDir() {
		if (this.mediaCacheDir != null && !this.mediaCacheDir.exists()) {
			this.mediaCacheDir.mkdirs();
		}
		return this.mediaCacheDir;
	}

	public void setMediaCacheDir(File mediaCacheDir) {
		this.mediaCacheDir = mediaCacheDir;
		if (this.mediaCacheDir != null && !this.mediaCacheDir.exists()) {
			this.mediaCacheDir.mkdirs();
		}
	}

	/**
	 * Same order as getGifDirs: index 0 is external and possibly null, and index 1 is internal.
	 */
	public File[] getAppDirs() {
		if (this.sdCardAppDir != null && !this.sdCardAppDir.exists()) {
			this.sdCardAppDir.mkdirs();
		}
		if (this.appBaseDir != null && !this.appBaseDir.exists()) {
			this.appBaseDir.mkdirs();
		}
		return new File[] { sdCardAppDir, appBaseDir };
	}

	public void setAppDirs(File sdCardAppDir, File appBaseDir) {
		this.sdCardAppDir = sdCardAppDir;
		this.appBaseDir = appBaseDir;
		if (this.sdCardAppDir != null && !this.sdCardAppDir.exists()) {
			this.sdCardAppDir.mkdirs();
		}
		if (this.appBaseDir != null && !this.appBaseDir.exists()) {
			this.appBaseDir.mkdirs();
		}
	}

	public void loadDisplayMetrics() {
		// All three fields are refreshed together, so a zero in any one of them reloads all of
		// them.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenHeight = dm.heightPixels;
		this.screenWidth = dm.widthPixels;
		this.density = dm.density;
	}

	public float getDensity() {
		if (this.density == 0) {
			loadDisplayMetrics();
		}
		return this.density;
	}

	public int getScreenHeight() {
		if (this.screenHeight == 0) {
			loadDisplayMetrics();
		}
		return screenHeight;
	}

	public int getScreenWidth() {
		if (this.screenWidth == 0) {
			loadDisplayMetrics();
		}
		return screenWidth;
	}

	public File getTextCacheDir() {
		if (this.textCacheDir != null && !this.textCacheDir.exists()) {
			this.textCacheDir.mkdirs();
		}
		return this.textCacheDir;
	}

	public void setTextCacheDir(File textCacheDir) {
		this.textCacheDir = textCacheDir;
		if (this.textCacheDir != null && !this.textCacheDir.exists()) {
			this.textCacheDir.mkdirs();
		}
	}

	public File getUploadDir() {
		if (this.uploadDir != null && !this.uploadDir.exists()) {
			this.uploadDir.mkdirs();
		}
		return this.uploadDir;
	}

	public void setUploadDir(File uploadDir) {
		this.uploadDir = uploadDir;
		if (this.uploadDir != null && !this.uploadDir.exists()) {
			this.uploadDir.mkdirs();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (RequestManager.getInstance().getNetworkExecutor() == null) {
			RequestManager.getInstance().setNetworkExecutor(null);
		}
		if (RequestManager.getInstance().getImageExecutor() == null) {
			RequestManager.getInstance().setImageExecutor(null);
		}
		if (RequestManager.getInstance().getDataExecutor() == null) {
			RequestManager.getInstance().setDataExecutor(null);
		}
		String packagename = getPackageName();
		// When the external root is null, sdCardAppDir stays null and every external subfolder
		// below is skipped.
		File sdCardAppDir = ScreenUtils.getExternalStorageRoot();
		if (sdCardAppDir != null) {
			sdCardAppDir = new File(sdCardAppDir, packagename);
			if (!sdCardAppDir.exists()) {
				sdCardAppDir.mkdirs();
			}
		}
		File baseAppDir = ScreenUtils.getFilesDirectory(this);
		if (baseAppDir != null && !baseAppDir.exists()) {
			baseAppDir.mkdirs();
		}
		setAppDirs(sdCardAppDir, baseAppDir);
		setPicturesDir(ScreenUtils.getCacheDirectory(this, Environment.DIRECTORY_PICTURES));
		setUploadDir(new File(baseAppDir, "upload"));
		setCrashDir(new File(baseAppDir, "crash"));
		// The external gif folder is only built when an external app folder exists, otherwise null
		// is stored.
		setGifDirs((sdCardAppDir!=null)?new File(sdCardAppDir, "gifface"):null, new File(baseAppDir, "gifface"));
		setTextCacheDir(new File(baseAppDir, "cachetext"));
		setMediaCacheDir(new File(baseAppDir, "cachemedia"));
		setImageCacheDir(new File(baseAppDir, "cacheimage"));
		// The private cache directory is the one ScreenUtils returns for a null type.
		setPrivateDir(ScreenUtils.getCacheDirectory(this, null));
		// Calling the getters rather than reading the fields ensures each directory has been
		// created before the cache managers receive it.
		CacheManager.getInstance().setCacheDir(this.getPrivateDir());
		CacheManager2.getInstance().setCacheDir(this.getTextCacheDir());
		CrashHandler crashHandler = new CrashHandler();
		// init gets the application context, and the crash folder is handed over separately right
		// after.
		crashHandler.init(this.getApplicationContext());
		crashHandler.setCrashDir(this.getCrashDir());
	}
	
	
}

package cache;

import android.text.TextUtils;

import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.util.FileUtils2;
import app.util.TextUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Disk cache of downloaded files: each URL (or key) has one file in the cache folder, named by the
 * md5 of the URL. Small strings put here are also kept in memory until clearMemory.
 */
public class CacheManager {
    private static volatile CacheManager instance;
    private File cacheDir;
    private final HashMap<String, String> memory = new HashMap<>();

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public void setCacheDir(File dir) {
        cacheDir = dir;
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /** The file a URL is cached in (it need not exist yet). */
    public String getCachePath(String url) {
        String name = TextUtil.md5(url == null ? "" : url);
        return cacheDir == null ? name : new File(cacheDir, name).getAbsolutePath();
    }

    public String getPath(String url) {
        return getCachePath(url);
    }

    public boolean exists(String url) {
        return !TextUtils.isEmpty(url) && new File(getCachePath(url)).isFile();
    }

    public boolean isCached(String url) {
        return exists(url);
    }

    /**
     * True when nothing is cached for the URL, or its file is older than maxAgeSeconds
     * (0 = never too old).
     */
    public boolean isExpired(String url, long maxAgeSeconds) {
        File f = new File(getCachePath(url));
        if (!f.isFile()) {
            return true;
        }
        return maxAgeSeconds > 0 && System.currentTimeMillis() - f.lastModified() > maxAgeSeconds * 1000L;
    }

    /** Marks the URL's cached file as fresh. */
    public void updateTime(String url) {
        File f = new File(getCachePath(url));
        if (f.isFile()) {
            f.setLastModified(System.currentTimeMillis());
        }
    }

    /** Drops the cached copy so the next load fetches it again. */
    public void remove(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (memory) {
            memory.remove(url);
        }
        FileUtils2.deleteFile(getCachePath(url));
        BitmapCache.getInstance().remove(url);
    }

    /** Fetches the URL into its cache file in the background, unless it is cached already. */
    public void addToCache(String url) {
        if (TextUtils.isEmpty(url) || exists(url)) {
            return;
        }
        RequestManager.getInstance().submitUrl(new FileRequestBuilder(null, url).setRetryCount(0), null);
    }

    public void clearMemory() {
        synchronized (memory) {
            memory.clear();
        }
        BitmapCache.getInstance().clearMemory();
    }

    public void putString(String key, String text) {
        synchronized (memory) {
            memory.put(key, text);
        }
        writeFile(getCachePath(key), text);
    }

    /** The text kept under key, or null when there is none or it is older than maxAgeSeconds. */
    public String getString(String key, long maxAgeSeconds) {
        if (isExpired(key, maxAgeSeconds)) {
            return null;
        }
        synchronized (memory) {
            String text = memory.get(key);
            if (text != null) {
                return text;
            }
        }
        return FileUtils2.readText(getCachePath(key));
    }

    public void writeFile(String path, String text) {
        CacheManager2.getInstance().writeText(new File(path), text);
    }
}

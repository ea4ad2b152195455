package cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Decoded bitmaps by URL and size key ("width_height"), held in memory (an eighth of the heap)
 * and, when asked, as a PNG on disk next to the URL's cached file.
 */
public class BitmapCache {
    private static volatile BitmapCache instance;
    private final LruCache<String, Bitmap> memory;

    private BitmapCache() {
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, Bitmap>(Math.max(kb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    private static String keyOf(String url, String key) {
        return url + "#" + (key == null ? "" : key);
    }

    /** The URL's cached file name, "_", the md5 of the key, ".png": every size of a URL shares the prefix. */
    private static String diskPath(String url, String key) {
        return CacheManager.getInstance().getCachePath(url) + "_" + TextUtil.md5(key == null ? "" : key) + ".png";
    }

    public void put(Bitmap bm, String url, String key, boolean saveToDisk) {
        if (bm == null || url == null) {
            return;
        }
        memory.put(keyOf(url, key), bm);
        if (saveToDisk) {
            try (FileOutputStream out = new FileOutputStream(diskPath(url, key))) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * From memory, else from the disk copy, else (for a local file path) decoded from the file
     * itself; null when none is there.
     */
    public Bitmap getBitmap(String url, String key) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bm = memory.get(keyOf(url, key));
        if (bm != null && !bm.isRecycled()) {
            return bm;
        }
        String path = diskPath(url, key);
        if (!new File(path).isFile()) {
            path = url.startsWith("/") ? url : null;
        }
        if (path != null && new File(path).isFile()) {
            bm = BitmapFactory.decodeFile(path);
            if (bm != null) {
                memory.put(keyOf(url, key), bm);
            }
            return bm;
        }
        return null;
    }

    public Bitmap getThumbnail(String url, String key) {
        return getBitmap(url, key);
    }

    /** Forgets every size of the URL, in memory and on disk. */
    public void remove(String url) {
        if (url == null) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>(memory.snapshot().keySet());
        for (String k : keys) {
            if (k.startsWith(url + "#")) {
                memory.remove(k);
            }
        }
        // Disk copies go by name, so sizes no longer in memory (evicted, or saved in an earlier run) go too.
        File base = new File(CacheManager.getInstance().getCachePath(url)).getAbsoluteFile();
        File[] copies = base.getParentFile().listFiles((dir, name) -> name.startsWith(base.getName() + "_") && name.endsWith(".png"));
        for (File f : copies == null ? new File[0] : copies) {
            f.delete();
        }
    }

    public void clearMemory() {
        memory.evictAll();
    }
}

package cache;

import app.util.FileUtils2;
import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text cache: API reply texts by URL and named strings, one file each (md5 of the URL or key) in
 * the text cache folder.
 */
public class CacheManager2 {
    private static volatile CacheManager2 instance;
    private File cacheDir;

    public static CacheManager2 getInstance() {
        if (instance == null) {
            synchronized (CacheManager2.class) {
                if (instance == null) {
                    instance = new CacheManager2();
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

    private File fileFor(String key) {
        String name = TextUtil.md5(key == null ? "" : key) + ".txt";
        return cacheDir == null ? new File(name) : new File(cacheDir, name);
    }

    /**
     * The text cached for url, or null when there is none or it is older than maxAgeSeconds
     * (0 = any age).
     */
    public String getText(String url, long maxAgeSeconds) {
        File f = fileFor(url);
        if (!f.isFile()) {
            return null;
        }
        if (maxAgeSeconds > 0 && System.currentTimeMillis() - f.lastModified() > maxAgeSeconds * 1000L) {
            return null;
        }
        return FileUtils2.readText(f);
    }

    public void putText(String url, String text) {
        writeText(fileFor(url), text);
    }

    public String getString(String key, long maxAgeSeconds) {
        return getText(key, maxAgeSeconds);
    }

    public void putString(String key, String text) {
        putText(key, text);
    }

    /** Replaces the file's content with text (UTF-8); a null text removes the file. */
    public void writeText(File file, String text) {
        if (file == null) {
            return;
        }
        if (text == null) {
            file.delete();
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            file.delete();
        }
    }
}

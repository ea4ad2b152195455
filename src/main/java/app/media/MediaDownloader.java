/*
 * Each call starts its own thread, which copies the source into savePath in 16 KB chunks and sends
 * every report through one Handler on the main looper. Because progress and completion posts go
 * through the same queue in order, each onProgress for a run arrives before its onComplete. Any
 * exception, whether from connecting, a non-2xx status, opening or writing, ends in
 * onComplete("").
 */
package app.media;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a media file to a local path off the main thread: downloads an http(s) address, or copies
 * a local file. Reports progress in percent and then the saved path ("" on failure) on the main
 * thread.
 */
public class MediaDownloader {

    public interface DownloadCallback {
        void onComplete(String savedPath);

        void onProgress(float percent);
    }

    public static void download(final String url, final String savePath, final DownloadCallback callback) {
        // The handler is bound to the main looper rather than the caller's thread, so download can
        // be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection conn = null;
                try {
                    long total;
                    // A null or non-http(s) url takes the file branch. A null url becomes new
                    // File(""), whose open fails and yields "".
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(30000);
                        // Any status outside 200–299 (for example 404, since 404 / 100 = 4)
                        // throws, so an error page is never saved as the file.
                        if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                        // This is -1 when the server sends no length, which turns progress reports
                        // off below.
                        total = conn.getContentLength();
                        in = conn.getInputStream();
                    } else {
                        File src = new File(url == null ? "" : url);
                        // This is 0 for a missing file, so no progress is reported, and the
                        // FileInputStream constructor then throws.
                        total = src.length();
                        in = new FileInputStream(src);
                    }
                    File dst = new File(savePath);
                    // The mkdirs result is ignored; if the folder can't be made, the
                    // FileOutputStream below throws instead.
                    if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                    out = new FileOutputStream(dst);
                    byte[] buf = new byte[16384];
                    long done = 0;
                    int lastPct = -1;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // The product is computed in long to avoid overflow. For example, with
                            // total 50000, the first 16384-byte chunk gives 1638400 / 50000 = 32.
                            // A post is made only when the percent changes, so there are at most
                            // 101 progress posts.
                            final int pct = (int) (done * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(pct);
                                    }
                                });
                            }
                        }
                    }
                    result = savePath;
                } catch (Exception e) {
                    result = "";
                } finally {
                    // Each close has its own try, so a failing input close still lets the output
                    // be closed.
                    try { if (in != null) in.close(); } catch (Exception ignored) { }
                    try { if (out != null) out.close(); } catch (Exception ignored) { }
                    if (conn != null) conn.disconnect();
                }
                // The result is copied into a final local so the anonymous Runnable can read it.
                final String saved = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(saved);
                    }
                });
            }
        }).start();
    }
}

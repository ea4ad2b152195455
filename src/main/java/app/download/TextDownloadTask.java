/*
 * Downloads a response body as UTF-8 text, caches it and returns it as a String, or null on
 * failure or empty text. loadCachedBytes asks CacheManager2 for text stored under the URL and
 * resume offset. processResponse reads the stream line by line, optionally passing each line to
 * the task's callback, then stores the result in a named file or under the URL.
 */
package app.download;

import android.text.TextUtils;
import android.util.Log;

import cache.CacheManager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

// 文本下载任务
public class TextDownloadTask extends HttpRequest {
    public TextDownloadTask(String url) {
        super(url);
        this.extra = ".txt";
    }

    @Override
    public Object loadCachedBytes(long resumeOffset) {
        // A null or empty cache result leaves both local flags unset and is returned as-is.
        String text = CacheManager2.getInstance().getText(this.url, resumeOffset);
        if (!TextUtils.isEmpty(text)) {
            this.isLocalFile = true;
            this.fromLocal = true;
        }
        return text;
    }

    @Override
    public Object processResponse(ImageTask imageTask) {
        String text;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            text = "";
        } catch (UnsupportedEncodingException e) {
            closeStreams();
            return null;
        }

        try {
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                // Each line goes to onLine with zero progress values and the view, or null when no
                // view reference exists.
                if (apiResponse != null && apiResponse.silent && imageTask.callback != null)
                    // 下载过程中将每一行的内容通知监听者
                    imageTask.callback.onLine(imageTask.viewRef == null ? null : imageTask.viewRef.get(), 0L, 0L, line);
                // readLine drops line terminators and lines are joined with nothing between, so
                // "a\nb" comes back as "ab".
                text = text + line;
            }
        }
        catch (IOException e) {
            closeStreams();
            return null;
        }

        // Empty text counts as failure and nothing is cached.
        if (TextUtils.isEmpty(text)) {
            closeStreams();
            return null;
        }

        closeStreams();
        skipNetwork = true;
        // A set fileName sends the text to that file; otherwise it is stored under the URL, the
        // same key loadCachedBytes passes to getText.
        if (!TextUtils.isEmpty(fileName))
            CacheManager2.getInstance().writeText(new File(this.fileName), text);
        else
            CacheManager2.getInstance().putText(this.url, text);

        if (debug)
            Log.i(this.logTag, text);
        return text;
    }

    public TextDownloadTask(ApiResponse apiResponse) {
        super(apiResponse);
        this.extra = ".txt";
    }
}

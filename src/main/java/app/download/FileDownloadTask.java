/*
 * Downloads an HTTP response body into a file and returns that file's path as a String, or null on
 * failure. loadCachedBytes answers from the URL's cache path when CacheManager does not report the
 * entry for this URL and resume offset as expired. processResponse streams the open inputStream
 * into a ".tmp" file starting at resumeOffset, then unpacks or renames it onto the final path. The
 * overwrite flag lets an existing file at the target be returned without reading the body.
 */
package app.download;

import android.text.TextUtils;

import cache.CacheManager;
import app.util.FileUtils2;
import okhttp3.Headers;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDownloadTask extends HttpRequest {
    // 保存路径上已有文件时是否重新下载覆盖；false时保留已有文件
    public boolean overwrite = true;
    // 重载的构造函数
    public FileDownloadTask(String url, String extra) {
        super(url);
        this.extra = extra;
    }

    /**
     * Returns the cache path string, not bytes, and sets both local flags; null when the entry is
     * expired.
     */
    @Override
    public Object loadCachedBytes(long resumeOffset) {
        // 先检查过期
        if (CacheManager.getInstance().isExpired(this.url, resumeOffset))
            return null;
        // 获取本地路径
        String filePath = CacheManager.getInstance().getCachePath(this.url);
        this.isLocalFile = true;
        this.fromLocal = true;
        return filePath;
    }

    // 从网络请求获取字节流
    @Override
    public Object processResponse(ImageTask imageTask) {
        // 根据响应的Content-Type修正文件扩展名
        if (response != null) {
            // Only the first Content-Type header is checked, since the loop breaks on it, and only
            // ".amr" names change: with "audio/mp3", "/data/v.amr" becomes "/data/v.mp3".
            // String.replace changes every ".amr" in the name, not just the suffix.
            Headers headers = response.headers();
            int i, size = headers.size();
            for (i = 0; i < size; ++i) {
                String name = headers.name(i);
                String value = headers.value(i);
                if (!TextUtils.isEmpty(name)) {
                    if (name.equalsIgnoreCase("Content-Type")) {
                        if (!TextUtils.isEmpty(value) && fileName != null) {
                            if (value.equalsIgnoreCase("audio/mp3"))
                                fileName = fileName.replace(".amr", ".mp3");
                            else if (value.equalsIgnoreCase("audio/x-wav"))
                                fileName = fileName.replace(".amr", ".wav");
                        }
                        break;
                    }
                }
            }
        }

        // A file name that is not a path (e.g. the "300_200" size key of an image load) only names the
        // entry; the data then goes to the cache path of the URL.
        String filePath = !TextUtils.isEmpty(fileName) && fileName.startsWith("/") ? fileName : CacheManager.getInstance().getCachePath(url);
        // With overwrite off, an existing regular file at the target is returned as-is; the body
        // is never read, so the streams are closed here.
        if (!overwrite && new java.io.File(filePath).isFile()) {
            closeStreams();
            skipNetwork = true;
            return filePath;
        }
        // The body goes to a side file first, so the final path is written only after the whole
        // stream has been read.
        final String tmpFilePath = filePath + ".tmp";
        byte[] buffer = new byte[10240];
        int bytesRead;
        RandomAccessFile rAccessFile = null;
        try {
            // 将下载的内容写入临时文件
            rAccessFile = new RandomAccessFile(tmpFilePath, "rw");
            // Seeking to resumeOffset places new bytes after those kept from an earlier attempt.
            rAccessFile.seek(resumeOffset);
            long writeBytes = 0;
            // A known length bounds the loop and is checked afterwards: a body that ends short
            // deletes the temp file and returns null, so no short file is renamed into place.
            if (contentLength > 0) {
                while (writeBytes < contentLength) {
                    if ((bytesRead = inputStream.read(buffer)) == -1)
                        break;
                    rAccessFile.write(buffer, 0, bytesRead);
                    writeBytes += bytesRead;
                    // Progress is absolute, not per response: resumeOffset 4000 plus 2048 bytes
                    // written is reported as 6048 of totalLength.
                    if (imageTask != null && !imageTask.isCancelled() && imageTask.callback != null && resumable && this.useFileCache)
                        // 传送进度
                        imageTask.reportProgress(writeBytes + resumeOffset, totalLength);
                }
                rAccessFile.close();
                if (writeBytes != contentLength) {
                    FileUtils2.deleteFile(tmpFilePath);
                    closeStreams();
                    return null;
                }
                // 需要解包的文件
                if (FileUtils2.isSwapFile(this.url)) {
                    FileUtils2.extractPayload(tmpFilePath, filePath);
                }
                else
                    // 正常的文件直接重命名，修改文件路径
                    FileUtils2.renameFile(tmpFilePath, filePath);
            }
            else {
                // With no known length, everything up to end of stream is kept; there is no size
                // check, so a body that ends early without an IOException is still moved onto the
                // target.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    rAccessFile.write(buffer, 0, bytesRead);
                    writeBytes += bytesRead;
                    if (imageTask != null && !imageTask.isCancelled() && imageTask.callback != null && resumable && this.useFileCache)
                        imageTask.reportProgress(resumeOffset + writeBytes, totalLength);
                }
                rAccessFile.close();
                if (FileUtils2.isSwapFile(this.url)) {
                    FileUtils2.extractPayload(tmpFilePath, filePath);
                }
                else
                    FileUtils2.renameFile(tmpFilePath, filePath);
            }
        } catch (IOException e) {
            // On a read or write error the temp file is not deleted here, and null reports the
            // failure.
            if (rAccessFile != null) {
                try {
                    rAccessFile.close();
                } catch (IOException ignored) {
                }
            }
            closeStreams();
            return null;
        }
        closeStreams();
        // skipNetwork is set on both paths that return a file path: here and when an existing file
        // is kept.
        skipNetwork = true;
        return filePath;
    }

    // 重载的构造函数
    public FileDownloadTask(String url, String fileName, boolean resumable) {
        super(url, fileName, resumable);
    }
    // 重载的构造函数
    public FileDownloadTask(String url) {
        super(url);
    }
    // 重载的构造函数
    public FileDownloadTask(ApiResponse apiResponse) {
        super(apiResponse);
    }
}

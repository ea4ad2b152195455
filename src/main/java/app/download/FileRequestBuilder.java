/*
 * Fluent setup for file downloads: each constructor wraps the view in a WeakReference and creates
 * a FileDownloadTask with the file cache on and the memory cache off. Each setter writes a field
 * of that request and returns the builder for chaining. A save path given through setSavePath or
 * the eight-argument constructor becomes the file the download is written to.
 */
package app.download;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FileRequestBuilder extends ImageTask {
    // 目标对象与下载地址
    public FileRequestBuilder(Object view, String url) {
        // The weak reference does not keep the view alive while the download runs.
        this.viewRef = new WeakReference<Object>(view);
        this.request = new FileDownloadTask(url);
        this.request.isHttps = url.startsWith("https://");
        if (url.indexOf("://") < 0)
            this.request.url = (!this.request.isHttps ? "http://" : "https://") + this.request.url;
        this.request.useFileCache = true;
        this.request.useMemoryCache = false;
    }
    // 由ApiResponse构造
    public FileRequestBuilder(Object view, ApiResponse apiResponse) {
        this.viewRef = new WeakReference<Object>(view);
        this.request = new FileDownloadTask(apiResponse);
        this.request.useFileCache = true;
        this.request.useMemoryCache = false;
    }
    // 构造函数8个参数，都是成员变量
    public FileRequestBuilder(Object view, String url, String filePath, int width, int height, boolean progressEnabled, boolean autoClip, boolean resumable) {
        this.viewRef = new WeakReference<Object>(view);
        // filePath becomes the request's file name, so an absolute path here is the download
        // target.
        this.request = new FileDownloadTask(url, filePath, resumable);
        this.request.targetHeight = height;
        this.request.saveToCache = true;
        this.request.targetWidth = width;
        this.request.isGif = autoClip;
        this.request.useFileCache = true;
        this.request.useMemoryCache = false;
        this.request.retryOnError = progressEnabled;
    }
    // 设置优先级
    public FileRequestBuilder setPriority(int priority) {
        this.request.offset = priority;
        return this;
    }
    // 设置请求的头部字段
    public FileRequestBuilder setHeaders(HashMap<String, String> headers) {
        this.request.headers = headers;
        return this;
    }
    // 设置标签
    public FileRequestBuilder setTag(String tag) {
        this.request.method = tag;
        return this;
    }
    // 设置请求是否可以恢复
    public FileRequestBuilder setResumable(boolean resumable) {
        // resumable turns on both range resuming and progress reports (FileDownloadTask reports
        // progress only for resumable requests), so setProgressEnabled sets it too.
        this.request.resumable = resumable;
        return this;
    }
    // 设置请求加载模式
    public FileRequestBuilder setRetryCount(int loadMode) {
        this.request.setLoadMode(loadMode);
        return this;
    }
    // 设置文件名称
    public FileRequestBuilder setFileName(String fileName) {
        // Unlike setSavePath, this leaves the fileName field unassigned.
        this.request.setKey(fileName);
        return this;
    }
    // 设置保存路径：下载内容写到这个文件. The path also keys the request, as setFileName does, since
    // ImageTask sends a video URL to the network only when the request has a key.
    public FileRequestBuilder setSavePath(String path) {
        this.request.fileName = path;
        this.request.setKey(path);
        return this;
    }
    // 设置是否覆盖保存路径上已有的文件
    public FileRequestBuilder setOverwrite(boolean overwrite) {
        ((FileDownloadTask) this.request).overwrite = overwrite;
        return this;
    }
    // 设置是否需要显示下载进度
    public FileRequestBuilder setProgressEnabled(boolean progressEnabled) {
        // Writes the same field as setResumable, so whichever of the two is called last wins.
        this.request.resumable = progressEnabled;
        return this;
    }
}

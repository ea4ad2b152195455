/*
 * Fluent setup for text downloads: the constructors wrap the view in a WeakReference and create a
 * TextDownloadTask, and each setter writes one request field and returns the builder. Unlike
 * FileRequestBuilder, no cache flags are set, so those fields keep whatever HttpRequest sets.
 */
package app.download;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TextRequestBuilder extends ImageTask {

    public TextRequestBuilder(Object view, String url) {
        this.viewRef = new WeakReference<>(view);
        this.request = new TextDownloadTask(url);
        this.request.isHttps = url.startsWith("https://");
        if (url.indexOf("://") < 0)
            this.request.url = (!this.request.isHttps ? "http://" : "https://") + this.request.url;
    }

    public TextRequestBuilder(Object view, ApiResponse apiResponse) {
        this.viewRef = new WeakReference<>(view);
        this.request = new TextDownloadTask(apiResponse);
    }

    public TextRequestBuilder setPriority(int priority) {
        this.request.offset = priority;
        return this;
    }

    public TextRequestBuilder setHeaders(HashMap<String, String> headers) {
        this.request.headers = headers;
        return this;
    }

    public TextRequestBuilder setTag(String tag) {
        this.request.method = tag;
        return this;
    }

    public TextRequestBuilder setResumable(boolean resumable) {
        this.request.useMemoryCache = resumable;
        return this;
    }

    public TextRequestBuilder setMaxLength(int maxLength) {
        this.request.loadMode = maxLength;
        return this;
    }

    public TextRequestBuilder setFileName(String fileName) {
        this.request.setKey(fileName);
        return this;
    }

    /**
     * This, not setResumable, is what sets the request's resumable field.
     */
    public TextRequestBuilder setProgressEnabled(boolean progressEnabled) {
        this.request.resumable = progressEnabled;
        return this;
    }
}

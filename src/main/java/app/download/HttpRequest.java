/*
 * Describes one HTTP download or API call and runs it synchronously with OkHttp on the calling
 * thread. A constructor and the chainable setters fill the settings. fetch then builds the
 * request: User-Agent, an optional Range header to resume into a .tmp cache file, the caller's
 * headers, and a form body for POST. It executes the request and hands a 200 or 206 response to
 * processResponse. The response, its stream and a reader are kept in fields, so closeStreams
 * releases whatever fetch left open.
 */
package app.download;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import app.util.TextUtil;

import pl.droidsonroids.gif.GifDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;

import cache.CacheManager;

public class HttpRequest {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public boolean skipNetwork = false;
    public boolean fromLocal = false;
    public boolean useMemoryCache = true;
    public boolean resumable = false;
    public boolean retryOnError = true;
    public String fileName;
    public String method = "GET";

    public int timeout = 10 * 1000;
    public HashMap<String, String> headers = new HashMap<>();
    public InputStream inputStream = null;
    public BufferedReader reader = null;
    public Response response = null;
    public int targetWidth;
    public int targetHeight;
    public long resumeOffset = 0;
    public long totalLength = 0;
    public ApiResponse apiResponse;

    public String logTag = "HttpRequest";
    public String url = "";
    public boolean useFileCache = false;
    public boolean isLocalFile = false;
    public boolean isHttps = false;
    public boolean debug = false;
    public long offset = 0;
    public int loadMode = 0;
    public Call call;
    public String postBody = "";
    public HashMap<String, String> params = new HashMap<>();
    public String extra = "";
    public GifDrawable gifDrawable;
    public boolean isGif = false;
    public boolean cacheRead = false;
    public String key;
    public boolean saveToDisk = false;
    public long contentLength = 0;
    public boolean saveToCache = false;

    public HttpRequest(String url, String key, boolean saveToDisk) {
        this.url = url;
        this.saveToDisk = saveToDisk;
        // A null or empty key falls back to TextUtil.md5(url) as the cache file name.
        fileName = TextUtils.isEmpty(key) ? TextUtil.md5(url) : key;
    }

    public HttpRequest(ApiResponse apiResponse) {
        this.apiResponse = apiResponse;
        // The ApiResponse tag becomes the URL, and headers is the same map object, so changes
        // through either side are shared. method is copied before setParams runs, because
        // setParams reads it to choose between query string and post body.
        this.url = apiResponse.getTag();
        cacheRead = apiResponse.getUseCache();
        offset = apiResponse.getCacheTime();
        timeout = apiResponse.getTimeout();
        headers = apiResponse.getHeaders();
        method = apiResponse.getMethod();
        debug = apiResponse.getCached();
        setParams(apiResponse.getParams());
    }

    public HttpRequest(String url) {
        this.url = url;
    }

    public void cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    public HttpRequest enableDebug() {
        debug = true;
        return this;
    }

    /**
     * Cache hook that returns null here, meaning no cached data. ImageTask calls it with an offset
     * for loadMode 1 to 4, and processResponse below likewise returns null.
     */
    public Object loadCachedBytes(long offset) {
        return null;
    }

    public String getUrl() {
        return this.url;
    }

    public Object processResponse(ImageTask task) {
        return null;
    }

    public Object fetch(ImageTask task) {
        isLocalFile = false;

        skipNetwork = false;
        // The #blur marker is removed only for the outgoing request; the url field keeps it, so
        // logs and getUrl still show it.
        String urlStr = this.url.replace("#blur", "");

        // File.length returns 0 when the .tmp file does not exist, so a first download sends
        // Range: bytes=0-.
        if (useFileCache && resumable) {
            final String tmpFile = CacheManager.getInstance().getCachePath(urlStr);
            File f = new File(tmpFile + ".tmp");
            resumeOffset = f.length();
        }

        if (debug) {
            Log.i(logTag, url);
        }

        Request.Builder b = new Request.Builder().url(urlStr);
        b.addHeader("User-Agent", "Mozilla/5.0 Android SampleChat");

        if (useFileCache && resumable) {
            b.addHeader("Range", "bytes=" + resumeOffset + "-");
        }

        if (headers != null) {
            for (String k : headers.keySet()) {
                b.addHeader(k, headers.get(k));
            }
        }

        // A POST with no params gets no body, and the builder then keeps OkHttp's default GET
        // method. Entries with null values are left out of the form.
        if (method.equals("POST")) {
            if (params != null && params.size() > 0) {
                FormBody.Builder postBuilder = new FormBody.Builder();
                for (String k : params.keySet()) {
                    if (params.get(k) == null) continue;
                    if (debug) {
                        Log.i(logTag, k + " = " + params.get(k));
                    }
                    postBuilder.add(k, params.get(k));
                }
                b.post(postBuilder.build());
            }
        }

        try {
            // A fresh client is built per fetch. call is kept so that cancel can abort it while
            // execute is blocked.
            call = HttpClientFactory.createClient().newCall(b.build());
            response = call.execute();

        } catch (SocketTimeoutException se) {
            closeStreams();
            return null;
        } catch (UnknownHostException ue) {
            closeStreams();
            return null;
        } catch (IOException e) {
            closeStreams();
            return null;
        }

        if (response == null) {
            closeStreams();
            return null;
        }
        int respCode = response.code();
        // Redirect and error codes stop here. The check after opening the stream also rejects 201
        // to 205, so only 200 and 206 reach processResponse.
        if (respCode >= 300) {
            closeStreams();
            return null;
        }
        try {
            inputStream = response.body().byteStream();
        } catch (Exception e) {
            closeStreams();
            return null;
        }

        if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_PARTIAL) {
            closeStreams();
            return null;
        }

        // A 200 answer carries the whole file, so any partial .tmp file is discarded.
        if (respCode == HttpURLConnection.HTTP_OK && resumeOffset > 0) {
            new File(CacheManager.getInstance().getCachePath(urlStr) + ".tmp").delete();
            resumeOffset = 0;
        }

        // contentLength is -1 when the server sends no length. For a 206 resume, totalLength adds
        // the bytes already on disk: 1000 bytes in the .tmp file plus a 4000-byte body gives 5000.
        contentLength = response.body().contentLength();
        totalLength = contentLength + resumeOffset;
        return processResponse(task);
    }

    /**
     * Each close is wrapped separately, so a failure on one still lets the later ones run; all
     * errors are ignored.
     */
    public void closeStreams() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
        }
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e2) {
        }
    }

    public HttpRequest setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public HttpRequest setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setUseMemoryCache(boolean use) {
        useMemoryCache = use;
        return this;
    }

    public HttpRequest setParams(HashMap<String, String> params) {
        this.params = params;
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String k : this.params.keySet()) {
                if (k == null || this.params.get(k) == null) continue;
                sb.append("&");
                sb.append(k);
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(this.params.get(k), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            if (method.equals("GET")) {
                int index = this.url.indexOf("?");
                if (index == -1) {
                    this.url = this.url + "?" + sb.toString();
                } else {
                    if (index == this.url.length() - 1) {
                        this.url = this.url + sb.substring(1);
                    } else {
                        this.url = this.url + sb.toString();
                    }
                }
            } else {
                postBody = sb.substring(1);
            }
        }
        return this;
    }

    public HttpRequest setLoadMode(int mode) {
        loadMode = mode;
        return this;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpRequest setKey(String key) {
        this.key = key;

        return this;
    }

    public HttpRequest setResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    /**
     * The body goes to apiResponse only when the request was not a local file, skipNetwork is set,
     * fetch returned something and an ApiResponse is linked. The result is cast to String, and any
     * exception from the cast or from parse is ignored.
     */
    public void fetchAndStore() {
        Object obj = fetch(null);
        if (!isLocalFile && skipNetwork && obj != null && apiResponse != null) {
            try {
                this.apiResponse.setBody((String) obj);
                apiResponse.parse();
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Holds the settings for one API request (method, headers, params, timeout, cache flags, tag) and
 * parses a response body once one is set. The body is read as JSON with a numeric code, a
 * timestamp and a msg object. parse fills code, timestamp, msg and dialog, then raises EventBus
 * events for the dialog and error codes. HttpRequest copies the request settings in its
 * constructor, and HttpRequest.fetchAndStore or ImageTask.deliverResult later call setBody and
 * parse.
 */
package app.download;

import android.text.TextUtils;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

import org.json.JSONException;

import org.greenrobot.eventbus.EventBus;

public class ApiResponse {
    public static final int CODE_SUCCESS = 2000;
    public static final int CODE_DIALOG = 2001;
    public static final int CODE_ERROR_MESSAGE = 2007;
    public int code;
    public String msg;
    public String dialog;
    public JsonBuilder json;
    public long timestamp;
    public boolean silent = false;
    public boolean cached = false;
    public String tag = "";
    public String method = "GET";

    public String body = "";
    public int timeout = 10 * 1000;
    public long cacheTime = 0;
    public boolean useCache = false;
    public HashMap<String, String> headers = new HashMap<>();
    public HashMap<String, String> params = new HashMap<>();

    /**
     * Returns early with nothing changed when the body is empty or is not valid JSON. After a
     * parse that reaches the code check, json stays set only for code 2000; every other code, and
     * a missing msg object, leave json null.
     */
    public void parse() {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            json = new JsonBuilder(body);
        } catch (JSONException e) {
            return;
        }
        code = json.getInt("code");
        timestamp = json.getLong("timestamp");

        JsonBuilder msgContent = json.getJsonObject("msg");
        if (msgContent == null) {
            json = null;
            return;
        }
        msg = msgContent.getString("str");
        dialog = msgContent.getString("dialog");
        // Each event is posted only when a subscriber for that event class exists. Codes other
        // than 2000, 2001 and 2007 post nothing.
        if (code == CODE_SUCCESS) {
            return;
        } else if (code == CODE_DIALOG) {
            if (EventBus.getDefault().hasSubscriberForEvent(TextHolder.class)) {
                EventBus.getDefault().post(new TextHolder(dialog));
            }
        } else if (code == CODE_ERROR_MESSAGE) {
            if (EventBus.getDefault().hasSubscriberForEvent(MessageEvent.class)) {
                EventBus.getDefault().post(new MessageEvent(msg, dialog));
            }
        }
        json = null;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public boolean getCached() {
        return cached;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public boolean getUseCache() {
        return useCache;
    }

    public String getMethod() {
        return method;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Takes an int and widens it into the long field; HttpRequest reads this value as its offset.
     */
    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

package com.zendatec.sweetalk.fragment;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

/**
 * Tells the server that the user has just shared (a moment, a story, the app or a translation) to
 * the channel named by shareTo (the "share_to" of the share-finished broadcast). The server may
 * answer share type 3, asking the app to open its share sheet again.
 */
public class StoryShareRequest extends ApiResponse {

    public static class StoryShareResult {
        public int code;
        public int shareType;
    }

    private final StoryShareResult result = new StoryShareResult();

    public StoryShareRequest(String shareTo) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "moments.share");
        params.put("share_to", shareTo == null ? "" : shareTo);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();
        result.code = code;
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            result.shareType = data.getInt("share_type", 0);
        }
    }

    public StoryShareResult getResult() {
        return result;
    }
}

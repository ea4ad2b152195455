package com.zendatec.sweetalk.activity;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/** The voice call's stream addresses (chat.getLiveInfo): where to publish this side and where to play the other. */
public class LiveInfoRequest extends ApiResponse {

    /** The reply: its code and the two addresses. */
    public static class LiveInfo {
        public int code;
        public String publishUrl;
        public String playUrl;
    }

    private LiveInfo liveInfo;

    public LiveInfoRequest() {
        setParams(new HashMap<String, String>());
        setTag(ApiUrls.getTokenIndexUrl() + "method=chat.getLiveInfo");
    }

    @Override
    public void parse() {
        super.parse();
        LiveInfo info = new LiveInfo();
        info.code = code;
        if (json != null) {
            JsonBuilder data = json.getObject("data");
            if (data != null) {
                info.publishUrl = data.getString("publish_url", "");
                info.playUrl = data.getString("play_url", "");
            }
        }
        liveInfo = info;
    }

    /** The parsed reply; null before a reply came. */
    public LiveInfo getLiveInfo() {
        return liveInfo;
    }
}

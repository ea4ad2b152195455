package com.zendatec.sweetalk.moments;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * moments.parseLink: the server opens the web page a link names and answers its address (after
 * redirects), its title and a picture of it, for a moment that shares the link.
 */
public class LinkParseRequest extends ApiResponse {

    /** What the server found at the link; code is the reply's code (2000 success). */
    public static class LinkInfo {
        public int code;
        public String url = "";
        public String title = "";
        public String picUrl = "";
    }

    private LinkInfo linkInfo;

    public LinkParseRequest(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        setParams(params);
        setMethod("POST");
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.parseLink");
    }

    @Override
    public void parse() {
        super.parse();
        LinkInfo info = new LinkInfo();
        info.code = code;
        if (json != null) {
            JsonBuilder data = json.getJsonObject("data");
            if (data != null) {
                info.url = data.getString("url", "");
                info.title = data.getString("url_title", "");
                info.picUrl = data.getString("url_pic", "");
            }
        }
        linkInfo = info;
    }

    /** null until the reply has been parsed. */
    public LinkInfo getLinkInfo() {
        return linkInfo;
    }
}

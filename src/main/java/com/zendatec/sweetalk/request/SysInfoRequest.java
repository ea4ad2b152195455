package com.zendatec.sweetalk.request;

import app.api.AppInfoRequest;

/**
 * The system information (help.getAppInfo: server time, server block, newest release) asked for by
 * the intro pages, carrying the app's version and channel.
 */
public class SysInfoRequest extends AppInfoRequest {

    public SysInfoRequest(String version, String channel) {
        super();
        params.put("version", version == null ? "" : version);
        params.put("channel", channel == null ? "" : channel);
    }
}

package com.zendatec.sweetalk.personal;

import app.moments2.MomentPicRequest;

/**
 * The first page of a customer's pictured moments (moments.getCustMomentPic), with the auth that
 * opened the profile.
 */
public class DynamicListRequest extends MomentPicRequest {
    public DynamicListRequest(String custId, String auth) {
        super(1, custId);
        if (auth != null) {
            getParams().put("auth", auth);
        }
    }
}

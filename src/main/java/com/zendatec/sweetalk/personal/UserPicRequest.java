package com.zendatec.sweetalk.personal;

import app.moments2.MomentPicRequest;

import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

/** One page of a customer's pictured moments (moments.getCustMomentPic) for the pictures tab. */
public class UserPicRequest extends MomentPicRequest {

    /** What a page brought: the reply code and its pictured moments (null without data). */
    public static class UserPicResult {
        public int code;
        public ArrayList<MomentsEntity> pictures;
    }

    public UserPicRequest(int page, String custId) {
        super(page, custId);
    }

    /** A refresh skips any cached page; otherwise a cached page may answer. */
    public void setRefresh(boolean refresh) {
        setUseCache(!refresh);
    }

    public UserPicResult result() {
        UserPicResult result = new UserPicResult();
        result.code = code;
        result.pictures = moments;
        return result;
    }
}

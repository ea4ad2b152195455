package com.zendatec.sweetalk.fragment;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.entities.SearchUserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * customer.getInterestCust: people the user may be interested in, one page of them; relation_type "friend"
 * asks for friends of friends, "" for anyone the user may know.
 */
public class InterestPersonRequest extends ApiResponse {
    private InterestPersonResult result;

    public InterestPersonRequest(int page, String relationType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "" + page);
        params.put("relation_type", relationType == null ? "" : relationType);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.getInterestCust");
    }

    @Override
    public void parse() {
        super.parse();
        InterestPersonResult r = new InterestPersonResult();
        r.code = code;
        if (json != null) {
            JsonArray data = json.getArray("data");
            r.list.addAll(SearchUserEntity.listFromJson(data));
        }
        result = r;
    }

    /** The parsed reply; null before a reply came. */
    public InterestPersonResult getResult() {
        return result;
    }

    /** The reply's code and the people on this page. */
    public static class InterestPersonResult {
        public int code;
        public List<SearchUserEntity> list = new ArrayList<>();
    }
}

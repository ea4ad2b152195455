package com.zendatec.sweetalk.wallet;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * One page of the wallet's account detail (pay.getAccountDetail): the coin movements of a kind
 * (type_id 0 all, 1 in, 2 out), newest first.
 */
public class AccountDetailRequest extends ApiResponse {

    /** One coin movement: what it was, when (s) and how many coins (negative when paid out). */
    public static class AccountRecord {
        public String title;
        public long time;
        public long amount;
    }

    public static class AccountDetailResponse {
        public int code;
        public String message;
        public ArrayList<AccountRecord> records = new ArrayList<AccountRecord>();
    }

    private AccountDetailResponse result;

    public AccountDetailRequest(int typeId, int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type_id", "" + typeId);
        params.put("page", "" + page);
        setParams(params);
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.getAccountDetail");
    }

    /** Whether a cached reply may answer this request. */
    public void setCacheEnabled(boolean enabled) {
        setUseCache(enabled);
    }

    @Override
    public void parse() {
        super.parse();
        AccountDetailResponse r = new AccountDetailResponse();
        r.code = code;
        r.message = msg;
        JsonArray arr = json == null ? null : json.getArray("data");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JsonBuilder o = arr.getObject(i);
                if (o == null) {
                    continue;
                }
                AccountRecord rec = new AccountRecord();
                rec.title = o.getString("title", "");
                rec.time = o.getLong("time", 0);
                rec.amount = o.getLong("money", 0);
                r.records.add(rec);
            }
        }
        result = r;
    }

    /** The parsed reply; null before one came. */
    public AccountDetailResponse getResult() {
        return result;
    }
}

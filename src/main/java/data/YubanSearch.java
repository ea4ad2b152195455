/*
 * The constructor always puts page into the parameters and passes every other condition through
 * put, which drops empty and "0" values, then targets customer.searchCust on the token URL. When
 * the response arrives, parse reads the data array and appends one User per object entry to list.
 */
package data;

import android.text.TextUtils;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.download.ApiResponse;

/**
 * People search (customer.searchCust) by id or phone number and the other conditions; only the
 * conditions given (non-empty, not "0" where 0 means any) are sent. data is the list of people found.
 */
public class YubanSearch extends ApiResponse {

    /** One person found, with whether the caller follows them. */
    public static class User {
        public String custId;
        public String displayId;
        public String custName;
        public String avatar;
        public boolean followed;
    }

    /**
     * Starts empty and is filled only by parse, in the order of the data array.
     */
    public ArrayList<User> list = new ArrayList<User>();

    public YubanSearch(int page, String sexId, String countryId, String isNew, String id, String sayLanguage,
                       String studyLanguage, String minAge, String maxAge, String job, String industryId,
                       String longitude, String latitude) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Page goes out even when it is 0.
        params.put("page", page + "");
        put(params, "sex_id", sexId);
        put(params, "country_id", countryId);
        put(params, "is_new", isNew);
        put(params, "id", id);
        put(params, "say_language", sayLanguage);
        put(params, "study_language", studyLanguage);
        put(params, "min_age", minAge);
        put(params, "max_age", maxAge);
        put(params, "job", job);
        put(params, "industry_id", industryId);
        put(params, "longitude", longitude);
        put(params, "latitude", latitude);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=customer.searchCust");
    }

    private static void put(HashMap<String, String> params, String key, String value) {
        // The test runs on the untrimmed value: null, "" and "0" are dropped, while " 25 " passes
        // and is sent as "25".
        if (!TextUtils.isEmpty(value) && !"0".equals(value)) {
            params.put(key, value.trim());
        }
    }

    @Override
    public void parse() {
        super.parse();
        // With no JSON or no data array, list stays empty.
        if (json == null) {
            return;
        }
        JsonArray arr = json.getArray("data");
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JsonBuilder o = arr.getObject(i);
            // Entries that are not objects are skipped.
            if (o == null) {
                continue;
            }
            User u = new User();
            u.custId = o.getString("cust_id", "");
            u.displayId = o.getString("display_id", "");
            u.custName = o.getString("cust_name", "");
            u.avatar = o.getString("avatar", "");
            // Only an is_follow of exactly 1 counts as followed; a missing value reads as 0, so
            // false.
            u.followed = o.getInt("is_follow", 0) == 1;
            list.add(u);
        }
    }
}

/*
 * Copies each key of one reply object straight into a public field, and listFromJson walks a reply
 * array in order, building one entity per object entry.
 */
package com.zendatec.sweetalk.entities;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

/**
 * One user of a customer.searchCust reply (people search / nearby users).
 */
public class SearchUserEntity {
    public String custId;
    public String userId;
    public String custName;
    public String avatarUrl;
    public int sex;
    public String age;
    public int countryId;
    public String countryName;
    public String city;
    public String localTime;
    public String sayLanguage;
    public String studyLanguage;
    public String status;
    public int hiStatus;
    public boolean liked;
    public int likeCount;

    public static SearchUserEntity fromJson(JsonBuilder json) {
        SearchUserEntity user = new SearchUserEntity();
        // custId holds cust_id, the value HiClickListener turns into a number to open a chat;
        // userId holds display_id instead.
        user.custId = json.getString("cust_id");
        user.userId = json.getString("display_id");
        user.custName = json.getString("cust_name");
        user.avatarUrl = json.getString("avatar");
        user.sex = json.getInt("sex_id");
        user.age = json.getString("age");
        user.countryId = json.getInt("country_id");
        user.countryName = json.getString("country");
        user.city = json.getString("city");
        user.localTime = json.getString("local_time");
        user.sayLanguage = json.getString("say_language");
        user.studyLanguage = json.getString("study_language");
        user.status = json.getString("status");
        user.hiStatus = json.getInt("hi_status");
        // liked is true only when is_like is exactly 1; any other number, 0 included, reads as not
        // liked.
        user.liked = json.getInt("is_like") == 1;
        user.likeCount = json.getInt("like_count");
        return user;
    }

    /** Entries that are not objects are skipped; a null array gives an empty list. */
    public static ArrayList<SearchUserEntity> listFromJson(JsonArray array) {
        ArrayList<SearchUserEntity> users = new ArrayList<>();
        if (array == null) {
            return users;
        }
        // The loop covers the whole array, and an entry for which getObject gives null is dropped,
        // so the list can be shorter than the array.
        for (int i = 0; i < array.length(); i++) {
            JsonBuilder json = array.getObject(i);
            if (json != null) {
                users.add(fromJson(json));
            }
        }
        return users;
    }
}

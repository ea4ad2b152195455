/*
 * After the parent parses the response, its "data" object is copied into a CustInfo for the older
 * profile screen. Several fields are set in pairs to the same value. The photo list starts with
 * the avatar URL, followed by any listed photos.
 */
package com.zendatec.sweetalk.request;

import android.text.TextUtils;

import app.api.CustomerDetailRequest;
import app.config.ApiUrls;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.entities.CustInfo;

/**
 * Another customer's profile card (customer.getCustDetailInfo, the live CustomerDetailRequest) as
 * the older profile screen shows it; custInfo stays null without a data object. The card's picture
 * is the customer's avatar.
 */
public class UserDetailRequest extends CustomerDetailRequest {
    public CustInfo custInfo;

    public UserDetailRequest(String custId) {
        super(custId);
    }

    @Override
    public void parse() {
        // The parent fills json first. A null json or a missing data object leaves custInfo
        // unchanged, which is null on a fresh request.
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder d = json.optObject("data");
        if (d == null) {
            return;
        }
        CustInfo c = new CustInfo();
        c.custName = d.optString("cust_name");
        c.name = c.custName;
        c.sexId = d.optInt("sex_id");
        c.sex = c.sexId;
        c.age = d.optString("age");
        c.birthday = d.optString("birthday");
        c.starSign = d.optString("constellation");
        c.company = d.optString("company");
        c.companyBusiness = d.optString("company_business");
        c.job = d.optString("job");
        c.industry = d.optString("industry");
        c.school = d.optString("school");
        c.city = d.optString("city");
        c.love = d.optString("love");
        c.introduce = d.optString("introduce");
        c.localTime = d.optString("local_time");
        c.countryId = d.optInt("country_id");
        c.country = d.optString("country");
        c.countryName = c.country;
        // countryCode is the numeric id as text; for example, id 86 gives "86".
        c.countryCode = String.valueOf(c.countryId);
        c.speakLanguages = d.optString("say_language");
        c.sayLanguages = c.speakLanguages;
        c.learnLanguages = d.optString("study_language");
        c.studyLanguages = c.learnLanguages;
        c.play = d.optString("play");
        c.music = d.optString("music");
        c.film = d.optString("film");
        c.friendStatus = d.optInt("friend_status");
        // Only exactly 1 counts as liked; any other value gives false.
        c.liked = d.optInt("is_like") == 1;
        c.likeCount = d.optInt("like_count");
        c.blockDynamic = d.optInt("block_dynamic");
        long custId = d.optLong("cust_id");
        // The avatar is added only for a positive id, so when present it is always the first
        // photo.
        if (custId > 0) {
            c.photoUrls.add(ApiUrls.getAvatarUrl(String.valueOf(custId)));
        }
        String photos = d.optString("photos");
        if (!TextUtils.isEmpty(photos)) {
            // photos is a comma-separated list, so "a,b" adds two URLs after the avatar.
            for (String url : photos.split(",")) {
                c.photoUrls.add(url);
            }
        }
        custInfo = c;
    }
}

package com.zendatec.sweetalk.entities;

import java.util.ArrayList;

/**
 * One customer's profile as the older screens hold it: what registration sends (sex, name,
 * birthday, country, the languages spoken and studied) and what another user's detail page shows.
 */
public class CustInfo {
    // Sent when the profile is set up.
    public int sexId;
    public String custName;
    public String birthday;
    public int countryId;
    public String countryName;
    /** Comma-separated language codes. */
    public String studyLanguages;
    public String sayLanguages;

    // Shown on the detail page.
    public String name;
    /** 1 male, 2 female. */
    public int sex;
    public String age;
    public String starSign;
    public String love;
    public String introduce;
    public String company;
    public String companyBusiness;
    public String job;
    public String industry;
    public String school;
    public String city;
    public String country;
    public String countryCode;
    public String localTime;
    /** Interests, each a list joined with "、". */
    public String play;
    public String music;
    public String film;
    /** Comma-separated language codes. */
    public String speakLanguages;
    public String learnLanguages;
    public ArrayList<String> photoUrls = new ArrayList<String>();
    /** 1 already friends, 2 a friend request is pending (ChatClickListener, UserDetailActivity.showUserInfo). */
    public int friendStatus;
    public boolean liked;
    public int likeCount;
    /** 1 when this user's moments are hidden from the viewer. */
    public int blockDynamic;
}

/*
 * Holds one user profile as public fields. fromJson fills those fields from a JSON object, and
 * CREATOR fills them from an Android Parcel. writeToParcel flattens them back into a Parcel.
 * listFromJson turns a JSON array into a list by calling fromJson on each object entry. The two
 * paths cover different fields. password is read from JSON but is never parcelled. constellationId
 * and industryText are parcelled but never read from JSON, so they keep their defaults of 0 and
 * null unless something else sets them.
 */
package com.zendatec.sweetalk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class UserEntity implements Parcelable {
    public long custId;
    public String custName;
    public String displayId;
    public int custStatus;
    public String token;
    public String password;
    public String mobilePhone;
    public String email;
    public String company;
    public String job;
    public int countryId;
    public String country;
    public int degreeId;
    public String degree;
    public String school;
    public String birthday;
    public int sexId;
    public String sex;
    public String age;
    public String constellation;
    public int constellationId;
    public String say;
    public String sayLanguage;
    public String film;
    public String filmId;
    public String play;
    public String playId;
    public String music;
    public String musicId;
    public String wantGo;
    public String wantGoId;
    public int industryId;
    public String industryText;
    public String industry;
    public String introduce;
    public int friendStatus;
    public int isBlack;//是否拉黑
    public int isAuth;

    /**
     * Builds a new entity by reading each field under its snake_case key, for example cust_id into
     * custId and is_black into isBlack. The argument is dereferenced without a null check.
     * listFromJson filters out null entries before it calls this. What a missing key yields is
     * decided by the JsonBuilder getters.
     */
    public static UserEntity fromJson(JsonBuilder json) {
        UserEntity user = new UserEntity();
        user.custId = json.getLong("cust_id");
        user.custName = json.getString("cust_name");
        user.displayId = json.getString("display_id");
        user.token = json.getString("token");
        user.password = json.getString("password");
        user.email = json.getString("email");
        user.custStatus = json.getInt("cust_status");
        user.school = json.getString("school");
        user.mobilePhone = json.getString("mobile_phone");
        user.company = json.getString("company");
        user.sexId = json.getInt("sex_id");
        user.sex = json.getString("sex");
        user.degreeId = json.getInt("degree_id");
        user.degree = json.getString("degree");
        user.countryId = json.getInt("country_id");
        user.country = json.getString("country");
        user.school = json.getString("school");
        user.job = json.getString("job");
        user.constellation = json.getString("constellation");
        user.age = json.getString("age");
        user.sayLanguage = json.getString("say_language");
        user.say = json.getString("say");
        user.film = json.getString("film");
        user.play = json.getString("play");
        user.music = json.getString("music");
        user.filmId = json.getString("film_id");
        user.playId = json.getString("play_id");
        user.musicId = json.getString("music_id");
        user.wantGoId = json.getString("want_go_id");
        user.introduce = json.getString("introduce");
        user.wantGo = json.getString("want_go");
        user.industry = json.getString("industry");
        user.industryId = json.getInt("industry_id");
        user.friendStatus = json.getInt("friend_status");
        user.birthday = json.getString("birthday");
        user.isBlack = json.getInt("is_black");
        user.isAuth = json.getInt("is_auth");
        return user;
    }

    /**
     * Returns a new list in array order. Entries whose getObject result is null are skipped, so
     * the list can be shorter than the array. For example, three entries with one null give two
     * users, and an empty array gives an empty list.
     */
    public static ArrayList<UserEntity> listFromJson(JsonArray array) {
        ArrayList<UserEntity> users = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JsonBuilder json = array.getObject(i);
            if (json != null)
                users.add(UserEntity.fromJson(json));
        }
        return users;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Writes the fields as a fixed sequence of long, string and int values. A Parcel stores values
     * by position, not by name. So every write needs a matching read at the same position in
     * createFromParcel; one extra, missing or swapped entry shifts every later read. password is
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(custId);
        dest.writeString(custName);
        dest.writeString(displayId);
        dest.writeInt(custStatus);
        dest.writeString(token);
        dest.writeString(mobilePhone);
        dest.writeString(email);
        dest.writeString(company);
        dest.writeString(job);
        dest.writeInt(countryId);
        dest.writeString(country);
        dest.writeInt(degreeId);
        dest.writeString(degree);
        dest.writeString(school);
        dest.writeInt(sexId);
        dest.writeString(sex);
        dest.writeString(age);
        dest.writeString(constellation);
        dest.writeInt(constellationId);
        dest.writeString(say);
        dest.writeString(sayLanguage);
        dest.writeString(film);
        dest.writeString(play);
        dest.writeString(music);
        dest.writeString(filmId);
        dest.writeString(playId);
        dest.writeString(musicId);
        dest.writeString(wantGoId);
        dest.writeString(wantGo);
        dest.writeInt(industryId);
        dest.writeString(industryText);
        dest.writeString(industry);
        dest.writeString(introduce);
        dest.writeInt(friendStatus);
        dest.writeString(birthday);
        dest.writeInt(isBlack);
        dest.writeInt(isAuth);
    }

    /**
     * Rebuilds an entity by reading values in exactly the order writeToParcel wrote them. custId
     * comes first as a long, then custName and displayId as strings, then custStatus as an int,
     * and so on. Because password is never written, it stays null after a parcel round trip.
     */
    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel source) {
            UserEntity entity = new UserEntity();
            entity.custId = source.readLong();
            entity.custName = source.readString();
            entity.displayId = source.readString();
            entity.custStatus = source.readInt();
            entity.token = source.readString();
            entity.mobilePhone = source.readString();
            entity.email = source.readString();
            entity.company = source.readString();
            entity.job = source.readString();
            entity.countryId = source.readInt();
            entity.country = source.readString();
            entity.degreeId = source.readInt();
            entity.degree = source.readString();
            entity.school = source.readString();
            entity.sexId = source.readInt();
            entity.sex = source.readString();
            entity.age = source.readString();
            entity.constellation = source.readString();
            entity.constellationId = source.readInt();
            entity.say = source.readString();
            entity.sayLanguage = source.readString();
            entity.film = source.readString();
            entity.play = source.readString();
            entity.music = source.readString();
            entity.filmId = source.readString();
            entity.playId = source.readString();
            entity.musicId = source.readString();
            entity.wantGoId = source.readString();
            entity.wantGo = source.readString();
            entity.industryId = source.readInt();
            entity.industryText = source.readString();
            entity.industry = source.readString();
            entity.introduce = source.readString();
            entity.friendStatus = source.readInt();
            entity.birthday = source.readString();
            entity.isBlack = source.readInt();
            entity.isAuth = source.readInt();

            return entity;
        }

        // Called by the Parcel machinery when it needs an array of this type; every slot starts
        // null.
        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };
}

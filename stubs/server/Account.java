// Stand-in for the app's own servers (stubs/server): one user account as those servers keep it.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fields the app reads (UserEntity keys); other areas keep extra user fields in extra (merged into toJson). */
public final class Account {
    public final long custId;
    public final String displayId;
    /** Phone as digits with the country code in front ("8613800000000"), or "" when none is bound. */
    public String phone = "";
    /** Country dialling code as digits ("86"). */
    public String countryCode = "";
    public int countryId;
    public String country = "";
    /** Salted hash, or "" when the account has no password yet. */
    String passwordHash = "";
    public String token = "";
    public String imAuth = "";
    public String custName = "";
    public String email = "";
    public String company = "";
    public String job = "";
    public String school = "";
    public String birthday = "";
    public String age = "";
    public String constellation = "";
    public int sexId;
    public int degreeId;
    public int industryId;
    public String industryText = "";
    public String sayLanguage = "";
    public String filmId = "";
    public String playId = "";
    public String musicId = "";
    public String wantGoId = "";
    public String introduce = "";
    public String platform = "";
    public String deviceNo = "";
    public String openid = "";
    /** Set by a test's own call (State.disable); every token call then answers 2007. */
    public boolean disabled;
    public String disabledTitle = "";
    public String disabledContent = "";
    /** End of the account's active period (s); 0 = no end. After it every token call answers 2007 until it is extended. */
    public long activeUntil;
    /** Saved avatar (bytes of the uploaded image) and when it was saved (seconds); pending = uploaded, not yet saved. */
    public byte[] avatar;
    public long avatarTime;
    public byte[] pendingAvatar;
    public long registerTime;
    public boolean inBackground;
    public double longitude;
    public double latitude;
    /** Extra user fields of other areas (VIP, trial, ...), written into the user JSON. */
    public final Map<String, Object> extra = new LinkedHashMap<>();

    Account(long custId, String displayId) {
        this.custId = custId;
        this.displayId = displayId;
    }

    public boolean hasPassword() {
        return !passwordHash.isEmpty();
    }

    public String sexText() {
        return sexId == 1 ? "male" : sexId == 2 ? "female" : "";
    }

    /** The user object as the app's UserEntity.fromJson reads it. password is a marker: "" = not set yet. */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cust_id", custId);
        m.put("display_id", displayId);
        m.put("token", token);
        m.put("cust_name", custName);
        m.put("cust_status", disabled ? 0 : 1);
        m.put("active_until", activeUntil);
        m.put("password", hasPassword() ? "******" : "");
        m.put("mobile_phone", phone);
        m.put("country_code", countryCode);
        m.put("email", email);
        m.put("company", company);
        m.put("school", school);
        m.put("job", job);
        m.put("sex_id", sexId);
        m.put("sex", sexText());
        m.put("degree_id", degreeId);
        m.put("degree", "");
        m.put("country_id", countryId);
        m.put("country", country);
        m.put("constellation", constellation);
        m.put("age", age);
        m.put("birthday", birthday);
        m.put("say_language", sayLanguage);
        m.put("say", sayLanguage);
        m.put("film_id", filmId);
        m.put("film", "");
        m.put("play_id", playId);
        m.put("play", "");
        m.put("music_id", musicId);
        m.put("music", "");
        m.put("want_go_id", wantGoId);
        m.put("want_go", "");
        m.put("industry_id", industryId);
        m.put("industry", industryText);
        m.put("introduce", introduce);
        m.put("friend_status", 0);
        m.put("is_black", 0);
        m.put("is_auth", 0);
        m.put("avatar_time", avatarTime);
        m.putAll(extra);
        return m;
    }

    /** The public card other users see (no token, phone or password). */
    public Map<String, Object> toPublicJson() {
        Map<String, Object> m = toJson();
        m.remove("token");
        m.remove("password");
        m.remove("mobile_phone");
        m.remove("email");
        return m;
    }
}

// Stand-in for the app's own servers (stubs/server): their customer (profile) methods — customer.getCustInfo,
// customer.setCustInfo, customer.saveAvatar, customer.setLocation, customer.enterBackground /
// customer.enterForeground (another's card, customer.getCustDetailInfo, is FriendsApi's).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.time.LocalDate;
import java.time.Period;

public final class CustomerApi {
    private CustomerApi() {
    }

    public static void register(Registry r) {
        r.token("customer.getCustInfo", CustomerApi::getCustInfo);
        r.token("customer.setCustInfo", CustomerApi::setCustInfo);
        r.token("customer.saveAvatar", CustomerApi::saveAvatar);
        r.token("customer.setLocation", CustomerApi::setLocation);
        r.token("customer.enterBackground", c -> setBackground(c, true));
        r.token("customer.enterForeground", c -> setBackground(c, false));
    }

    static Object getCustInfo(Call c) {
        return c.user().toJson();
    }

    /** Only the fields sent change; a birthday also sets age and constellation, which the reply carries. */
    static Object setCustInfo(Call c) throws ApiException {
        Account a = c.user();
        if (c.has("to_cust_id") && c.longParam("to_cust_id") != a.custId) {
            throw new ApiException(State.CODE_REFUSED, "Not allowed", "You can only change your own profile");
        }
        if (c.param("cust_name") != null) {
            String name = c.param("cust_name").trim();
            if (name.isEmpty()) throw new ApiException(State.CODE_REFUSED, "Nickname empty", "Please enter a nickname");
            a.custName = name;
        }
        if (c.param("email") != null) a.email = c.param("email").trim();
        if (c.param("company") != null) a.company = c.param("company").trim();
        if (c.param("school") != null) a.school = c.param("school").trim();
        if (c.param("job") != null) a.job = c.param("job").trim();
        if (c.param("introduce") != null) a.introduce = c.param("introduce");
        if (c.param("degree_id") != null) a.degreeId = c.intParam("degree_id");
        if (c.param("country_id") != null) a.countryId = c.intParam("country_id");
        if (c.param("sex_id") != null) a.sexId = c.intParam("sex_id");
        if (c.param("industry_id") != null) a.industryId = c.intParam("industry_id");
        if (c.param("job_id") != null) a.industryText = c.param("job_id");
        if (c.param("say_language") != null) a.sayLanguage = c.param("say_language");
        if (c.param("want_go_id") != null) a.wantGoId = c.param("want_go_id");
        if (c.param("interest_film") != null) a.filmId = c.param("interest_film");
        if (c.param("interest_music") != null) a.musicId = c.param("interest_music");
        if (c.param("interest_play") != null) a.playId = c.param("interest_play");
        if (c.param("age") != null) a.age = c.param("age");
        if (c.has("birthday")) {
            LocalDate d = parseDate(c.param("birthday"));
            LocalDate today = LocalDate.ofEpochDay(c.state().now() / 86400);
            if (d == null || d.isAfter(today)) {
                throw new ApiException(State.CODE_REFUSED, "Wrong birthday", "Please choose a valid birthday");
            }
            a.birthday = d.toString();
            a.age = String.valueOf(Period.between(d, today).getYears());
            a.constellation = constellation(d.getMonthValue(), d.getDayOfMonth());
        }
        return Json.obj("age", a.age, "constellation", a.constellation);
    }

    /** The avatar uploaded last (m=avatar) becomes the account's avatar (the upload already made it so). */
    static Object saveAvatar(Call c) throws ApiException {
        Account a = c.user();
        if (a.pendingAvatar == null) {
            throw new ApiException(State.CODE_REFUSED, "No avatar uploaded", "Please upload a picture first");
        }
        keepAvatar(c.state(), a);
        a.pendingAvatar = null;
        return Json.obj("avatar_time", a.avatarTime);
    }

    /** The avatar uploaded last becomes the account's avatar, saved now. */
    static void keepAvatar(State s, Account a) {
        a.avatar = a.pendingAvatar;
        a.avatarTime = s.now();
    }

    static Object setLocation(Call c) throws ApiException {
        double lng = c.doubleParam("longitude", Double.NaN), lat = c.doubleParam("latitude", Double.NaN);
        if (Double.isNaN(lng) || Double.isNaN(lat) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw new ApiException(State.CODE_REFUSED, "Wrong location");
        }
        c.user().longitude = lng;
        c.user().latitude = lat;
        return Json.obj();
    }

    static Object setBackground(Call c, boolean background) {
        c.user().inBackground = background;
        return Json.obj();
    }

    /** "yyyy-M-d" (also with "/"), or null. */
    static LocalDate parseDate(String s) {
        String[] p = s.trim().split("[-/.]");
        if (p.length != 3) return null;
        try {
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final int[] SIGN_START_DAY = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    private static final String[] SIGNS = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
            "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn"};

    /** Western zodiac sign of a birthday. */
    static String constellation(int month, int day) {
        return day < SIGN_START_DAY[month - 1] ? SIGNS[month - 1] : SIGNS[month];
    }

}

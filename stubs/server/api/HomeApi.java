// Stand-in for the app's own servers (stubs/server): the home screen's and Me tab's methods — splash ads (ad.getAd,
// ad.view; ad.click, sent when a moments ad is tapped, answers success), the notice document (customer.getSettings), friend sync by cursor (customer.getAllFriend), content reports
// (help.report), the survey answer (help.submitDemand), profile dictionaries (dictionary.getDictionary) and account
// deletion (customer.deleteAccount).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.StandIn;
import server.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HomeApi {
    private HomeApi() {
    }

    public static void register(Registry r) {
        r.token("ad.getAd", HomeApi::getAd);
        r.token("ad.view", HomeApi::viewAd);
        r.token("ad.click", c -> Json.obj());
        r.token("customer.getSettings", HomeApi::getSettings);
        r.token("customer.getAllFriend", HomeApi::getAllFriend);
        r.token("help.report", HomeApi::report);
        r.token("help.submitDemand", HomeApi::submitDemand);
        r.open("dictionary.getDictionary", HomeApi::getDictionary);
        r.token("customer.deleteAccount", HomeApi::deleteAccount);
    }

    // ---- ads ----

    /** The ads an operator has published, by type, and how often each was viewed. */
    public static final class Ads {
        final Map<Integer, List<Map<String, Object>>> byType = new HashMap<>();
        final Map<String, Integer> views = new HashMap<>();
    }

    /** A test's own call: publishes an ad of type typeId (6 = splash). */
    public static void publishAd(StandIn s, int typeId, String adId, String linkUrl, String imageUrl, int seconds) {
        Ads ads = s.state().area(Ads.class, Ads::new);
        synchronized (ads) {
            ads.byType.computeIfAbsent(typeId, k -> new ArrayList<>())
                    .add(Json.obj("ad_id", adId, "url", linkUrl, "img", imageUrl, "display_second", seconds, "timeout", 0));
        }
    }

    /** How many times ad.view was called for adId. */
    public static int views(StandIn s, String adId) {
        Ads ads = s.state().area(Ads.class, Ads::new);
        synchronized (ads) {
            Integer n = ads.views.get(adId);
            return n == null ? 0 : n;
        }
    }

    static Object getAd(Call c) {
        Ads ads = c.state().area(Ads.class, Ads::new);
        synchronized (ads) {
            List<Map<String, Object>> list = ads.byType.get(c.intParam("type_id", 0));
            return list == null ? new ArrayList<>() : new ArrayList<Object>(list);
        }
    }

    static Object viewAd(Call c) throws ApiException {
        String adId = c.require("ad_id");
        Ads ads = c.state().area(Ads.class, Ads::new);
        synchronized (ads) {
            ads.views.merge(adId, 1, Integer::sum);
        }
        return Json.obj();
    }

    // ---- notices ----

    /** Per account and notice kind: the newest notice id and who caused it. */
    public static final class Notices {
        final Map<Long, Map<String, long[]>> latest = new HashMap<>();
    }

    /** A test's (or another area's) call: a new notice of kind for custId, with id noticeId, caused by fromCustId. */
    public static void notice(StandIn s, long custId, int kind, long noticeId, long fromCustId) {
        Notices n = s.state().area(Notices.class, Notices::new);
        synchronized (n) {
            n.latest.computeIfAbsent(custId, k -> new HashMap<>()).put(String.valueOf(kind), new long[]{noticeId, fromCustId});
        }
    }

    /**
     * The app sends the document it holds ({"kind":{"last_id":..,"cust_id":..,"is_new":..}}); the answer has one entry
     * per kind: is_new is 1 while the newest notice is past the last_id the app has seen.
     */
    @SuppressWarnings("unchecked")
    static Object getSettings(Call c) {
        Map<String, Object> sent = new LinkedHashMap<>();
        String doc = c.param("new_notice", "");
        if (!doc.trim().isEmpty()) {
            try {
                Object parsed = Json.parse(doc);
                if (parsed instanceof Map) sent = (Map<String, Object>) parsed;
            } catch (RuntimeException ignored) {
            }
        }
        Notices n = c.state().area(Notices.class, Notices::new);
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (n) {
            Map<String, long[]> mine = n.latest.getOrDefault(c.user().custId, new HashMap<>());
            for (Map.Entry<String, long[]> e : mine.entrySet()) {
                long seen = 0;
                Object entry = sent.get(e.getKey());
                if (entry instanceof Map) {
                    Object last = ((Map<String, Object>) entry).get("last_id");
                    if (last instanceof Number) seen = ((Number) last).longValue();
                }
                long newest = e.getValue()[0];
                out.put(e.getKey(), Json.obj("last_id", Math.max(seen, 0), "cust_id", e.getValue()[1],
                        "is_new", newest > seen ? 1 : 0, "newest_id", newest));
            }
            for (Map.Entry<String, Object> e : sent.entrySet()) {
                if (!out.containsKey(e.getKey()) && e.getValue() instanceof Map) {
                    Map<String, Object> v = (Map<String, Object>) e.getValue();
                    out.put(e.getKey(), Json.obj("last_id", v.getOrDefault("last_id", 0), "cust_id", v.getOrDefault("cust_id", 0), "is_new", 0));
                }
            }
        }
        return out;
    }

    // ---- friends ----

    /** Friendships in the order they were made; a row's id is the sync cursor. */
    public static final class Friends {
        long nextId = 1;
        final List<long[]> rows = new ArrayList<>(); // id, custA, custB
    }

    /** A test's (or the friends area's) call: a and b become friends; returns the new row id. */
    public static long befriend(StandIn s, long a, long b) {
        Friends f = s.state().area(Friends.class, Friends::new);
        synchronized (f) {
            long id = f.nextId++;
            f.rows.add(new long[]{id, a, b});
            server.im.ImServer.rules(s.state()).befriend(a, b);
            return id;
        }
    }

    /** Ends a and b's friendship: its row goes (no sync lists it again) and the IM server stops passing their lines. */
    public static void unfriend(StandIn s, long a, long b) {
        Friends f = s.state().area(Friends.class, Friends::new);
        synchronized (f) {
            f.rows.removeIf(row -> (row[1] == a && row[2] == b) || (row[1] == b && row[2] == a));
            server.im.ImServer.rules(s.state()).unfriend(a, b);
        }
    }

    /** Friends made after the cursor id (0 = all), oldest first. */
    static Object getAllFriend(Call c) {
        long cursor = c.longParam("id", 0);
        long me = c.user().custId;
        Friends f = c.state().area(Friends.class, Friends::new);
        List<Object> list = new ArrayList<>();
        synchronized (f) {
            for (long[] row : f.rows) {
                if (row[0] <= cursor || (row[1] != me && row[2] != me)) continue;
                Account other = c.state().account(row[1] == me ? row[2] : row[1]);
                if (other == null) continue;
                list.add(Json.obj("id", row[0], "cust_id", other.custId, "cust_name", other.custName,
                        "country", other.country, "country_id", other.countryId, "from_lang", other.sayLanguage,
                        "to_lang", other.sayLanguage, "type_id", 0, "create_time", c.state().now(), "auth", ""));
            }
        }
        return list;
    }

    // ---- reports and survey ----

    /** Everything reported, one line each: "<reporter> <module_id> <info_id> <reason> | <content>". */
    public static final class Reports {
        final List<String> lines = new ArrayList<>();
        final List<String> demands = new ArrayList<>();
    }

    public static List<String> reports(StandIn s) {
        Reports r = s.state().area(Reports.class, Reports::new);
        synchronized (r) {
            return new ArrayList<>(r.lines);
        }
    }

    public static List<String> demandAnswers(StandIn s) {
        Reports r = s.state().area(Reports.class, Reports::new);
        synchronized (r) {
            return new ArrayList<>(r.demands);
        }
    }

    static Object report(Call c) throws ApiException {
        String reason = c.param("reason", "").trim();
        String content = c.param("content", "").trim();
        if (reason.isEmpty() && content.isEmpty()) {
            throw new ApiException(State.CODE_REFUSED, "No reason", "Please choose a reason");
        }
        String infoId = c.param("info_id", "");
        if (infoId.isEmpty()) throw new ApiException(State.CODE_REFUSED, "info_id missing", "Nothing to report");
        Reports r = c.state().area(Reports.class, Reports::new);
        synchronized (r) {
            r.lines.add(c.user().custId + " " + c.param("module_id", "") + " " + infoId + " " + reason + " | " + content);
        }
        return Json.obj();
    }

    static Object submitDemand(Call c) throws ApiException {
        String demandId = c.require("demand_id");
        Reports r = c.state().area(Reports.class, Reports::new);
        synchronized (r) {
            r.demands.add(c.user().custId + " " + demandId + " " + c.param("ids", ""));
        }
        return Json.obj();
    }

    // ---- dictionaries ----

    private static final String[][] COUNTRIES = {{"1", "China", "1"}, {"2", "United States", "2"}, {"3", "Spain", "3"},
            {"4", "United Kingdom", "4"}, {"5", "Japan", "5"}};
    // Language ids are the app's locale codes (LocaleResources), as profiles keep them in say_language.
    private static final String[][] LANGUAGES = {{"zh-CN", "Chinese"}, {"en-US", "English"}, {"es-ES", "Spanish"},
            {"fr-FR", "French"}, {"ja-JP", "Japanese"}};
    private static final String[][] DEGREES = {{"1", "High school"}, {"2", "Bachelor"}, {"3", "Master"}, {"4", "Doctor"}};
    private static final String[][] INDUSTRIES = {{"1", "IT"}, {"2", "Finance"}, {"3", "Education"}, {"4", "Trade"}};
    private static final String[][] JOB_GROUPS = {{"10", "Engineering"}, {"20", "Business"}};
    private static final String[][][] JOBS = {{{"11", "Developer"}, {"12", "Tester"}}, {{"21", "Sales"}, {"22", "Accountant"}}};
    private static final String[][] FILMS = {{"1", "Comedy"}, {"2", "Drama"}, {"3", "Science fiction"}};
    private static final String[][] MUSIC = {{"1", "Pop"}, {"2", "Classical"}, {"3", "Jazz"}};
    private static final String[][] PLAY = {{"1", "Football"}, {"2", "Chess"}, {"3", "Hiking"}};

    /** Small fixed lists; "job" has two levels (groups, then jobs under parent_id); every other list has one. */
    static Object getDictionary(Call c) throws ApiException {
        String type = c.require("dictionary_type");
        int level = c.intParam("level", 1);
        String[][] rows;
        int isEnd = 1;
        switch (type) {
            case "country":
                List<Object> list = new ArrayList<>();
                for (String[] r : COUNTRIES) list.add(Json.obj("id", r[0], "name", r[1], "country_id", r[2]));
                return Json.obj("is_end", 1, "list", list);
            case "language":
                rows = LANGUAGES;
                break;
            case "degree":
                rows = DEGREES;
                break;
            case "industry":
                rows = INDUSTRIES;
                break;
            case "job":
                if (level <= 1) {
                    rows = JOB_GROUPS;
                    isEnd = 0;
                } else {
                    int parent = c.intParam("parent_id", 0);
                    rows = parent == 10 ? JOBS[0] : parent == 20 ? JOBS[1] : new String[0][];
                }
                break;
            case "film":
                rows = FILMS;
                break;
            case "music":
                rows = MUSIC;
                break;
            case "play":
                rows = PLAY;
                break;
            default:
                throw new ApiException(State.CODE_REFUSED, "Unknown dictionary", "Unknown dictionary " + type);
        }
        List<Object> list = new ArrayList<>();
        for (String[] r : rows) list.add(Json.obj("id", r[0], "name", r[1], "country_id", ""));
        return Json.obj("is_end", isEnd, "list", list);
    }

    // ---- account ----

    /** The account is closed: its session ends and it can no longer sign in. */
    static Object deleteAccount(Call c) {
        Account a = c.user();
        c.state().disable(a.custId, "Account deleted", "This account has been deleted");
        c.state().logout(a);
        return Json.obj();
    }
}

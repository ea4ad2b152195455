// Stand-in for the app's own servers (stubs/server): their app-info and crash methods — help.getAppInfo (server time, the
// server block naming this stand-in for every host, a newer release when one has been published, the survey when one
// has been set) and crash.uploadCrash.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.StandIn;
import server.State;

import java.util.Map;

public final class HelpApi {
    private HelpApi() {
    }

    public static void register(Registry r) {
        r.open("help.getAppInfo", HelpApi::getAppInfo);
        r.open("crash.uploadCrash", HelpApi::uploadCrash);
    }

    /** Releases and the operator's alert text, one per server. */
    public static final class Releases {
        public String version;
        public String url = "";
        public int force;
        public String content = "";
        public String md5 = "";
        public int remindTime = 3 * 24 * 60 * 60;
        public String alert = "";
        /** The survey help.getAppInfo carries (its "demand" block), or null. */
        public Map<String, Object> demand;
    }

    /** A test's own call: a survey with these entries (ids 1..n), at least minCount of them to pick. */
    public static void setDemand(StandIn s, int demandId, String title, int minCount, String... entries) {
        Releases r = s.state().area(Releases.class, Releases::new);
        java.util.List<Object> data = new java.util.ArrayList<>();
        for (int i = 0; i < entries.length; i++) data.add(Json.obj("id", i + 1, "title", entries[i]));
        synchronized (r) {
            r.demand = Json.obj("title", title, "demand_id", demandId, "is_show_close", 1, "min_count", minCount,
                    "max_count", entries.length, "data", data);
        }
    }

    /** A test's own call: publishes a newer app version (url of the package; force = must update). */
    public static void publish(StandIn s, String version, String url, boolean force, String content, String md5) {
        Releases r = s.state().area(Releases.class, Releases::new);
        synchronized (r) {
            r.version = version;
            r.url = url == null ? "" : url;
            r.force = force ? 1 : 0;
            r.content = content == null ? "" : content;
            r.md5 = md5 == null ? "" : md5;
        }
    }

    static Object getAppInfo(Call c) {
        Releases r = c.state().area(Releases.class, Releases::new);
        Map<String, Object> data = Json.obj("time", c.state().now());
        synchronized (r) {
            data.put("alert", r.alert);
            if (r.demand != null && !answered(c, r.demand.get("demand_id"))) data.put("demand", r.demand);
            if (r.version != null && compareVersions(r.version, c.param("version", "")) > 0) {
                data.put("version", Json.obj("url", r.url, "version", r.version, "is_force_update", r.force,
                        "remind_time", r.remindTime, "update_content", r.content, "md5", r.md5));
            }
        }
        data.put("server", c.server().serverBlock());
        return data;
    }

    /** Whether the signed-in caller has answered that survey (help.submitDemand). */
    static boolean answered(Call c, Object demandId) {
        for (String a : HomeApi.demandAnswers(c.server())) {
            if (c.user() != null && a.startsWith(c.user().custId + " " + demandId + " ")) return true;
        }
        return false;
    }

    /** Keeps the report (with the sender, when signed in) in State.crashes(). */
    static Object uploadCrash(Call c) throws ApiException {
        String content = c.require("content");
        Account a = c.user();
        c.state().crash((a == null ? "0" : String.valueOf(a.custId)) + " " + c.param("file_path", "") + "\n" + content);
        return Json.obj();
    }

    /** Dotted numbers compared part by part ("1.10" > "1.9"); non-digits ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long num(String s) {
        String d = State.digits(s);
        if (d.isEmpty()) return 0;
        try {
            return Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

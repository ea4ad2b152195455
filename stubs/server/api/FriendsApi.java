// Stand-in for the app's own servers (stubs/server): the friends and people methods — friend requests
// (customer.applyFriend with its VIP / verified guard, customer.addFriend), friend status and the profile card's
// friend / block fields (customer.getFriendStatus, customer.getCustDetailInfo), blocking (customer.blockCust,
// customer.unBlockCust), finding people (customer.searchCust: by id, nearby from the positions accounts report with
// customer.setLocation, by sex, language, country, age, city, industry and interests), following people (customer.follow,
// customer.cancelFollow; PersonalApi lists them), the QR card
// (customer.getCustQRCodeData) and phone contacts (contacts.upload, contacts.invite), people one may know
// (customer.getInterestCust), likes (customer.likeCust). Requests and acceptances reach the other side as IM system messages
// (type 10 request, type 8 accepted).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.StandIn;
import server.State;
import server.im.ImServer;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FriendsApi {
    /** People per searchCust page. */
    public static final int PAGE_SIZE = 20;
    /** Nearby search radius (km). */
    public static final double NEARBY_KM = 100;

    private FriendsApi() {
    }

    /** Per-server store of the friends area. */
    public static final class People {
        /** Open requests: "from:to" -> auth the accepting side must send back. */
        final Map<String, String> requests = new LinkedHashMap<>();
        /** Blocks: "blocker:blocked". */
        final Set<String> blocks = new HashSet<>();
        /** Each account's QR auth (so a scanned card can be told from a guessed id). */
        final Map<Long, String> qrAuth = new HashMap<>();
        /** Phones invited, one line each: "<inviter> <phone>". */
        final List<String> invites = new ArrayList<>();
        /** Follows: "follower:followed", in the order made. */
        final Set<String> follows = new java.util.LinkedHashSet<>();
        /** IM system messages sent: "<from> <to> <content>". */
        final List<String> pushed = new ArrayList<>();
        /** Likes given: "<from>:<to>" (one each). */
        final Set<String> likes = new HashSet<>();
    }

    static People people(State s) {
        return s.area(People.class, People::new);
    }

    public static void register(Registry r) {
        r.token("customer.applyFriend", FriendsApi::applyFriend);
        r.token("customer.addFriend", FriendsApi::addFriend);
        r.token("customer.getFriendStatus", FriendsApi::getFriendStatus);
        r.token("customer.getCustDetailInfo", FriendsApi::getCustDetailInfo);
        r.token("customer.blockCust", FriendsApi::blockCust);
        r.token("customer.unBlockCust", FriendsApi::unBlockCust);
        r.token("customer.searchCust", FriendsApi::searchCust);
        r.token("customer.follow", c -> follow(c, true));
        r.token("customer.cancelFollow", c -> follow(c, false));
        r.token("customer.getCustQRCodeData", FriendsApi::getQrCode);
        r.token("contacts.upload", FriendsApi::uploadContacts);
        r.token("contacts.invite", FriendsApi::invite);
        r.token("customer.getInterestCust", FriendsApi::interestCust);
        r.token("customer.likeCust", FriendsApi::likeCust);
    }

    // ---- test / operator hooks ----

    /** VIP until the given time (s): the "vip_expire_time" user field the app also reads. */
    public static void setVip(StandIn s, long custId, long until) {
        s.state().account(custId).extra.put("vip_expire_time", until);
    }

    /** The account takes friend requests only from VIP members. */
    public static void setVipOnlyRequests(StandIn s, long custId, boolean on) {
        s.state().account(custId).extra.put("vip_friend_only", on ? 1 : 0);
    }

    /** The account is a verified person (is_auth 1); only verified people may add it. */
    public static void setVerified(StandIn s, long custId, boolean on) {
        s.state().account(custId).extra.put("is_auth", on ? 1 : 0);
    }

    public static boolean areFriends(StandIn s, long a, long b) {
        return friends(s.state(), a, b);
    }

    public static boolean isBlocked(StandIn s, long blocker, long blocked) {
        People p = people(s.state());
        synchronized (p) {
            return p.blocks.contains(blocker + ":" + blocked);
        }
    }

    public static List<String> invites(StandIn s) {
        People p = people(s.state());
        synchronized (p) {
            return new ArrayList<>(p.invites);
        }
    }

    public static List<String> pushed(StandIn s) {
        People p = people(s.state());
        synchronized (p) {
            return new ArrayList<>(p.pushed);
        }
    }

    // ---- rules ----

    static boolean friends(State s, long a, long b) {
        HomeApi.Friends f = s.area(HomeApi.Friends.class, HomeApi.Friends::new);
        synchronized (f) {
            for (long[] row : f.rows) {
                if ((row[1] == a && row[2] == b) || (row[1] == b && row[2] == a)) return true;
            }
        }
        return false;
    }

    static int intField(Account a, String key) {
        Object v = a.extra.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static boolean isVip(State s, Account a) {
        Object v = a.extra.get("vip_expire_time");
        return v instanceof Number && ((Number) v).longValue() > s.now();
    }

    static Account target(Call c, String param) throws ApiException {
        long id = c.longParam(param, 0);
        Account a = id > 0 ? c.state().account(id) : null;
        if (a == null) throw new ApiException(State.CODE_REFUSED, "User not found", "This user does not exist");
        return a;
    }

    static String randomAuth() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(Integer.toHexString(r.nextInt(16)));
        return sb.toString();
    }

    /**
     * Applying: refused with is_auth 0 when the other is a verified person and the caller is not; with is_vip 0
     * when the other takes requests only from VIP members and the caller is none (no request is made then).
     * Otherwise the request is kept and reaches the other side as an IM type 10 message carrying its auth.
     */
    static Object applyFriend(Call c) throws ApiException {
        Account me = c.user();
        Account other = target(c, "to_cust_id");
        if (other.custId == me.custId) throw new ApiException(State.CODE_REFUSED, "That is you");
        People p = people(c.state());
        synchronized (p) {
            if (p.blocks.contains(other.custId + ":" + me.custId)) {
                throw new ApiException(State.CODE_REFUSED, "Refused", "This user does not accept your requests");
            }
        }
        if (friends(c.state(), me.custId, other.custId)) {
            return Json.obj("second", 0, "is_auth", 1, "is_vip", 1, "display_status", 1);
        }
        if (intField(other, "is_auth") == 1 && intField(me, "is_auth") != 1) {
            return Json.obj("second", 0, "is_auth", 0, "is_vip", isVip(c.state(), me) ? 1 : 0, "display_status", 1);
        }
        if (intField(other, "vip_friend_only") == 1 && !isVip(c.state(), me)) {
            return Json.obj("second", 0, "is_auth", 1, "is_vip", 0, "display_status", 1);
        }
        String auth = randomAuth();
        synchronized (p) {
            p.requests.put(me.custId + ":" + other.custId, auth);
        }
        push(c.server(), me.custId, other.custId, Json.write(Json.obj("type", 10, "content", auth,
                "country", me.country, "country_id", me.countryId, "type_id", 0, "from_lang", me.sayLanguage,
                "to_lang", other.sayLanguage, "from_cust_name", me.custName)));
        return Json.obj("second", 0, "is_auth", 1, "is_vip", 1, "display_status", 1);
    }

    /** Accepting the request to_cust_id sent me (auth = the one its IM message carried): both become friends. */
    static Object addFriend(Call c) throws ApiException {
        Account me = c.user();
        Account other = target(c, "to_cust_id");
        String auth = c.param("auth", "");
        People p = people(c.state());
        synchronized (p) {
            String want = p.requests.get(other.custId + ":" + me.custId);
            if (want == null || !want.equals(auth)) {
                throw new ApiException(State.CODE_REFUSED, "No such request", "This friend request has expired");
            }
            p.requests.remove(other.custId + ":" + me.custId);
            p.requests.remove(me.custId + ":" + other.custId);
        }
        if (!friends(c.state(), me.custId, other.custId)) {
            HomeApi.befriend(c.server(), me.custId, other.custId);
        }
        push(c.server(), me.custId, other.custId, Json.write(Json.obj("type", 8, "auth", "",
                "country", me.country, "country_id", me.countryId, "type_id", c.intParam("type_id", 0),
                "from_cust_name", me.custName)));
        return Json.obj();
    }

    /** friend_status: 1 friends, 2 my request is waiting, 0 none. */
    static int friendStatus(State s, long me, long other) {
        if (friends(s, me, other)) return 1;
        People p = people(s);
        synchronized (p) {
            return p.requests.containsKey(me + ":" + other) ? 2 : 0;
        }
    }

    static Object getFriendStatus(Call c) throws ApiException {
        Account other = target(c, "show_cust_id");
        return Json.obj("friend_status", friendStatus(c.state(), c.user().custId, other.custId));
    }

    /** The card with friend_status and is_black (2 = I blocked them; 1 with cust_id 0 = they blocked me). */
    static Object getCustDetailInfo(Call c) throws ApiException {
        String id = c.require("show_cust_id");
        Account a = c.state().findByDisplayId(id);
        if (a == null) {
            try {
                a = c.state().account(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
        }
        if (a == null) throw new ApiException(State.CODE_REFUSED, "User not found", "This user does not exist");
        Account me = c.user();
        if (a == me) return a.toJson();
        Map<String, Object> card = a.toPublicJson();
        card.put("friend_status", friendStatus(c.state(), me.custId, a.custId));
        People p = people(c.state());
        synchronized (p) {
            if (p.blocks.contains(a.custId + ":" + me.custId)) {
                return Json.obj("cust_id", 0, "is_black", 1, "cust_name", "");
            }
            card.put("is_black", p.blocks.contains(me.custId + ":" + a.custId) ? 2 : 0);
        }
        return card;
    }

    /** Blocking: the IM server then refuses messages between the two (403) until unblocked. */
    static Object blockCust(Call c) throws ApiException {
        Account me = c.user();
        Account other = target(c, "to_cust_id");
        People p = people(c.state());
        synchronized (p) {
            p.blocks.add(me.custId + ":" + other.custId);
            p.requests.remove(other.custId + ":" + me.custId);
        }
        ImServer.rules(c.state()).unfriend(me.custId, other.custId);
        return Json.obj();
    }

    static Object unBlockCust(Call c) throws ApiException {
        Account me = c.user();
        Account other = target(c, "to_cust_id");
        People p = people(c.state());
        boolean stillBlocked;
        synchronized (p) {
            p.blocks.remove(me.custId + ":" + other.custId);
            stillBlocked = p.blocks.contains(other.custId + ":" + me.custId);
        }
        if (!stillBlocked && friends(c.state(), me.custId, other.custId)) {
            ImServer.rules(c.state()).befriend(me.custId, other.custId);
        }
        return Json.obj();
    }

    // ---- finding people ----

    /** Follows (or stops following) to_cust_id; following needs an account that exists and is not blocked either way. */
    static Object follow(Call c, boolean on) throws ApiException {
        Account me = c.user();
        Account a = c.state().account(c.longParam("to_cust_id", 0));
        if (a == null || a.custId == me.custId) {
            throw new ApiException(State.CODE_REFUSED, "User does not exist", "This user does not exist");
        }
        People p = people(c.state());
        synchronized (p) {
            if (on && blockedEither(p, me.custId, a.custId)) {
                throw new ApiException(State.CODE_REFUSED, "Blocked", "You cannot follow this user");
            }
            if (on) {
                p.follows.add(me.custId + ":" + a.custId);
            } else {
                p.follows.remove(me.custId + ":" + a.custId);
            }
        }
        return Json.obj("is_follow", on ? 1 : 0);
    }

    /** A test's own call: follower follows followed (as customer.follow would). */
    public static void follow(StandIn s, long follower, long followed) {
        People p = people(s.state());
        synchronized (p) {
            p.follows.add(follower + ":" + followed);
        }
    }

    /** A test's view: whether follower follows followed. */
    public static boolean follows(StandIn s, long follower, long followed) {
        People p = people(s.state());
        synchronized (p) {
            return p.follows.contains(follower + ":" + followed);
        }
    }

    static Map<String, Object> searchRow(Account a, double km) {
        return Json.obj("cust_id", "" + a.custId, "display_id", a.displayId, "cust_name", a.custName,
                "sex_id", a.sexId, "age", a.age, "country_id", a.countryId, "country", a.country, "city", "",
                "local_time", "", "say_language", a.sayLanguage, "study_language", "", "status", "0",
                "hi_status", 0, "is_like", 0, "like_count", 0, "distance", km < 0 ? "" : String.format("%.1f", km));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * id given: that user (display id or cust id; not oneself). Otherwise people near longitude/latitude (which
     * become the caller's reported position; the last reported one when none is sent) within NEARBY_KM, nearest first, filtered by sex_id (1/2; "",
     * 0 or 3 = any), say_language (comma-separated ids; any one matching), country_id, age ("min-max" or one age, from the
     * birthday), city ("1" = the caller's own), industry and interest (film, music or play ids; any one matching), PAGE_SIZE a
     * page. Blocked people either way are left out; marry is kept by no account, so it filters nothing.
     */
    static Object searchCust(Call c) {
        Account me = c.user();
        List<Object> list = new ArrayList<>();
        People p = people(c.state());
        String id = c.param("id", "").trim();
        if (!id.isEmpty()) {
            // the id searched: display id, phone number (any spelling) or cust id
            Account a = c.state().findByLoginName(id);
            if (a != null && a.custId != me.custId && !blockedEither(p, me.custId, a.custId)) {
                Map<String, Object> row = searchRow(a, -1);
                synchronized (p) {
                    row.put("is_follow", p.follows.contains(me.custId + ":" + a.custId) ? 1 : 0);
                }
                list.add(row);
            }
            return list;
        }
        double lng = c.doubleParam("longitude", 0), lat = c.doubleParam("latitude", 0);
        if (lng == 0 && lat == 0) {
            lng = me.longitude;
            lat = me.latitude;
        } else if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
            // the position a search is made from is the caller's reported position, as customer.setLocation's
            me.longitude = lng;
            me.latitude = lat;
        }
        if (lng == 0 && lat == 0) return list;
        String sex = c.param("sex_id", "").trim();
        Set<String> langs = new HashSet<>();
        for (String l : c.param("say_language", "").split(",")) if (!l.trim().isEmpty()) langs.add(l.trim());
        List<Object[]> hits = new ArrayList<>();
        for (Account a : c.state().accounts()) {
            if (a.custId == me.custId || (a.longitude == 0 && a.latitude == 0)) continue;
            if (blockedEither(p, me.custId, a.custId)) continue;
            if (!sex.isEmpty() && !sex.equals("0") && !sex.equals("3") && !sex.equals("" + a.sexId)) continue;
            if (!matches(c, "country_id", "" + a.countryId) || !matches(c, "industry", a.industryId + "," + a.industryText)) continue;
            if (!matches(c, "interest", a.filmId + "," + a.musicId + "," + a.playId) || !ageIn(c.param("age", ""), age(c, a))) continue;
            String city = "1".equals(c.param("city", "")) ? PersonalApi.extra(me, "city") : c.param("city", "");
            if (!city.isEmpty() && !city.equalsIgnoreCase(PersonalApi.extra(a, "city"))) continue;
            if (!langs.isEmpty()) {
                boolean any = false;
                for (String l : a.sayLanguage.split(",")) if (langs.contains(l.trim())) any = true;
                if (!any) continue;
            }
            double km = distanceKm(lat, lng, a.latitude, a.longitude);
            if (km <= NEARBY_KM) hits.add(new Object[]{km, a});
        }
        hits.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        int page = Math.max(1, c.intParam("page", 1));
        for (int i = (page - 1) * PAGE_SIZE; i < hits.size() && i < page * PAGE_SIZE; i++) {
            list.add(searchRow((Account) hits.get(i)[1], (Double) hits.get(i)[0]));
        }
        return list;
    }

    /** A filter of the request ("" or "0": any; comma-separated values: any one) against an account's values. */
    static boolean matches(Call c, String name, String values) {
        String want = c.param(name, "").trim();
        if (want.isEmpty() || want.equals("0")) return true;
        Set<String> have = new HashSet<>();
        for (String v : values.split(",")) have.add(v.trim().toLowerCase());
        for (String w : want.split(",")) if (have.contains(w.trim().toLowerCase())) return true;
        return false;
    }

    /** An account's age today: from the birthday when one is kept, else its age field; -1 when unknown. */
    static int age(Call c, Account a) {
        LocalDate born = a.birthday.isEmpty() ? null : CustomerApi.parseDate(a.birthday);
        if (born != null) return Period.between(born, LocalDate.ofEpochDay(c.state().now() / 86400)).getYears();
        try {
            return Integer.parseInt(a.age.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** want "min-max" (either end may be left open) or one age; "" or "0" = any. */
    static boolean ageIn(String want, int age) {
        String[] r = want.trim().split("-", -1);
        if (want.trim().isEmpty() || want.trim().equals("0")) return true;
        try {
            int lo = r[0].trim().isEmpty() ? 0 : Integer.parseInt(r[0].trim());
            int hi = r.length == 1 ? lo : r[1].trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(r[1].trim());
            return age >= lo && age <= hi;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    static boolean blockedEither(People p, long a, long b) {
        synchronized (p) {
            return p.blocks.contains(a + ":" + b) || p.blocks.contains(b + ":" + a);
        }
    }

    // ---- QR card ----

    /** The text of my QR code: a link to my card, {web}qrcode.php?sweetalk_id=<cust_id>&auth=<my QR auth>. */
    static Object getQrCode(Call c) {
        People p = people(c.state());
        String auth;
        synchronized (p) {
            auth = p.qrAuth.computeIfAbsent(c.user().custId, k -> randomAuth());
        }
        return Json.obj("data", c.server().base() + "qrcode.php?sweetalk_id=" + c.user().custId + "&auth=" + auth,
                "color", "#FF000000");
    }

    // ---- phone contacts ----

    /**
     * content: JSON array of {id, name, mobile_phone}; answers [{id, cust_id, status_id}] with status 0 not
     * registered, 1 registered, 2 already my friend (one's own number counts as not registered).
     */
    static Object uploadContacts(Call c) throws ApiException {
        Object parsed = Json.parse(c.param("content", "[]"));
        if (!(parsed instanceof List)) throw new ApiException(State.CODE_REFUSED, "Wrong content");
        Account me = c.user();
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            Object idv = m.get("id");
            long id = idv instanceof Number ? ((Number) idv).longValue() : 0;
            String phone = m.get("mobile_phone") == null ? "" : m.get("mobile_phone").toString();
            Account a = c.state().findByPhone(me.countryCode, phone);
            if (a == null) a = c.state().findByPhone(phone);
            if (a == null || a.custId == me.custId) {
                out.add(Json.obj("id", id, "cust_id", 0, "status_id", 0));
            } else {
                out.add(Json.obj("id", id, "cust_id", a.custId, "status_id", friends(c.state(), me.custId, a.custId) ? 2 : 1));
            }
        }
        return out;
    }

    /** Records the invitation; dialog carries the invitation text the app puts into the SMS. */
    static Object invite(Call c) throws ApiException {
        String phones = c.require("mobile_phone");
        People p = people(c.state());
        synchronized (p) {
            for (String ph : phones.split(",")) {
                if (!ph.trim().isEmpty()) p.invites.add(c.user().custId + " " + ph.trim());
            }
        }
        String text = "Join me on SweeTalk: " + c.server().base() + "download.php?inviter=" + c.user().displayId;
        // a 2000 envelope whose msg.dialog is the text (the handler's data would leave the dialog empty)
        throw new ApiException(State.CODE_OK, text, text);
    }

    // ---- IM delivery ----

    /** Sends content from -> to as an IM system message (one-to-one, no friend check). */
    static void push(StandIn s, long from, long to, String content) {
        People p = people(s.state());
        synchronized (p) {
            p.pushed.add(from + " " + to + " " + content);
        }
        ImServer im = s.plugin(ImServer.class);
        if (im != null) im.deliver(from, to, content);
    }

    // ---- people one may know ----

    /**
     * People the caller may be interested in: friends of the caller's friends, most friends in common first;
     * with relation_type other than "friend" also people who speak one of the caller's languages. Not the caller,
     * not friends already, not blocked either way; PAGE_SIZE a page.
     */
    static Object interestCust(Call c) {
        Account me = c.user();
        State s = c.state();
        People p = people(s);
        Set<Long> mine = new HashSet<>();
        HomeApi.Friends f = s.area(HomeApi.Friends.class, HomeApi.Friends::new);
        List<long[]> pairs = new ArrayList<>();
        synchronized (f) {
            for (long[] row : f.rows) {
                pairs.add(new long[]{row[1], row[2]});
                if (row[1] == me.custId) mine.add(row[2]);
                if (row[2] == me.custId) mine.add(row[1]);
            }
        }
        Map<Long, Integer> common = new LinkedHashMap<>();
        for (long[] pair : pairs) {
            if (mine.contains(pair[0])) common.merge(pair[1], 1, Integer::sum);
            if (mine.contains(pair[1])) common.merge(pair[0], 1, Integer::sum);
        }
        if (!"friend".equals(c.param("relation_type", ""))) {
            Set<String> langs = new HashSet<>();
            for (String l : me.sayLanguage.split(",")) if (!l.trim().isEmpty()) langs.add(l.trim());
            for (Account a : s.accounts()) {
                for (String l : a.sayLanguage.split(",")) {
                    if (langs.contains(l.trim())) {
                        common.putIfAbsent(a.custId, 0);
                        break;
                    }
                }
            }
        }
        List<Map.Entry<Long, Integer>> hits = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : common.entrySet()) {
            long id = e.getKey();
            if (id == me.custId || mine.contains(id) || blockedEither(p, me.custId, id) || s.account(id) == null) continue;
            hits.add(e);
        }
        hits.sort((x, y) -> y.getValue() - x.getValue());
        int page = Math.max(1, c.intParam("page", 1));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < hits.size() && i < page * PAGE_SIZE; i++) {
            list.add(searchRow(s.account(hits.get(i).getKey()), -1));
        }
        return list;
    }

    /** The caller likes to_cust_id (once; oneself not); answers that user's like count. */
    static Object likeCust(Call c) throws ApiException {
        Account to = target(c, "to_cust_id");
        long me = c.user().custId;
        if (to.custId == me) throw new ApiException(State.CODE_REFUSED, "You cannot like yourself");
        People p = people(c.state());
        synchronized (p) {
            p.likes.add(me + ":" + to.custId);
            return Json.obj("like_count", likeCount(p, to.custId));
        }
    }

    /** How many people like custId (the caller holds p's lock). */
    static int likeCount(People p, long custId) {
        int n = 0;
        for (String like : p.likes) if (like.endsWith(":" + custId)) n++;
        return n;
    }

    /** A test's view: whether liker likes liked. */
    public static boolean likes(StandIn s, long liker, long liked) {
        People p = people(s.state());
        synchronized (p) {
            return p.likes.contains(liker + ":" + liked);
        }
    }
}

// Stand-in for the app's own servers (stubs/server): the moments methods — publishing (moments.setMoment, the
// files uploaded before with m=dynamic named by their upload keys or urls), the feed of friends or of one user with
// paging, the authors' sex and country and the moments' type as filters and the count of moments newer than the newest
// one the app showed (moments.getMoments), one moment (moments.getMomentDetail), deleting one's own (moments.delMoment), a
// user's pictures (moments.getCustMomentPic) and the text translation of a moment (language.getTranslation, handed
// on to apertium) and the background music on offer for video moments (moments.getMusic). Likes and replies travel
// as IM messages, which MomentRepliesApi keeps; the rows' is_like answers from its likes.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.FileStore;
import server.Json;
import server.Registry;
import server.StandIn;
import server.State;
import server.im.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class MomentsApi {
    /** Moments per page of moments.getMoments / moments.getCustMomentPic. */
    public static final int PAGE_SIZE = 10;

    private MomentsApi() {
    }

    /** One published moment. files: {s: small/cover url, o: original url}. */
    public static final class Moment {
        public final long id;
        public final String key;
        public final long owner;
        public final String guid;
        public String content = "";
        public int typeId = 1;
        public int categoryId = 1;
        public int second;
        public String url = "", urlTitle = "", urlPic = "";
        public final List<String[]> files = new ArrayList<>();
        public long time;
        public boolean deleted;

        Moment(long id, String key, long owner, String guid) {
            this.id = id;
            this.key = key;
            this.owner = owner;
            this.guid = guid;
        }
    }

    /** Per-server store of the moments area. */
    public static final class Store {
        final List<Moment> moments = new ArrayList<>();
        long nextId = 1;

        /** The moments (deleted ones too), oldest first: a test's view. */
        public synchronized List<Moment> all() {
            return new ArrayList<>(moments);
        }

        /** A new moment of owner, published at time with these file urls. */
        synchronized Moment add(long owner, String guid, String content, int typeId, int categoryId, long time, List<String> urls) {
            Moment m = new Moment(nextId++, UUID.randomUUID().toString().replace("-", ""), owner, guid);
            m.content = content;
            m.typeId = typeId;
            m.categoryId = categoryId;
            m.time = time;
            for (String u : urls) m.files.add(new String[]{u, u});
            moments.add(m);
            return m;
        }

        synchronized Moment byKey(String key) {
            for (Moment m : moments) {
                if (m.key.equals(key) && !m.deleted) return m;
            }
            return null;
        }
    }

    public static Store store(State s) {
        return s.area(Store.class, Store::new);
    }

    /**
     * A test's own call: a moment published now by owner, as moments.setMoment stores it: type 1 a plain moment,
     * StoriesApi.STORY_TYPE a story; category 4 (video) takes a cover url and a video url. Returns its info key.
     */
    public static String post(StandIn srv, long owner, String content, int typeId, int categoryId, String... urls) {
        return store(srv.state()).add(owner, "", content, typeId, categoryId, srv.state().now(), List.of(urls)).key;
    }

    /** Background music on offer: id, name, singer, seconds. */
    static final Object[][] MUSIC = {
            {1, "Morning Walk", "SweeTalk", 30},
            {2, "City Lights", "SweeTalk", 42},
            {3, "Slow Love", "SweeTalk", 36},
    };

    /** The music list; each piece plays from the file host (music/<id>.mp3). */
    static Object music(Call c) {
        List<Object> l = new ArrayList<>();
        for (Object[] m : MUSIC) {
            l.add(Json.obj("id", "" + m[0], "name", m[1], "singer", m[2], "duration", m[3],
                    "url", c.server().base() + "music/" + m[0] + ".mp3"));
        }
        return l;
    }

    public static void register(Registry r) {
        r.token("moments.getMusic", MomentsApi::music);
        r.token("moments.setMoment", MomentsApi::setMoment);
        r.token("moments.getMoments", MomentsApi::getMoments);
        r.token("moments.getMomentDetail", MomentsApi::getMomentDetail);
        r.token("moments.delMoment", MomentsApi::delMoment);
        r.token("moments.getCustMomentPic", MomentsApi::getCustMomentPic);
        r.token("language.getTranslation", MomentsApi::translate);
    }

    static Object setMoment(Call c) throws ApiException {
        Account me = c.user();
        Store st = store(c.state());
        String guid = c.param("guid", "");
        synchronized (st) {
            // A resent moment (the app retries until it hears back) is the one already stored.
            if (!guid.isEmpty()) {
                for (Moment m : st.moments) {
                    if (m.owner == me.custId && guid.equals(m.guid) && !m.deleted) {
                        return Json.obj("info_id", String.valueOf(m.id), "info_key", m.key);
                    }
                }
            }
            List<String> urls = new ArrayList<>();
            for (String k : c.param("pic", "").split(",")) {
                String u = fileUrl(c, k.trim());
                if (u != null) urls.add(u);
            }
            String content = c.param("content", "");
            int category = c.intParam("category_id", urls.isEmpty() ? 1 : 2);
            if (content.trim().isEmpty() && urls.isEmpty()) throw new ApiException(2003, "Nothing to publish");
            if (category == 4 && urls.size() < 2) throw new ApiException(2003, "A video moment needs its cover and video");
            Moment m = st.add(me.custId, guid, content, c.intParam("type_id", 1), category, c.state().now(), urls);
            m.second = c.intParam("second", 0);
            m.url = c.param("url", "");
            m.urlTitle = c.param("url_title", "");
            m.urlPic = c.param("url_pic", "");
            return Json.obj("info_id", String.valueOf(m.id), "info_key", m.key);
        }
    }

    /** An upload key ("kind/id" or "kind/id/name") or a full url; null when it names no stored file. */
    static String fileUrl(Call c, String key) {
        if (key.isEmpty()) return null;
        if (key.startsWith("http://") || key.startsWith("https://")) return key;
        String[] p = key.split("/");
        if (p.length < 2) return null;
        FileStore.Stored s = c.server().files().get(p[0], p[1]);
        return s == null ? null : c.server().base() + s.path();
    }

    static Object getMoments(Call c) throws ApiException {
        Account me = c.user();
        long show = c.longParam("show_cust_id", 0);
        boolean videoOnly = "1".equals(c.param("is_video", "0"));
        boolean picOnly = "1".equals(c.param("is_pic", "0"));
        String infoKey = c.param("info_key", "");
        ImServer.Rules rules = ImServer.rules(c.state());
        Store st = store(c.state());
        List<Moment> picked = new ArrayList<>();
        synchronized (st) {
            for (int i = st.moments.size() - 1; i >= 0; i--) {
                Moment m = st.moments.get(i);
                if (m.deleted) continue;
                if (!infoKey.isEmpty() && !infoKey.equals(m.key)) continue;
                if (show != 0) {
                    if (m.owner != show) continue;
                } else if (m.owner != me.custId && (!rules.areFriends(me.custId, m.owner) || PersonalApi.hidesMoments(c.state(), me.custId, m.owner))) {
                    continue;
                }
                if (videoOnly && m.categoryId != 4) continue;
                if (picOnly && m.categoryId != 2 && m.categoryId != 4) continue;
                Account owner = c.state().account(m.owner);
                if (!FriendsApi.matches(c, "type_id", "" + m.typeId) || owner != null && (!FriendsApi.matches(c, "sex_id", "" + owner.sexId)
                        || !FriendsApi.matches(c, "country_id", "" + owner.countryId))) continue;
                picked.add(m);
            }
        }
        List<Object> out = page(c, me, picked);
        long newest = c.longParam("newest_id", 0);
        if (newest > 0 && !out.isEmpty()) {
            int newer = 0;
            for (Moment m : picked) if (m.id > newest) newer++;
            ((Map<String, Object>) out.get(0)).put("update_count", newer);
        }
        return out;
    }

    /** Newest first; after last_id (the info_id the previous page ended with) or by page number. */
    static List<Object> page(Call c, Account me, List<Moment> picked) {
        long lastId = c.longParam("last_id", 0);
        int page = Math.max(1, c.intParam("page", 1));
        int from = 0;
        if (lastId > 0) {
            while (from < picked.size() && picked.get(from).id >= lastId) from++;
        } else {
            from = (page - 1) * PAGE_SIZE;
        }
        List<Object> out = new ArrayList<>();
        for (int i = from; i < picked.size() && out.size() < PAGE_SIZE; i++) out.add(toJson(c, me, picked.get(i)));
        return out;
    }

    static Map<String, Object> toJson(Call c, Account me, Moment m) {
        Account owner = c.state().account(m.owner);
        List<Object> files = new ArrayList<>();
        for (String[] f : m.files) files.add(Json.obj("s", f[0], "o", f[1]));
        return Json.obj("cust_id", String.valueOf(m.owner), "cust_name", owner == null ? "" : owner.custName,
                "info_id", String.valueOf(m.id), "info_key", m.key, "content", m.content, "is_like", liked(c, me, m),
                "is_show_menu", 1, "creation_date", m.time, "is_auth", 0, "second", m.second, "type_id", m.typeId,
                "category_id", m.categoryId, "status_id", 1, "url", m.url, "url_title", m.urlTitle, "url_pic", m.urlPic,
                "country_id", owner == null ? "" : String.valueOf(owner.countryId), "file", files);
    }

    /** 1 when the caller's like of the moment came over IM (MomentRepliesApi keeps it). */
    static int liked(Call c, Account me, Moment m) {
        for (MomentRepliesApi.Reply r : MomentRepliesApi.store(c.state()).all()) {
            if (!r.deleted && r.isLike() && r.from == me.custId && r.infoKey.equals(m.key)) return 1;
        }
        return 0;
    }

    static Object getMomentDetail(Call c) throws ApiException {
        Moment m = store(c.state()).byKey(c.param("info_key", ""));
        if (m == null) throw new ApiException(2003, "This moment has been deleted");
        Account me = c.user();
        if (m.owner != me.custId && !ImServer.rules(c.state()).areFriends(me.custId, m.owner)) {
            throw new ApiException(2003, "This moment is not open to you");
        }
        return toJson(c, me, m);
    }

    static Object delMoment(Call c) throws ApiException {
        Store st = store(c.state());
        synchronized (st) {
            // An unknown key is a moment that never reached the server (the phone's unsent copy, keyed by
            // its guid) or one deleted already: nothing to do.
            Moment m = st.byKey(c.param("info_key", ""));
            if (m == null) return Json.obj();
            if (m.owner != c.user().custId) throw new ApiException(2003, "Only its author may delete a moment");
            m.deleted = true;
        }
        return Json.obj();
    }

    static Object getCustMomentPic(Call c) throws ApiException {
        long show = c.longParam("show_cust_id", 0);
        if (show == 0) show = c.user().custId;
        Store st = store(c.state());
        List<Moment> picked = new ArrayList<>();
        synchronized (st) {
            for (int i = st.moments.size() - 1; i >= 0; i--) {
                Moment m = st.moments.get(i);
                if (!m.deleted && m.owner == show && (m.categoryId == 2 || m.categoryId == 4)) picked.add(m);
            }
        }
        return page(c, c.user(), picked);
    }

    /** language.getTranslation: from_lang may be empty (then the other side of the pair). */
    static Object translate(Call c) throws ApiException {
        String text = c.param("content", "");
        String to = code3(c.param("to_lang", ""));
        String from = code3(c.param("from_lang", ""));
        if (to == null) throw new ApiException(2003, "This language cannot be translated to");
        if (from == null) from = to.equals("eng") ? "spa" : "eng";
        if (from.equals(to)) return Json.obj("content", text, "from_lang", c.param("from_lang", ""), "to_lang", c.param("to_lang", ""), "word_count", words(text));
        String out = apertium(from + "-" + to, text);
        if (out == null) throw new ApiException(2003, "Translation is not available for this language");
        return Json.obj("content", out, "from_lang", from.substring(0, 2), "to_lang", c.param("to_lang", ""), "word_count", words(text));
    }

    static int words(String t) {
        String s = t.trim();
        return s.isEmpty() ? 0 : s.split("\\s+").length;
    }

    static String code3(String lang) {
        String l = lang == null ? "" : lang.toLowerCase();
        if (l.startsWith("en")) return "eng";
        if (l.startsWith("es")) return "spa";
        return null;
    }

    static String apertium(String pair, String text) {
        try {
            Process p = new ProcessBuilder("apertium", "-u", pair).redirectErrorStream(true).start();
            try (OutputStream o = p.getOutputStream()) {
                o.write(text.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(buf);
            }
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) return null;
            return buf.toString(StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }
}

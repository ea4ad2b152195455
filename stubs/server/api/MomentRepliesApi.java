// Stand-in for the app's own servers (stubs/server): what others said to a moment — the likes and replies that travel
// as IM chat messages of type 55 (the IM server hands each one delivered here, onChatMessage) and the likes of an
// article (moments.likeMoment), kept per moment: the
// notices of a moment's author (moments.getNoticeList, moments.clearNotice), the replies to one moment or under one
// reply (moments.getReplyList), deleting a reply (moments.delReply), a customer's counts of moments and likes received
// (moments.getLikeCount); and reading a shared link's page for its title and picture (moments.parseLink).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MomentRepliesApi {
    /** Replies or notices per page. */
    public static final int PAGE_SIZE = 10;
    /** The text of a like (APP.sendLikeMessage). */
    public static final String LIKE_TEXT = "[心]";

    private MomentRepliesApi() {
    }

    /** One like or reply to a moment. */
    public static final class Reply {
        public final long id;
        public final String key;
        public final long from;
        public final long to;
        public String fromName = "";
        public String infoKey = "";
        public String content = "";
        public String infoContent = "";
        public String infoPic = "";
        public String parentKey = "";
        public int infoCategoryId;
        public long time;
        public boolean deleted;

        Reply(long id, String key, long from, long to) {
            this.id = id;
            this.key = key;
            this.from = from;
            this.to = to;
        }

        public boolean isLike() {
            return LIKE_TEXT.equals(content);
        }
    }

    /** Per-server store. */
    public static final class Store {
        final List<Reply> replies = new ArrayList<>();
        /** Per customer: notices up to this reply id were cleared. */
        final Map<Long, Long> clearedUpTo = new java.util.HashMap<>();
        long nextId = 1;

        /** Every like and reply (deleted ones too), oldest first: a test's view. */
        public synchronized List<Reply> all() {
            return new ArrayList<>(replies);
        }

        /** A new like or reply, keyed "<from>_<id>" when it brings no key. */
        synchronized Reply add(String key, long from, long to, String infoKey, String content, long time) {
            Reply r = new Reply(nextId, key.isEmpty() ? from + "_" + nextId : key, from, to);
            nextId++;
            r.infoKey = infoKey;
            r.content = content;
            r.time = time;
            replies.add(r);
            return r;
        }

        synchronized Reply byKey(String key) {
            for (Reply r : replies) {
                if (r.key.equalsIgnoreCase(key) && !r.deleted) return r;
            }
            return null;
        }
    }

    public static Store store(State s) {
        return s.area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("moments.getNoticeList", MomentRepliesApi::getNoticeList);
        r.token("moments.clearNotice", MomentRepliesApi::clearNotice);
        r.token("moments.getReplyList", MomentRepliesApi::getReplyList);
        r.token("moments.delReply", MomentRepliesApi::delReply);
        r.token("moments.parseLink", MomentRepliesApi::parseLink);
        r.token("moments.getLikeCount", MomentRepliesApi::getLikeCount);
        r.token("moments.likeMoment", MomentRepliesApi::likeMoment);
    }

    /**
     * The IM server delivered a chat message from one customer to another: a moment's like or reply (content JSON
     * type 55 with info_key, content, moment_content, pic, category_id, from_cust_name, msg_id) is kept.
     */
    public static void onChatMessage(State state, long from, long to, String content) {
        Object parsed;
        try {
            parsed = Json.parse(content);
        } catch (RuntimeException e) {
            return;
        }
        if (!(parsed instanceof Map)) return;
        Map<?, ?> m = (Map<?, ?>) parsed;
        if (!"55".equals(text(m.get("type")))) return;
        String infoKey = text(m.get("info_key"));
        if (infoKey.isEmpty()) return;
        Store st = store(state);
        synchronized (st) {
            String key = text(m.get("msg_id"));
            if (st.byKey(key) != null) return;
            Reply r = st.add(key, from, to, infoKey, text(m.get("content")), state.now());
            r.fromName = text(m.get("from_cust_name"));
            r.infoContent = text(m.get("moment_content"));
            r.infoPic = text(m.get("pic"));
            try {
                r.infoCategoryId = Integer.parseInt(text(m.get("category_id")));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /** The caller likes a moment (info_id): kept once, as a like of its author's moment. */
    static Object likeMoment(Call c) throws ApiException {
        Account me = c.user();
        long id = c.longParam("info_id", 0);
        for (MomentsApi.Moment m : MomentsApi.store(c.state()).all()) {
            if (m.deleted || m.id != id) continue;
            Store st = store(c.state());
            synchronized (st) {
                if (MomentsApi.liked(c, me, m) == 0) {
                    Reply r = st.add("", me.custId, m.owner, m.key, LIKE_TEXT, c.state().now());
                    r.infoContent = m.urlTitle.isEmpty() ? m.content : m.urlTitle;
                    r.infoPic = m.files.isEmpty() ? "" : m.files.get(0)[0];
                    r.infoCategoryId = m.categoryId;
                }
            }
            return Json.obj();
        }
        throw new ApiException(2003, "This moment has been deleted");
    }

    static String text(Object o) {
        if (o == null) return "";
        if (o instanceof Number && ((Number) o).doubleValue() == Math.floor(((Number) o).doubleValue())) {
            return String.valueOf(((Number) o).longValue());
        }
        return String.valueOf(o);
    }

    /** The moment a reply belongs to: its author (or the reply's receiver when the moment is unknown here). */
    static long momentOwner(Call c, Reply r) {
        MomentsApi.Moment m = MomentsApi.store(c.state()).byKey(r.infoKey);
        return m == null ? r.to : m.owner;
    }

    static Map<String, Object> toJson(Call c, Store st, Reply r) {
        Account from = c.state().account(r.from);
        int count = 0;
        for (Reply x : st.replies) {
            if (!x.deleted && x.parentKey.equalsIgnoreCase(r.key)) count++;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.time * 1000L));
        return Json.obj("info_key", r.infoKey, "cust_id", String.valueOf(r.from), "info_cust_id", String.valueOf(momentOwner(c, r)),
                "cust_name", r.fromName.isEmpty() && from != null ? from.custName : r.fromName,
                "reply_content", r.content, "reply_img", "", "show_date", date, "reply_id", String.valueOf(r.id),
                "reply_key", r.key, "source_cust_id", String.valueOf(r.to), "source_cust_name", "",
                "info_content", r.infoContent, "info_pic", r.infoPic, "type_id", 1, "info_category_id", r.infoCategoryId,
                "record_time", 0, "reply_count", count, "parent_key", r.parentKey);
    }

    static List<Object> page(Call c, Store st, List<Reply> picked) {
        int page = Math.max(1, c.intParam("page", 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < picked.size() && out.size() < PAGE_SIZE; i++) out.add(toJson(c, st, picked.get(i)));
        return out;
    }

    /** Likes and replies others gave the user's moments, newest first, after the last clear. */
    static Object getNoticeList(Call c) throws ApiException {
        long me = c.user().custId;
        Store st = store(c.state());
        synchronized (st) {
            long cleared = st.clearedUpTo.getOrDefault(me, 0L);
            List<Reply> picked = new ArrayList<>();
            for (int i = st.replies.size() - 1; i >= 0; i--) {
                Reply r = st.replies.get(i);
                if (r.deleted || r.id <= cleared || r.from == me) continue;
                if (r.to == me || momentOwner(c, r) == me) picked.add(r);
            }
            return page(c, st, picked);
        }
    }

    static Object clearNotice(Call c) {
        long me = c.user().custId;
        Store st = store(c.state());
        synchronized (st) {
            st.clearedUpTo.put(me, st.nextId - 1);
        }
        return Json.obj();
    }

    /** The replies (not likes) to a moment (info_key) or under one reply (reply_key), oldest first. */
    static Object getReplyList(Call c) throws ApiException {
        String infoKey = c.param("info_key", "");
        String replyKey = c.param("reply_key", "");
        if (infoKey.isEmpty() && replyKey.isEmpty()) throw new ApiException(State.CODE_REFUSED, "No moment was named");
        Store st = store(c.state());
        synchronized (st) {
            List<Reply> picked = new ArrayList<>();
            for (Reply r : st.replies) {
                if (r.deleted || r.isLike()) continue;
                if (!replyKey.isEmpty() ? r.parentKey.equalsIgnoreCase(replyKey)
                        : r.infoKey.equalsIgnoreCase(infoKey) && r.parentKey.isEmpty()) {
                    picked.add(r);
                }
            }
            return page(c, st, picked);
        }
    }

    /** Its author or the moment's author may delete a reply. */
    static Object delReply(Call c) throws ApiException {
        long me = c.user().custId;
        Store st = store(c.state());
        synchronized (st) {
            Reply r = st.byKey(c.param("reply_key", ""));
            if (r == null) return Json.obj();
            if (r.from != me && momentOwner(c, r) != me) {
                throw new ApiException(State.CODE_REFUSED, "Only its author or the moment's author may delete a reply");
            }
            r.deleted = true;
        }
        return Json.obj();
    }

    /** How many moments a customer (show_cust_id, default the caller) has published and how many likes they received. */
    static Object getLikeCount(Call c) throws ApiException {
        long who = c.longParam("show_cust_id", 0);
        if (who == 0) who = c.user().custId;
        int moments = 0;
        MomentsApi.Store ms = MomentsApi.store(c.state());
        for (MomentsApi.Moment m : ms.all()) {
            if (!m.deleted && m.owner == who) moments++;
        }
        int likes = 0;
        Store st = store(c.state());
        synchronized (st) {
            for (Reply r : st.replies) {
                if (!r.deleted && r.isLike() && momentOwner(c, r) == who) likes++;
            }
        }
        return Json.obj("moment_count", moments, "like_count", likes);
    }

    static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTR = Pattern.compile("(\\w[\\w:-]*)\\s*=\\s*[\"']([^\"']*)[\"']");
    static final Pattern IMG = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Opens the page (following redirects) and answers its address, title (og:title or title) and picture. */
    static Object parseLink(Call c) throws ApiException {
        String link = c.param("url", "").trim();
        if (link.isEmpty()) throw new ApiException(State.CODE_REFUSED, "Please enter a link");
        if (!link.matches("(?i)https?://.*")) link = "http://" + link;
        String html;
        URL finalUrl;
        try {
            URL url = new URL(link);
            HttpURLConnection conn = null;
            for (int hops = 0; ; hops++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                if (code / 100 == 3 && conn.getHeaderField("Location") != null && hops < 5) {
                    url = new URL(url, conn.getHeaderField("Location"));
                    conn.disconnect();
                    continue;
                }
                if (code / 100 != 2) throw new ApiException(State.CODE_REFUSED, "This link cannot be opened");
                break;
            }
            finalUrl = url;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0 && buf.size() < 512 * 1024) buf.write(b, 0, n);
            }
            html = buf.toString(StandardCharsets.UTF_8);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(State.CODE_REFUSED, "This link cannot be opened");
        }
        String title = "";
        String pic = "";
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String prop = "";
            String content = "";
            Matcher a = ATTR.matcher(meta.group());
            while (a.find()) {
                String k = a.group(1).toLowerCase();
                if (k.equals("property") || k.equals("name")) prop = a.group(2).toLowerCase();
                if (k.equals("content")) content = a.group(2);
            }
            if (prop.equals("og:title") && title.isEmpty()) title = content;
            if (prop.equals("og:image") && pic.isEmpty()) pic = content;
        }
        if (title.isEmpty()) {
            Matcher t = TITLE.matcher(html);
            if (t.find()) title = t.group(1).replaceAll("\\s+", " ").trim();
        }
        if (pic.isEmpty()) {
            Matcher img = IMG.matcher(html);
            if (img.find()) pic = img.group(1);
        }
        if (!pic.isEmpty()) {
            try {
                pic = new URL(finalUrl, pic).toString();
            } catch (Exception ignored) {
            }
        }
        return Json.obj("url", finalUrl.toString(), "url_title", title, "url_pic", pic);
    }
}

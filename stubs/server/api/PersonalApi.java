// Stand-in for the app's own servers (stubs/server): the older profile screens' methods — identity certification
// (customer.getCertificationInfo, customer.getInviteAuth, the recorded video with customer.setVideoAuth, the application
// with customer.applyCertification), the fans and follows lists (customer.getFansList, customer.getFollowList; the
// follows themselves are FriendsApi's customer.follow), a person's likes (customer.getLikeInfo; the likes themselves are FriendsApi's customer.likeCust), the voice format setting
// (customer.setVoiceFormat), hiding a person's moments from one's feed (customer.setBlockDynamic) and spoken text (language.getTTS, handed on to espeak-ng; the reply is the audio itself).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.RawReply;
import server.Registry;
import server.StandIn;
import server.State;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class PersonalApi {
    /** People per fans / follow page. */
    public static final int PAGE_SIZE = 20;
    /** Certification check states: none, waiting for review, passed. */
    public static final int CHECK_NONE = 0, CHECK_WAITING = 1, CHECK_PASSED = 2;

    private PersonalApi() {
    }

    /** Per-server store: video keys, check states, moments hidden. */
    public static final class Store {
        final Map<Long, String> videoKey = new HashMap<>();
        final Map<Long, Integer> checkStatus = new HashMap<>();
        /** "a:b": a does not want b's moments in a's feed. */
        final Set<String> hiddenMoments = new HashSet<>();
    }

    static Store store(State s) {
        return s.area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("customer.getCertificationInfo", PersonalApi::certificationInfo);
        r.token("customer.getInviteAuth", PersonalApi::inviteAuth);
        r.token("customer.setVideoAuth", PersonalApi::setVideoAuth);
        r.token("customer.applyCertification", PersonalApi::applyCertification);
        r.token("customer.getFansList", c -> people(c, true));
        r.token("customer.getFollowList", c -> people(c, false));
        r.token("customer.getLikeInfo", PersonalApi::likeInfo);
        r.token("customer.setVoiceFormat", PersonalApi::setVoiceFormat);
        r.token("customer.setBlockDynamic", PersonalApi::setBlockDynamic);
        r.token("language.getTTS", PersonalApi::tts);
    }

    // ---- test / operator hooks ----

    /** The reviewer's verdict on a waiting application. */
    public static void passCertification(StandIn s, long custId) {
        Store st = store(s.state());
        synchronized (st) {
            st.checkStatus.put(custId, CHECK_PASSED);
        }
    }

    public static int checkStatus(StandIn s, long custId) {
        Store st = store(s.state());
        synchronized (st) {
            return st.checkStatus.getOrDefault(custId, CHECK_NONE);
        }
    }

    // ---- certification ----

    static String extra(Account a, String key) {
        Object v = a.extra.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** The identity fields: the profile's own, and those the certification keeps in the account's extra fields. */
    static Object certificationInfo(Call c) {
        Account a = c.user();
        Store st = store(c.state());
        String video;
        synchronized (st) {
            video = st.videoKey.getOrDefault(a.custId, "");
        }
        return Json.obj("avatar_done", a.avatar != null ? 1 : 0, "avatar_url", a.avatar != null ? "avatar/" + a.custId : "",
                "real_name", extra(a, "real_name"), "city", extra(a, "city"), "card_type", extra(a, "card_type"),
                "card_number", extra(a, "card_number"), "country", a.country, "front_photo", extra(a, "front_photo"),
                "back_photo", extra(a, "back_photo"), "handheld_photo", extra(a, "handheld_photo"), "video_url", video,
                "signature", a.introduce, "id_number", extra(a, "id_number"), "address", extra(a, "address"),
                "education", a.degreeId == 0 ? "" : String.valueOf(a.degreeId), "occupation", a.job,
                "industry", a.industryText);
    }

    static Object inviteAuth(Call c) {
        Account a = c.user();
        Store st = store(c.state());
        synchronized (st) {
            return Json.obj("video", st.videoKey.containsKey(a.custId) ? 1 : 0,
                    "check_status_id", st.checkStatus.getOrDefault(a.custId, CHECK_NONE), "need_vip", 0);
        }
    }

    /** content: the upload key (or url) of the recorded video; it must name a stored file. */
    static Object setVideoAuth(Call c) throws ApiException {
        String key = c.require("content");
        if (MomentsApi.fileUrl(c, key) == null) {
            throw new ApiException(State.CODE_REFUSED, "No such video", "The video was not uploaded, please record it again");
        }
        Store st = store(c.state());
        synchronized (st) {
            st.videoKey.put(c.user().custId, key);
        }
        return Json.obj("video", 1);
    }

    /** Taken only with the video recorded; the application then waits for review. */
    static Object applyCertification(Call c) throws ApiException {
        long id = c.user().custId;
        Store st = store(c.state());
        synchronized (st) {
            if (!st.videoKey.containsKey(id)) {
                throw new ApiException(State.CODE_REFUSED, "Video missing", "Record the certification video first");
            }
            if (st.checkStatus.getOrDefault(id, CHECK_NONE) == CHECK_NONE) {
                st.checkStatus.put(id, CHECK_WAITING);
            }
            return Json.obj("check_status_id", st.checkStatus.get(id));
        }
    }

    // ---- following ----

    /** fans: who follows me; otherwise whom I follow (FriendsApi keeps the follows); newest first, page from 1. */
    static Object people(Call c, boolean fans) {
        long me = c.user().custId;
        int page = Math.max(1, c.intParam("page", 1));
        FriendsApi.People st = FriendsApi.people(c.state());
        List<Long> ids = new ArrayList<>();
        synchronized (st) {
            for (String f : st.follows) {
                String[] p = f.split(":");
                long a = Long.parseLong(p[0]), b = Long.parseLong(p[1]);
                if (fans && b == me) ids.add(0, a);
                if (!fans && a == me) ids.add(0, b);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < ids.size() && i < page * PAGE_SIZE; i++) {
            Account a = c.state().account(ids.get(i));
            if (a == null) continue;
            synchronized (st) {
                rows.add(Json.obj("cust_id", a.custId, "cust_name", a.custName, "country", a.country, "country_id", a.countryId,
                        "is_follow", st.follows.contains(me + ":" + a.custId) ? 1 : 0,
                        "is_fans", st.follows.contains(a.custId + ":" + me) ? 1 : 0));
            }
        }
        return rows;
    }

    // ---- likes ----

    /** The person's likes (FriendsApi's customer.likeCust keeps them) and whether the caller hides their moments. */
    static Object likeInfo(Call c) throws ApiException {
        Account other = FriendsApi.target(c, "to_cust_id");
        FriendsApi.People p = FriendsApi.people(c.state());
        int count;
        boolean liked;
        synchronized (p) {
            count = FriendsApi.likeCount(p, other.custId);
            liked = p.likes.contains(c.user().custId + ":" + other.custId);
        }
        return Json.obj("like_count", count, "is_like", liked ? 1 : 0,
                "block_dynamic", hidesMoments(c.state(), c.user().custId, other.custId) ? 1 : 0);
    }

    // ---- moments of a person hidden from one's feed ----

    /** Whether viewer asked not to see owner's moments in the feed (MomentsApi.getMoments leaves them out). */
    public static boolean hidesMoments(State s, long viewer, long owner) {
        Store st = store(s);
        synchronized (st) {
            return st.hiddenMoments.contains(viewer + ":" + owner);
        }
    }

    /** is_block 1 hides to_cust_id's moments from the caller's feed, 0 shows them again. */
    static Object setBlockDynamic(Call c) throws ApiException {
        Account other = FriendsApi.target(c, "to_cust_id");
        boolean block = c.intParam("is_block", 1) == 1;
        Store st = store(c.state());
        synchronized (st) {
            if (block) {
                st.hiddenMoments.add(c.user().custId + ":" + other.custId);
            } else {
                st.hiddenMoments.remove(c.user().custId + ":" + other.custId);
            }
        }
        return Json.obj("block_dynamic", block ? 1 : 0);
    }

    // ---- voice ----

    static Object setVoiceFormat(Call c) throws ApiException {
        String format = c.require("format");
        if (!format.equals("wav") && !format.equals("amr")) {
            throw new ApiException(State.CODE_REFUSED, "Unknown format " + format);
        }
        c.user().extra.put("voice_format", format);
        return Json.obj("format", format);
    }

    /**
     * The text spoken by espeak-ng in to_lang (speed 1.0 = espeak's normal 175 words a minute). The audio is WAV
     * whatever format asks for (no AMR encoder here); its Content-Type says so.
     */
    static Object tts(Call c) throws ApiException {
        String text = c.require("content");
        String lang = c.param("to_lang", "en").toLowerCase();
        String voice = lang.startsWith("zh") ? "cmn" : lang.length() >= 2 ? lang.substring(0, 2) : "en";
        if (voice.equals("en")) voice = "en-us";
        double speed;
        try {
            speed = Double.parseDouble(c.param("speed", "1"));
        } catch (NumberFormatException e) {
            speed = 1;
        }
        int wpm = (int) Math.max(80, Math.min(400, 175 * speed));
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "--stdout", text)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(buf);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || buf.size() == 0) {
                throw new ApiException(State.CODE_REFUSED, "This language cannot be spoken");
            }
            return new RawReply("audio/x-wav", buf.toByteArray());
        } catch (java.io.IOException | InterruptedException e) {
            throw new ApiException(State.CODE_REFUSED, "Speech is not available");
        }
    }
}

// Stand-in for the app's own servers (stubs/server): the speech-translation modes' methods — the speech-service
// configuration (ble.checkBLE: keys, region, proxy, voice-activity tuning; the speech service itself is the local
// stand-in in com.microsoft.cognitiveservices.speech), the conversation-translation VIP and its free trial
// (customer.getConversationTranslationVIP, customer.freeTrialConversationTranslation, customer.shareConversationTranslationVIP)
// and the session reports (ble.start, ble.stop). Trial time is kept per account and counted down by the trial calls.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TranslationApi {
    /** Seconds of free conversation translation every account starts with. */
    public static final int TRIAL_SECONDS = 300;
    /** Seconds a share for the trial adds, once per account. */
    public static final int SHARE_SECONDS = 600;

    private TranslationApi() {
    }

    /** Per-account trial seconds left, whether the share bonus was used, VIP end (s), open sessions. */
    public static final class Store {
        final Map<Long, Integer> trialLeft = new HashMap<>();
        final Set<Long> shared = new HashSet<>();
        final Map<Long, Long> vipUntil = new HashMap<>();
        final Set<String> sessions = new HashSet<>();

        public synchronized int trialLeft(long custId) {
            return trialLeft.getOrDefault(custId, TRIAL_SECONDS);
        }

        /** Test/operator hook: sets the trial seconds left. */
        public synchronized void setTrialLeft(long custId, int seconds) {
            trialLeft.put(custId, Math.max(0, seconds));
        }

        public synchronized boolean sessionOpen(String guid) {
            return sessions.contains(guid);
        }
    }

    public static Store store(State state) {
        return state.area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("ble.checkBLE", TranslationApi::checkBle);
        r.token("customer.getConversationTranslationVIP", TranslationApi::vip);
        r.token("customer.freeTrialConversationTranslation", TranslationApi::freeTrial);
        r.token("customer.shareConversationTranslationVIP", TranslationApi::share);
        r.token("ble.start", TranslationApi::start);
        r.token("ble.stop", TranslationApi::stop);
    }

    static Object checkBle(Call c) throws ApiException {
        Account a = c.user();
        String key = "standin-" + Long.toHexString(a.custId * 2654435761L);
        // The listen-in-real-time mode works only with a headset the server knows: one sent with its
        // (encoded) Bluetooth address.
        boolean device = !c.param("code", "").isEmpty();
        return Json.obj("type_id", 2, "is_self", device ? 1 : 0, "is_auto_language", 0, "gain_factor", 0,
                "max_volume", 50, "min_volume", 30, "stop_volume", 40,
                "speech_network_timeout", 5, "speech_network_timeout_volume", 50, "tts_network_timeout", 10, "tts_index", 0,
                "recogniting_second", 0.3, "pause_second", 0.7, "hand_pause_second", 0.7, "pause_max_second", 4,
                "confidence", 0.5, "min_confidence", 0.5, "like_percent", 0.8, "auth", "",
                "server", Json.obj("is_security", 0, "ip", "", "port", 0, "auth", "",
                        "region", "westeurope", "location", "westeurope", "gregion_key", key, "region_key", key,
                        "proxy_server", "", "proxy_port", 0, "proxy_user", "", "proxy_pwd", ""));
    }

    static Object vip(Call c) {
        Store s = store(c.state());
        long id = c.user().custId;
        synchronized (s) {
            boolean vip = s.vipUntil.getOrDefault(id, 0L) > c.state().now();
            return Json.obj("is_vip", vip ? 1 : 0, "trial_time", vip ? 0 : s.trialLeft(id),
                    "is_free", s.shared.contains(id) ? 0 : 1, "free_title", "Share to get " + SHARE_SECONDS / 60 + " more minutes");
        }
    }

    static Object freeTrial(Call c) throws ApiException {
        int second = c.intParam("second", 0);
        if (second <= 0) {
            throw new ApiException(State.CODE_REFUSED, "second missing");
        }
        Store s = store(c.state());
        long id = c.user().custId;
        synchronized (s) {
            int left = s.trialLeft(id);
            if (left <= 0) {
                throw new ApiException(State.CODE_REFUSED, "The free trial is used up");
            }
            s.trialLeft.put(id, Math.max(0, left - second));
            return Json.obj("trial_time", s.trialLeft(id));
        }
    }

    static Object share(Call c) {
        Store s = store(c.state());
        long id = c.user().custId;
        synchronized (s) {
            if (s.shared.add(id)) {
                s.trialLeft.put(id, s.trialLeft(id) + SHARE_SECONDS);
            }
            return Json.obj("trial_time", s.trialLeft(id), "is_free", 0, "free_title", "");
        }
    }

    static Object start(Call c) throws ApiException {
        String guid = c.require("guid");
        Store s = store(c.state());
        synchronized (s) {
            s.sessions.add(guid);
        }
        return Json.obj("guid", guid);
    }

    static Object stop(Call c) throws ApiException {
        String guid = c.require("guid");
        Store s = store(c.state());
        synchronized (s) {
            s.sessions.remove(guid);
        }
        return Json.obj("guid", guid);
    }
}

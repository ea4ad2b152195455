// Stands in for the app's servers' call and meeting methods: meetings (call.saveMeeting, call.getMeeting,
// call.joinMeeting, call.leaveMeeting, call.cancelMeeting), RTC channel tokens (chat.getLiveChatToken), the older
// voice call's stream addresses (chat.getLiveInfo), the
// server's record of calls (call.start, call.stop), the meeting / one-to-one call / radar translation VIP
// and free trials (customer.get{Meeting,Call,Radar}TranslationVIP, customer.freeTrial{Meeting,Call,Radar}Translation,
// customer.share{Meeting,Call}TranslationVIP) and radar matching (chat.getRadarChat, chat.deleteRadarChat).
// Channels are names only: the RTC stand-in (io.agora.rtc2) joins engines of the same process by name.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CallsApi {
    /** Seconds of free translation each account starts with, per kind (meeting, call, radar). */
    public static final int TRIAL_SECONDS = 300;
    /** Seconds a share adds, once per account and kind. */
    public static final int SHARE_SECONDS = 600;
    /** Stand-in RTC application id and area. */
    public static final String APP_ID = "standin-rtc";

    private CallsApi() {
    }

    public static final class Meeting {
        public long meetingId, custId;
        public String custName = "", name = "", timeZone = "";
        public int timeZoneId, duration, typeId, serviceId, statusId = 1;
        public long startTime;
        public final Set<Long> members = new HashSet<>();
    }

    /** One call.start … call.stop record. */
    public static final class CallRecord {
        public String guid;
        public long custId, toCustId;
        public int typeId, serviceId;
        public long startTime, stopTime;
        public boolean stopped, connected;
    }

    /** The area store: meetings, live channels per pair, call records, trial seconds, radar queue. */
    public static final class Store {
        long nextMeetingId = 80000001L;
        final Map<Long, Meeting> meetings = new LinkedHashMap<>();
        final Map<String, String> pairChannels = new HashMap<>();
        final Map<String, CallRecord> calls = new LinkedHashMap<>();
        final Map<String, Integer> trial = new HashMap<>();
        final Set<String> shared = new HashSet<>();
        final Map<String, Long> vipUntil = new HashMap<>();
        /** Radar: callers waiting for a partner, and the pairs matched (cust id → partner's match). */
        final List<Long> radarWaiting = new ArrayList<>();
        final Map<Long, Map<String, Object>> radarMatched = new HashMap<>();
        final Map<Long, String> radarLanguage = new HashMap<>();
        final Map<Long, String> radarName = new HashMap<>();
        /** Radar partners (both ways) until one of them gives the match up (chat.deleteRadarChat). */
        final Map<Long, Long> radarPartner = new HashMap<>();
        int nextService = 1;

        public synchronized List<CallRecord> calls() {
            return new ArrayList<>(calls.values());
        }

        public synchronized Meeting meeting(long id) {
            return meetings.get(id);
        }

        /** Test hook: makes custId a VIP of the kind ("meeting", "call", "radar") until untilSeconds. */
        public synchronized void setVip(String kind, long custId, long untilSeconds) {
            vipUntil.put(kind + ":" + custId, untilSeconds);
        }
    }

    public static Store store(State s) {
        return s.area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("call.saveMeeting", CallsApi::saveMeeting);
        r.token("call.getMeeting", CallsApi::getMeeting);
        r.token("call.joinMeeting", CallsApi::joinMeeting);
        r.token("call.leaveMeeting", CallsApi::leaveMeeting);
        r.token("call.cancelMeeting", CallsApi::cancelMeeting);
        r.token("chat.getLiveChatToken", CallsApi::liveChatToken);
        r.token("chat.getLiveInfo", CallsApi::liveInfo);
        r.token("call.start", CallsApi::start);
        r.token("call.stop", CallsApi::stop);
        for (String kind : new String[]{"Meeting", "Call", "Radar"}) {
            final String k = kind.toLowerCase();
            r.token("customer.get" + kind + "TranslationVIP", c -> vip(c, k));
            r.token("customer.freeTrial" + kind + "Translation", c -> freeTrial(c, k));
            if (!kind.equals("Radar")) {
                r.token("customer.share" + kind + "TranslationVIP", c -> share(c, k));
            }
        }
        r.token("chat.getRadarChat", CallsApi::radarChat);
        r.token("chat.deleteRadarChat", CallsApi::deleteRadarChat);
    }

    static Map<String, Object> meetingJson(Meeting m) {
        return Json.obj("meeting_id", m.meetingId, "name", m.name, "cust_name", m.custName, "cust_id", m.custId,
                "time_zone", m.timeZone, "time_zone_id", m.timeZoneId, "start_time", m.startTime, "duration", m.duration,
                "service_id", m.serviceId, "type_id", m.typeId, "status_id", m.statusId);
    }

    static Object saveMeeting(Call c) throws ApiException {
        Store s = store(c.state());
        Account a = c.user();
        synchronized (s) {
            long id = c.longParam("meeting_id", 0);
            Meeting m;
            if (id > 0) {
                m = s.meetings.get(id);
                if (m == null || m.custId != a.custId) {
                    throw new ApiException(2003, "Meeting not found");
                }
            } else {
                m = new Meeting();
                m.meetingId = s.nextMeetingId++;
                m.custId = a.custId;
                m.serviceId = s.nextService++;
                s.meetings.put(m.meetingId, m);
            }
            m.custName = c.param("cust_name", a.custName == null ? "" : a.custName);
            m.name = c.param("name", "");
            m.timeZone = c.param("time_zone", "");
            m.timeZoneId = c.intParam("time_zone_id", 0);
            m.startTime = c.longParam("start_time", c.state().now());
            m.duration = c.intParam("duration", 3600);
            m.typeId = c.intParam("type_id", 0);
            return Json.obj("meeting_id", m.meetingId, "service_id", m.serviceId);
        }
    }

    static Meeting requireMeeting(Call c, Store s) throws ApiException {
        Meeting m = s.meetings.get(c.longParam("meeting_id", 0));
        if (m == null) {
            throw new ApiException(2003, "Invalid meeting number");
        }
        return m;
    }

    static Object getMeeting(Call c) throws ApiException {
        Store s = store(c.state());
        synchronized (s) {
            return meetingJson(requireMeeting(c, s));
        }
    }

    static Object joinMeeting(Call c) throws ApiException {
        Store s = store(c.state());
        synchronized (s) {
            Meeting m = requireMeeting(c, s);
            if (m.statusId == 0) {
                throw new ApiException(2003, "The meeting was cancelled");
            }
            m.members.add(c.user().custId);
            return meetingJson(m);
        }
    }

    static Object leaveMeeting(Call c) throws ApiException {
        Store s = store(c.state());
        synchronized (s) {
            requireMeeting(c, s).members.remove(c.user().custId);
            return Json.obj();
        }
    }

    static Object cancelMeeting(Call c) throws ApiException {
        Store s = store(c.state());
        synchronized (s) {
            Meeting m = requireMeeting(c, s);
            if (m.custId != c.user().custId) {
                throw new ApiException(2003, "Only the organizer can cancel the meeting");
            }
            m.statusId = 0;
            return Json.obj();
        }
    }

    /**
     * The older voice call's streams: the caller publishes its voice to its own stream and plays the call's mix of the
     * other voices; both on the IM host (the RTMP stand-in of the app accepts any address).
     */
    static Object liveInfo(Call c) {
        String base = "rtmp://" + c.server().imHost() + ":1935/live/voice_" + c.user().custId;
        return Json.obj("publish_url", base, "play_url", base + "_mix");
    }

    /**
     * A meeting (group_id > 0) has the channel "meeting_<id>". A one-to-one call has one channel per pair
     * while its call lasts: the caller's request makes it, the callee's request (to_cust_id = caller)
     * gets the same one.
     */
    static Object liveChatToken(Call c) throws ApiException {
        Store s = store(c.state());
        Account a = c.user();
        long groupId = c.longParam("group_id", 0);
        synchronized (s) {
            String channel;
            int serviceId = c.intParam("service_id", 0);
            if (groupId > 0) {
                Meeting m = s.meetings.get(groupId);
                if (m == null) {
                    throw new ApiException(2003, "Invalid meeting number");
                }
                channel = "meeting_" + groupId;
                serviceId = m.serviceId;
            } else {
                long to = c.longParam("to_cust_id", 0);
                if (to == 0 || c.state().account(to) == null) {
                    throw new ApiException(2003, "to_cust_id missing");
                }
                String key = Math.min(a.custId, to) + "_" + Math.max(a.custId, to);
                channel = s.pairChannels.get(key);
                if (channel == null) {
                    channel = "call_" + key + "_" + c.state().now();
                    s.pairChannels.put(key, channel);
                }
                if (serviceId == 0) {
                    serviceId = s.nextService++;
                }
            }
            return Json.obj("channel", channel, "area_code", "", "app_id", APP_ID,
                    "token", "tk-" + a.custId + "-" + channel, "error", "", "service_id", serviceId,
                    "count", 0, "group_id", groupId, "is_auto_call", 1);
        }
    }

    static Object start(Call c) throws ApiException {
        Store s = store(c.state());
        String guid = c.require("guid");
        synchronized (s) {
            CallRecord r = new CallRecord();
            r.guid = guid;
            r.custId = c.user().custId;
            r.toCustId = c.longParam("to_cust_id", 0);
            r.typeId = c.intParam("type_id", 0);
            r.serviceId = c.intParam("service_id", 0);
            r.startTime = c.state().now();
            s.calls.put(guid, r);
            return Json.obj("guid", guid);
        }
    }

    /** Closes the call's record; a one-to-one pair's channel is given up, so the next call gets a new one. */
    static Object stop(Call c) throws ApiException {
        Store s = store(c.state());
        String guid = c.require("guid");
        synchronized (s) {
            CallRecord r = s.calls.get(guid);
            if (r == null || r.custId != c.user().custId) {
                throw new ApiException(2003, "Unknown call");
            }
            if (!r.stopped) {
                r.stopped = true;
                r.connected = "1".equals(c.param("is_connect", "0"));
                r.stopTime = c.state().now();
                if (r.typeId != 2) {
                    s.pairChannels.remove(Math.min(r.custId, r.toCustId) + "_" + Math.max(r.custId, r.toCustId));
                }
            }
            return Json.obj("second", r.stopTime - r.startTime);
        }
    }

    /**
     * Whether a and b are in one meeting (its organizer or joined by call.joinMeeting, until call.leaveMeeting), in one
     * call going on (call.start until call.stop) or matched by the radar: the IM server passes their one-to-one lines.
     */
    public static boolean together(State st, long a, long b) {
        Store s = store(st);
        synchronized (s) {
            for (Meeting m : s.meetings.values()) {
                if (m.statusId != 0 && (m.custId == a || m.members.contains(a)) && (m.custId == b || m.members.contains(b))) {
                    return true;
                }
            }
            for (CallRecord r : s.calls.values()) {
                if (!r.stopped && r.typeId != 2 && (r.custId == a && r.toCustId == b || r.custId == b && r.toCustId == a)) {
                    return true;
                }
            }
            return Long.valueOf(b).equals(s.radarPartner.get(a));
        }
    }

    static int trialLeft(Store s, String kind, long custId) {
        return s.trial.getOrDefault(kind + ":" + custId, TRIAL_SECONDS);
    }

    static Object vip(Call c, String kind) {
        Store s = store(c.state());
        long id = c.user().custId;
        synchronized (s) {
            boolean vip = s.vipUntil.getOrDefault(kind + ":" + id, 0L) > c.state().now();
            return Json.obj("is_vip", vip ? 1 : 0, "trial_time", trialLeft(s, kind, id),
                    "is_free", s.shared.contains(kind + ":" + id) ? 0 : 1,
                    "free_title", "Share to get " + (SHARE_SECONDS / 60) + " more minutes");
        }
    }

    static Object freeTrial(Call c, String kind) {
        Store s = store(c.state());
        long id = c.user().custId;
        int second = Math.max(0, c.intParam("second", 0));
        synchronized (s) {
            int left = Math.max(0, trialLeft(s, kind, id) - second);
            s.trial.put(kind + ":" + id, left);
            return Json.obj("trial_time", left);
        }
    }

    static Object share(Call c, String kind) {
        Store s = store(c.state());
        long id = c.user().custId;
        synchronized (s) {
            String key = kind + ":" + id;
            if (!s.shared.contains(key)) {
                s.shared.add(key);
                s.trial.put(key, trialLeft(s, kind, id) + SHARE_SECONDS);
            }
            return Json.obj("trial_time", trialLeft(s, kind, id), "is_free", 0, "free_title", "");
        }
    }

    /**
     * Radar: a caller with no one else searching is queued and told so (error text: the app ends this
     * round and asks again a few seconds later); the next caller is paired with the longest waiting one
     * and both get the same channel with the other's id, name and language (the waiting one on its next
     * request).
     */
    static Object radarChat(Call c) {
        Store s = store(c.state());
        Account a = c.user();
        synchronized (s) {
            s.radarLanguage.put(a.custId, c.param("language", ""));
            s.radarName.put(a.custId, c.param("cust_name", a.custName == null ? "" : a.custName));
            Map<String, Object> matched = s.radarMatched.remove(a.custId);
            if (matched != null) {
                return matched;
            }
            for (int i = 0; i < s.radarWaiting.size(); i++) {
                long other = s.radarWaiting.get(i);
                if (other != a.custId) {
                    s.radarWaiting.remove(i);
                    String channel = "radar_" + Math.min(a.custId, other) + "_" + Math.max(a.custId, other) + "_" + c.state().now();
                    int service = s.nextService++;
                    s.radarMatched.put(other, radarMatch(channel, service, other, a.custId, s));
                    s.radarPartner.put(other, a.custId);
                    s.radarPartner.put(a.custId, other);
                    return radarMatch(channel, service, a.custId, other, s);
                }
            }
            if (!s.radarWaiting.contains(a.custId)) {
                s.radarWaiting.add(a.custId);
            }
            return Json.obj("channel", "", "token", "", "app_id", APP_ID, "area_code", "", "error", "No one is around yet",
                    "service_id", 0, "type", 0, "cust_id", 0, "cust_name", "", "language", "", "auth", "",
                    "ip", "", "port", 0, "key", "");
        }
    }

    static Map<String, Object> radarMatch(String channel, int service, long me, long other, Store s) {
        return Json.obj("channel", channel, "token", "tk-" + me + "-" + channel, "app_id", APP_ID, "area_code", "",
                "error", "", "service_id", service, "type", 1, "cust_id", other,
                "cust_name", s.radarName.getOrDefault(other, ""), "language", s.radarLanguage.getOrDefault(other, ""),
                "auth", "", "ip", "", "port", 0, "key", "");
    }

    static Object deleteRadarChat(Call c) {
        Store s = store(c.state());
        synchronized (s) {
            s.radarWaiting.remove(Long.valueOf(c.user().custId));
            s.radarMatched.remove(c.user().custId);
            Long partner = s.radarPartner.remove(c.user().custId);
            if (partner != null) s.radarPartner.remove(partner, c.user().custId);
            return Json.obj();
        }
    }
}

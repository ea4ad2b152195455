// Stand-in for the app's own servers (stubs/server): their one-to-one chat extras — the emoji-pack store
// (help.getExpression), gifts paid in sweet coins from the wallet's balance (pay.payGift), the chat-translation VIP and
// its free trial (customer.getChatTranslationVIP, customer.freeTrialChatTranslation), friend memos
// (customer.setFriendMemo), a friend's local time and language (customer.getFriendTime, customer.getCustLang),
// deleting a friend and the chat with them (customer.deleteChat). Finding a user by id (customer.searchCust) is
// FriendsApi's.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.StandIn;
import server.State;
import server.im.ImServer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TalkApi {
    /** Seconds of free chat translation every account starts with. */
    public static final int TRIAL_SECONDS = 300;

    private TalkApi() {
    }

    /** Per-server store: trial seconds used, memos ("custId:friendId"), gifts sent. */
    public static final class Talk {
        public final Map<Long, Integer> trialUsed = new HashMap<>();
        public final Map<String, String> memos = new HashMap<>();
        public final List<Object[]> gifts = new ArrayList<>();
    }

    public static Talk talk(State s) {
        return s.area(Talk.class, Talk::new);
    }

    public static void register(Registry r) {
        r.token("help.getExpression", TalkApi::getExpression);
        r.token("pay.payGift", TalkApi::payGift);
        r.token("customer.getChatTranslationVIP", TalkApi::chatTranslationVip);
        r.token("customer.freeTrialChatTranslation", TalkApi::freeTrialChat);
        r.token("customer.setFriendMemo", TalkApi::setFriendMemo);
        r.token("customer.getFriendTime", TalkApi::getFriendTime);
        r.token("customer.getCustLang", TalkApi::getCustLang);
        r.token("customer.deleteChat", TalkApi::deleteChat);
    }

    /** The packs on sale; each has a cover (pic + ".png"), thumbnails (pic_id_small.png) and files (pic_id + ext). */
    static Object getExpression(Call c) {
        String face = c.server().base() + "face/";
        List<Object> packs = new ArrayList<>();
        String[][] names = {{"Cats", "Cats at play"}, {"Greetings", "Hello, thanks and good night"}};
        for (int p = 1; p <= names.length; p++) {
            String prefix = "pack" + p;
            List<Object> files = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                files.add(Json.obj("id", i, "name", names[p - 1][0] + " " + i));
            }
            packs.add(Json.obj("id", p, "name", names[p - 1][0], "cust_id", "100000", "cust_name", "SweeTalk",
                    "description", names[p - 1][1], "summary", names[p - 1][1], "pic", face + prefix + "/" + prefix,
                    "ext", ".png", "price", 0, "tips_count", 0, "file", files));
        }
        return Json.obj("pic", face, "url", face, "face", packs);
    }

    /** Pays a gift from the sender's coins (PayApi.Wallet); without enough the answer is 2003 with the balance message. */
    static Object payGift(Call c) throws ApiException {
        long me = c.user().custId;
        int cost = c.intParam("cost", 0);
        long to = c.longParam("to_cust_id", 0);
        if (cost <= 0 || to == 0) {
            throw new ApiException(State.CODE_REFUSED, "cost and to_cust_id are required");
        }
        Talk t = talk(c.state());
        PayApi.Wallet w = PayApi.wallet(c.state());
        synchronized (w) {
            long balance = w.coins(me);
            if (balance < cost) {
                String text = "Not enough sweet coins: " + balance + " left, the gift costs " + cost + ".";
                throw new ApiException(State.CODE_REFUSED, text, text);
            }
            w.add(to, cost);
            synchronized (t) {
                t.gifts.add(new Object[]{me, to, c.param("gift_id", ""), cost});
            }
            return Json.obj("balance", w.add(me, -cost));
        }
    }

    /** Ends the friendship on both sides and drops what is kept of the chat: both memos and messages not yet delivered. */
    static Object deleteChat(Call c) throws ApiException {
        long me = c.user().custId;
        long to = c.longParam("to_cust_id", 0);
        if (to == 0) {
            throw new ApiException(State.CODE_REFUSED, "to_cust_id missing");
        }
        HomeApi.unfriend(c.server(), me, to);
        Talk t = talk(c.state());
        synchronized (t) {
            t.memos.remove(me + ":" + to);
            t.memos.remove(to + ":" + me);
        }
        c.server().plugin(ImServer.class).dropBetween(me, to);
        return Json.obj();
    }

    /** is_vip from the account's VIP state (FriendsApi.setVip, a test's own call). */
    static Object chatTranslationVip(Call c) {
        Talk t = talk(c.state());
        synchronized (t) {
            int left = Math.max(0, TRIAL_SECONDS - t.trialUsed.getOrDefault(c.user().custId, 0));
            return Json.obj("is_vip", FriendsApi.isVip(c.state(), c.user()) ? 1 : 0, "trial_time", left, "is_free", left > 0 ? 1 : 0,
                    "free_title", left > 0 ? "" : "Your free chat translation is used up. Open VIP to go on translating.");
        }
    }

    /** Counts the trial down by the seconds (translated words) reported. */
    static Object freeTrialChat(Call c) {
        int second = Math.max(0, c.intParam("second", 0));
        Talk t = talk(c.state());
        synchronized (t) {
            long me = c.user().custId;
            int used = Math.min(TRIAL_SECONDS, t.trialUsed.getOrDefault(me, 0) + second);
            t.trialUsed.put(me, used);
            return Json.obj("trial_time", TRIAL_SECONDS - used);
        }
    }

    static Object setFriendMemo(Call c) throws ApiException {
        long to = c.longParam("to_cust_id", 0);
        if (to == 0) {
            throw new ApiException(State.CODE_REFUSED, "to_cust_id missing");
        }
        Talk t = talk(c.state());
        synchronized (t) {
            t.memos.put(c.user().custId + ":" + to, c.param("memo", ""));
        }
        return Json.obj();
    }

    public static String memo(StandIn srv, long custId, long friendId) {
        Talk t = talk(srv.state());
        synchronized (t) {
            return t.memos.get(custId + ":" + friendId);
        }
    }

    /** The friend's clock (the stand-in keeps every account on UTC). */
    static Object getFriendTime(Call c) throws ApiException {
        long id = c.longParam("show_cust_id", 0);
        Account a = c.state().account(id);
        if (a == null) {
            throw new ApiException(State.CODE_REFUSED, "User does not exist");
        }
        long now = c.state().now();
        String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(now));
        return Json.obj("time", time, "create_time", now);
    }

    static Object getCustLang(Call c) throws ApiException {
        Account a = c.state().account(c.longParam("to_cust_id", 0));
        if (a == null) {
            throw new ApiException(State.CODE_REFUSED, "User does not exist");
        }
        String lang = a.sayLanguage == null || a.sayLanguage.isEmpty() ? "en" : a.sayLanguage;
        return Json.obj("language", lang);
    }
}

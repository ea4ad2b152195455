// Stand-in for the app's own servers (stubs/server): the stories of the older moments screen (moments.getStories)
// — the story moments (type_id 2, published with moments.setMoment like any moment, or by a test's MomentsApi.post)
// of the last day, grouped by author: the caller's own, everyone's (world) and the caller's friends' (both lists
// headed by the caller's own), each author's oldest first and the authors with the newest story first.
package server.api;

import server.Account;
import server.Call;
import server.Json;
import server.Registry;
import server.State;
import server.im.ImServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoriesApi {
    /** The moment type of a story. */
    public static final int STORY_TYPE = 2;
    /** How long a story is shown (s). */
    public static final long STORY_SECONDS = 24 * 3600;

    private StoriesApi() {
    }

    public static void register(Registry r) {
        r.token("moments.getStories", StoriesApi::getStories);
    }

    static Object getStories(Call c) {
        Account me = c.user();
        State s = c.state();
        ImServer.Rules rules = ImServer.rules(s);
        MomentsApi.Store st = MomentsApi.store(s);
        Map<Long, List<MomentsApi.Moment>> byOwner = new LinkedHashMap<>();
        long since = s.now() - STORY_SECONDS;
        synchronized (st) {
            for (MomentsApi.Moment m : st.moments) {
                if (m.deleted || m.typeId != STORY_TYPE || m.time < since) continue;
                byOwner.computeIfAbsent(m.owner, k -> new ArrayList<>()).add(m);
            }
        }
        List<Map.Entry<Long, List<MomentsApi.Moment>>> owners = new ArrayList<>(byOwner.entrySet());
        owners.sort((a, b) -> Long.compare(last(b.getValue()).time, last(a.getValue()).time));
        List<Object> world = new ArrayList<>();
        List<Object> friends = new ArrayList<>();
        Object mine = story(c, me, me.custId, byOwner.getOrDefault(me.custId, new ArrayList<>()));
        // Both lists start with the caller's own story (empty when none), as the app keeps it at their head.
        world.add(mine);
        friends.add(mine);
        for (Map.Entry<Long, List<MomentsApi.Moment>> e : owners) {
            if (e.getKey() == me.custId) continue;
            Object one = story(c, me, e.getKey(), e.getValue());
            world.add(one);
            if (rules.areFriends(me.custId, e.getKey())) friends.add(one);
        }
        return Json.obj("my_story", mine, "world_stories", world, "friend_stories", friends);
    }

    static MomentsApi.Moment last(List<MomentsApi.Moment> list) {
        return list.get(list.size() - 1);
    }

    static Object story(Call c, Account me, long owner, List<MomentsApi.Moment> moments) {
        Account a = c.state().account(owner);
        List<Object> items = new ArrayList<>();
        for (MomentsApi.Moment m : moments) items.add(MomentsApi.toJson(c, me, m));
        return Json.obj("cust_id", String.valueOf(owner), "cust_name", a == null ? "" : a.custName,
                "update_time", moments.isEmpty() ? 0 : last(moments).time, "moments", items);
    }
}

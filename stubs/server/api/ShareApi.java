// Stand-in for the app's own servers (stubs/server): the share report of the older moments, story and translation
// screens (moments.share): the app says it has just shared to a channel; the server counts the shares per user and
// answers share_type 1 (recorded).
package server.api;

import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {
    private ShareApi() {
    }

    /** One reported share. */
    public static final class Share {
        public final long custId;
        public final String shareTo;

        Share(long custId, String shareTo) {
            this.custId = custId;
            this.shareTo = shareTo;
        }
    }

    /** Per-server store of the reported shares. */
    public static final class Store {
        final List<Share> shares = new ArrayList<>();

        /** The shares reported so far, oldest first: a test's view. */
        public synchronized List<Share> all() {
            return new ArrayList<>(shares);
        }
    }

    public static Store store(State s) {
        return s.area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("moments.share", ShareApi::share);
    }

    static Object share(Call c) {
        Store s = store(c.state());
        synchronized (s) {
            s.shares.add(new Share(c.user().custId, c.param("share_to", "")));
        }
        return Json.obj("share_type", 1);
    }
}

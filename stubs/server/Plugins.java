// Stand-in for the app's own servers (stubs/server): the list of other servers started with the HTTP one.
package server;

import java.util.ArrayList;
import java.util.List;

public final class Plugins {
    private Plugins() {
    }

    /** A fresh set per StandIn; add one line per server. */
    static List<Plugin> create() {
        List<Plugin> all = new ArrayList<>();
        all.add(new server.im.ImServer());
        return all;
    }
}

// Stand-in for the app's own servers (stubs/server): another server (e.g. the IM socket) started and stopped with the HTTP one.
package server;

import java.io.IOException;

public interface Plugin {
    /** Binds on loopback (port 0) and reports its address to s (e.g. s.setImAddress). */
    void start(StandIn s) throws IOException;

    void stop();
}

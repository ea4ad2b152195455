// Stand-in for the app's own servers (stubs/server): a plain HTTP path of those servers (files, images, other endpoints).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** Answers the whole exchange itself (status, headers, body); c gives the parsed query/form params. */
public interface RawHandler {
    void handle(HttpExchange ex, Call c) throws IOException;
}

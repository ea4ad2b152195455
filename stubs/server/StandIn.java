// Stand-in for the app's own servers (stubs/server): the entry that starts them — the HTTP API, web pages, upload and file
// hosts on one loopback port, plus the other servers of Plugins (the IM socket) — and stops them. Tests start it in-process.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    private static volatile StandIn current;

    private final State state = new State();
    private final FileStore files = new FileStore();
    final Registry registry = new Registry();
    private final List<Plugin> plugins = Plugins.create();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService pool;
    private volatile String imHost = "127.0.0.1";
    private volatile int imPort;
    private volatile long imSince;

    private StandIn() {
        Registry.registerAll(registry);
    }

    /** Starts on 127.0.0.1 with ephemeral ports. */
    public static StandIn start() {
        return start(0);
    }

    /** Starts with the HTTP server on that loopback port (0 = ephemeral); plugins always take ephemeral ports. */
    public static StandIn start(int httpPort) {
        StandIn s = new StandIn();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-http");
                t.setDaemon(true);
                return t;
            });
            HttpFront front = new HttpFront(s);
            s.http.createContext("/", front::handle);
            s.http.setExecutor(s.pool);
            s.http.start();
            for (Plugin p : s.plugins) p.start(s);
        } catch (IOException e) {
            s.stop();
            throw new UncheckedIOException(e);
        }
        current = s;
        return s;
    }

    /** The last started instance, or null. */
    public static StandIn current() {
        return current;
    }

    public void stop() {
        for (Plugin p : plugins) {
            try {
                p.stop();
            } catch (RuntimeException ignored) {
            }
        }
        if (http != null) http.stop(0);
        if (pool != null) {
            pool.shutdownNow();
            try {
                pool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (current == this) current = null;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/" */
    public String base() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    /** "http://127.0.0.1:<port>/openapi/" — index.php and the *.php pages live under it. */
    public String apiBase() {
        return base() + "openapi/";
    }

    /** Called by the IM plugin once it listens; the time (s) of this call is the address's "time" in chat.getChatServer. */
    public void setImAddress(String host, int port) {
        imHost = host;
        imPort = port;
        imSince = state.now();
    }

    /** When the IM address was last set (s): unchanged while the IM server stays where it is. */
    public long imSince() {
        return imSince;
    }

    public String imHost() {
        return imHost;
    }

    public int imPort() {
        return imPort;
    }

    /** The "server" block of help.getAppInfo / login.login / register.register: every host is this server. */
    public Map<String, Object> serverBlock() {
        String api = apiBase();
        String chat = imHost + ":" + imPort;
        return Json.obj("api", api, "web", base(), "translation", api, "tts", api, "asr", api, "face", base() + "face/", "flag", base() + "flag3/",
                "avatar", base() + "avatar/", "user", api, "info", api, "ai", api, "pay", api, "chat", chat, "f2fchat", chat,
                "upload", base() + "upload", "avatar_upload", base() + "upload", "chat_upload", base() + "upload");
    }

    /** serverBlock() as JSON text: the argument of the app's AppConfig.applyServerConfig. */
    public String serverConfigJson() {
        return Json.write(serverBlock());
    }

    public State state() {
        return state;
    }

    /** The SMS gateway's log: codes and captcha texts. */
    public SmsLog sms() {
        return state.sms;
    }

    /** The order book (payments stay unpaid until a test's own markPaid). */
    public Orders orders() {
        return state.area(Orders.class, Orders::new);
    }

    /** A test's own call: the payment of that order arrived. */
    public boolean markPaid(String orderNo) {
        return orders().markPaid(state, orderNo);
    }

    public FileStore files() {
        return files;
    }

    /** Full URL of a stored file. */
    public String urlOf(FileStore.Stored f) {
        return base() + f.path();
    }

    /** API methods called so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    void logCall(String method) {
        calls.add(method);
    }

    /** The plugin of that type (e.g. the IM server), or null. */
    public <T extends Plugin> T plugin(Class<T> type) {
        for (Plugin p : plugins) {
            if (type.isInstance(p)) return type.cast(p);
        }
        return null;
    }
}

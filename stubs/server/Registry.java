// Stand-in for the app's own servers (stubs/server): which API methods, web pages and paths those servers answer.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One registration line per area in registerAll; each area file registers its own methods in its static register(Registry).
 */
public final class Registry {

    /** The areas. A helper adds one line here for a new area file. */
    static void registerAll(Registry r) {
        server.api.AccountApi.register(r);
        server.api.CustomerApi.register(r);
        server.api.HelpApi.register(r);
        server.api.ChatApi.register(r);
        server.api.FilesApi.register(r);
        server.api.TalkApi.register(r);
        server.api.HomeApi.register(r);
        server.api.FriendsApi.register(r);
        server.api.TranslationApi.register(r);
        server.api.PayApi.register(r);
        server.api.VisionApi.register(r);
        server.api.MomentsApi.register(r);
        server.api.StoriesApi.register(r);
        server.api.MomentRepliesApi.register(r);
        server.api.CallsApi.register(r);
        server.api.ShareApi.register(r);

        server.api.PersonalApi.register(r);
    }

    static final class Entry {
        final Handler handler;
        final boolean token;
        final boolean evenDisabled;

        Entry(Handler handler, boolean token, boolean evenDisabled) {
            this.handler = handler;
            this.token = token;
            this.evenDisabled = evenDisabled;
        }
    }

    final Map<String, Entry> methods = new HashMap<>();
    final Map<String, PageHandler> pages = new HashMap<>();
    final List<Object[]> paths = new ArrayList<>();

    /** A method any caller may use; c.user() is set only when a valid token came. */
    public void open(String method, Handler h) {
        methods.put(method, new Entry(h, false, false));
    }

    /** A method that needs a valid token (else 2001); a disabled account gets 2007. */
    public void token(String method, Handler h) {
        methods.put(method, new Entry(h, true, false));
    }

    /** Like token, but a disabled account may still call it (logout, reactivation payments). */
    public void tokenEvenDisabled(String method, Handler h) {
        methods.put(method, new Entry(h, true, true));
    }

    /** A web page by file name, e.g. "vip.php". */
    public void page(String fileName, PageHandler h) {
        pages.put(fileName, h);
    }

    /** A raw path prefix, e.g. "/files/", or a suffix written "*" + suffix, e.g. "*" + "/upload"; suffixes first, then the longest prefix. */
    public void path(String prefix, RawHandler h) {
        paths.add(new Object[]{prefix, h});
        paths.sort((a, b) -> ((String) b[0]).length() - ((String) a[0]).length());
    }

    RawHandler pathFor(String path) {
        for (Object[] p : paths) {
            String k = (String) p[0];
            if (k.startsWith("*") && path.endsWith(k.substring(1))) return (RawHandler) p[1];
        }
        for (Object[] p : paths) {
            String k = (String) p[0];
            if (!k.startsWith("*") && path.startsWith(k)) return (RawHandler) p[1];
        }
        return null;
    }
}

// Stand-in for the app's own servers (stubs/server): their file hosts (uploaded avatars, moment media, chat images and files),
// kept in memory, with chunked (Content-Range) uploads put together per session.
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FileStore {

    public static final class Stored {
        public final String id;
        public final String kind;
        public final String name;
        public final long owner;
        public final byte[] data;
        public final long time;

        Stored(String id, String kind, String name, long owner, byte[] data, long time) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.owner = owner;
            this.data = data;
            this.time = time;
        }

        /** Path under the server's base, e.g. "files/chat_img/3/a.jpg". */
        public String path() {
            try {
                return "files/" + kind + "/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A chunked upload in progress: bytes received from 0 up to received. */
    static final class Partial {
        final byte[] data;
        long received;

        Partial(long total) {
            data = new byte[(int) total];
        }
    }

    private final Map<String, Stored> files = new LinkedHashMap<>();
    private final Map<String, Partial> partials = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized Stored put(long owner, String kind, String name, byte[] data, long time) {
        String id = String.valueOf(nextId++);
        Stored s = new Stored(id, kind == null || kind.isEmpty() ? "file" : kind, name == null || name.isEmpty() ? "file" : name, owner, data, time);
        files.put(s.kind + "/" + id, s);
        return s;
    }

    public synchronized Stored get(String kind, String id) {
        return files.get(kind + "/" + id);
    }

    /**
     * Adds a chunk [first..last] of total bytes to the session's file. Returns the bytes now held from 0 (a chunk that
     * does not join what is held is not stored), or -1 when the range is not valid.
     */
    public synchronized long chunk(String session, long first, long last, long total, byte[] data) {
        if (first < 0 || last < first || total <= 0 || last >= total || total > Integer.MAX_VALUE || data.length < last - first + 1) {
            return -1;
        }
        Partial p = partials.get(session);
        if (p == null || p.data.length != total) {
            p = new Partial(total);
            partials.put(session, p);
        }
        if (first <= p.received) {
            System.arraycopy(data, 0, p.data, (int) first, (int) (last - first + 1));
            p.received = Math.max(p.received, last + 1);
        }
        return p.received;
    }

    /** The finished file of a session (removed from the partials), or null while incomplete. */
    public synchronized byte[] takeComplete(String session) {
        Partial p = partials.get(session);
        if (p == null || p.received < p.data.length) return null;
        partials.remove(session);
        return p.data;
    }
}

// Stand-in for the app's own servers (stubs/server): one request to those servers as a handler sees it.
package server;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Params are the query merged with the form body (form wins); headers are lower-case names. */
public final class Call {
    private final StandIn server;
    private final Map<String, String> params;
    private final Map<String, List<String>> headers;
    private final String path;
    private final String httpMethod;
    Account user;
    byte[] body = new byte[0];
    List<Part> parts = Collections.emptyList();

    /** One part of a multipart/form-data body. */
    public static final class Part {
        public final String name;
        /** null for a plain field. */
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    Call(StandIn server, String httpMethod, String path, Map<String, String> params, Map<String, List<String>> headers) {
        this.server = server;
        this.httpMethod = httpMethod;
        this.path = path;
        this.params = params;
        this.headers = headers;
    }

    public StandIn server() {
        return server;
    }

    public State state() {
        return server.state();
    }

    /** The caller, when a valid token came (always set for token methods). */
    public Account user() {
        return user;
    }

    /** The account whose live token came with cust_id (and display_id, when sent) matching it, else null. */
    public Account tokenUser() {
        Account a = state().byToken(param("token"));
        if (a == null || !String.valueOf(a.custId).equals(param("cust_id"))) return null;
        if (has("display_id") && !a.displayId.equals(param("display_id"))) return null;
        return a;
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** The value, or null when absent. The text "null" (an unset id in the app's URLs) counts as absent. */
    public String param(String name) {
        String v = params.get(name);
        if (v == null || v.equals("null")) return null;
        return v;
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null ? def : v;
    }

    public boolean has(String name) {
        String v = param(name);
        return v != null && !v.isEmpty();
    }

    /** The value, or ApiException 2003 when absent or empty. */
    public String require(String name) throws ApiException {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) throw new ApiException(State.CODE_REFUSED, "Missing " + name);
        return v.trim();
    }

    public int intParam(String name) {
        return (int) longParam(name, 0);
    }

    public int intParam(String name, int def) {
        return (int) longParam(name, def);
    }

    public long longParam(String name) {
        return longParam(name, 0);
    }

    public long longParam(String name, long def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double doubleParam(String name, double def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase());
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The raw request body (also for form and multipart bodies). */
    public byte[] body() {
        return body;
    }

    /** The multipart parts (empty when the body is not multipart). */
    public List<Part> parts() {
        return parts;
    }

    /** The file part of that field name, else the first file part, else null. */
    public Part filePart(String field) {
        Part first = null;
        for (Part p : parts) {
            if (p.fileName == null) continue;
            if (p.name.equals(field)) return p;
            if (first == null) first = p;
        }
        return first;
    }

    public String path() {
        return path;
    }

    public String httpMethod() {
        return httpMethod;
    }
}

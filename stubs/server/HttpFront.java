// Stand-in for the app's own servers (stubs/server): their HTTP front — the API at */index.php (envelope
// {"code","timestamp","msg":{"str","dialog"},"data"}), web pages *.php, and the raw paths (uploads, files, images).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HttpFront {
    private final StandIn server;

    HttpFront(StandIn server) {
        this.server = server;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue());
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            List<String> ctl = headers.get("content-type");
            String ct = ctl == null || ctl.isEmpty() ? "" : ctl.get(0);
            Call c = new Call(server, ex.getRequestMethod(), path, params, headers);
            c.body = body;
            if (ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            } else if (ct.toLowerCase().startsWith("multipart/")) {
                c.parts = parseMultipart(body, boundary(ct));
                for (Call.Part p : c.parts) {
                    if (p.fileName == null) params.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                }
            }
            RawHandler raw = server.registry.pathFor(path);
            if (raw != null) {
                raw.handle(ex, c);
                return;
            }
            String file = path.substring(path.lastIndexOf('/') + 1);
            if (file.endsWith(".php") && !file.equals("index.php")) {
                page(ex, c, file);
                return;
            }
            api(ex, c);
        } catch (Throwable t) {
            byte[] msg = ("stand-in server error: " + t).getBytes(StandardCharsets.UTF_8);
            try {
                send(ex, 500, "text/plain; charset=utf-8", msg);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Call c) throws IOException {
        String method = c.param("method", "");
        server.logCall(method);
        Object data;
        try {
            Registry.Entry e = server.registry.methods.get(method);
            if (e == null) throw new ApiException(State.CODE_UNKNOWN_METHOD, "Unknown method " + method);
            Account a = c.tokenUser();
            boolean valid = a != null;
            if (valid) c.user = a;
            if (e.token) {
                if (!valid) {
                    throw new ApiException(State.CODE_SESSION, "Login expired",
                            "Your login has expired or your account signed in on another device. Please sign in again.");
                }
                if (a.disabled && !e.evenDisabled) {
                    throw new ApiException(State.CODE_DISABLED, a.disabledTitle, a.disabledContent);
                }
                if (a.activeUntil > 0 && c.state().now() > a.activeUntil && !e.evenDisabled) {
                    throw new ApiException(State.CODE_DISABLED, "Account expired",
                            "The active period of your account has ended. Activate it to continue.");
                }
            }
            data = e.handler.handle(c);
            if (data instanceof RawReply) {
                send(ex, 200, ((RawReply) data).contentType, ((RawReply) data).data);
                return;
            }
        } catch (ApiException e) {
            sendJson(ex, envelope(e.code, e.str, e.dialog, Json.obj()));
            return;
        }
        sendJson(ex, envelope(State.CODE_OK, "", "", data == null ? Json.obj() : data));
    }

    private void page(HttpExchange ex, Call c, String file) throws IOException {
        PageHandler h = server.registry.pages.get(file);
        String html;
        if (h == null) {
            String title = file.substring(0, file.length() - 4).replace('_', ' ');
            html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1></body></html>";
        } else {
            try {
                html = h.page(c);
            } catch (ApiException e) {
                html = "<!DOCTYPE html><html><body><p>" + e.dialog + "</p></body></html>";
            }
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The reply envelope; msg is always present. */
    public static Map<String, Object> envelope(int code, String str, String dialog, Object data) {
        return Json.obj("code", code, "timestamp", System.currentTimeMillis() / 1000L,
                "msg", Json.obj("str", str == null ? "" : str, "dialog", dialog == null ? "" : dialog), "data", data);
    }

    public static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    /** Whole body as 200, or the asked part as 206 (Range: bytes=a-b / a- / -n); 416 when outside. */
    public static void sendRange(HttpExchange ex, String contentType, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A Range header with several ranges is answered with the whole body and 200, not with
        // multipart/byteranges parts as HTTP also allows.
        if (range == null || !range.trim().startsWith("bytes=") || range.contains(",")) {
            send(ex, 200, contentType, data);
            return;
        }
        String spec = range.trim().substring(6).trim();
        int dash = spec.indexOf('-');
        long total = data.length, first, last;
        try {
            if (dash < 0) throw new NumberFormatException();
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {
                long n = Long.parseLong(b);
                first = Math.max(0, total - n);
                last = total - 1;
            } else {
                first = Long.parseLong(a);
                last = b.isEmpty() ? total - 1 : Math.min(Long.parseLong(b), total - 1);
            }
        } catch (NumberFormatException e) {
            send(ex, 200, contentType, data);
            return;
        }
        if (first >= total || first > last) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            send(ex, 416, contentType, new byte[0]);
            return;
        }
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(data, (int) first, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
        send(ex, 206, contentType, part);
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return "";
    }

    /** Splits a multipart body on "--boundary"; each part: headers, blank line, data. */
    static List<Call.Part> parseMultipart(byte[] body, String boundary) {
        List<Call.Part> parts = new ArrayList<>();
        if (boundary.isEmpty()) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd < end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = "", fileName = null, type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    String l = line.toLowerCase();
                    if (l.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        fileName = attr(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                byte[] data = new byte[end - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                parts.add(new Call.Part(name == null ? "" : name, fileName, type, data));
            }
            pos = next;
        }
        return parts;
    }

    /** Value of attr="..." (or attr=...) in a header line; null when absent. */
    public static String attr(String line, String attr) {
        for (String p : line.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            if (!p.substring(0, eq).trim().equalsIgnoreCase(attr)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') return i + 2;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

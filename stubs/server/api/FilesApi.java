// Stand-in for the app's own servers (stubs/server): their file and picture hosts — uploads (multipart field uploadedFile,
// m=avatar|dynamic|dynamic_bg|chat_img|chat_file, or chunked raw bodies with Content-Range), downloads of what was stored
// (with Range), avatars, country flags, face images, the captcha picture (captcha.php) and the redirect to an outside
// link (goto.php?url=…).
package server.api;

import com.sun.net.httpserver.HttpExchange;

import server.Account;
import server.Call;
import server.FileStore;
import server.HttpFront;
import server.Json;
import server.Png;
import server.Registry;
import server.State;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

public final class FilesApi {
    private FilesApi() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(Registry r) {
        r.path("*/upload", FilesApi::upload);
        r.path("*/captcha.php", FilesApi::captcha);
        r.path("*/goto.php", FilesApi::redirect);
        r.path("/files/", FilesApi::download);
        r.path("/avatar/", FilesApi::avatar);
        r.path("/flag3/", FilesApi::flag);
        r.path("/face/", FilesApi::face);
    }

    /** Reply: the envelope with data {url, name, size, m}; a chunk that is not the last answers 201 "0-<last byte held>/<total>". */
    static void upload(HttpExchange ex, Call c) throws IOException {
        Account a = c.tokenUser();
        if (a == null) {
            HttpFront.sendJson(ex, HttpFront.envelope(State.CODE_SESSION, "Login expired",
                    "Your login has expired or your account signed in on another device. Please sign in again.", Json.obj()));
            return;
        }
        String kind = c.param("m", "file");
        String range = c.header("content-range");
        String name;
        byte[] data;
        if (range != null) {
            String disposition = c.header("content-disposition");
            String fn = disposition == null ? null : HttpFront.attr(disposition, "filename");
            name = fn == null ? "file" : HttpFront.decode(fn);
            long[] r = parseRange(range);
            String session = a.custId + ":" + c.param("m", "") + ":" + (c.header("session-id") != null ? c.header("session-id") : name);
            long held = r == null ? -1 : c.server().files().chunk(session, r[0], r[1], r[2], c.body());
            if (held <= 0) {
                HttpFront.send(ex, 416, "text/plain", ("bytes */" + (r == null ? 0 : r[2])).getBytes("UTF-8"));
                return;
            }
            data = c.server().files().takeComplete(session);
            if (data == null) {
                HttpFront.send(ex, 201, "text/plain", ("0-" + (held - 1) + "/" + r[2]).getBytes("UTF-8"));
                return;
            }
        } else if (c.parts().isEmpty() && c.body().length > 0) {
            // a raw body (no multipart): the whole file, named by the Content-Disposition header
            String disposition = c.header("content-disposition");
            String fn = disposition == null ? null : HttpFront.attr(disposition, "filename");
            name = fn == null ? "file" : HttpFront.decode(fn);
            data = c.body();
        } else {
            Call.Part p = c.filePart("uploadedFile");
            if (p == null || p.data.length == 0) {
                HttpFront.sendJson(ex, HttpFront.envelope(State.CODE_REFUSED, "No file", "No file was received", Json.obj()));
                return;
            }
            name = p.fileName.isEmpty() ? "file" : p.fileName;
            data = p.data;
        }
        FileStore.Stored s = c.server().files().put(a.custId, kind, baseName(name), data, c.state().now());
        if ("avatar".equals(kind)) {
            // an avatar upload is the account's avatar at once, as the older sign-up step expects
            a.pendingAvatar = data;
            CustomerApi.keepAvatar(c.state(), a);
        }
        String url = c.server().urlOf(s);
        ex.getResponseHeaders().set("Real-Url", url);
        Map<String, Object> reply = HttpFront.envelope(State.CODE_OK, "", "", Json.obj("url", url, "key", s.kind + "/" + s.id, "name", s.name, "size", data.length, "m", kind));
        HttpFront.sendJson(ex, reply);
    }

    /** "bytes a-b/total" → {a, b, total}, or null. */
    static long[] parseRange(String h) {
        try {
            String v = h.trim();
            if (v.startsWith("bytes")) v = v.substring(5).trim();
            int dash = v.indexOf('-'), slash = v.indexOf('/');
            return new long[]{Long.parseLong(v.substring(0, dash).trim()), Long.parseLong(v.substring(dash + 1, slash).trim()),
                    Long.parseLong(v.substring(slash + 1).trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String baseName(String name) {
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.isEmpty() ? "file" : n;
    }

    /** A new random text for mobile_phone (logged in the SMS log), drawn as PNG. */
    static void captcha(HttpExchange ex, Call c) throws IOException {
        String phone = c.param("mobile_phone");
        if (phone == null || State.digits(phone).isEmpty()) {
            HttpFront.send(ex, 400, "text/plain", "mobile_phone missing".getBytes("UTF-8"));
            return;
        }
        String text = c.state().newCaptcha(phone);
        HttpFront.send(ex, 200, "image/png", Png.captcha(text, RANDOM));
    }

    /** goto.php?url=…, ApiUrls.getRedirectUrl's wrapping of outside links: sends the browser on to the link. */
    static void redirect(HttpExchange ex, Call c) throws IOException {
        String url = c.param("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            HttpFront.send(ex, 400, "text/plain", "url missing".getBytes("UTF-8"));
            return;
        }
        ex.getResponseHeaders().set("Location", url);
        HttpFront.send(ex, 302, "text/plain", new byte[0]);
    }

    /** /files/<kind>/<id>/<name> */
    static void download(HttpExchange ex, Call c) throws IOException {
        String[] p = c.path().split("/");
        FileStore.Stored s = p.length >= 4 ? c.server().files().get(p[2], p[3]) : null;
        if (s == null) {
            HttpFront.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        HttpFront.sendRange(ex, contentType(s.name, s.data), s.data);
    }

    /** /avatar/<a>/<b>/<cust_id>_<size>.jpg (or <cust_id>.jpg): the saved avatar, else a default picture; 404 for no such user. */
    static void avatar(HttpExchange ex, Call c) throws IOException {
        String file = c.path().substring(c.path().lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        String stem = dot < 0 ? file : file.substring(0, dot);
        String[] parts = stem.split("_");
        Account a = null;
        try {
            a = c.state().account(Long.parseLong(parts[0]));
        } catch (NumberFormatException ignored) {
        }
        if (a == null) {
            HttpFront.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        if (a.avatar != null) {
            HttpFront.sendRange(ex, contentType(file, a.avatar), a.avatar);
            return;
        }
        int size = 150;
        if (parts.length > 1 && parts[1].contains("x")) {
            try {
                size = Math.max(16, Math.min(300, Integer.parseInt(parts[1].substring(0, parts[1].indexOf('x')))));
            } catch (NumberFormatException ignored) {
            }
        }
        HttpFront.send(ex, 200, "image/png", Png.solid(size, "avatar" + a.custId));
    }

    /** /flag3/<code>.png */
    static void flag(HttpExchange ex, Call c) throws IOException {
        String file = c.path().substring(c.path().lastIndexOf('/') + 1);
        String code = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        if (code.isEmpty()) {
            HttpFront.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        HttpFront.send(ex, 200, "image/png", Png.flag(code));
    }

    /** /face/<folder>/<name> */
    static void face(HttpExchange ex, Call c) throws IOException {
        String file = c.path().substring(c.path().lastIndexOf('/') + 1);
        if (file.isEmpty()) {
            HttpFront.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        HttpFront.send(ex, 200, "image/png", Png.solid(48, "face" + file));
    }

    /** By the file's first bytes for pictures, else by its extension. */
    public static String contentType(String name, byte[] data) {
        if (data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "image/gif";
        String n = name.toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mp3";
            case "wav": return "audio/x-wav";
            case "amr": return "audio/amr";
            case "m4a": case "aac": return "audio/mp4";
            case "txt": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }
}

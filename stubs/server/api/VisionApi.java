// Stand-in for the app's own servers (stubs/server): the camera-translation configuration (ble.checkVision: the
// keys and the address of the vision and text-translation services), the chat-translation share-for-trial
// (customer.shareChatTranslationVIP), and those two cloud services themselves in their public shapes, as a
// self-hosted (container) deployment at this server's host:port answers them: Azure Read 3.2
// (POST /vision/v3.2/read/analyze -> 202 + Operation-Location, GET .../analyzeResults/<id>) handed on to
// Debian's tesseract, and Azure Translator 3.0 (POST /translate?api-version=3.0&to=..) handed on to apertium.
package server.api;

import com.sun.net.httpserver.HttpExchange;

import server.Account;
import server.Call;
import server.HttpFront;
import server.Json;
import server.Registry;
import server.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Serves the camera-translation setup call and the chat-trial share, and answers requests shaped
 * like Azure Read 3.2 and Translator 3.0 at this server's own address. ble.checkVision records
 * per-account keys in the shared Store. read and translate accept only requests whose
 * ocp-apim-subscription-key header is one of those keys, so checkVision has to run first. An
 * analyze POST stores an Operation and starts a daemon thread that runs tesseract; a later GET of
 * analyzeResults polls that operation's status. translate runs apertium once for each non-blank
 * line of each text.
 */
public final class VisionApi {
    /** Seconds a share adds to the chat-translation trial, once per account. */
    public static final int CHAT_SHARE_SECONDS = 600;

    private VisionApi() {
    }

    /** Keys handed out by ble.checkVision, Read operations by id, accounts that shared for the chat trial. */
    public static final class Store {
        final Set<String> visionKeys = new HashSet<>();
        final Set<String> textKeys = new HashSet<>();
        final Map<String, Operation> operations = new HashMap<>();
        final Set<Long> chatShared = new HashSet<>();
    }

    /** One Read analysis: "running" until tesseract is done, then "succeeded" (or "failed"). */
    static final class Operation {
        final String created = Instant.now().toString();
        volatile String status = "running";
        volatile Map<String, Object> readResult;
        volatile String updated = created;
    }

    static Store store(StandIn s) {
        return s.state().area(Store.class, Store::new);
    }

    public static void register(Registry r) {
        r.token("ble.checkVision", VisionApi::checkVision);
        r.token("customer.shareChatTranslationVIP", VisionApi::shareChat);
        r.path("/vision/v3.2/read/", VisionApi::read);
        r.path("/translate", VisionApi::translate);
    }

    static Object checkVision(Call c) {
        Account a = c.user();
        String visionKey = Long.toHexString(a.custId * 2654435761L) + "a1";
        String textKey = Long.toHexString(a.custId * 40503L) + "b2";
        Store s = store(c.server());
        synchronized (s) {
            s.visionKeys.add(visionKey);
            s.textKeys.add(textKey);
        }
        // The services live at this server: "host:port", the shape of a self-hosted endpoint.
        String endpoint = c.server().base().replace("http://", "").replace("/", "");
        return Json.obj("confidence", 0.6, "like_percent", 0.8,
                "server", Json.obj("region", encode(endpoint), "location", "westeurope",
                        "region_key", encode(visionKey), "text_key", encode(textKey)));
    }

    /**
     * The app always decodes these three values with its own TextUtil.decodeCode, so they are sent
     * through the app's own encoder (the program's TextUtil.encodeCode, found at run time).
     */
    static String encode(String plain) {
        try {
            return (String) Class.forName("app.util.TextUtil").getMethod("encodeCode", String.class).invoke(null, plain);
        } catch (ReflectiveOperationException | LinkageError e) {
            return plain;
        }
    }

    /** Shares once per account for more chat-translation trial time (the chat area's trial store). */
    static Object shareChat(Call c) {
        long id = c.user().custId;
        Store s = store(c.server());
        TalkApi.Talk t = TalkApi.talk(c.state());
        boolean first;
        synchronized (s) {
            first = s.chatShared.add(id);
        }
        synchronized (t) {
            if (first) {
                t.trialUsed.put(id, t.trialUsed.getOrDefault(id, 0) - CHAT_SHARE_SECONDS);
            }
            int left = Math.max(0, TalkApi.TRIAL_SECONDS - t.trialUsed.getOrDefault(id, 0));
            return Json.obj("trial_time", left, "is_free", 0, "free_title", "");
        }
    }

    // ---- Azure Read 3.2 ----

    static void read(HttpExchange ex, Call c) throws IOException {
        Store s = store(c.server());
        String key = c.header("ocp-apim-subscription-key");
        boolean known;
        synchronized (s) {
            known = key != null && s.visionKeys.contains(key);
        }
        if (!known) {
            error(ex, 401, "401", "Access denied due to invalid subscription key or wrong API endpoint. Make sure to provide a valid key for an active subscription and use a correct regional API endpoint for your resource.");
            return;
        }
        String path = c.path();
        if (path.endsWith("/read/analyze") && "POST".equalsIgnoreCase(c.httpMethod())) {
            byte[] image = c.body();
            if (image.length == 0) {
                error(ex, 400, "InvalidArgument", "Input data is not a valid image.");
                return;
            }
            String id = UUID.randomUUID().toString();
            Operation op = new Operation();
            synchronized (s) {
                s.operations.put(id, op);
            }
            Thread worker = new Thread(() -> {
                Map<String, Object> result = tesseract(image);
                op.readResult = result;
                op.updated = Instant.now().toString();
                op.status = result == null ? "failed" : "succeeded";
            }, "stand-in-read");
            worker.setDaemon(true);
            worker.start();
            ex.getResponseHeaders().set("Operation-Location", c.server().base() + "vision/v3.2/read/analyzeResults/" + id);
            ex.getResponseHeaders().set("apim-request-id", id);
            HttpFront.send(ex, 202, "application/json; charset=utf-8", new byte[0]);
            return;
        }
        int at = path.indexOf("/read/analyzeResults/");
        if (at >= 0 && "GET".equalsIgnoreCase(c.httpMethod())) {
            Operation op;
            synchronized (s) {
                op = s.operations.get(path.substring(at + "/read/analyzeResults/".length()));
            }
            if (op == null) {
                error(ex, 404, "NotFound", "Operation not found.");
                return;
            }
            Map<String, Object> reply = Json.obj("status", op.status, "createdDateTime", op.created, "lastUpdatedDateTime", op.updated);
            if ("succeeded".equals(op.status)) {
                reply.put("analyzeResult", Json.obj("version", "3.2.0", "modelVersion", "2022-04-30",
                        "readResults", Json.arr(op.readResult)));
            }
            HttpFront.sendJson(ex, reply);
            return;
        }
        error(ex, 404, "404", "Resource not found");
    }

    /** One page of Read lines from tesseract's TSV (words grouped by block/paragraph/line), or null on failure. */
    static Map<String, Object> tesseract(byte[] image) {
        File in = null;
        try {
            in = File.createTempFile("read", ".img");
            Files.write(in.toPath(), image);
            String tsv = run(List.of("tesseract", in.getAbsolutePath(), "stdout", "-l", "eng", "tsv"), null);
            if (tsv == null) {
                return null;
            }
            int width = 0, height = 0;
            Map<String, List<String[]>> words = new LinkedHashMap<>();
            Map<String, int[]> lineBoxes = new HashMap<>();
            for (String row : tsv.split("\n")) {
                String[] f = row.split("\t", -1);
                if (f.length < 12 || !f[0].matches("\\d+")) {
                    continue;
                }
                int level = Integer.parseInt(f[0]);
                int[] box = {Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9])};
                String line = f[2] + "/" + f[3] + "/" + f[4];
                if (level == 1) {
                    width = box[2];
                    height = box[3];
                } else if (level == 4) {
                    lineBoxes.put(line, box);
                } else if (level == 5 && !f[11].trim().isEmpty() && Double.parseDouble(f[10]) >= 0) {
                    words.computeIfAbsent(line, k -> new ArrayList<>()).add(f);
                }
            }
            List<Object> lines = new ArrayList<>();
            for (Map.Entry<String, List<String[]>> e : words.entrySet()) {
                int[] lb = lineBoxes.get(e.getKey());
                if (lb == null) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                List<Object> ws = new ArrayList<>();
                for (String[] w : e.getValue()) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(w[11].trim());
                    int[] b = {Integer.parseInt(w[6]), Integer.parseInt(w[7]), Integer.parseInt(w[8]), Integer.parseInt(w[9])};
                    ws.add(Json.obj("boundingBox", corners(b), "text", w[11].trim(),
                            "confidence", Math.round(Double.parseDouble(w[10]) * 10) / 1000.0));
                }
                // Tesseract tells printed from handwritten text no better than "other" (printed).
                lines.add(Json.obj("boundingBox", corners(lb), "text", text.toString(),
                        "appearance", Json.obj("style", Json.obj("name", "other", "confidence", 1.0)), "words", ws));
            }
            // The result is always a single page with angle 0. Azure Read measures the text's skew
            // angle and can return one result per page of a multi-page document; this stub does
            // neither.
            return Json.obj("page", 1, "angle", 0, "width", width, "height", height, "unit", "pixel", "lines", lines);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                in.delete();
            }
        }
    }

    /** Read's 8-number box: top-left, top-right, bottom-right, bottom-left (x, y each). */
    static List<Object> corners(int[] b) {
        int l = b[0], t = b[1], r = b[0] + b[2], btm = b[1] + b[3];
        return Json.arr(l, t, r, t, r, btm, l, btm);
    }

    // ---- Azure Translator 3.0 ----

    static void translate(HttpExchange ex, Call c) throws IOException {
        Store s = store(c.server());
        String key = c.header("ocp-apim-subscription-key");
        boolean known;
        synchronized (s) {
            known = key != null && s.textKeys.contains(key);
        }
        if (!known) {
            error(ex, 401, 401000, "The request is not authorized because credentials are missing or invalid.");
            return;
        }
        if (!"3.0".equals(c.param("api-version", ""))) {
            error(ex, 400, 400021, "The API version parameter is missing or invalid.");
            return;
        }
        String to = c.param("to", "");
        // The stand-in reads English (tesseract's eng model), so an unnamed source is English.
        String from = c.param("from", "en");
        if (to.isEmpty() || (!lang(from).equals(lang(to)) && pairMode(from, to) == null)) {
            error(ex, 400, 400036, "The target language is not valid.");
            return;
        }
        Object body;
        try {
            body = Json.parse(new String(c.body(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (!(body instanceof List) || ((List<?>) body).isEmpty()) {
            error(ex, 400, 400074, "The body of the request is not valid JSON.");
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Object item : (List<?>) body) {
            Object text = item instanceof Map ? ((Map<?, ?>) item).get("Text") : null;
            if (text == null && item instanceof Map) {
                text = ((Map<?, ?>) item).get("text");
            }
            if (!(text instanceof String)) {
                error(ex, 400, 400074, "The body of the request is not valid JSON.");
                return;
            }
            String translated = translateLines((String) text, from, to);
            if (translated == null) {
                error(ex, 500, 500000, "An unexpected error occurred.");
                return;
            }
            Map<String, Object> entry = Json.obj("translations", Json.arr(Json.obj("text", translated, "to", to)));
            if (!c.has("from")) {
                // The score is fixed at 1.0, and the language is whatever from defaults to. Azure
                // Translator instead detects the source language from the text and reports its own
                // confidence score.
                entry.put("detectedLanguage", Json.obj("language", lang(from), "score", 1.0));
            }
            out.add(entry);
        }
        HttpFront.sendJson(ex, out);
    }

    static String lang(String code) {
        return code.toLowerCase(Locale.ROOT).split("[-_]")[0];
    }

    /** The installed apertium mode for the pair, e.g. "eng-spa", or null. */
    static String pairMode(String from, String to) {
        String a = apertiumCode(lang(from)), b = apertiumCode(lang(to));
        if (a == null || b == null || !new File("/usr/share/apertium/modes/" + a + "-" + b + ".mode").isFile()) {
            return null;
        }
        return a + "-" + b;
    }

    /**
     * Only these six languages map to apertium codes, and a pair also needs its mode file
     * installed. Azure Translator accepts many more target languages.
     */
    static String apertiumCode(String lang) {
        switch (lang) {
            case "en": return "eng";
            case "es": return "spa";
            case "ca": return "cat";
            case "fr": return "fra";
            case "pt": return "por";
            case "it": return "ita";
            default: return null;
        }
    }

    /** Line by line, so the reply keeps the request's line breaks. */
    static String translateLines(String text, String from, String to) {
        if (lang(from).equals(lang(to))) {
            return text;
        }
        String mode = pairMode(from, to);
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            String t = run(List.of("apertium", "-u", mode), lines[i]);
            if (t == null) {
                return null;
            }
            sb.append(t.trim());
        }
        return sb.toString();
    }

    static void error(HttpExchange ex, int status, Object code, String message) throws IOException {
        HttpFront.send(ex, status, "application/json; charset=utf-8",
                Json.write(Json.obj("error", Json.obj("code", code, "message", message))).getBytes(StandardCharsets.UTF_8));
    }

    static String run(List<String> cmd, String input) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream os = p.getOutputStream()) {
                if (input != null) {
                    os.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream is = p.getInputStream()) {
                is.transferTo(bo);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                return null;
            }
            return bo.toString(StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}

// Stand-in for the app's own servers (stubs/server): the SMS gateway's send log (codes) and the captcha texts drawn,
// where a test reads what a user would have received.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmsLog {
    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> lastCode = new LinkedHashMap<>();
    private final Map<String, String> lastCaptcha = new LinkedHashMap<>();

    synchronized void sms(String phoneDigits, String code) {
        lines.add("sms " + phoneDigits + " " + code);
        lastCode.put(phoneDigits, code);
    }

    synchronized void captcha(String phoneDigits, String text) {
        lines.add("captcha " + phoneDigits + " " + text);
        lastCaptcha.put(phoneDigits, text);
    }

    /** Latest code sent to that phone (any spelling: "+86 138...", "86138...", or the national number when unique). */
    public synchronized String lastCode(String phone) {
        return find(lastCode, phone);
    }

    /** Latest captcha text drawn for that mobile_phone. */
    public synchronized String lastCaptcha(String phone) {
        return find(lastCaptcha, phone);
    }

    public synchronized List<String> entries() {
        return new ArrayList<>(lines);
    }

    private static String find(Map<String, String> m, String phone) {
        String d = State.digits(phone);
        if (m.containsKey(d)) return m.get(d);
        String hit = null;
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!d.isEmpty() && (e.getKey().endsWith(d) || d.endsWith(e.getKey()))) hit = e.getValue();
        }
        return hit;
    }
}

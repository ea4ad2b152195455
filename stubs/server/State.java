// Stand-in for the app's own servers (stubs/server): what those servers keep (accounts, sessions, SMS codes, captchas),
// in memory, one set per StandIn. Other areas keep their own stores through area(...).
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class State {
    public static final int CODE_OK = 2000;
    public static final int CODE_SESSION = 2001;
    public static final int CODE_REFUSED = 2003;
    public static final int CODE_CAPTCHA = 2006;
    public static final int CODE_DISABLED = 2007;
    public static final int CODE_UNKNOWN_METHOD = 2008;

    /** SMS codes stay valid this long (s). */
    public static final long CODE_TTL = 600;
    /** Code requests for one phone allowed within CODE_WINDOW before a captcha is required. */
    public static final int FREE_SENDS = 3;
    public static final long CODE_WINDOW = 3600;
    /** Wrong entries that void a code. */
    public static final int MAX_CODE_TRIES = 5;

    private static final class SmsCode {
        final String code;
        final long expires;
        int wrong;

        SmsCode(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    static final String CAPTCHA_CHARS = "23456789ACEFHKPRTX";

    final SecureRandom random = new SecureRandom();
    private final String salt = hex(bytes(8));
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, SmsCode> codes = new LinkedHashMap<>();
    private final Map<String, List<Long>> sends = new LinkedHashMap<>();
    private final Map<String, String> captchas = new LinkedHashMap<>();
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
    private final List<String> crashes = new ArrayList<>();
    /** Customers get ids above 1000000: the app keeps the ids up to it for its service accounts. */
    private long nextCustId = 1000001;
    final SmsLog sms = new SmsLog();

    /** Server time in seconds. */
    public long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** One store per area and server instance, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type, Supplier<T> make) {
        return (T) areas.computeIfAbsent(type, k -> make.get());
    }

    // ---- accounts

    /** Creates an account with a phone (any spelling; cc = dialling code) and password ("" = none). */
    public synchronized Account createAccount(String phone, String countryCode, String password) {
        String display;
        do {
            display = String.valueOf(10000000 + random.nextInt(90000000));
        } while (findByDisplayId(display) != null);
        Account a = new Account(nextCustId++, display);
        a.countryCode = digits(countryCode);
        a.phone = phoneKey(countryCode, phone);
        setPassword(a, password);
        a.registerTime = now();
        accounts.put(a.custId, a);
        return a;
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized Account account(long custId) {
        return accounts.get(custId);
    }

    public synchronized Account findByPhone(String countryCode, String phone) {
        String k = phoneKey(countryCode, phone);
        if (k.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (a.phone.equals(k)) return a;
        }
        return null;
    }

    /** Any spelling of the phone; a bare national number matches when it is one account's. */
    public synchronized Account findByPhone(String phone) {
        String d = digits(phone);
        if (d.isEmpty()) return null;
        Account hit = null;
        for (Account a : accounts.values()) {
            if (a.phone.isEmpty()) continue;
            if (a.phone.equals(d)) return a;
            if (a.phone.equals(a.countryCode + d)) hit = a;
        }
        return hit;
    }

    public synchronized Account findByDisplayId(String displayId) {
        for (Account a : accounts.values()) {
            if (a.displayId.equals(displayId)) return a;
        }
        return null;
    }

    /** Login name: phone (any spelling), display id or cust id. */
    public synchronized Account findByLoginName(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        name = name.trim();
        Account a = findByDisplayId(name);
        if (a != null) return a;
        a = findByPhone(name);
        if (a != null) return a;
        try {
            return accounts.get(Long.parseLong(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized void setPassword(Account a, String password) {
        a.passwordHash = password == null || password.isEmpty() ? "" : sha256(salt + a.custId + ":" + password);
    }

    public synchronized boolean checkPassword(Account a, String password) {
        return a.hasPassword() && password != null && a.passwordHash.equals(sha256(salt + a.custId + ":" + password));
    }

    // ---- sessions

    /** A new session: new token and IM auth; the previous token of the account stops working (2001). */
    public synchronized Account login(Account a) {
        if (!a.token.isEmpty()) byToken.remove(a.token);
        a.token = hex(bytes(16));
        a.imAuth = hex(bytes(16));
        byToken.put(a.token, a);
        return a;
    }

    public synchronized void logout(Account a) {
        if (!a.token.isEmpty()) byToken.remove(a.token);
        a.token = "";
        a.imAuth = "";
    }

    /** The account of a live token, or null. */
    public Account byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        return byToken.get(token);
    }

    /** Ends the account's session: its next token call answers 2001 (as after a login elsewhere). */
    public synchronized void expireSession(long custId) {
        Account a = accounts.get(custId);
        if (a != null) logout(a);
    }

    /** The account's 32-character IM auth (issued with its session), or "" when signed out. */
    public synchronized String imAuth(long custId) {
        Account a = accounts.get(custId);
        return a == null ? "" : a.imAuth;
    }

    /** The account whose IM auth this is, or 0. */
    public synchronized long custIdForImAuth(String auth) {
        if (auth == null || auth.isEmpty()) return 0;
        for (Account a : accounts.values()) {
            if (auth.equals(a.imAuth)) return a.custId;
        }
        return 0;
    }

    // ---- operator actions (a test's own call)

    public synchronized void disable(long custId, String title, String content) {
        Account a = accounts.get(custId);
        if (a == null) return;
        a.disabled = true;
        a.disabledTitle = title == null ? "" : title;
        a.disabledContent = content == null ? "" : content;
    }

    public synchronized void enable(long custId) {
        Account a = accounts.get(custId);
        if (a != null) a.disabled = false;
    }

    // ---- SMS codes and captchas

    /**
     * Sends a new code to the phone unless a captcha is due: the FREE_SENDS+1-th request within CODE_WINDOW for one
     * mobile_phone needs the captcha last drawn for it (one use; a right answer starts a new window).
     */
    public synchronized String sendCode(String countryCode, String mobilePhone, String captcha) throws ApiException {
        String ck = digits(mobilePhone);
        long now = now();
        List<Long> times = sends.computeIfAbsent(ck, k -> new ArrayList<>());
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (now - it.next() >= CODE_WINDOW) it.remove();
        }
        if (times.size() >= FREE_SENDS) {
            String expected = captchas.get(ck);
            if (captcha == null || captcha.isEmpty()) {
                throw new ApiException(CODE_CAPTCHA, "Please enter the image code", "Please enter the characters in the picture");
            }
            if (expected == null || !expected.equalsIgnoreCase(captcha.trim())) {
                captchas.remove(ck);
                throw new ApiException(CODE_CAPTCHA, "Wrong image code", "The characters you entered are wrong, please try again");
            }
            captchas.remove(ck);
            times.clear();
        }
        times.add(now);
        String key = phoneKey(countryCode, mobilePhone);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(random.nextInt(10));
        codes.put(key, new SmsCode(code.toString(), now + CODE_TTL));
        sms.sms(key, code.toString());
        return code.toString();
    }

    /** Checks the code last sent to the phone; consume = used up on success. */
    public synchronized void checkCode(String countryCode, String mobilePhone, String code, boolean consume) throws ApiException {
        String key = phoneKey(countryCode, mobilePhone);
        SmsCode c = codes.get(key);
        if (c == null || code == null || !c.code.equals(code.trim())) {
            // too many wrong tries void the code
            if (c != null && ++c.wrong >= MAX_CODE_TRIES) codes.remove(key);
            throw new ApiException(CODE_REFUSED, "Wrong verification code", "The verification code is wrong");
        }
        if (now() > c.expires) {
            codes.remove(key);
            throw new ApiException(CODE_REFUSED, "Verification code expired", "The verification code has expired, please get a new one");
        }
        if (consume) codes.remove(key);
    }

    /** Draws a new captcha text for the mobile_phone (replaces the previous one) and logs it. */
    public synchronized String newCaptcha(String mobilePhone) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        String ck = digits(mobilePhone);
        captchas.put(ck, sb.toString());
        sms.captcha(ck, sb.toString());
        return sb.toString();
    }

    public SmsLog sms() {
        return sms;
    }

    public synchronized void crash(String text) {
        crashes.add(text);
    }

    public synchronized List<String> crashes() {
        return new ArrayList<>(crashes);
    }

    // ---- helpers

    public static String digits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch >= '0' && ch <= '9') sb.append(ch);
        }
        return sb.toString();
    }

    /** Digits with the country code in front (added when the number does not start with it). */
    public static String phoneKey(String countryCode, String phone) {
        String d = digits(phone);
        String c = digits(countryCode);
        if (d.isEmpty()) return "";
        if (!c.isEmpty() && !d.startsWith(c)) d = c + d;
        return d;
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    static String sha256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String alg, String s) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the app's own servers (stubs/server): their account methods — SMS codes (register.sendRegMobileValidateCode,
// login.sendMobileValidateCode), register.register, login.login, login.verifyMobilePhone, password changes, logout and
// phone binding (login.checkMobilePhone, login.checkNoRegMobilePhone, login.bindMobilePhone), and the older e-mail
// accounts: company sign-up by e-mail (register.emailRegister) and the reset mail (login.sendEmailPassword, kept in a
// mail log a test reads, as a mail gateway's would be).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

import java.util.Map;

public final class AccountApi {
    private AccountApi() {
    }

    public static void register(Registry r) {
        r.open("register.sendRegMobileValidateCode", AccountApi::sendRegCode);
        r.open("login.sendMobileValidateCode", AccountApi::sendLoginCode);
        r.open("register.register", AccountApi::register);
        r.open("register.emailRegister", AccountApi::emailRegister);
        r.open("login.sendEmailPassword", AccountApi::sendEmailPassword);
        r.open("login.login", AccountApi::login);
        r.open("login.verifyMobilePhone", AccountApi::verifyMobilePhone);
        r.token("login.forgotModifyPassword", AccountApi::forgotModifyPassword);
        r.token("login.modifyPassword", AccountApi::modifyPassword);
        r.tokenEvenDisabled("login.loginOut", AccountApi::loginOut);
        r.token("login.checkMobilePhone", AccountApi::checkMobilePhone);
        r.token("login.checkNoRegMobilePhone", AccountApi::checkNoRegMobilePhone);
        r.token("login.bindMobilePhone", AccountApi::bindMobilePhone);
    }

    /** key = md5(mobile_phone + "_X_" + time), as the app's code requests sign them. */
    static void checkKey(Call c) throws ApiException {
        String phone = c.require("mobile_phone");
        String time = c.require("time");
        String key = c.param("key", "");
        if (!State.md5(phone + "_X_" + time).equalsIgnoreCase(key)) {
            throw new ApiException(State.CODE_REFUSED, "Invalid request", "Invalid request, please try again");
        }
    }

    /** from=reg: any number (registering or signing in by code); from=bind: a number no account holds yet. */
    static Object sendRegCode(Call c) throws ApiException {
        checkKey(c);
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        if ("bind".equals(c.param("from")) && c.state().findByPhone(cc, phone) != null) {
            throw new ApiException(State.CODE_REFUSED, "Number already registered", "This phone number is already registered");
        }
        c.state().sendCode(cc, phone, c.param("code"));
        return Json.obj("expire", State.CODE_TTL);
    }

    /** Password reset: the number must belong to an account. */
    static Object sendLoginCode(Call c) throws ApiException {
        checkKey(c);
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        if (c.state().findByPhone(cc, phone) == null) {
            throw new ApiException(State.CODE_REFUSED, "Number not registered", "This phone number is not registered");
        }
        c.state().sendCode(cc, phone, c.param("code"));
        return Json.obj("expire", State.CODE_TTL);
    }

    /**
     * Registers by SMS code; a number that already has an account signs in to it. data = the user (password "" when the
     * account has none yet) plus the server block.
     */
    static Object register(Call c) throws ApiException {
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        c.state().checkCode(cc, phone, c.require("code"), true);
        Account a = c.state().findByPhone(cc, phone);
        if (a == null) {
            a = c.state().createAccount(phone, cc, c.param("password", ""));
            a.countryId = c.intParam("country_id");
            a.email = c.param("email", "");
            a.openid = c.param("openid", "");
        }
        a.platform = c.param("platform", a.platform);
        c.state().login(a);
        Map<String, Object> data = a.toJson();
        data.put("server", c.server().serverBlock());
        return data;
    }

    /** The mail gateway's send log: one line per mail, "<address> <subject>". */
    public static final class Mailbox {
        final java.util.List<String> sent = new java.util.ArrayList<>();
    }

    /** A test's view of the mails sent. */
    public static java.util.List<String> mails(server.StandIn s) {
        Mailbox m = s.state().area(Mailbox.class, Mailbox::new);
        synchronized (m) {
            return new java.util.ArrayList<>(m.sent);
        }
    }

    static Account findByEmail(State st, String email) {
        for (Account a : st.accounts()) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** Company sign-up: a new account for an e-mail address no account holds yet, with a password of 6 or more; signed in. */
    static Object emailRegister(Call c) throws ApiException {
        String email = c.require("email").trim();
        String pwd = c.param("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiException(State.CODE_REFUSED, "Invalid e-mail", "Please enter a valid e-mail address");
        }
        if (pwd.length() < 6) {
            throw new ApiException(State.CODE_REFUSED, "Password too short", "The password needs at least 6 characters");
        }
        Account a;
        synchronized (c.state()) {
            if (findByEmail(c.state(), email) != null) {
                throw new ApiException(State.CODE_REFUSED, "E-mail already registered", "This e-mail address is already registered");
            }
            a = c.state().createAccount("", "", pwd);
            a.email = email;
        }
        a.platform = c.param("platform", a.platform);
        c.state().login(a);
        Map<String, Object> data = a.toJson();
        data.put("server", c.server().serverBlock());
        return data;
    }

    /** Mails a password reset to the account of this e-mail address. */
    static Object sendEmailPassword(Call c) throws ApiException {
        String email = c.require("email").trim();
        if (findByEmail(c.state(), email) == null) {
            throw new ApiException(State.CODE_REFUSED, "E-mail not registered", "This e-mail address is not registered");
        }
        Mailbox m = c.state().area(Mailbox.class, Mailbox::new);
        synchronized (m) {
            m.sent.add(email + " password-reset");
        }
        return Json.obj("email", email);
    }

    /** user_name = phone (any spelling), display id or cust id. */
    static Object login(Call c) throws ApiException {
        Account a = c.state().findByLoginName(c.param("user_name"));
        if (a == null || !c.state().checkPassword(a, c.param("password"))) {
            throw new ApiException(State.CODE_REFUSED, "Wrong account or password", "The account or password is wrong");
        }
        a.platform = c.param("platform", a.platform);
        c.state().login(a);
        return Json.obj("user", a.toJson(), "server", c.server().serverBlock());
    }

    /** Password reset step 2: the code signs the owner of the number in. */
    static Object verifyMobilePhone(Call c) throws ApiException {
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        Account a = c.state().findByPhone(cc, phone);
        if (a == null) {
            throw new ApiException(State.CODE_REFUSED, "Number not registered", "This phone number is not registered");
        }
        c.state().checkCode(cc, phone, c.require("code"), true);
        c.state().login(a);
        return Json.obj("cust_id", a.custId, "display_id", a.displayId, "token", a.token);
    }

    /** Sets a new password without the old one (after registering or a code check). */
    static Object forgotModifyPassword(Call c) throws ApiException {
        String pwd = c.require("password");
        Account a = c.user();
        c.state().setPassword(a, pwd);
        return Json.obj("is_need_avatar", a.avatar == null ? 1 : 0);
    }

    static Object modifyPassword(Call c) throws ApiException {
        Account a = c.user();
        String newPwd = c.require("new_password");
        if (a.hasPassword() && !c.state().checkPassword(a, c.param("old_password"))) {
            throw new ApiException(State.CODE_REFUSED, "Wrong old password", "The old password is wrong");
        }
        c.state().setPassword(a, newPwd);
        return Json.obj();
    }

    static Object loginOut(Call c) {
        Account a = c.user();
        String device = c.param("device_no", "");
        if (!device.isEmpty() && device.equals(a.deviceNo)) a.deviceNo = "";
        c.state().logout(a);
        return Json.obj();
    }

    /** Bind step 2: checks the code sent to the new number (kept for bindMobilePhone). */
    static Object checkMobilePhone(Call c) throws ApiException {
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        Account owner = c.state().findByPhone(cc, phone);
        Account a = c.user();
        if (owner != null && owner != a) {
            throw new ApiException(State.CODE_REFUSED, "Number already registered", "This phone number is already registered");
        }
        c.state().checkCode(cc, phone, c.require("code"), false);
        return Json.obj("cust_id", a.custId, "display_id", a.displayId, "token", a.token);
    }

    static Object checkNoRegMobilePhone(Call c) throws ApiException {
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        Account owner = c.state().findByPhone(cc, phone);
        if (owner == c.user()) {
            throw new ApiException(State.CODE_REFUSED, "Same number", "This is already your phone number");
        }
        if (owner != null) {
            throw new ApiException(State.CODE_REFUSED, "Number already registered", "This phone number is already registered");
        }
        return Json.obj();
    }

    /** Bind step 3: code (used up), number and optional password go to the caller's account. */
    static Object bindMobilePhone(Call c) throws ApiException {
        String cc = c.param("country_code", "");
        String phone = c.require("mobile_phone");
        Account a = c.user();
        Account owner = c.state().findByPhone(cc, phone);
        if (owner != null && owner != a) {
            throw new ApiException(State.CODE_REFUSED, "Number already registered", "This phone number is already registered");
        }
        c.state().checkCode(cc, phone, c.require("code"), true);
        a.phone = State.phoneKey(cc, phone);
        a.countryCode = State.digits(cc);
        if (c.intParam("country_id") > 0) a.countryId = c.intParam("country_id");
        if (c.has("password")) c.state().setPassword(a, c.param("password"));
        return Json.obj();
    }
}

// Stand-in for the app's own servers (stubs/server): the wallet and payment methods — balance (pay.getMoney), recharge
// products and orders (pay.getRechargeData, pay.createRechargeRecord), account reactivation products and orders
// (pay.getActivateAccountData, pay.createActivateAccountRecord), the payment check (pay.checkPayment) and reactivation
// (login.activateAccount). Orders stay unpaid (server.Orders); only a test's own srv.markPaid(orderNo) pays one, and
// pay.checkPayment then applies it once (coins to the balance, or active time for a reactivation). The older wallet
// screens: tips paid in coins (pay.payTip; 2002 = not enough coins), the coin movements (pay.getAccountDetail), the
// cash-out accounts (pay.getAccountInfo, pay.bindAccount), the pay password (pay.setPayPassword) and cash-outs
// (pay.withdraw). A pay password can be set, and so coins cashed out, only in a wallet a paid recharge reached.
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Orders;
import server.Registry;
import server.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PayApi {
    private PayApi() {
    }

    /** Recharge products: id, coins, bonus coins, price text. */
    static final Object[][] RECHARGE = {
            {1, 60, 0, "6.00"},
            {2, 300, 30, "30.00"},
            {3, 980, 120, "98.00"},
    };

    /** Reactivation products: id, name, price text, active days. */
    static final Object[][] ACTIVATION = {
            {1, "1 month", "30.00", 30},
            {2, "12 months", "298.00", 365},
    };

    /** What the "WeChat app id" (seller), partner and PayPal client id fields carry here. */
    static final String SELLER = "wx_standin_app";
    static final String PARTNER = "standin_partner";
    static final String PAYPAL_CLIENT = "standin_paypal_client";

    /** Coins per customer. */
    public static final class Wallet {
        final Map<Long, Long> coins = new HashMap<>();
        /** Coin movements per customer, oldest first: {time, title, coins (+ in, - out)}. */
        final Map<Long, List<Object[]>> moves = new HashMap<>();
        /** Cash-out accounts per customer: "1" Alipay, "3" PayPal. */
        final Map<Long, Map<String, String>> accounts = new HashMap<>();
        /** Pay password hashes per customer. */
        final Map<Long, String> payPasswords = new HashMap<>();

        synchronized void move(long custId, long time, String title, long n) {
            moves.computeIfAbsent(custId, k -> new ArrayList<>()).add(new Object[]{time, title, n});
        }

        public synchronized long coins(long custId) {
            Long n = coins.get(custId);
            return n == null ? 0 : n;
        }

        synchronized long add(long custId, long n) {
            long v = coins(custId) + n;
            coins.put(custId, v);
            return v;
        }
    }

    public static void register(Registry r) {
        r.token("pay.getMoney", PayApi::getMoney);
        r.token("pay.getRechargeData", PayApi::getRechargeData);
        r.token("pay.createRechargeRecord", PayApi::createRechargeRecord);
        r.tokenEvenDisabled("pay.checkPayment", PayApi::checkPayment);
        r.tokenEvenDisabled("pay.getActivateAccountData", PayApi::getActivateAccountData);
        r.tokenEvenDisabled("pay.createActivateAccountRecord", PayApi::createActivateAccountRecord);
        r.tokenEvenDisabled("login.activateAccount", PayApi::activateAccount);
        r.token("pay.payTip", PayApi::payTip);
        r.token("pay.getAccountDetail", PayApi::accountDetail);
        r.token("pay.getAccountInfo", PayApi::accountInfo);
        r.token("pay.bindAccount", PayApi::bindAccount);
        r.token("pay.setPayPassword", PayApi::setPayPassword);
        r.token("pay.withdraw", PayApi::withdraw);
    }

    /** A test's (operator's) own call: sets a customer's coins. */
    public static void setCoins(server.StandIn s, long custId, long coins) {
        Wallet w = wallet(s.state());
        synchronized (w) {
            w.coins.put(custId, coins);
        }
    }

    /** A test's view of a customer's coins. */
    public static long coins(server.StandIn s, long custId) {
        return wallet(s.state()).coins(custId);
    }

    static Wallet wallet(State st) {
        return st.area(Wallet.class, Wallet::new);
    }

    static Object getMoney(Call c) {
        long coins = wallet(c.state()).coins(c.user().custId);
        return Json.obj("money", coins, "earn_money", 0, "income_money", 0.0,
                "income_currency", "CNY", "income_currency_mark", "\u00a5");
    }

    static Object getRechargeData(Call c) {
        List<Object> l = new ArrayList<>();
        for (Object[] p : RECHARGE) {
            l.add(Json.obj("id", p[0], "count", p[1], "discount", p[2], "money", p[3]));
        }
        return l;
    }

    static Object getActivateAccountData(Call c) {
        List<Object> l = new ArrayList<>();
        for (Object[] p : ACTIVATION) {
            l.add(Json.obj("id", p[0], "name", p[1], "price", p[2], "money", p[2], "time", p[3]));
        }
        return l;
    }

    static int payType(Call c) throws ApiException {
        int t = c.intParam("pay_type", 0);
        if (t != 1 && t != 2 && t != 3) throw new ApiException(2003, "Unknown payment method");
        return t;
    }

    static Object createRechargeRecord(Call c) throws ApiException {
        int payType = payType(c);
        int productId = c.intParam("product_id", 0);
        for (Object[] p : RECHARGE) {
            if ((Integer) p[0] == productId) {
                Orders.Order o = c.server().orders().create(c.state(), c.user().custId, "recharge",
                        String.valueOf(productId), payType, (String) p[3], p[1] + " coins");
                o.extra.put("coins", (long) ((Integer) p[1] + (Integer) p[2]));
                return orderJson(c, o);
            }
        }
        throw new ApiException(2003, "Unknown product");
    }

    static Object createActivateAccountRecord(Call c) throws ApiException {
        int payType = payType(c);
        int productId = c.intParam("product_id", 0);
        for (Object[] p : ACTIVATION) {
            if ((Integer) p[0] == productId) {
                Orders.Order o = c.server().orders().create(c.state(), c.user().custId, "activation",
                        String.valueOf(productId), payType, (String) p[2], (String) p[1]);
                o.extra.put("seconds", (long) (Integer) p[3] * 86400L);
                Map<String, Object> m = orderJson(c, o);
                m.put("is_card", 0);
                m.put("pay_type", payType);
                return m;
            }
        }
        throw new ApiException(2003, "Unknown product");
    }

    /** The order block the app hands to the payment SDKs (the values are this stand-in's own). */
    static Map<String, Object> orderJson(Call c, Orders.Order o) {
        return Json.obj("order_no", o.orderNo, "order_name", o.name, "order_desc", o.name,
                "order_money", o.money, "order_currency", "CNY",
                "pay_notify_url", c.server().base() + "pay_notify.php", "pay_return_url", c.server().base() + "pay_return.php",
                "ip", "127.0.0.1", "timestamp", o.createTime, "random", "r" + o.orderNo,
                "prepay_id", "prepay_" + o.orderNo, "partner", PARTNER,
                "seller", o.payType == 2 ? SELLER : PARTNER,
                "sign", o.payType == 3 ? PAYPAL_CLIENT : "sign_" + o.orderNo,
                "data", "out_trade_no=" + o.orderNo + "&total_amount=" + o.money);
    }

    /** A tip of money coins to to_cust_id: 2002 (recharge first) when the tipper has fewer coins. */
    static Object payTip(Call c) throws ApiException {
        long me = c.user().custId;
        long money = c.longParam("money", 0);
        Account to = c.state().account(c.longParam("to_cust_id", 0));
        if (money <= 0 || to == null || to.custId == me) throw new ApiException(2003, "Invalid tip");
        Wallet w = wallet(c.state());
        synchronized (w) {
            if (w.coins(me) < money) {
                throw new ApiException(2002, "Not enough sweet coins", "Not enough sweet coins, please recharge");
            }
            w.add(me, -money);
            w.add(to.custId, money);
            w.move(me, c.state().now(), "Tip", -money);
            w.move(to.custId, c.state().now(), "Tip received", money);
            return Json.obj("money", w.coins(me));
        }
    }

    /** Page size of pay.getAccountDetail. */
    static final int DETAIL_PAGE = 20;

    /** The caller's coin movements, newest first; type_id 1 only coins in, 2 only coins out. */
    static Object accountDetail(Call c) {
        long me = c.user().custId;
        int type = c.intParam("type_id", 0);
        int page = Math.max(1, c.intParam("page", 1));
        Wallet w = wallet(c.state());
        List<Object> rows = new ArrayList<>();
        synchronized (w) {
            List<Object[]> all = new ArrayList<>(w.moves.getOrDefault(me, new ArrayList<>()));
            java.util.Collections.reverse(all);
            List<Object[]> hits = new ArrayList<>();
            for (Object[] m : all) {
                long n = (Long) m[2];
                if (type == 1 && n < 0 || type == 2 && n > 0) continue;
                hits.add(m);
            }
            for (int i = (page - 1) * DETAIL_PAGE; i < Math.min(hits.size(), page * DETAIL_PAGE); i++) {
                Object[] m = hits.get(i);
                rows.add(Json.obj("time", m[0], "title", m[1], "money", m[2]));
            }
        }
        return rows;
    }

    static Object accountInfo(Call c) {
        long me = c.user().custId;
        Wallet w = wallet(c.state());
        synchronized (w) {
            Map<String, String> acc = w.accounts.getOrDefault(me, new HashMap<>());
            return Json.obj("ali_account", acc.getOrDefault("1", ""), "paypal_account", acc.getOrDefault("3", ""),
                    "is_password", w.payPasswords.containsKey(me) ? 1 : 0,
                    "is_mobile", c.user().phone.isEmpty() ? 0 : 1, "money", w.coins(me));
        }
    }

    /** Binds the cash-out account of a type (1 Alipay, 3 PayPal). */
    static Object bindAccount(Call c) throws ApiException {
        String type = c.param("type", "");
        String account = c.param("account", "").trim();
        if (!type.equals("1") && !type.equals("3")) throw new ApiException(2003, "Unknown account type");
        if (account.isEmpty()) throw new ApiException(2003, "Account is empty", "Please enter the account");
        Wallet w = wallet(c.state());
        synchronized (w) {
            w.accounts.computeIfAbsent(c.user().custId, k -> new HashMap<>()).put(type, account);
        }
        return Json.obj("type", type, "account", account);
    }

    /** Whether a recharge of this customer was paid (the payment provider's notice, a test's markPaid). */
    static boolean hasPaidRecharge(Call c, long custId) {
        for (Orders.Order o : c.server().orders().of(custId)) {
            if (o.kind.equals("recharge") && o.paid) return true;
        }
        return false;
    }

    /** Sets the six-digit pay password; only a wallet a paid recharge reached has one. */
    static Object setPayPassword(Call c) throws ApiException {
        long me = c.user().custId;
        String pwd = c.param("password", "");
        if (!pwd.matches("\\d{6}")) throw new ApiException(2003, "Invalid pay password", "The pay password is six digits");
        if (!hasPaidRecharge(c, me)) {
            throw new ApiException(2003, "No paid recharge", "Recharge your wallet before setting a pay password");
        }
        Wallet w = wallet(c.state());
        synchronized (w) {
            w.payPasswords.put(me, State.md5(me + ":" + pwd));
        }
        return Json.obj("is_password", 1);
    }

    /** Cash-out: the pay password, a bound account of pay_type, and 200 coins or more that the wallet holds. */
    static Object withdraw(Call c) throws ApiException {
        long me = c.user().custId;
        String type = c.param("pay_type", "");
        long money = c.longParam("money", 0);
        Wallet w = wallet(c.state());
        synchronized (w) {
            String hash = w.payPasswords.get(me);
            if (hash == null || !hash.equals(State.md5(me + ":" + c.param("password", "")))) {
                throw new ApiException(2003, "Wrong pay password", "The pay password is wrong");
            }
            if (w.accounts.getOrDefault(me, new HashMap<>()).getOrDefault(type, "").isEmpty()) {
                throw new ApiException(2003, "No account bound", "Bind an account to cash out to first");
            }
            if (money < 200 || money > w.coins(me)) {
                throw new ApiException(2003, "Invalid amount", "Cash out 200 sweet coins or more, up to what you hold");
            }
            w.add(me, -money);
            w.move(me, c.state().now(), "Cash out", -money);
            return Json.obj("money", w.coins(me));
        }
    }

    /** Answers 2003 while the order is unpaid; once paid, applies it (once) and answers the balance. */
    static Object checkPayment(Call c) throws ApiException {
        Orders.Order o = c.server().orders().get(c.param("recharge_no"));
        if (o == null || o.custId != c.user().custId) throw new ApiException(2003, "Unknown order");
        if (!o.paid) throw new ApiException(2003, "The payment has not arrived yet");
        Wallet w = wallet(c.state());
        synchronized (o) {
            if (!o.extra.containsKey("applied")) {
                o.extra.put("applied", c.state().now());
                if (o.kind.equals("recharge")) {
                    w.add(o.custId, (Long) o.extra.get("coins"));
                    w.move(o.custId, c.state().now(), "Recharge " + o.name, (Long) o.extra.get("coins"));
                }
            }
        }
        return Json.obj("money", w.coins(o.custId), "order_no", o.orderNo);
    }

    /** Reactivates the caller only when one of its reactivation orders was paid and checked; adds its time once. */
    static Object activateAccount(Call c) throws ApiException {
        Account a = c.user();
        for (Orders.Order o : c.server().orders().of(a.custId)) {
            if (!o.kind.equals("activation") || !o.paid || !o.extra.containsKey("applied")) continue;
            synchronized (o) {
                if (!o.extra.containsKey("activated")) {
                    o.extra.put("activated", c.state().now());
                    if (a.activeUntil > 0) {
                        a.activeUntil = Math.max(a.activeUntil, c.state().now()) + (Long) o.extra.get("seconds");
                    }
                }
            }
            c.state().enable(a.custId);
            return Json.obj("cust_status", 1, "active_until", a.activeUntil);
        }
        throw new ApiException(2003, "No paid activation");
    }
}

// Stand-in for the app's own servers (stubs/server): the wallet and payment methods — balance (pay.getMoney), recharge
// products and orders (pay.getRechargeData, pay.createRechargeRecord), account reactivation products and orders
// (pay.getActivateAccountData, pay.createActivateAccountRecord), the payment check (pay.checkPayment) and reactivation
// (login.activateAccount). Orders stay unpaid (server.Orders); only a test's own srv.markPaid(orderNo) pays one, and
// pay.checkPayment then applies it once (coins to the balance, or active time for a reactivation).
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

// Stand-in for the app's own servers (stubs/server): their order book for payments. An order stays unpaid; only a test's own
// call (markPaid) marks it paid, as a payment provider's notice would; the areas that sell something react through onPaid.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Orders {

    public static final class Order {
        public final String orderNo;
        public final long custId;
        /** What is sold, e.g. "activation", "vip", "recharge" (the selling area's word). */
        public final String kind;
        public final String productId;
        public final int payType;
        public final String money;
        public final String name;
        public final long createTime;
        public boolean paid;
        public long paidTime;
        /** Free fields of the selling area (e.g. the seconds an activation adds). */
        public final Map<String, Object> extra = new LinkedHashMap<>();

        Order(String orderNo, long custId, String kind, String productId, int payType, String money, String name, long createTime) {
            this.orderNo = orderNo;
            this.custId = custId;
            this.kind = kind;
            this.productId = productId;
            this.payType = payType;
            this.money = money;
            this.name = name;
            this.createTime = createTime;
        }
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Consumer<Order>> paidListeners = new ArrayList<>();
    private long next = 1;

    public synchronized Order create(State state, long custId, String kind, String productId, int payType, String money, String name) {
        long now = state.now();
        String no = now + String.format("%06d", next++);
        Order o = new Order(no, custId, kind, productId, payType, money, name, now);
        orders.put(no, o);
        return o;
    }

    public synchronized Order get(String orderNo) {
        return orderNo == null ? null : orders.get(orderNo);
    }

    public synchronized List<Order> of(long custId) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.custId == custId) l.add(o);
        }
        return l;
    }

    /** The selling area's effect of a payment (run once per order, when it is marked paid). */
    public synchronized void onPaid(Consumer<Order> listener) {
        paidListeners.add(listener);
    }

    /** A test's own call: the payment of this order arrived. Returns false for an unknown or already paid order. */
    public boolean markPaid(State state, String orderNo) {
        Order o;
        List<Consumer<Order>> ls;
        synchronized (this) {
            o = orders.get(orderNo);
            if (o == null || o.paid) return false;
            o.paid = true;
            o.paidTime = state.now();
            ls = new ArrayList<>(paidListeners);
        }
        for (Consumer<Order> l : ls) l.accept(o);
        return true;
    }
}

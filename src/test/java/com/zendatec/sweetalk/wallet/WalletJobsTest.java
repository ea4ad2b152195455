/*
 * Drives the wallet, recharge, account-detail and bind-account screens under Robolectric against a
 * StandIn server started for each test. setUp creates and logs in one account and points the app
 * at that server, so every screen's requests reach it. tearDown destroys every activity recorded
 * by open, puts back the channel name the app had when the test object was built, and stops the
 * server. The looper is paused, so nothing posted to the main thread runs until waitUntil, idle or
 * idleFor advance it; each check after a click therefore waits or idles first.
 */
package com.zendatec.sweetalk.wallet;

import static testing.Jobs.closeAll;
import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.PayTipDialogActivity;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;
import com.zendatec.sweetalk.widget.BottomDialogActivity;
import com.zendatec.sweetalk.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.Account;
import server.Orders;
import server.StandIn;
import server.api.PayApi;

/**
 * Wallet and recharge through the real screens against the stand-in server: the balance it keeps,
 * a recharge that the payment stand-in leaves unpaid, and the same order credited once the test
 * marks it paid.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletJobsTest {

    /**
     * Assigned from StandIn.start() in each setUp and stopped in tearDown.
     */
    private StandIn srv;
    private Account me;
    /**
     * Read when JUnit builds the test object, which it does once per test method, so tearDown
     * restores whatever channel the app had before a test switched it to GooglePlay.
     */
    private final String channelBefore = APP.channelName;

    /**
     * Every controller built through open, kept so tearDown can destroy them; a controller removed
     * from here, as pickPayMethod does, must be torn down by whoever removed it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * The controller is recorded before setup, so even a screen whose setup throws is still closed
     * in tearDown; setup leaves it created, started, resumed and visible.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup();
    }

    @Before
    public void setUp() {
        srv = StandIn.start();
        // login yields the Account whose custId, displayId and token signIn copies into the app's
        // saved login.
        me = srv.state().login(srv.state().createAccount("13800000051", "86", "pw1234"));
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        closeAll(opened);
        APP.channelName = channelBefore;
        srv.stop();
    }

    @Test
    public void walletShowsTheBalanceTheServerKeeps() {
        // The balance is set on the server before the screen opens, so the 120 shown can only come
        // from the screen's own request.
        PayApi.setCoins(srv, me.custId, 120);
        AccountActivity wallet = open(AccountActivity.class, null).get();
        TextView coins = wallet.findViewById(R.id.tv_account_sweetsurplus_num);
        // Reading the text straight after open would run before the balance reply is handled;
        // waitUntil keeps the paused looper moving until it is.
        waitUntil(() -> "120".equals(coins.getText().toString()));
        wallet.findViewById(R.id.cashLL).performClick();
        // Robolectric only records the start, so the cash-out web screen is never created; only
        // its url extra is compared.
        Intent web = shadowOf(wallet).getNextStartedActivity();
        assertEquals(ApiUrls.getCashOutUrl(), web.getStringExtra("url"));
    }

    @Test
    public void rechargeStaysUnpaidUntilTheOrderIsPaidThenCreditsTheBalance() {
        AccountActivity wallet = open(AccountActivity.class, null).get();
        TextView coins = wallet.findViewById(R.id.tv_account_sweetsurplus_num);
        // Waiting for 0 makes sure the first balance reply is handled before recharge starts, so
        // the later 60 is a change the screen made by itself.
        waitUntil(() -> "0".equals(coins.getText().toString()));
        wallet.findViewById(R.id.btn_account_recharge).performClick();
        Intent toRecharge = shadowOf(wallet).getNextStartedActivity();
        // The recharge screen is built from the intent the wallet tried to start, so any extras
        // the wallet put on it reach the screen.
        RechargeActivity recharge = open(RechargeActivity.class, toRecharge).get();
        RecyclerView list = recharge.findViewById(R.id.recyclerView);
        // Three products are expected in the server's list; row 0 is the one every purchase below
        // uses.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // A RecyclerView creates no row views until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        // The Google Play build has no in-app billing: buying opens no payment and creates no order.
        APP.channelName = "GooglePlay";
        // Row 0 is bought while channelName is GooglePlay; idle then runs whatever the click
        // posted before the two checks.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buyBtn).performClick();
        idle();
        assertEquals(null, shadowOf(recharge).getNextStartedActivity());
        assertTrue(srv.orders().of(me.custId).isEmpty());
        // Restoring the channel lets the next buy click open the pay-method sheet.
        APP.channelName = "Sweetalk";

        // Alipay: the SDK stand-in answers "cancelled", so no check is made and nothing is credited.
        pickPayMethod(recharge, list, 0);
        // waitForStarted empties the started-intent queue and keeps the AliPayActivity one,
        // skipping others such as the sheet's.
        Intent toAlipay = waitForStarted(recharge, AliPayActivity.class);
        ActivityController<AliPayActivity> alipay = open(AliPayActivity.class, toAlipay);
        waitUntil(() -> alipay.get().isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so the code and
        // intent AliPayActivity set are handed to the recharge screen as its activity result.
        shadowOf(recharge).receiveResult(toAlipay, shadowOf(alipay.get()).getResultCode(), shadowOf(alipay.get()).getResultIntent());
        idle();
        // The order exists on the server although nothing was paid; payType 1 is what picking
        // sheet row 0 records.
        Orders.Order alipayOrder = lastOrder();
        assertEquals(1, alipayOrder.payType);
        // calls() lists the server operations by name, so this shows the screen never asked
        // whether the order was paid.
        assertFalse(srv.calls().contains("pay.checkPayment"));

        // WeChat Pay: WeChat's answer comes back through WXPayEntryActivity; the server still says unpaid.
        pickPayMethod(recharge, list, 1);
        // The wait ends once the last listed order is no longer the Alipay one, meaning the WeChat
        // order has been created.
        waitUntil(() -> lastOrder() != alipayOrder);
        Orders.Order order = lastOrder();
        assertEquals(2, order.payType);
        // A success reply from WeChat only makes the app ask the server, which still holds the
        // order unpaid, hence the toast and the balance still at 0.
        weChatAnswersPaid();
        waitUntil(() -> "The payment has not arrived yet".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        idle();
        assertEquals("0", coins.getText().toString());

        // Only the test's own call pays the order; the next check credits it and the wallet follows.
        assertTrue(srv.markPaid(order.orderNo));
        weChatAnswersPaid();
        // 60 is the coins row 0's product credits; the wallet screen shows it without being
        // reopened.
        waitUntil(() -> "60".equals(coins.getText().toString()));
        assertEquals(60, PayApi.coins(srv, me.custId));
        assertEquals(recharge.getString(R.string.recharge_success), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountDetailRefreshShowsAnEmptyFirstPage() {
        // Starting from 10 coins, the wait for 4 means option 2 of the tip dialog cost 6 and left
        // one coin movement for the detail list.
        PayApi.setCoins(srv, me.custId, 10);
        Account other = srv.state().createAccount("13800000052", "86", "pw1234");
        // The tip dialog is opened directly, with the receiving customer, an info key and code 134
        // as its extras.
        PayTipDialogActivity tip = open(PayTipDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), PayTipDialogActivity.class)
                .putExtra("to_cust_id", "" + other.custId).putExtra("info_key", "m1").putExtra("code", 134)).get();
        tip.findViewById(R.id.ll_shang_select_2).performClick();
        waitUntil(() -> PayApi.coins(srv, me.custId) == 4);
        ListView rows = open(AccountDetailActivity.class, null).get().findViewById(R.id.ptlv_account_detail_list);
        // The list carries header views, so rows are counted on the wrapped adapter; the 1 row is
        // the tip just made.
        waitUntil(() -> rows.getAdapter() != null && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);

        // Another customer, with no coin movements, signs in; a pull reloads page one, which comes back empty.
        signIn(srv, srv.state().login(srv.state().createAccount("13800000053", "86", "pw1234")));
        // Advances the paused clock 400 ms so whatever the sign-in posted within that time runs
        // before the pull.
        idleFor(400);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp and go from y 0 to y 1500 at x 10: a press, a long
        // downward drag and a release, the gesture the pull-to-refresh list answers with a reload.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1500}, {MotionEvent.ACTION_UP, 1500}}) {
            rows.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        // Page one is fetched for the newly signed-in customer, who has no movements, so the
        // wrapped adapter drops to 0 rows.
        waitUntil(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 0);
    }

    @Test
    public void bindAccountScreenStaysUsableWhenTheServerCannotBeReached() {
        // Stopping the server before the screen opens makes every request it sends fail.
        srv.stop();
        BindAccountActivity bind = open(BindAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BindAccountActivity.class).putExtra("type", 3)).get();
        // The loading view has to reach GONE even though the request failed; otherwise waitUntil
        // times out.
        waitUntil(() -> bind.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /**
     * The buy click is always on row 0 whatever index is; index picks the row in the pay-method
     * sheet, so it chooses the payment, not the product.
     */
    private void pickPayMethod(RechargeActivity recharge, RecyclerView list, int index) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        row.itemView.findViewById(R.id.buyBtn).performClick();

        Intent toMenu = waitForStarted(recharge, BottomDialogActivity.class);
        ActivityController<BottomDialogActivity> sheet = open(BottomDialogActivity.class, toMenu);
        ListView rows = sheet.get().findViewById(R.id.listView);
        // With a null view, performItemClick still calls the list's item-click listener for that
        // position and id.
        rows.performItemClick(null, index, index);
        // Moves the clock a second so delayed work posted by the choice runs.
        idleFor(1000);
        // The choice reaches the recharge screen only once the sheet is destroyed, so it is torn
        // down here and dropped from opened so tearDown does not destroy it a second time.
        sheet.pause().stop().destroy();
        opened.remove(sheet);
    }

    private void weChatAnswersPaid() {
        // Opened without an intent and handed a PayResp with errCode 0, the WeChat SDK's success
        // code, as WeChat's own reply would be.
        WXPayEntryActivity entry = open(WXPayEntryActivity.class, null).get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        entry.onResp(resp);
    }

    private Orders.Order lastOrder() {
        // The last of the customer's orders as the server lists them, or null when there are none.
        List<Orders.Order> mine = srv.orders().of(me.custId);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    private static Intent waitForStarted(Activity from, Class<?> screen) {
        // A one-element array lets the lambda hand back its result, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // getNextStartedActivity removes each intent it returns, so the loop empties the queue
            // and keeps the last match.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void idle() {
        // Runs only tasks already due; the paused clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the paused clock by ms and runs every task that falls due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}

/*
 * Drives AccountDisableActivity's reactivation flow against a StandIn server that each test starts
 * for itself. setUp creates an account, logs it in, signs it in and disables it on the server. It
 * then registers the test on the EventBus, so the MessageEvent the app posts for the disabled
 * reply lands in disabledEvent. openAfter2007 fires one request, waits for that event and builds
 * the screen from its message and dialog; each test then works the screen through clicks and
 * Robolectric shadows. Every activity opened through open is recorded, so tearDown closes it
 * before unregistering from the bus and stopping the server.
 */
package com.zendatec.sweetalk.login;

import static testing.Jobs.closeAll;
import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.MessageEvent;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.callback.RequestCallback;
import app.download.ApiResponse;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;
import com.zendatec.sweetalk.wxapi.WXPayEntryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import payment.MoneyRequest;
import server.Account;
import server.Orders;
import server.StandIn;

/**
 * A disabled account (a token call answers 2007) on AccountDisableActivity: it lists the products,
 * an unpaid attempt leaves it disabled, a paid one reactivates it, and signing out ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReactivationJobsTest {

    private StandIn srv;
    private Account me;
    /**
     * Null until onDisabled runs; openAfter2007 polls for it, so a test that never triggers the
     * disabled reply waits in waitUntil.
     */
    private MessageEvent disabledEvent;

    /**
     * Takes every MessageEvent posted on the default bus while the test is registered; a later
     * event overwrites an earlier one.
     */
    @Subscribe
    public void onDisabled(MessageEvent e) {
        disabledEvent = e;
    }

    /**
     * Controllers of all activities opened through open, closed together in tearDown so no
     * activity outlives its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // A null intent builds the activity with Robolectric's default intent. The controller is
        // added before setup runs, so it is still closed if setup throws.
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup();
    }

    @Before
    public void setUp() {
        srv = StandIn.start();
        // Keeps the server-side Account; the tests read its disabled flag and custId directly.
        me = srv.state().login(srv.state().createAccount("13800000061", "86", "pw1234"));
        signIn(srv, me);
        // Disabled only after signIn, so the session exists and the next server call is answered
        // with the disabled reply carrying this title and text.
        srv.state().disable(me.custId, "Reactivate", "Your account is disabled.");
        // Registered after sign-in, so events posted while signing in are not delivered to
        // onDisabled.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        closeAll(opened);
        EventBus.getDefault().unregister(this);
        srv.stop();
    }

    /** The 2007 reply of any token call carries the title and text the screen shows. */
    private AccountDisableActivity openAfter2007() {
        // The callbacks are left empty because the outcome the test waits for arrives as a
        // MessageEvent, not through this callback.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(RuntimeEnvironment.getApplication(), new MoneyRequest()).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                    }

                    @Override
                    public void onFailure(Object tag, boolean b, String msg, String raw) {
                    }

                    @Override
                    public void onProgress(Object tag, long cur, long total, String s) {
                    }
                });
        waitUntil(() -> disabledEvent != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountDisableActivity.class);
        // The title extra comes from the event's message and the content extra from its dialog;
        // the assertion below checks the content.
        intent.putExtra("title", disabledEvent.message);
        intent.putExtra("content", disabledEvent.dialog);
        AccountDisableActivity screen = open(AccountDisableActivity.class, intent).get();
        assertEquals("Your account is disabled.", ((TextView) screen.findViewById(R.id.contentTV)).getText().toString());
        LinearLayout products = screen.findViewById(R.id.productLL);
        // Products load asynchronously. In each row, child 0 is the name and child 1 the price:
        // row 0 reads "1 month" and row 1's price reads "298.00".
        waitUntil(() -> products.getChildCount() == 2);
        assertEquals("1 month", ((TextView) ((LinearLayout) products.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("298.00", ((TextView) ((LinearLayout) products.getChildAt(1)).getChildAt(1)).getText().toString());
        assertTrue(screen.buyBtn.isEnabled());
        return screen;
    }

    @Test
    public void unpaidAttemptsKeepTheAccountDisabledUntilTheOrderIsPaid() {
        AccountDisableActivity screen = openAfter2007();

        // Alipay (the default choice): the SDK stand-in answers "cancelled"; no check, still disabled.
        screen.buyBtn.performClick();
        // Pay now is pressed without choosing a type, so the default Alipay path is taken.
        screen.payTypeDialog.findViewById(R.id.tv_pop_pay_now).performClick();
        Intent toAlipay = waitForStarted(screen, AliPayActivity.class);
        ActivityController<AliPayActivity> alipay = open(AliPayActivity.class, toAlipay);
        // AliPayActivity finishes by itself. Its result code and intent are then handed to the
        // screen with receiveResult, as the framework would deliver them.
        waitUntil(() -> alipay.get().isFinishing());
        shadowOf(screen).receiveResult(toAlipay, shadowOf(alipay.get()).getResultCode(), shadowOf(alipay.get()).getResultIntent());
        // In PAUSED looper mode the result handling only runs once the main looper is idled.
        idle();
        assertTrue(screen.buyBtn.isEnabled());
        assertFalse(srv.calls().contains("pay.checkPayment"));
        assertTrue(me.disabled);

        // WeChat Pay: WeChat reports done, but the server has no payment: three checks, then the retry dialog.
        screen.buyBtn.performClick();
        screen.payTypeDialog.findViewById(R.id.ll_pop_select_paytype_wx).performClick();
        screen.payTypeDialog.findViewById(R.id.tv_pop_pay_now).performClick();
        // payType 2 marks the WeChat order; waiting on it confirms the order exists before WeChat
        // answers.
        waitUntil(() -> lastOrder() != null && lastOrder().payType == 2);
        Orders.Order order = lastOrder();
        weChatAnswersPaid();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Exactly three payment checks run before the retry dialog, and none of them reactivates
        // the account.
        assertEquals(3, count(srv.calls(), "pay.checkPayment"));
        assertTrue(me.disabled);
        assertFalse(srv.calls().contains("login.activateAccount"));

        // The test's own call pays the order; retry checks it and reactivates the account.
        assertTrue(srv.markPaid(order.orderNo));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button checks the order again; it is now paid, so the account is
        // reactivated on the server.
        waitUntil(() -> !me.disabled);
        assertTrue(srv.calls().contains("login.activateAccount"));
        assertEquals(1, APP.pendingState);
    }

    @Test
    public void signingOutEndsTheSessionAndRestarts() {
        AccountDisableActivity screen = openAfter2007();
        screen.logoutBtn.performClick();
        // Runs the logout click's posted work so the confirmation dialog exists before it is read.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the server's logout call and the app-side logout flag, because either can
        // finish first.
        waitUntil(() -> srv.calls().contains("login.loginOut") && APP.setCurrentActivity.isLogout());
        idle();
        assertTrue(APP.getInstance().isSessionInvalid());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
    }

    private void weChatAnswersPaid() {
        WXPayEntryActivity entry = open(WXPayEntryActivity.class, null).get();
        PayResp resp = new PayResp();
        // errCode 0 is the WeChat SDK's success code, so the entry activity reports the payment as
        // done.
        resp.errCode = 0;
        entry.onResp(resp);
    }

    /**
     * Returns the last element of the customer's order list, or null before any order exists.
     */
    private Orders.Order lastOrder() {
        List<Orders.Order> mine = srv.orders().of(me.custId);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    /**
     * Counts exact matches only; for example, calls [login.x, pay.checkPayment, pay.checkPayment,
     * pay.checkPayment] gives 3.
     */
    private static int count(List<String> calls, String method) {
        int n = 0;
        for (String c : calls) {
            if (c.equals(method)) n++;
        }
        return n;
    }

    private static Intent waitForStarted(android.app.Activity from, Class<?> screen) {
        // A one-element array because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Each poll drains every started intent and keeps the last one for the wanted class;
            // intents for other screens are consumed and lost.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, which PAUSED mode does not run by itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

}

/*
 * Opens WebViewActivity as a VIP purchase page and calls its JavaScript bridge by reflection, the
 * way the page's script would. The test class subscribes itself to the default EventBus and
 * records each PacketType whose minor is 184, 194 or 195. A failed payment is reported only when
 * the page is destroyed, with major 0 and the page's vip_event_code as minor. A paidOrder call is
 * reported at once, and closing the page afterwards reports nothing more.
 */
package com.zendatec.sweetalk.activity;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;


import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.wallet.alipay.AliPayActivity;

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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import server.Account;
import server.StandIn;
import userprofile.PacketType;

/**
 * WebViewActivity in VIP purchase mode: the page's payOrder goes to the payment stand-in, which
 * answers "cancelled", and closing the page then tells the screen that asked "not paid" (its
 * vip_event_code with 0); the page's paidOrder tells it "paid" for the VIP kind the page names.
 * The page sits on the app's own (built-in) web host, the only host whose pages may use the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VipPurchaseTest {

    private static final String VIP_PAGE = "https://www.chatservice.example/vip.php?system=android&from=chat";

    private StandIn srv;
    /**
     * Every matching event posted while this test is registered, in arrival order.
     */
    private final List<PacketType> heard = new ArrayList<>();

    @Subscribe
    public void onVipResult(PacketType p) {
        // Other PacketType posts on the shared bus are ignored, so the counts below see only VIP
        // results.
        if (p.minor == 184 || p.minor == 194 || p.minor == 195) heard.add(p);
    }

    @Before
    public void setUp() {
        srv = StandIn.start();
        Account me = srv.state().login(srv.state().createAccount("13800000071", "86", "pw1234"));
        signIn(srv, me);
        // Registered after sign-in, so only events posted during the test itself are recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered before the server stops, so this instance hears nothing from later tests.
        EventBus.getDefault().unregister(this);
        srv.stop();
    }

    private ActivityController<WebViewActivity> openVipPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", VIP_PAGE);
        intent.putExtra("is_buy_vip", true);
        // The code the page must report back as its minor on closing without payment.
        intent.putExtra("vip_event_code", 184);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    /** What the page's script does: AndroidBridge.send(name, data, callbackId). */
    private static void pageCalls(WebViewActivity screen, String name, String data) throws Exception {
        WebView web = screen.findViewById(R.id.webView);
        // Looks up the object the page registered under the name "AndroidBridge"; a null here
        // means the page never exposed the bridge.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        assertNotNull(bridge);
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);
        // Allows the reflective call even if the bridge's class is not public.
        send.setAccessible(true);
        // An empty callbackId means the page expects no reply.
        send.invoke(bridge, name, data, "");
        // Runs the work the bridge posted to the main looper.
        idle();
    }

    @Test
    public void cancelledPaymentIsReportedAsNotPaidWhenThePageCloses() throws Exception {
        ActivityController<WebViewActivity> page = openVipPage();
        WebViewActivity screen = page.get();
        pageCalls(screen, "payOrder", "{\"order_no\":\"v1\",\"product_id\":3,\"pay_type\":1,\"data\":\"out_trade_no=v1\"}");
        Intent toAlipay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AliPayActivity.class.getName(), toAlipay.getComponent().getClassName());
        ActivityController<AliPayActivity> alipay = Robolectric.buildActivity(AliPayActivity.class, toAlipay).setup();
        // The payment screen finishes by itself after the server's answer; its result code and
        // intent are then handed back to the page.
        waitUntil(() -> alipay.get().isFinishing());
        shadowOf(screen).receiveResult(toAlipay, shadowOf(alipay.get()).getResultCode(), shadowOf(alipay.get()).getResultIntent());
        idle();
        // A cancelled payment alone reports nothing; the report waits for the page to close.
        assertTrue(heard.isEmpty());

        screen.findViewById(R.id.closeIV).performClick();
        page.pause().stop().destroy();
        // Closing yields exactly one event: minor 184 from the intent and major 0 for not paid.
        assertEquals(1, heard.size());
        assertEquals(184, heard.get(0).minor);
        assertEquals(0, heard.get(0).major);
    }

    @Test
    public void paidOrderFromThePageIsReportedForTheVipKindItNames() throws Exception {
        ActivityController<WebViewActivity> page = openVipPage();
        pageCalls(page.get(), "paidOrder", "{\"order_no\":\"v2\",\"vip_type\":\"call\"}");
        assertEquals(1, heard.size());
        // vip_type "call" is reported as minor 194 with major 1 for paid, independent of the 184
        // passed in the intent.
        assertEquals(194, heard.get(0).minor);
        assertEquals(1, heard.get(0).major);
        page.pause().stop().destroy();
        // Destroying the page after a payment adds no "not paid" event.
        assertEquals(1, heard.size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

/*
 * Drives the home screen against a StandIn server holding two accounts, "me" (signed in) and
 * "friend". setUp also binds a real PushService through the shadow application, so the screen's
 * service connection succeeds. Each test starts the screen, sometimes gives it window focus, then
 * waits for side effects in several places: the local ChatDao, server state, the started-activity
 * queue and the latest dialog. tearDown destroys the screen before it destroys the service and
 * stops the server.
 */
package com.zendatec.sweetalk.activity;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.db.ChatDao;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.help.DemandActivity;
import com.zendatec.sweetalk.login.AccountDisableActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.service.PushService;
import com.zendatec.sweetalk.talk.FriendCallActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;


import server.Account;
import server.StandIn;
import server.api.HelpApi;
import server.api.HomeApi;
import userprofile.ChatMessageSlot;

/**
 * The home screen against the stand-in server: its three tabs and friend sync, the Me tab's profile,
 * the session-expired dialog (2001), the account-disabled screen (2007) and an incoming call.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TabMenuActivityTest {

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    private StandIn srv;
    private Account me;
    private Account friend;
    /**
     * Set by start(); tearDown uses it to run the screen through pause, stop and destroy.
     */
    private ActivityController<TabMenuActivity> controller;
    private ServiceController<PushService> pushService;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // Creates my account and logs it in on the server; the returned Account is the one the
        // server keeps, so later checks of its fields, such as deviceNo, see server-side changes.
        me = srv.state().login(srv.state().createAccount("13800000021", "86", "pw"));
        me.custName = "Ann";
        friend = srv.state().createAccount("13800000022", "86", "pw");
        friend.custName = "Bob";
        // Makes the app use this session for its calls to the server.
        signIn(srv, me);
        // A local name that differs from the server's "Ann", so the Me tab test can show the
        // server value replacing it.
        APP.getCurrentActivity.setUserName("Old name");
        // The home screen connects the app's own IM service (PushService) as soon as it starts.
        APP app = (APP) RuntimeEnvironment.getApplication();
        // Creates the service and takes its binder, then registers that binder for the PushService
        // component, so any bindService call from the screen connects to this instance.
        pushService = Robolectric.buildService(PushService.class).create();
        IBinder binder = pushService.get().onBind(new Intent(app, PushService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), binder);
    }

    @After
    public void tearDown() {
        // Guards the case where a test failed before start() set the controller.
        if (controller != null) controller.pause().stop().destroy();
        pushService.destroy();
        srv.stop();
    }

    private TabMenuActivity start() {
        controller = Robolectric.buildActivity(TabMenuActivity.class).setup();
        return controller.get();
    }

    @Test
    public void showsThreeTabsAndSyncsFriendsFromTheCursor() {
        // The returned row is the friendship's cursor; the app must store it as its sync position
        // once it has pulled the friend.
        long row = HomeApi.befriend(srv, me.custId, friend.custId);
        TabMenuActivity home = start();

        LinearLayout tabs = home.findViewById(R.id.mTabmenu);
        assertEquals(3, tabs.getChildCount());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.mViewPager)).getAdapter().getCount());
        assertEquals("Me", ((TextView) tabs.getChildAt(2).findViewById(R.id.descTextView)).getText().toString());

        // Sync is asynchronous: the test polls until the friend row exists with existFlag 1 and
        // the stored cursor has advanced to that row.
        waitUntil(() -> new ChatDao().getFriend("" + friend.custId).existFlag == 1
                && APP.getCurrentActivity.getSyncFriendId() == row);
        assertEquals("Bob", new ChatDao().getFriend("" + friend.custId).custName);
    }

    @Test
    public void uploadsStoredCrashLogsAndRegistersThePushToken() throws Exception {
        // Puts one crash log in the app's crash directory before launch, so the screen finds it at
        // start.
        java.io.File dir = APP.getInstance().getCrashDir();
        dir.mkdirs();
        java.io.File log = new java.io.File(dir, "crash-1.log");
        try (java.io.FileWriter w = new java.io.FileWriter(log)) {
            w.write("java.lang.IllegalStateException: boom\n");
        }
        APP.setCurrentActivity.setDeviceToken("xiaomi_token42");

        start();
        // Upload and token registration wait for window focus, so the test grants it explicitly.
        controller.windowFocusChanged(true);

        // The log file is removed once uploaded, and the server's copy of my account now holds the
        // token.
        waitUntil(() -> !log.exists() && "xiaomi_token42".equals(me.deviceNo));
        assertTrue(srv.state().crashes().get(0).contains("IllegalStateException: boom"));
    }

    @Test
    public void splashAdIsFetchedThenShownOnTheNextStart() {
        String img = srv.base() + "flag3/ad.png";
        // Publishes an ad with id "ad9" whose image is served from the same server, so the first
        // start can download it.
        HomeApi.publishAd(srv, 6, "ad9", srv.base() + "promo.php", img, 2);
        start();
        controller.windowFocusChanged(true);
        // The first start only fetches and caches the image; it opens no ad screen yet.
        waitUntil(() -> cache.CacheManager.getInstance().isCached(img));
        controller.pause().stop().destroy();
        // Each call pops one queued intent, so the loop empties the queue of screens the first
        // start opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the first start opened
        }

        start();
        controller.windowFocusChanged(true);
        Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips intents for other screens until one targets ADActivity, or the queue runs out and
        // ad is null.
        while (ad != null && (ad.getComponent() == null || !ADActivity.class.getName().equals(ad.getComponent().getClassName()))) {
            ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(ad);
        ADActivity splash = Robolectric.buildActivity(ADActivity.class, ad).setup().get();
        // Opening the splash reports one view of "ad9" to the server, and the splash stays open.
        waitUntil(() -> HomeApi.views(srv, "ad9") == 1);
        assertTrue(!splash.isFinishing());
    }

    @Test
    public void surveyOfTheAppInfoIsShownAndAnswered() {
        // Publishes survey 7 with its question and the two options "Travel" and "Business".
        HelpApi.setDemand(srv, 7, "What do you translate most?", 1, "Travel", "Business");
        start();
        controller.windowFocusChanged(true);
        // A one-slot array so the lambda, which may only capture effectively final locals, can
        // record the match.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains the whole queue on each poll and keeps any DemandActivity intent it finds.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && DemandActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertTrue(APP.demandDialogShown);
        DemandActivity survey = Robolectric.buildActivity(DemandActivity.class, found[0]).setup().get();
        assertEquals("What do you translate most?", survey.titleText.getText().toString());
        // Measuring and laying out the list at 1080x1920 makes RecyclerView create its item views;
        // without layout, findViewHolderForAdapterPosition returns null.
        int exactly = android.view.View.MeasureSpec.EXACTLY;
        survey.recyclerView.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, exactly));
        survey.recyclerView.layout(0, 0, 1080, 1920);
        survey.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        survey.saveButton.performClick();
        waitUntil(survey::isFinishing);
        // The click at adapter position 1 is stored on the server as "<custId> 7 2": my id, the
        // survey id, then 2.
        assertEquals(me.custId + " 7 2", HomeApi.demandAnswers(srv).get(0));
        // The shown flag is cleared again once the survey is answered.
        assertTrue(!APP.demandDialogShown);
    }

    @Test
    public void meTabShowsMyProfileFromTheServer() {
        TabMenuActivity home = start();
        LinearLayout tabs = home.findViewById(R.id.mTabmenu);
        // The third tab is the Me tab.
        tabs.getChildAt(2).performClick();
        // The name view exists only after the Me page is created, so the wait checks for null
        // before it reads the text.
        waitUntil(() -> home.findViewById(R.id.nameTextView) != null
                && "Ann".equals(((TextView) home.findViewById(R.id.nameTextView)).getText().toString()));
        // The server's "Ann" has replaced the "Old name" stored in setUp.
        assertEquals("Ann", APP.getCurrentActivity.getUserName());
    }

    @Test
    public void expiredSessionShowsTheDialog() {
        srv.state().expireSession(me.custId);
        start();
        // Waits for the dialog because the session check finishes after startup, not during
        // setup().
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void disabledAccountOpensTheDisabledScreen() {
        // The title and content passed here must reach the disabled screen unchanged as extras.
        srv.state().disable(me.custId, "Account disabled", "Pay to reactivate");
        start();
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && AccountDisableActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertEquals("Account disabled", found[0].getStringExtra("title"));
        assertEquals("Pay to reactivate", found[0].getStringExtra("content"));
    }

    @Test
    public void incomingCallOpensTheCallScreen() {
        start();
        // Lets startup work finish, then empties the started-activity queue, so the next intent
        // read can only come from the call.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the start opened
        }
        ChatMsg call = new ChatMsg();
        call.fromCustId = friend.custId;
        call.fromCustName = "Bob";
        call.toCustId = me.custId;
        // The message time is in seconds, not milliseconds.
        call.msgTime = System.currentTimeMillis() / 1000;
        // The call's payload: "server" becomes the channel id and "is_audio" selects an audio-only
        // call.
        call.content = "{\"content\":\"chat\",\"is_audio\":true,\"server\":\"room-7\",\"language\":\"en\"}";
        // Delivered on the default EventBus, wrapped in ChatMessageSlot, the type the screen
        // listens for.
        EventBus.getDefault().post(new ChatMessageSlot(call));
        idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FriendCallActivity.class.getName(), started.getComponent().getClassName());
        // The payload's "room-7" is passed on as channel_id, the caller's id as cust_id, and
        // is_audio true as is_only_audio.
        assertEquals("room-7", started.getStringExtra("channel_id"));
        assertEquals(friend.custId, started.getLongExtra("cust_id", 0));
        assertTrue(started.getBooleanExtra("is_only_audio", false));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

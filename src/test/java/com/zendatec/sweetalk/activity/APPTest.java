/*
 * Tests APP's session handling and its tracking of live activities. Session state is read through
 * APP's instance and its static getCurrentActivity and setCurrentActivity fields, and checked
 * against an AccountConfig built fresh from the app, as the next start would read it.
 * Server-backed tests start a StandIn server, apply its config, and either idle the main looper
 * until asynchronous replies land or count the server's logged method calls. The helpers count
 * those calls and build the intent BottomDialogActivity needs.
 */
package com.zendatec.sweetalk.activity;

import static testing.Jobs.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.AccountConfig;
import app.config.ApiUrls;

import com.zendatec.sweetalk.widget.BottomDialogActivity;
import com.zendatec.sweetalk.widget.MenuEntity;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import android.os.Looper;

import server.StandIn;
import testing.Jobs;
import server.api.HelpApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The session APP keeps (login saved, invalid, cleared) and the activities it tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class APPTest {

    @Test
    public void freshInstallHasNoSession() {
        assertTrue(APP.setCurrentActivity.isLogout());
        assertTrue(APP.setCurrentActivity.needsLogin());
        assertTrue(APP.getInstance().isSessionInvalid());
    }

    @Test
    public void loginIsSavedForTheNextStartAndSwitchesTheUserStore() {
        // The server config is applied before login. After saveLoginInfo, the per-user store must
        // still yield URLs on that api base.
        APP.getCurrentActivity.applyServerConfig("{\"api\":\"http://127.0.0.1:18080/openapi/\"}");
        APP.getInstance().saveLoginInfo("1001", "77001", "secret");

        assertFalse(APP.getInstance().isSessionInvalid());
        assertFalse(APP.setCurrentActivity.isLogout());
        assertEquals("1001", APP.getCurrentActivity.userKey);
        // the new user's store keeps the servers learnt before login
        assertTrue(ApiUrls.getTokenIndexUrl().startsWith("http://127.0.0.1:18080/openapi/index.php?"));
        // A new AccountConfig reads back what saveLoginInfo persisted.
        AccountConfig disk = new AccountConfig(APP.getInstance());
        assertEquals("1001", disk.getCustId());
        assertEquals("77001", disk.getDisplayId());
        assertEquals("secret", disk.getToken());
        assertFalse(disk.needsLogin());
    }

    @Test
    public void clearLoginDataSignsOut() {
        APP.getInstance().saveLoginInfo("1001", "77001", "secret");
        // Key, auth and a saved session are set first, so clearLoginData has something to wipe
        // both in memory and on disk.
        APP.getInstance().setKey("k");
        APP.getInstance().setAuth("0123456789abcdef0123456789abcdef");
        APP.getInstance().saveSession();

        APP.getInstance().clearLoginData();

        assertTrue(APP.getInstance().isSessionInvalid());
        assertTrue(APP.setCurrentActivity.isLogout());
        assertEquals("", APP.getInstance().getAuth());
        AccountConfig disk = new AccountConfig(APP.getInstance());
        assertTrue(disk.needsLogin());
        // The stored auth preference is empty after clearing.
        assertEquals("", disk.prefs.getString("auth", ""));
    }

    @Test
    public void tracksLiveActivitiesAndTheTopOne() {
        Context ctx = APP.getInstance();
        // Two instances of the same activity. Both are tracked, and the second, set up last, is
        // both the top and the foreground activity.
        ActivityController<BottomDialogActivity> first = Robolectric.buildActivity(BottomDialogActivity.class, menuIntent(ctx)).setup();
        ActivityController<BottomDialogActivity> second = Robolectric.buildActivity(BottomDialogActivity.class, menuIntent(ctx)).setup();

        assertTrue(APP.isForeground);
        assertTrue(APP.getInstance().activities.contains(first.get()));
        assertSame(second.get(), APP.getInstance().getTopActivity(null));
        assertSame(second.get(), APP.getInstance().getForegroundActivity(null));
        assertTrue(APP.getInstance().isActivityRunning("BottomDialogActivity"));

        // With these two activities on the stack, clearStack(1) finishes the first and keeps the
        // second.
        app.util.ActivityStackManager.getInstance().clearStack(1);
        assertTrue(first.get().isFinishing());
        assertFalse(second.get().isFinishing());

        // Once both are destroyed, the tracked list is empty and isForeground is false.
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        assertFalse(APP.getInstance().activities.contains(first.get()));
        assertTrue(APP.getInstance().activities.isEmpty());
        assertFalse(APP.isForeground);
    }

    @Test
    public void appInfoFromTheServerGivesVersionOnOfferAndClockOffset() throws Exception {
        StandIn srv = StandIn.start();
        try {
            APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
            ApiUrls.refreshParams(true);
            APP.appVersion = "1.0";
            // The published 99.1 is newer than the app's 1.0, but nothing is known before
            // initOnLaunch asks the server.
            HelpApi.publish(srv, "99.1", srv.base() + "files/app.apk", false, "new", "");
            assertFalse(APP.getInstance().hasNewVersion());

            APP.getInstance().initOnLaunch();

            // The app info arrives asynchronously, so the loop idles the main looper every 20 ms,
            // for up to 15 seconds, until the new version is known.
            long end = System.currentTimeMillis() + 15000;
            while (!APP.getInstance().hasNewVersion() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(APP.getInstance().hasNewVersion());
            assertEquals("99.1", APP.setCurrentActivity.getNewVersion());
            // Server and test run on the same machine, so the clock offset must be small.
            assertTrue(Math.abs(APP.serverTimeOffset) < 60);
        } finally {
            srv.stop();
        }
    }

    @Test
    public void versionCheckOffersTheUpdateAndOpensItsAddress() throws Exception {
        StandIn srv = StandIn.start();
        try {
            APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
            ApiUrls.refreshParams(true);
            APP.appVersion = "1.0";
            String apk = srv.base() + "files/app.apk";
            HelpApi.publish(srv, "2.0", apk, false, "Faster", "");
            android.app.Activity about = Robolectric.buildActivity(android.app.Activity.class).setup().get();

            // checkVersion with an older local version shows an AlertDialog. Its positive button
            // starts ACTION_VIEW on the published apk address.
            APP.getInstance().checkVersion(about, true);

            android.app.Dialog d = null;
            long end = System.currentTimeMillis() + 15000;
            // The loop polls for the dialog while idling the main looper, for up to 15 seconds.
            while ((d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            android.app.AlertDialog dialog = (android.app.AlertDialog) d;
            assertTrue(dialog.isShowing());
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(apk, opened.getDataString());
        } finally {
            srv.stop();
        }
    }

    @Test
    public void notificationChannelsExistFromTheStart() {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                APP.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"sweetalk_message", "sweetalk_call", "sweetalk_translation_message"}) {
            assertTrue(id, nm.getNotificationChannel(id) != null);
        }
    }

    @Test
    public void sessionStartIsResentUntilTheServerTakesItAtMostTriesTimes() throws Exception {
        StandIn srv = StandIn.start();
        try {
            server.Account ann = srv.state().login(srv.state().createAccount("13800000091", "86", "pw"));
            signIn(srv, ann);

            // no guid: the server refuses each time, so the three tries are all used
            APP.getInstance().startSession("0", "", "", 3);
            waitForCalls(srv, "ble.start", 3);
            // a guid: taken at the first try, nothing more is sent
            APP.getInstance().endSession("g-1", 3);
            waitForCalls(srv, "ble.stop", 1);
            // The test sleeps and idles before the final counts, so a retry still pending would
            // have time to appear in them.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, count(srv, "ble.start"));
            assertEquals(1, count(srv, "ble.stop"));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void goingToTheBackAndFrontIsPostedAndToldToTheServer() throws Exception {
        StandIn srv = StandIn.start();
        // The listener records the minor value of every PacketType posted while the test runs.
        PacketLog listener = new PacketLog();
        java.util.List<Integer> seen = listener.seen;
        org.greenrobot.eventbus.EventBus.getDefault().register(listener);
        try {
            server.Account ann = srv.state().login(srv.state().createAccount("13800000092", "86", "pw"));
            signIn(srv, ann);

            ActivityController<BottomDialogActivity> page =
                    Robolectric.buildActivity(BottomDialogActivity.class, menuIntent(APP.getInstance())).setup();
            // Opening the page posts minor 16. After pause and stop, 145 is the last one posted,
            // and the server sees enterForeground before enterBackground.
            assertTrue(seen.contains(16));
            page.pause().stop();
            assertEquals(Integer.valueOf(145), seen.get(seen.size() - 1));
            waitForCalls(srv, "customer.enterBackground", 1);
            assertTrue(srv.calls().indexOf("customer.enterForeground") < srv.calls().indexOf("customer.enterBackground"));
            page.destroy();
        } finally {
            // The default EventBus outlives this test, so the listener is unregistered in finally.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(listener);
            srv.stop();
        }
    }

    public static class PacketLog {
        final java.util.List<Integer> seen = new java.util.ArrayList<Integer>();

        @org.greenrobot.eventbus.Subscribe
        public void on(userprofile.PacketType p) {
            seen.add(p.minor);
        }
    }

    /**
     * Counts the server's logged calls with this method name, iterating a copy so entries appended
     * during the count do not disturb the loop.
     */
    static int count(StandIn srv, String method) {
        int n = 0;
        for (String m : new ArrayList<String>(srv.calls())) {
            if (m.equals(method)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Waits until at least n calls are logged, then asserts exactly n, so extra calls present by
     * then fail the test.
     */
    static void waitForCalls(StandIn srv, String method, int n) {
        Jobs.waitUntil(() -> count(srv, method) >= n);
        assertEquals(n, count(srv, method));
    }


    /**
     * Builds the intent BottomDialogActivity reads: a Bundle holding a one-item MenuEntity list
     * under "data", and code 7.
     */
    static Intent menuIntent(Context ctx) {
        ArrayList<MenuEntity> items = new ArrayList<MenuEntity>();
        MenuEntity e = new MenuEntity();
        e.text = "one";
        items.add(e);
        Bundle b = new Bundle();
        b.putParcelableArrayList("data", items);
        return new Intent(ctx, BottomDialogActivity.class).putExtra("code", 7).putExtra("data", b);
    }
}

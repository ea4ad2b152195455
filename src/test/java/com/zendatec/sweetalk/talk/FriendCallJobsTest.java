/*
 * Drives FriendCallActivity, which places a LiveCallView in APP's callView, from Ann's side of an
 * audio-only call to Bea. callBea opens the screen and waits until the view's engine has joined.
 * fromBea posts type-46 messages on the default EventBus and drains the main looper, so the view's
 * state and status text can be asserted at once. The server's CallsApi store records each call,
 * and onlyCall reads that single record to check whether the call stopped and whether it
 * connected. tearDown releases and clears the shared callView so the next test starts without one.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;


import server.Account;
import server.StandIn;
import server.api.CallsApi;
import userprofile.ChatMessageSlot;

/**
 * The one-to-one call through FriendCallActivity and its LiveCallView against the stand-in server and the RTC
 * stand-in: A calls B (token, call.start, in the channel); B's answers arrive as the type-46 messages the IM
 * transport hands to the screen: a refusal ends A's call unconnected, an answer followed by B's hang-up ends
 * it connected, and the server counts it; the call minimises into the floating window and comes back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendCallJobsTest {
    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000081", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000082", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        // Camera and microphone are granted up front so the call screen can start its media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(srv, ann);
    }

    @After
    public void tearDown() {
        if (APP.getInstance().callView != null) {
            APP.getInstance().callView.release();
            APP.getInstance().callView = null;
        }
        srv.stop();
    }

    ActivityController<FriendCallActivity> callBea() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendCallActivity.class);
        intent.putExtra("cust_id", bea.custId);
        intent.putExtra("cust_name", "Bea");
        intent.putExtra("is_only_audio", true);
        ActivityController<FriendCallActivity> c = Robolectric.buildActivity(FriendCallActivity.class, intent).setup();
        // callView is shared through APP, so the helper returns only once it exists and its engine
        // reports joined.
        waitUntil(() -> APP.getInstance().callView != null && APP.getInstance().callView.engineJoined);
        return c;
    }

    void fromBea(String content, int second) throws Exception {
        ChatMsg msg = new ChatMsg();
        msg.type = 46;
        msg.fromCustId = bea.custId;
        msg.toCustId = ann.custId;
        JsonBuilder json = new JsonBuilder();
        // content carries the answer word, second a count and language the peer's language, which
        // the connected test reads back from peerLang.
        json.putString("content", content);
        json.putInt("second", second);
        json.putString("language", "es");
        msg.contentJson = json;
        msg.content = json.toString();
        // Posted as a ChatMessageSlot, the form the IM transport hands to the screen; idle then
        // runs any main-looper work it posts before the caller asserts.
        EventBus.getDefault().post(new ChatMessageSlot(msg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    CallsApi.CallRecord onlyCall() {
        // Fails unless the server holds exactly one call, so each read also checks that no second
        // call was started.
        assertEquals(1, CallsApi.store(srv.state()).calls().size());
        return CallsApi.store(srv.state()).calls().get(0);
    }

    @Test
    public void refusedCallEndsUnconnected() throws Exception {
        ActivityController<FriendCallActivity> c = callBea();
        // The token request has already happened once setup returns, so it is checked without
        // waiting; call.start arrives later.
        assertTrue(srv.calls().contains("chat.getLiveChatToken"));
        waitUntil(() -> srv.calls().contains("call.start"));
        LiveCallView view = APP.getInstance().callView;
        assertEquals(LiveCallView.STATE_CALLING, view.state);
        // A disconnect while still calling counts as a refusal: the status shows call_refused and
        // the activity finishes.
        fromBea("disconnect", 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_refused),
                ((TextView) view.findViewById(R.id.statusTV)).getText().toString());
        assertTrue(c.get().isFinishing());
        // The server marks the call stopped only after the screen reports it, so this waits;
        // connected stays false because Bea never answered.
        waitUntil(() -> onlyCall().stopped);
        assertFalse(onlyCall().connected);
    }

    @Test
    public void answeredCallIsCountedWhenHungUp() throws Exception {
        callBea();
        waitUntil(() -> srv.calls().contains("call.start"));
        LiveCallView view = APP.getInstance().callView;
        // connect moves the view to connected and records es as the peer's language.
        fromBea("connect", 0);
        assertEquals(LiveCallView.STATE_CONNECTED, view.state);
        assertEquals("es", view.peerLang);
        // Hanging up from Ann's side stops the call; the record then shows it connected and
        // addressed to Bea.
        view.findViewById(R.id.hangupBtn).performClick();
        waitUntil(() -> onlyCall().stopped);
        assertTrue(onlyCall().connected);
        assertEquals(bea.custId, onlyCall().toCustId);
    }

    @Test
    public void callMinimisesToFloatingWindowAndComesBack() throws Exception {
        ActivityController<FriendCallActivity> c = callBea();
        LiveCallView view = APP.getInstance().callView;
        // Overlay drawing is allowed first so the zoom click can open the floating window.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        view.findViewById(R.id.zoomIV).performClick();
        assertNotNull(APP.getInstance().floatingCallWindow);
        // Minimising finishes the activity while the view lives on in the floating window with
        // smallWindow set.
        assertTrue(c.get().isFinishing());
        assertTrue(view.smallWindow);
        // Clicking the small view restores it and starts FriendCallActivity again through the
        // application.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.smallWindow);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(FriendCallActivity.class.getName(), back.getComponent().getClassName());
    }

}

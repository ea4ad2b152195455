/*
 * Exercises the meeting call across several screens: ScheduleMeetingActivity creates a meeting for
 * Ann, and JoinMeetingActivity joins it by number and opens GroupCallActivity, whose GroupCallView
 * is held in APP. Ann's IM connection comes from binding PushService as the app does. Bea joins
 * through a plain HTTP request, an ImPeer socket and her own RtcEngine in the view's channel. The
 * test then posts Bea's connect message on EventBus and feeds audio frames into the channel as
 * Ann, reading Bea's IM stream until the translated line arrives. setUp clears the shared
 * pending-message queue, and tearDown releases the engine and the view, since both outlive a
 * single test.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.alvotor.im.ReceivedMsg;
import com.alvotor.json.JsonBuilder;
import com.alvotor.translation.SpokenMicrophone;
import com.alvotor.ui.ASWEditText;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.PushServiceConnector;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.service.PushService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.URL;
import java.time.Duration;

import app.config.ApiUrls;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import server.Account;
import server.StandIn;
import server.api.CallsApi;
import server.im.ImServer;
import testing.ImPeer;
import userprofile.ChatMessageBox;

/**
 * The meeting call: A joins the meeting A scheduled, B (no friend of A) joins it by number and B's engine
 * joins the same channel; A's greeting reaches B's phone, B's type-50 "connect" names B's language, and what
 * A says (made by espeak-ng) reaches B's phone as a type-50 line carrying its translation into B's language.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupCallJobsTest {
    StandIn srv;
    Account ann, bea;
    /**
     * Bea's own engine; it stays null in tests that never join her, which tearDown checks.
     */
    RtcEngine beaEngine;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000091", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000092", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(srv, ann);
        // Ann speaks English; Bea's language arrives later in her connect message.
        APP.getCurrentActivity.setLanguage("en-US");
        ApiUrls.refreshParams(true);
        // Gives Ann a meeting VIP lasting 3600 past the server's current time, so she is allowed
        // to schedule.
        CallsApi.store(srv.state()).setVip("meeting", ann.custId, srv.state().now() + 3600);
        // pendingMessages is static and shared, so it is cleared under its own lock to drop
        // anything left by an earlier test.
        synchronized (PushServiceConnector.pendingMessages) {
            PushServiceConnector.pendingMessages.clear();
        }
    }

    @After
    public void tearDown() {
        if (beaEngine != null) beaEngine.leaveChannel();
        if (APP.getInstance().groupCallView != null) {
            APP.getInstance().groupCallView.releaseCall();
            APP.getInstance().groupCallView = null;
        }
        srv.stop();
    }

    /** The next type-50 line with that content that B's phone receives over the IM server. */
    static JsonBuilder lineAt(ImPeer phone, String content) throws Exception {
        // Skips every frame that is not type 50 with the wanted content; there is no limit, so it
        // waits as long as phone.next does.
        while (true) {
            ReceivedMsg got = new ReceivedMsg();
            got.Get(phone.next(ImServer.RECV));
            JsonBuilder json = new JsonBuilder(got.content);
            if (json.getInt("type") == 50 && content.equals(json.getString("content"))) return json;
        }
    }

    @Test
    public void speechInTheMeetingReachesTheMemberTranslated() throws Exception {
        ScheduleMeetingActivity schedule = Robolectric.buildActivity(ScheduleMeetingActivity.class).setup().get();
        // The test waits until the scheduling form enables completeBtn, then until conferenceId
        // turns positive once the meeting exists.
        waitUntil(() -> schedule.findViewById(R.id.completeBtn).isEnabled());
        schedule.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> schedule.conferenceId > 0);
        long meetingId = schedule.conferenceId;
        assertEquals(ViewMeetingActivity.class.getName(), shadowOf(schedule).getNextStartedActivity().getComponent().getClassName());

        JoinMeetingActivity join = Robolectric.buildActivity(JoinMeetingActivity.class).setup().get();
        ((ASWEditText) join.findViewById(R.id.numberET)).setText("" + meetingId);
        // Turning on the microphone switch makes the join intent carry is_open_mic true.
        join.findViewById(R.id.micSwitchView).performClick();
        join.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent intent = shadowOf(join).getNextStartedActivity();
        assertEquals(true, intent.getBooleanExtra("is_open_mic", false));
        // The intent from the join screen is launched by hand, since Robolectric only records
        // started activities.
        Robolectric.buildActivity(GroupCallActivity.class, intent).setup();
        GroupCallView view = APP.getInstance().groupCallView;
        assertNotNull(view);
        // joined by number: the start button joins as answering an invitation does
        waitUntil(() -> view.findViewById(R.id.startBtn).isShown());
        view.findViewById(R.id.startBtn).performClick();
        // Both requests must reach the server; serverName then names the channel after the meeting
        // id.
        waitUntil(() -> srv.calls().contains("call.joinMeeting") && srv.calls().contains("call.start"));
        assertEquals("meeting_" + meetingId, view.serverName);

        // A's IM connection, as the home screen opens it; B's phone joins the meeting by number and listens
        PushService service = Robolectric.setupService(PushService.class);
        IBinder binder = service.onBind(new Intent(APP.getInstance(), PushService.class));
        shadowOf(APP.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(APP.getInstance(), PushService.class), binder);
        // Ann's single IM connection is awaited before Bea joins, so Ann's greeting can reach her.
        APP.getInstance().checkConnection();
        waitUntil(() -> srv.plugin(ImServer.class).connectionCount(ann.custId) == 1);
        // Bea joins through the HTTP API directly with her token; the response body is never read.
        new URL(srv.apiBase() + "index.php?method=call.joinMeeting&meeting_id=" + meetingId + "&token=" + bea.token
                + "&cust_id=" + bea.custId).openStream().close();
        ImPeer beasPhone = new ImPeer(srv.imHost(), srv.imPort(), bea.custId, bea.imAuth);

        // B's engine joins the meeting's channel; A greets the newcomer with its language
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = RuntimeEnvironment.getApplication();
        config.mAppId = CallsApi.APP_ID;
        // An empty handler, since the test reads none of Bea's engine events.
        config.mEventHandler = new IRtcEngineEventHandler() {
        };
        beaEngine = RtcEngine.create(config);
        // Bea joins the view's channel with her custId as uid.
        beaEngine.joinChannel("tk", view.serverName, (int) bea.custId, new ChannelMediaOptions());
        // Waits for Ann's connect greeting on Bea's phone, which shows that Ann saw Bea join.
        lineAt(beasPhone, "connect");

        // B's "connect" names Spanish, as the IM transport hands it to A's screen
        ChatMsg connect = new ChatMsg();
        connect.type = 50;
        connect.fromCustId = bea.custId;
        connect.fromCustName = "Bea";
        connect.toCustId = ann.custId;
        connect.msgIdText = "bea-connect-1";
        JsonBuilder json = new JsonBuilder();
        json.putInt("type", 50);
        json.putString("content", "connect");
        json.putString("language", "es");
        json.putLong("group_id", meetingId);
        connect.content = json.toString();
        // Posted as a ChatMessageBox; group_id ties it to this meeting and language es marks Bea
        // as Spanish.
        EventBus.getDefault().post(new ChatMessageBox(connect));
        // The test takes the ble.checkBLE request as the sign that the screen took up Bea's
        // connect.
        waitUntil(() -> srv.calls().contains("ble.checkBLE"));

        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        byte[] speech = SpokenMicrophone.speech("good morning");
        // The speech sits between 32000 zero bytes before it and 64000 after it.
        byte[] stream = new byte[32000 + speech.length + 64000];
        System.arraycopy(speech, 0, stream, 32000, speech.length);
        // Feeds the stream in 3200-byte frames and drops any shorter tail; if speech were 10000
        // bytes, the stream would be 106000, giving 33 frames (105600 bytes) and leaving 400 bytes
        // unsent.
        for (int off = 0; off + 3200 <= stream.length; off += 3200) {
            byte[] frame = new byte[3200];
            System.arraycopy(stream, off, frame, 0, 3200);
            // Each frame is fed into the channel as Ann and must be accepted.
            assertTrue(RtcEngine.speak(view.serverName, (int) ann.custId, frame));
            // Paces frames by 100 ms in looper time and 100 ms in real time, so frame timers and
            // background work keep up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Other lines, such as earlier connects, are skipped until Ann's recognised phrase
        // arrives.
        JsonBuilder line = lineAt(beasPhone, "good morning");
        assertEquals("buenos días", line.getString("translation").toLowerCase());
        // The line carries the id of the meeting it belongs to.
        assertEquals(meetingId, line.getLong("group_id"));
        beasPhone.socket.close();
    }

    /** The server keeps answering the meeting's speech config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingSpeechConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        // An empty intent still creates the GroupCallView, which is all this test needs.
        Robolectric.buildActivity(GroupCallActivity.class, new Intent()).setup();
        GroupCallView view = APP.getInstance().groupCallView;
        assertAskedAgainOnlyAfterAPause(srv, () -> view.getTranslationConfig());
    }

}

/*
 * These tests run RadarActivity signed in as Ann against the StandIn server started in setUp.
 * Bea's side is played from the test: beaSearches issues her raw HTTP radar request, and a second
 * RtcEngine joins the returned channel as her. With the main looper paused, each test waits on
 * conditions through waitUntil rather than on fixed delays. tearDown runs in order: it takes Bea's
 * engine out of the channel, destroys the activity, then stops the server.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.share.ShareVIPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import server.Account;
import server.Json;
import server.StandIn;
import server.api.CallsApi;

/**
 * Radar through RadarActivity against the stand-in server and RTC stand-in: A starts searching while no one
 * else is; when the stranger B searches too, the server pairs them, A's next round lands in B's channel and
 * the call connects with B's name on A's screen. Without trial time left the free-trial button shares the app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RadarJobsTest {
    StandIn srv;
    /**
     * Both accounts are created and logged in on the server in setUp; their token, custId and
     * displayId feed beaSearches.
     */
    Account ann, bea;
    RtcEngine beaEngine;
    /**
     * Kept as a field so tearDown can destroy whichever activity the test built.
     */
    ActivityController<RadarActivity> controller;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000101", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000102", "86", "pw"));
        // Names are set on the server-side accounts; "Bea" is the text expected in the call
        // screen's name view.
        ann.custName = "Ann";
        bea.custName = "Bea";
        // Camera and microphone are granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Only Ann is signed in on the app side; Bea never runs the app.
        signIn(srv, ann);
    }

    @After
    public void tearDown() {
        // Only the pairing test creates beaEngine, so tearDown must check it for null.
        if (beaEngine != null) beaEngine.leaveChannel();
        if (controller != null) controller.pause().stop().destroy();
        srv.stop();
    }

    /** B's app asking for a radar partner (chat.getRadarChat), as B's account. */
    @SuppressWarnings("unchecked")
    Map<String, Object> beaSearches() throws Exception {
        // Method, token, cust_id and display_id go in the query string; the search fields go in
        // the POST body below.
        URL url = new URL(srv.apiBase() + "index.php?method=chat.getRadarChat&token=" + bea.token + "&cust_id=" + bea.custId
                + "&display_id=" + bea.displayId);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // to_cust_id=0 sends no target; language is URL-encoded like a form value, which leaves
        // "es" unchanged.
        String form = "to_cust_id=0&cust_name=Bea&sex_id=0&language=" + URLEncoder.encode("es", "UTF-8") + "&client_key=1&longitude=0&latitude=0";
        // Closing the output stream finishes the request body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        Map<String, Object> reply = (Map<String, Object>) Json.parse(body.toString("UTF-8"));
        // A reply code of 2000 is required; data holds the partner's cust_id and the channel name.
        assertEquals(2000L, ((Number) reply.get("code")).longValue());
        return (Map<String, Object>) reply.get("data");
    }

    @Test
    public void radarPairsWithAStrangerAndTheCallConnects() throws Exception {
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = controller.get();
        waitUntil(() -> radar.findViewById(R.id.startBtn).isShown());
        radar.findViewById(R.id.startBtn).performClick();
        // The test waits until the server has seen Ann's search, so she is already waiting when
        // Bea searches and the server pairs Bea with her.
        waitUntil(() -> srv.calls().contains("chat.getRadarChat"));

        Map<String, Object> forBea = beaSearches();
        // The partner handed to Bea must be Ann, which proves the server paired the two.
        assertEquals(ann.custId, ((Number) forBea.get("cust_id")).longValue());
        String channel = (String) forBea.get("channel");
        assertTrue(channel.length() > 0);

        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = RuntimeEnvironment.getApplication();
        config.mAppId = CallsApi.APP_ID;
        config.mEventHandler = new IRtcEngineEventHandler() {
        };
        beaEngine = RtcEngine.create(config);
        // Bea joins the paired channel using her custId as RTC uid, which is what radar.peerId is
        // compared with next.
        beaEngine.joinChannel("tk", channel, (int) bea.custId, new ChannelMediaOptions());

        // Success needs both the right peer and the in-call flag; the name and channel are checked
        // only after that.
        waitUntil(() -> radar.peerId == bea.custId && radar.inCall);
        assertEquals("Bea", ((TextView) radar.findViewById(R.id.toNameTV)).getText().toString());
        assertEquals(channel, radar.callChannel);
    }

    @Test
    public void freeTrialButtonSharesTheApp() {
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = controller.get();
        // freeTrialCount is set only after the activity has asked customer.getRadarTranslationVIP,
        // so the value the click sees is the test's.
        waitUntil(() -> srv.calls().contains("customer.getRadarTranslationVIP"));
        radar.freeTrialCount = 1;
        radar.findViewById(R.id.freeBtn).performClick();
        // Takes the intent the click started; its component must be the share screen.
        Intent share = shadowOf(radar).getNextStartedActivity();
        assertEquals(ShareVIPActivity.class.getName(), share.getComponent().getClassName());
    }

    /** The server keeps answering the radar's speech config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingSpeechConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = controller.get();
        waitUntil(() -> radar.findViewById(R.id.startBtn).isShown());
        // The start click is the action that triggers the speech config request counted by the
        // helper.
        assertAskedAgainOnlyAfterAPause(srv, () -> radar.findViewById(R.id.startBtn).performClick());
    }

}

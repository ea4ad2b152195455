/*
 * Signs a new account in, opens InfoReportActivity for info 77 in module 4, picks the ad reason
 * and submits. It then polls the server's report list until the report arrives. The expected
 * record joins the reporter's id, the module, the info id and the localized reason, followed by "
 * | ", so a change in how the screen builds the report text shows up here.
 */
package com.zendatec.sweetalk.help;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import com.zendatec.sweetalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import server.Account;
import server.StandIn;
import server.api.HomeApi;

/**
 * Reporting content through the real screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InfoReportActivityTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000041", "86", "pw"));
        // The report is expected to carry this account's custId, so the app must be signed in as
        // it before the screen opens.
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void reportReachesTheServerWithItsReason() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoReportActivity.class);
        intent.putExtra("info_id", "77");
        intent.putExtra("module_id", "4");
        InfoReportActivity screen = Robolectric.buildActivity(InfoReportActivity.class, intent).setup().get();
        // Choosing the ad row selects the reason whose text, R.string.inform_reason_ad, is
        // expected in the report.
        screen.findViewById(R.id.ad_layout).performClick();
        screen.findViewById(R.id.submitBtn).performClick();
        // Submitting is asynchronous; waitUntil advances the looper until HomeApi.reports returns
        // something.
        waitUntil(() -> !HomeApi.reports(srv).isEmpty());
        List<String> reports = HomeApi.reports(srv);
        String reason = screen.getString(R.string.inform_reason_ad);
        // For example, a custId of 5 gives "5 4 77 " followed by the ad reason and " | ".
        assertEquals(me.custId + " 4 77 " + reason + " | ", reports.get(0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

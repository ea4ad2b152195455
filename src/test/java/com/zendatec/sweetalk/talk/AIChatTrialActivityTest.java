package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zendatec.sweetalk.share.ShareVIPActivity;
import com.zendatec.sweetalk.wxapi.WXEntryActivity;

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
import server.api.TalkApi;
import server.api.VisionApi;

/**
 * The chat-translation trial page: its free-trial button opens the share sheet; once the share is
 * reported (WeChat answers WXEntryActivity, which posts the ProtocolVersion event) the page asks customer.shareChatTranslationVIP, the server
 * adds trial time once, and the page closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AIChatTrialActivityTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // createAccount followed by login gives the account whose session signIn hands to the app.
        me = srv.state().login(srv.state().createAccount("13800000093", "86", "pw1234"));
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void shareForTrialAddsTrialTimeAndClosesWithOk() {
        // These are the two extras the page is opened with; with them the free-trial button is
        // expected to be visible.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AIChatTrialActivity.class)
                .putExtra("vip_event_code", 184).putExtra("is_free", 1);
        ActivityController<AIChatTrialActivity> controller = Robolectric.buildActivity(AIChatTrialActivity.class, open).setup();
        AIChatTrialActivity page = controller.get();
        View freeTrial = page.findViewById(R.id.freeTrialBtn);
        assertEquals(View.VISIBLE, freeTrial.getVisibility());

        freeTrial.performClick();
        // Robolectric only records the start of the share screen and does not run it, so the test
        // supplies the share reply itself below.
        assertEquals(ShareVIPActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // This is read before the share so the expiry check further down has a lower bound. The
        // stored value must be at least this moment plus the granted seconds.
        int before = ScreenUtils.getCurrentTimeSeconds();
        // WeChat answers the share: its intent to {package}.wxapi.WXEntryActivity, sent through the opensdk's channel
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = SendMessageToWX.Resp.ErrCode.ERR_OK;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Targeting this app's own package makes the channel's intent resolve to its
        // wxapi.WXEntryActivity, which the next assertion checks.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = answer;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // send only records a startActivity on the application; nothing handles the reply until
        // the test builds that activity from the captured intent.
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), fromWeChat.getComponent().getClassName());
        // WXEntryActivity finishes inside its own setup. The trial page closes later, after the
        // server call, so the test polls instead of asserting at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing());
        waitUntil(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(srv.calls().contains("customer.shareChatTranslationVIP"));
        // Worked sum: the remaining time is TRIAL_SECONDS plus one CHAT_SHARE_SECONDS bonus, so
        // APP.unreadCount must reach at least before plus that total.
        int left = TalkApi.TRIAL_SECONDS + VisionApi.CHAT_SHARE_SECONDS;
        assertTrue(APP.unreadCount >= before + left);
        TalkApi.Talk talk = TalkApi.talk(srv.state());
        synchronized (talk) {
            // A used amount of exactly minus one bonus shows the grant was applied once; two
            // grants would read minus twice CHAT_SHARE_SECONDS.
            assertEquals(-VisionApi.CHAT_SHARE_SECONDS, (int) talk.trialUsed.get(me.custId));
        }
        controller.pause().stop().destroy();
    }

}

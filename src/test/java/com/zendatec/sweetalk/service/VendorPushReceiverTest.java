/*
 * Checks that two vendor push receivers broadcast a PUSH_MSG_TOKEN intent only for a usable token.
 * A MiPush register result with a nonzero result code broadcasts nothing, while a zero code
 * broadcasts the token with "from" set to "xiaomi". HonorPushService ignores an empty token and
 * broadcasts a real one. tokens() filters every broadcast the application has sent, so the counts
 * add up across the test.
 */
package com.zendatec.sweetalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A vendor push token reaches the home screen as the PUSH_MSG_TOKEN broadcast (token, from), which
 * registers it with chat.regDeviceNo; a failed registration sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPushReceiverTest {

    @Test
    public void registeredTokenIsBroadcastOnlyOnSuccess() {
        Context ctx = RuntimeEnvironment.getApplication();
        XiaoMiPushMessageReceiver receiver = new XiaoMiPushMessageReceiver();

        // The nonzero result code marks a failed registration, so no token broadcast follows.
        receiver.onReceiveRegisterResult(ctx, new MiPushCommandMessage("register", Arrays.asList("tok-1"), 70000001L));
        assertTrue(tokens(ctx).isEmpty());

        // Result code 0 succeeds and produces the first broadcast.
        receiver.onReceiveRegisterResult(ctx, new MiPushCommandMessage("register", Arrays.asList("tok-2"), 0L));
        List<Intent> sent = tokens(ctx);
        assertEquals(1, sent.size());
        assertEquals("tok-2", sent.get(0).getStringExtra("token"));
        assertEquals("xiaomi", sent.get(0).getStringExtra("from"));

        HonorPushService honor = Robolectric.setupService(HonorPushService.class);
        // The empty token adds no broadcast; the count goes from 1 to 2 only because of "tok-3".
        honor.onNewToken("");
        honor.onNewToken("tok-3");
        sent = tokens(ctx);
        assertEquals(2, sent.size());
        assertEquals("tok-3", sent.get(1).getStringExtra("token"));
    }

    static List<Intent> tokens(Context ctx) {
        // The shadow keeps every broadcast sent during the test, in order.
        List<Intent> all = shadowOf((android.app.Application) ctx).getBroadcastIntents();
        java.util.ArrayList<Intent> out = new java.util.ArrayList<Intent>();
        for (Intent i : all) {
            if ("PUSH_MSG_TOKEN".equals(i.getAction())) out.add(i);
        }
        return out;
    }
}

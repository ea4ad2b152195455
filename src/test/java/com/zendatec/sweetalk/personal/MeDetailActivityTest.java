/*
 * Checks MeDetailActivity against a StandIn server. The name and company set on Ann's record
 * before sign-in appear on the screen. Choosing the row at position 1 in the industry picker saves
 * industryId 2 on the server. The picker is built from the intent the details screen started. Both
 * controllers are torn down in pause, stop, destroy order.
 */
package com.zendatec.sweetalk.personal;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.zendatec.sweetalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import server.Account;
import server.StandIn;

/**
 * My details against the stand-in server: the profile comes from customer.getCustInfo, and a pick
 * from the server's dictionary (dictionary.getDictionary) is saved with customer.setCustInfo.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeDetailActivityTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // The account is created and logged in on the server; its name and company are set on that
        // record before signIn, and the screen shows them.
        me = srv.state().login(srv.state().createAccount("13800000051", "86", "pw"));
        me.custName = "Ann";
        me.company = "Acme";
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void showsMyProfileAndSavesAnIndustryPick() {
        ActivityController<MeDetailActivity> details = Robolectric.buildActivity(MeDetailActivity.class).setup();
        MeDetailActivity screen = details.get();
        // The profile arrives asynchronously, so the name is polled before the company is
        // asserted.
        waitUntil(() -> "Ann".equals(((TextView) screen.findViewById(R.id.nameTextView)).getText().toString()));
        assertEquals("Acme", ((TextView) screen.findViewById(R.id.companyTextView)).getText().toString());

        screen.findViewById(R.id.industryLL).performClick();
        // The intent started by the industry row is taken from the application and used to build
        // the picker, so the picker receives the extras it was sent.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<DictionaryActivity> picker = Robolectric.buildActivity(DictionaryActivity.class, pick).setup();
        RecyclerView list = picker.get().findViewById(R.id.recyclerview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.scrollToPosition(1);
        // Scrolls and runs 100 ms of main-looper time so that row 1 is laid out; its view holder
        // is null until then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(list.findViewHolderForAdapterPosition(1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A pick finishes the picker, which is then torn down before the saved value is checked.
        waitUntil(() -> picker.get().isFinishing());
        picker.pause().stop().destroy();

        // Row 1 of the server's dictionary saves industryId 2 on Ann's record.
        waitUntil(() -> me.industryId == 2);
        details.pause().stop().destroy();
    }

}

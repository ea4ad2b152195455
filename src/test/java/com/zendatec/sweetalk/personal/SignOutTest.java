/*
 * Checks that confirming sign-out on SetActivity returns the app to LoginRegisterActivity, marks
 * the stored state as logged out and clears the account's token. setUp and tearDown start a
 * StandIn server per test and sign in a new account, so the test begins signed in. With the main
 * looper paused, the dialog needs idle() before it can be fetched, and the login screen's start is
 * polled with waitUntil.
 */
package com.zendatec.sweetalk.personal;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;


import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.login.LoginRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;


import server.Account;
import server.StandIn;

/**
 * Signing out from the settings screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignOutTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000031", "86", "pw1234"));
        me.custName = "Ann";
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void signOutReturnsToTheLoginScreen() {
        SetActivity screen = Robolectric.buildActivity(SetActivity.class).setup().get();
        screen.findViewById(R.id.exitButton).performClick();
        // Runs the paused looper so the confirmation dialog is shown before it is fetched.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains all queued starts and keeps the last one aimed at the login screen.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && LoginRegisterActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        assertTrue(APP.setCurrentActivity.isLogout());
        // The token on the server's Account is expected to be emptied by signing out.
        assertEquals("", me.token);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

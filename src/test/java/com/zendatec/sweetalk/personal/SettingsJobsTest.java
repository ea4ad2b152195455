/*
 * Drives the settings screens and the cache cleaner through Robolectric on a paused main looper,
 * against a StandIn server started for each test and stopped afterwards. setUp creates and logs in
 * one account, names it Ann and signs the app in with it, so every test starts signed in and can
 * check results on that Account object or on the server state. Because the looper is paused, tests
 * call idle() or waitUntil before reading dialogs, finishing flags or started intents.
 * waitForStarted drains the started-activity queue to pick out one screen's intent, which the
 * phone-binding test hands to each next step.
 */
package com.zendatec.sweetalk.personal;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.Account;
import server.StandIn;

/**
 * Settings and profile editing through the real screens against the stand-in server: a setting that
 * persists, a new nickname, a new password, a newly bound phone number and clearing old cache files.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobsTest {

    private StandIn srv;
    /**
     * Account signed in by setUp; tests assert on its fields directly, so edits made through the
     * screens are checked on this same object.
     */
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // The password pw1234 set here is the one changedPasswordIsTheOneThatWorks types as the
        // old password.
        me = srv.state().login(srv.state().createAccount("13800000031", "86", "pw1234"));
        me.custName = "Ann";
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void personalisedAdsSwitchPersists() {
        // Reading the flag first lets the test pass whichever way it starts: one click must invert
        // it.
        boolean before = APP.getCurrentActivity.isSupportPersonalized();
        ADSettingActivity screen = Robolectric.buildActivity(ADSettingActivity.class).setup().get();
        screen.findViewById(R.id.adBtn).performClick();
        assertEquals(!before, APP.getCurrentActivity.isSupportPersonalized());

        // A second, freshly built screen shows the flipped value was stored and is read back into
        // the switch, not just held by the first screen's view.
        ADSettingActivity again = Robolectric.buildActivity(ADSettingActivity.class).setup().get();
        assertEquals(!before, ((SwitchView) again.findViewById(R.id.adBtn)).isOpened());
    }

    @Test
    public void newNicknameIsSaved() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMeInfoActivity.class);
        intent.putExtra("code", 1);
        // val carries the nickname Ann set in setUp; the typed Zed replaces it and fits within
        // max_count 20.
        intent.putExtra("val", "Ann");
        intent.putExtra("max_count", 20);
        EditMeInfoActivity screen = Robolectric.buildActivity(EditMeInfoActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.inputText)).setText("Zed");
        screen.findViewById(R.id.submitButton).performClick();
        // Waiting for the screen to finish lets the save complete before me.custName is read.
        waitUntil(screen::isFinishing);
        assertEquals("Zed", me.custName);
    }

    @Test
    public void changedPasswordIsTheOneThatWorks() {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText("pw1234");
        ((EditText) screen.findViewById(R.id.new_password)).setText("pw5678");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("pw5678");
        screen.findViewById(R.id.confirm_modify).performClick();
        waitUntil(screen::isFinishing);
        // Both checks matter: the new password must work and the old one must stop working.
        assertTrue(srv.state().checkPassword(me, "pw5678"));
        assertFalse(srv.state().checkPassword(me, "pw1234"));
    }

    @Test
    public void bindsANewPhoneNumber() {
        BindPhoneActivity first = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.telephoneEditText)).setText("13900000033");
        first.findViewById(R.id.next_step_button).performClick();
        // The first step only starts the next screen; its intent is reused so the code screen gets
        // the same extras, including mobilePhone.
        Intent toCode = waitForStarted(BindPhoneCodeActivity.class);
        String phone = toCode.getStringExtra("mobilePhone");

        // The code screen sends the SMS code itself when it opens and keeps its send button disabled
        // until the countdown ends; a second send would replace the code the test reads.
        BindPhoneCodeActivity second = Robolectric.buildActivity(BindPhoneCodeActivity.class, toCode).setup().get();
        // Polls until the server has recorded a code for this number, since the screen sends it on
        // opening.
        waitUntil(() -> srv.sms().lastCode(phone) != null);
        ((EditText) second.findViewById(R.id.inviteCodeEditText)).setText(srv.sms().lastCode(phone));
        second.findViewById(R.id.completeBtn).performClick();
        Intent toPassword = waitForStarted(BindPhonePwdActivity.class);

        // Built from the intent the code screen started, so it carries that step's extras.
        BindPhonePwdActivity third = Robolectric.buildActivity(BindPhonePwdActivity.class, toPassword).setup().get();
        ((EditText) third.findViewById(R.id.pswdEt)).setText("bound99");
        ((EditText) third.findViewById(R.id.pswd2Et)).setText("bound99");
        third.findViewById(R.id.loginButton).performClick();
        waitUntil(third::isFinishing);
        // findByPhone must return the signed-in account itself, so the number was bound to this
        // account and not to another one.
        assertEquals(me, srv.state().findByPhone(phone));
        assertTrue(srv.state().checkPassword(me, "bound99"));
    }

    @Test
    public void clearCacheDeletesOldFiles() throws Exception {
        File dir = APP.getInstance().getPicturesDir();
        dir.mkdirs();
        File old = new File(dir, "old.jpg");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(new byte[1024]);
        }
        // 30L * 24 * 3600 * 1000 is 2,592,000,000 ms, thirty days; the long literal keeps the
        // product from overflowing int, whose limit is 2,147,483,647.
        old.setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        // This file keeps the current modification time, so the two files differ only in age.
        File fresh = new File(dir, "fresh.jpg");
        try (FileOutputStream out = new FileOutputStream(fresh)) {
            out.write(new byte[1024]);
        }

        ClearCacheActivity screen = Robolectric.buildActivity(ClearCacheActivity.class).setup().get();
        // The click is made only once the button is enabled.
        waitUntil(() -> screen.findViewById(R.id.clearButton).isEnabled());
        screen.findViewById(R.id.clearButton).performClick();
        // Runs the paused looper so the confirmation dialog exists before it is fetched.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion may finish later than the click, so the test polls rather than checking once.
        waitUntil(() -> !old.exists());
        // The fresh file surviving shows the deletion picked files by age rather than emptying the
        // folder.
        assertTrue(fresh.exists());
    }

    private static Intent waitForStarted(Class<?> screen) {
        // A one-element array lets the lambda store the match, since lambdas capture only
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every queued start, not just the first, keeping the last match; non-matching
            // intents are consumed and lost.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Implicit intents have no component, so that check comes before reading the class
                // name.
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void idle() {
        // Runs every task already due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

}

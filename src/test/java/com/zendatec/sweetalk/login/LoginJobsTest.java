/*
 * Drives the sign-in and sign-up screens in sequence against the server from StandIn, with that
 * server's config loaded into the app. Each screen is opened from the intent the previous one
 * started. The helpers at the end carry the flow: nextStarted idles and pops the next started
 * intent, open checks its class and builds it, and type sets text then idles. waitUntil steps the
 * paused looper in 100 ms slices with short real sleeps so network replies can land, and fails
 * after 15 s. SMS codes and captchas are read from the server's records.
 */
package com.zendatec.sweetalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.config.ApiUrls;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.MainActivity;
import com.zendatec.sweetalk.activity.TabMenuActivity;
import com.zendatec.sweetalk.common.CropImageActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.BottomDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;

/**
 * The login part's jobs, driven through the real screens against the stand-in server on loopback:
 * log in, register by phone with the SMS code, the image captcha after too many codes, reset the
 * password, and set up the profile.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginJobsTest {

    private StandIn srv;

    @Before
    public void setUp() {
        srv = StandIn.start();
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void logInWithPhoneAndPassword() {
        // The account is stored with the local number and +86; the login field is then given both
        // joined together.
        srv.state().createAccount("13800000001", "+86", "secret1");

        LoginRegisterActivity entry = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        entry.findViewById(R.id.login_btn).performClick();
        FirstLoginActivity login = open(FirstLoginActivity.class, nextStarted());

        type(login, R.id.accountEditText, "+8613800000001");
        // An empty password cannot be sent.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        // A wrong password must go to the server and come back as its error toast.
        type(login, R.id.passwordEditText, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The account or password is wrong", ShadowToast.getTextOfLatestToast().toString());

        type(login, R.id.passwordEditText, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        // The next screen only starts after the login reply, so the test polls for it.
        Intent next = waitForNextStarted();
        // No nickname yet: the profile setup comes first.
        assertEquals(RegisterMeInfo1Activity.class.getName(), next.getComponent().getClassName());
        assertFalse(APP.setCurrentActivity.isLogout());
    }

    @Test
    public void otherChannelsAgreeToTheTermsBeforeLoggingIn() {
        // channelName is static, so the old value is saved and restored in finally.
        String channel = APP.channelName;
        APP.channelName = "Huawei";
        try {
            LoginRegisterActivity entry = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
            assertEquals(View.VISIBLE, entry.findViewById(R.id.selectLL).getVisibility());
            // Each call pops one start; looping until null empties the queue, so the later check
            // sees only what the login click does.
            while (nextStarted() != null) {
                // the agreement page a first start may open
            }
            entry.findViewById(R.id.login_btn).performClick();
            idle();
            // With the terms not yet accepted, the click starts nothing and shows a dialog
            // instead.
            assertNull(nextStarted());

            AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
            // Accepting the dialog ticks the terms box and goes on to the login screen.
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(entry.findViewById(R.id.selectIV).isSelected());
            assertEquals(FirstLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            APP.channelName = channel;
        }
    }

    @Test
    public void registerByPhoneWithSmsCode() {
        // A fresh install starts at the launcher, which sends it to the entry page.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginRegisterActivity entry = open(LoginRegisterActivity.class, nextStarted());
        entry.findViewById(R.id.register_btn).performClick();
        RegisterFirstActivity first = open(RegisterFirstActivity.class, nextStarted());
        // The country picker answers this screen only (event code 2).
        first.findViewById(R.id.country_code_layout).performClick();
        Intent pickIntent = nextStarted();
        assertEquals(2, pickIntent.getIntExtra("event_code", 0));
        ChooseCountryActivity picker = open(ChooseCountryActivity.class, pickIntent);
        int row = 0;
        // Header rows are skipped, and the loop stops at the first country row whose iso is CN.
        while (picker.adapter.getItem(row).isHeader || !"CN".equals(picker.adapter.getItem(row).country.iso)) {
            row++;
        }
        picker.recyclerView.scrollToPosition(row);
        // The scroll takes effect on a later frame; step gives the RecyclerView time to create the
        // holder.
        step();
        picker.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        assertTrue(picker.isFinishing());
        // The number is typed after the picker closes, so it is sent with CN's +86 as
        // +8613900000002.
        type(first, R.id.telephoneEditText, "13900000002");
        first.findViewById(R.id.next_step_button).performClick();

        Intent codeIntent = nextStarted();
        assertEquals("+8613900000002", codeIntent.getStringExtra("mobilePhone"));
        SecurityCodeActivity code = open(SecurityCodeActivity.class, codeIntent);
        // The code is sent as the screen opens.
        waitUntil(() -> srv.sms().lastCode("+8613900000002") != null);
        idle();

        // A wrong code is refused with the server's message.
        String sent = srv.sms().lastCode("+8613900000002");
        // A wrong code of the same length is made by dropping the first digit and adding 9, or 0
        // when the first digit is 9. "123456" becomes "234569" and "912345" becomes "123450". It
        // can never equal the sent code, because a match would need the first digit to equal the
        // digit added.
        type(code, R.id.inviteCodeEditText, sent.substring(1) + (sent.charAt(0) == '9' ? '0' : '9'));
        code.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // No screen starts after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(code, R.id.inviteCodeEditText, srv.sms().lastCode("+8613900000002"));
        code.findViewById(R.id.completeBtn).performClick();
        // The password screen follows once the server accepts the code.
        PasswordActivity password = open(PasswordActivity.class, waitForNextStarted());

        type(password, R.id.pwdEditText, "newpass1");
        password.findViewById(R.id.next_step_button).performClick();
        Intent profile = waitForNextStarted();
        assertEquals(RegisterMeInfo1Activity.class.getName(), profile.getComponent().getClassName());
        // The account now exists on the server under +86, and the new password checks out.
        Account account = srv.state().findByPhone("+86", "+8613900000002");
        assertNotNull(account);
        assertTrue(srv.state().checkPassword(account, "newpass1"));
    }

    @Test
    public void fourthCodeNeedsTheImageCaptcha() {
        String phone = "+8613700000003";
        // SMS log entries starting with this prefix are counted as sends to this phone.
        String sms = "sms 8613700000003 ";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SecurityCodeActivity.class)
                .putExtra("mobilePhone", phone).putExtra("country_code", "+86")
                .putExtra("country_id", "46").putExtra("password", "");
        // Three screens are opened and closed in turn, each sending one code. The count is awaited
        // at 1, 2 and 3 so the sends do not overlap.
        for (int i = 0; i < 3; i++) {
            final int sent = i + 1;
            ActivityController<SecurityCodeActivity> screen = Robolectric.buildActivity(SecurityCodeActivity.class, start).setup();
            waitUntil(() -> srv.sms().entries().stream().filter(e -> e.startsWith(sms)).count() == sent);
            // Each screen is destroyed before the next is built, so a single SecurityCodeActivity
            // is alive at a time.
            screen.pause().stop().destroy();
        }
        // This fourth open starts the captcha screen, with code 18 in its intent, instead of
        // sending an SMS.
        SecurityCodeActivity code = open(SecurityCodeActivity.class, start);
        Intent captchaIntent = waitForNextStarted();
        assertEquals(ImageSecurityCodeActivity.class.getName(), captchaIntent.getComponent().getClassName());
        assertEquals(18, captchaIntent.getIntExtra("code", 0));

        ImageSecurityCodeActivity captcha = open(ImageSecurityCodeActivity.class, captchaIntent);
        // The captcha answer is taken from what the server recorded for this phone.
        waitUntil(() -> srv.sms().lastCaptcha(phone) != null);
        type(captcha, R.id.codeET, srv.sms().lastCaptcha(phone));
        captcha.findViewById(R.id.completeBtn).performClick();
        idle();
        // The captcha answer sends the code again; this time the SMS goes out and the countdown runs.
        waitUntil(() -> srv.sms().entries().stream().filter(e -> e.startsWith(sms)).count() == 4);
        // A disabled send button shows the countdown has started.
        waitUntil(() -> !code.findViewById(R.id.sendButtom).isEnabled());
    }

    @Test
    public void resetPasswordByPhone() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ForgotPhonePwdActivity.class);
        ForgotPhonePwdActivity forgot = open(ForgotPhonePwdActivity.class, start);
        // The screen starts with the country this device is in.
        String cc = forgot.countryCode;
        // The country code is joined to the local number; with +86 this gives +865550000004.
        String phone = cc + "5550000004";
        // The account is created after cc is read, so the server stores it under the same code the
        // screen will send.
        srv.state().createAccount("5550000004", cc, "oldpass1");
        type(forgot, R.id.telephoneEditText, "5550000004");
        forgot.findViewById(R.id.next_step_button).performClick();

        Intent codeIntent = nextStarted();
        // The code screen is told which flow it is in; here the step after the code is
        // ForgotModifyPwdActivity.
        assertEquals("forgot_phone_pwd", codeIntent.getStringExtra("code_type"));
        SecurityCodeActivity code = open(SecurityCodeActivity.class, codeIntent);
        assertEquals(phone, codeIntent.getStringExtra("mobilePhone"));
        waitUntil(() -> srv.sms().lastCode(phone) != null);
        idle();
        type(code, R.id.inviteCodeEditText, srv.sms().lastCode(phone));
        code.findViewById(R.id.completeBtn).performClick();
        ForgotModifyPwdActivity modify = open(ForgotModifyPwdActivity.class, waitForNextStarted());

        type(modify, R.id.pswdEt, "newpass2");
        modify.findViewById(R.id.loginButton).performClick();
        // After the change the app returns to the entry page, and only the new password passes the
        // server's check.
        Intent back = waitForNextStarted();
        assertEquals(LoginRegisterActivity.class.getName(), back.getComponent().getClassName());
        Account account = srv.state().findByPhone(cc, "5550000004");
        assertTrue(srv.state().checkPassword(account, "newpass2"));
        assertFalse(srv.state().checkPassword(account, "oldpass1"));
    }

    @Test
    public void setUpProfileWithAvatarReachesTheHomeScreen() throws Exception {
        Account account = srv.state().login(srv.state().createAccount("13500000005", "+86", "secret5"));
        // Saves the server's id, display id and token in the app so the profile screen acts as
        // this signed-in account.
        APP.getInstance().saveLoginInfo("" + account.custId, account.displayId, account.token);

        RegisterMeInfo1Activity profile = Robolectric.buildActivity(RegisterMeInfo1Activity.class).setup().get();
        type(profile, R.id.nameEditText, "Alice");
        // A new account needs an avatar before the name can be saved.
        assertFalse(profile.findViewById(R.id.completeBtn).isEnabled());

        // Avatar: the menu sheet's second row picks a picture, which is cropped and uploaded.
        profile.findViewById(R.id.pic1View).performClick();
        Intent sheetIntent = nextStarted();
        assertEquals(BottomDialogActivity.class.getName(), sheetIntent.getComponent().getClassName());
        ActivityController<BottomDialogActivity> sheet = Robolectric.buildActivity(BottomDialogActivity.class, sheetIntent).setup();
        ListView rows = sheet.get().findViewById(R.id.listView);
        // Index 1 is the sheet's second row. getView(1) builds that row so performItemClick has a
        // view to pass.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        step();
        // The sheet is torn down before the profile's started-for-result intents are read.
        sheet.pause().stop().destroy();

        ShadowActivity screen = shadowOf(profile);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A real JPEG is written so the picked path points at a file that can be read and cropped.
        File picked = writeImage(new File(profile.getCacheDir(), "picked.jpg"));
        ArrayList<PhotoItem> items = new ArrayList<>();
        items.add(new PhotoItem(1L, picked.getAbsolutePath()));
        // The picked photo comes back as a one-item list of PhotoItem under gl_arr.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("gl_arr", items));

        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop result is a file at the path the screen gave in save_path. It is written here
        // before answering RESULT_OK.
        writeImage(new File(crop.intent.getStringExtra("save_path")));
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The upload is complete once the server holds an avatar and the complete button is
        // enabled.
        waitUntil(() -> account.avatar != null && profile.findViewById(R.id.completeBtn).isEnabled());
        while (nextStarted() != null) {
            // the picker and the cropper, already answered above
        }

        profile.findViewById(R.id.completeBtn).performClick();
        Intent home = waitForNextStarted();
        // Completing goes to the tab screen and saves the name both on the server and in the app.
        assertEquals(TabMenuActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Alice", account.custName);
        assertEquals("Alice", APP.getCurrentActivity.getUserName());
    }

    /**
     * Writes a 64×64 single-colour JPEG at quality 90; the screens only need a decodable image.
     */
    private static File writeImage(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with a message when nothing was started, and checks the intent targets the
        // expected class before building it.
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle();
    }

    private static Intent nextStarted() {
        // Idles first so work posted by a click has started its activity before the start queue is
        // read.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent waitForNextStarted() {
        // A one-element array lets the lambda keep what it found. Each poll pops one start, so the
        // first non-null one is returned.
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main thread and lets the screens' clock move on by a little. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Each round steps 100 ms of looper time, checks the condition, then sleeps 20 ms of real time
     * so the server's and the app's other threads can progress. The check comes before the timeout
     * test, so a condition met in the last round still passes.
     */
    private static void waitUntil(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

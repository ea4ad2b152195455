/*
 * Drives older activities end to end under Robolectric, with a paused main looper and native
 * graphics, against a StandIn server whose state the tests prepare and then inspect. setUp creates
 * a signed-in account and a second account. Each screen is opened through open, which records its
 * controller so tearDown can close every one before the server stops, and saves a screenshot.
 * Activities a screen starts are not launched; they are read back from the application shadow, and
 * their results are fed in with receiveResult or by building the target with the captured intent.
 * waitUntil covers every step whose outcome depends on a server reply.
 */
package com.zendatec.sweetalk;

import static testing.Jobs.closeAll;
import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.GuidActivity;
import com.zendatec.sweetalk.activity.MainActivity;
import com.zendatec.sweetalk.activity.MusicActivity;
import com.zendatec.sweetalk.activity.NoCameraPowerActivity;
import com.zendatec.sweetalk.activity.SearchYubanActivity;
import com.zendatec.sweetalk.activity.SearchYubanResultActivity;
import com.zendatec.sweetalk.activity.VoiceCallActivity;
import com.zendatec.sweetalk.broadcastreceiver.PushMsgReceiver;
import com.zendatec.sweetalk.common.PayTipDialogActivity;
import com.zendatec.sweetalk.login.AlreadySignInOnOtherDeviceDialog;
import com.zendatec.sweetalk.login.CompanyRegisterActivity;
import com.zendatec.sweetalk.login.ForgotEmailPwdActivity;
import com.zendatec.sweetalk.login.LoginRegisterActivity;
import com.zendatec.sweetalk.login.RegisterMeInfo2Activity;
import com.zendatec.sweetalk.login.RegisterMeInfo3Activity;
import com.zendatec.sweetalk.login.RegisterMeInfoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.share.ShareToSinaWeiboActivity;
import com.zendatec.sweetalk.wallet.AccountDetailActivity;
import com.zendatec.sweetalk.wallet.BindAccountActivity;
import com.zendatec.sweetalk.wallet.PaySafeActivity;
import com.zendatec.sweetalk.wallet.RechargeActivity;
import com.zendatec.sweetalk.wallet.SetPayPasswordActivity;
import com.zendatec.sweetalk.wallet.WithDrawCashActivity;
import com.zendatec.sweetalk.widget.BottomDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.Account;
import server.Orders;
import server.StandIn;
import server.api.AccountApi;
import server.api.FriendsApi;
import server.api.PayApi;
import testing.Pictures;
import testing.Screens;

/**
 * The other versions' screens (older sign-up and profile steps, intro, music, id search,
 * voice call, tips, Weibo share, the native wallet and the legacy payment screens), each opened with
 * the extras its code reads against the stand-in servers, and the kicked-out broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpWalletAndPaymentScreensTest {

    private StandIn srv;
    private Account me;
    private Account other;
    /**
     * Every controller built here, so tearDown can close screens even when a test fails midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Registers the controller before setup, so a screen whose setup throws is still closed. It
     * then runs setup to bring the activity to resumed and visible, and screenshots the result.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        opened.add(c);
        T a = c.setup().get();
        Screens.shot(a);
        return a;
    }

    /**
     * An explicit intent for the given activity in the test application's context.
     */
    private Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Before
    public void setUp() {
        srv = StandIn.start();
        // me is created and logged in on the server. other only exists there, to be searched for,
        // followed and tipped.
        me = srv.state().login(srv.state().createAccount("13800000211", "86", "pw1234"));
        me.custName = "Mia";
        other = srv.state().createAccount("13800000212", "86", "pw1234");
        other.custName = "Olli";
        // Signs the app in as me before any screen opens, so screens act as that account.
        signIn(srv, me);
    }

    @After
    public void tearDown() {
        // Screens are closed before the server stops.
        closeAll(opened);
        srv.stop();
    }

    /**
     * Pops the next activity started through the application. Each call consumes one, so calls
     * must follow the order in which screens start activities.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void companySignUpAndEmailResetReachTheServer() {
        CompanyRegisterActivity reg = open(CompanyRegisterActivity.class, null);
        View button = reg.findViewById(R.id.loginButton);
        // The button stays disabled until both the email and password fields hold text.
        assertFalse(button.isEnabled());
        ((EditText) reg.findViewById(R.id.businessEmailEt)).setText("team@example.org");
        ((EditText) reg.findViewById(R.id.pswdEt)).setText("secret77");
        assertTrue(button.isEnabled());
        button.performClick();
        // After the screen finishes, the new account is found on the server by its email. The
        // app's cust id must equal that account's, so registering also signed the app in.
        waitUntil(reg::isFinishing);
        Account company = null;
        for (Account a : srv.state().accounts()) {
            if ("team@example.org".equals(a.email)) company = a;
        }
        assertNotNull(company);
        assertEquals("" + company.custId, APP.getInstance().getCustId());

        ForgotEmailPwdActivity forgot = open(ForgotEmailPwdActivity.class, null);
        ((EditText) forgot.findViewById(R.id.businessEmailEt)).setText("team@example.org");
        forgot.findViewById(R.id.loginButton).performClick();
        waitUntil(forgot::isFinishing);
        // The server's mail log must hold exactly one reset mail, for that address.
        assertEquals("[team@example.org password-reset]", AccountApi.mails(srv).toString());
    }

    @Test
    public void olderProfileStepsOpenAndSendTheProfile() {
        RegisterMeInfoActivity info = open(RegisterMeInfoActivity.class, null);
        assertEquals(info.getString(R.string.edit_info), ((TextView) info.findViewById(R.id.middleTextView)).getText().toString());
        info.findViewById(R.id.femaleTV).performClick();
        assertTrue(info.findViewById(R.id.femaleIV).isSelected());
        // Choosing a sex alone does not enable Complete; the other fields are still empty.
        assertFalse(info.findViewById(R.id.completeBtn).isEnabled());

        // Step 2 reads name, sex id, country id and birthday from its extras, so they are set as
        // the previous step would pass them.
        Intent i2 = intent(RegisterMeInfo2Activity.class);
        i2.putExtra("cust_name", "Mia Lang");
        i2.putExtra("sex_id", "2");
        i2.putExtra("country_id", 44);
        i2.putExtra("birthday", "1990-05-01");
        RegisterMeInfo2Activity step2 = open(RegisterMeInfo2Activity.class, i2);
        View complete = step2.findViewById(R.id.completeBtn);
        assertFalse(complete.isEnabled());
        // The languages spoken, as the language picker hands them back.
        step2.findViewById(R.id.saylanguageRL).performClick();
        // The picker is only captured, not run. Its answer is posted on EventBus next, as the
        // picker would post it.
        assertEquals("com.zendatec.sweetalk.personal.MultiSelectDictionaryActivity", nextStarted().getComponent().getClassName());
        org.greenrobot.eventbus.EventBus.getDefault().post(new userprofile.ProfileItem(100, "en", "English"));
        // its flag shows in the spoken-language row
        assertEquals(1, ((android.view.ViewGroup) ((android.view.ViewGroup) step2.findViewById(R.id.saylanguageRL)).getChildAt(1)).getChildCount());
        step2.findViewById(R.id.studylanguageRL).performClick();
        org.greenrobot.eventbus.EventBus.getDefault().post(new userprofile.ProfileItem(99, "es", "Spanish"));
        // Complete enables only once both the spoken and the studied language are set.
        assertTrue(complete.isEnabled());
        complete.performClick();
        waitUntil(step2::isFinishing);
        // The name from the extras and the spoken language reached the server account, and the app
        // moved on to the tab screen.
        assertEquals("Mia Lang", me.custName);
        assertEquals("en", me.sayLanguage);
        assertEquals("com.zendatec.sweetalk.activity.TabMenuActivity", nextStarted().getComponent().getClassName());

        // Step 3 shows the name held in the app's config, so the name is set before the screen
        // opens.
        APP.getCurrentActivity.setUserName("Mia");
        RegisterMeInfo3Activity step3 = open(RegisterMeInfo3Activity.class, null);
        assertEquals("Mia", ((TextView) step3.findViewById(R.id.nameTextView)).getText().toString());
        assertFalse(step3.findViewById(R.id.completeBtn).isEnabled());
    }

    @Test
    public void olderAvatarStepKeepsTheUploadedPicture() throws Exception {
        RegisterMeInfo3Activity step3 = open(RegisterMeInfo3Activity.class, null);
        // Tapping the picture slot opens the bottom sheet; the sheet's choice is then posted on
        // EventBus instead of running it.
        step3.findViewById(R.id.pic1View).performClick();
        assertEquals(BottomDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        // the sheet's album row, as the sheet hands it back; then a picture picked and cropped
        org.greenrobot.eventbus.EventBus.getDefault().post(new userprofile.PacketType(46, 1));
        ShadowActivity screen = shadowOf(step3);
        // The album is started for result asynchronously, so the test waits for it. It then
        // answers with a one-item PhotoItem list under gl_arr.
        waitUntil(() -> screen.peekNextStartedActivityForResult() != null);
        ArrayList<PhotoItem> picked = new ArrayList<>();
        picked.add(new PhotoItem(1L, Pictures.printedWords("Mia").getAbsolutePath()));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("gl_arr", picked));
        // Receiving the album result starts a crop for result. The crop is expected to write to
        // save_path, so the picture is copied there before RESULT_OK is returned.
        Intent crop = screen.getNextStartedActivityForResult().intent;
        java.nio.file.Files.copy(Pictures.printedWords("Mia").toPath(), java.nio.file.Paths.get(crop.getStringExtra("save_path")),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Complete enables once the picture is uploaded, and the server account then carries an
        // avatar.
        waitUntil(() -> step3.findViewById(R.id.completeBtn).isEnabled());
        assertNotNull(me.avatar);
    }

    @Test
    public void kickedOutBroadcastSignsOutAndShowsTheNotice() {
        Intent kick = new Intent("com.zendatec.sweetalk.PUSH_MSG_KICK_ACTION");
        // The receiver is called directly with the kick action.
        new PushMsgReceiver().onReceive(RuntimeEnvironment.getApplication(), kick);
        // The session is invalidated, and the notice activity is started with the localized
        // message as its extra.
        assertTrue(APP.getInstance().isSessionInvalid());
        Intent notice = nextStarted();
        assertEquals(AlreadySignInOnOtherDeviceDialog.class.getName(), notice.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.already_login_in_other_device), notice.getStringExtra("message"));
        // The receiver is declared for the broadcast.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(new Intent("com.zendatec.sweetalk.PUSH_MSG_KICK_ACTION").setPackage("com.zendatec.sweetalk"), 0).isEmpty());

        // Opening the notice with the captured intent shows an AlertDialog whose message view
        // carries that extra.
        open(AlreadySignInOnOtherDeviceDialog.class, notice);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(notice.getStringExtra("message"), ((TextView) dialog.getWindow().findViewById(R.id.message)).getText().toString());
        dialog.getWindow().findViewById(R.id.back_to_sign_in).performClick();
        // The back-to-sign-in button starts the login screen.
        assertEquals(LoginRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void introMusicAndVoiceCallScreens() {
        GuidActivity guid = open(GuidActivity.class, null);
        ViewPager pager = guid.findViewById(R.id.pager);
        // On the last of the three pages the try-now button is visible and the page2 indicator is
        // selected; tapping the button starts MainActivity.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, guid.findViewById(R.id.tryNowBtn).getVisibility());
        assertTrue(guid.findViewById(R.id.page2).isSelected());
        guid.findViewById(R.id.tryNowBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        MusicActivity music = open(MusicActivity.class, null);
        RecyclerView list = music.findViewById(R.id.recyclerview);
        // The adapter is set asynchronously, so the test waits before counting. Four songs are
        // listed, and the search text narrows them to one.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getItemCount());
        ((EditText) music.findViewById(R.id.searchEditText)).setText("love");
        assertEquals(1, list.getAdapter().getItemCount());

        NoCameraPowerActivity noCamera = open(NoCameraPowerActivity.class, null);
        assertEquals(noCamera.getString(R.string.not_read_camera), ((TextView) noCamera.findViewById(R.id.middleTextView)).getText().toString());
        noCamera.findViewById(R.id.get_permission_button).performClick();
        // The permission button opens the system page for this app's details.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        VoiceCallActivity call = open(VoiceCallActivity.class, null);
        AudioManager audio = (AudioManager) call.getSystemService(Activity.AUDIO_SERVICE);
        // Opening the call screen switches audio to in-communication mode and requests
        // chat.getLiveInfo from the server.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        waitUntil(() -> srv.calls().contains("chat.getLiveInfo"));
    }

    @Test
    public void idSearchFindsSomeoneAndFollows() {
        SearchYubanActivity search = open(SearchYubanActivity.class, null);
        // The id label ends with ": " followed by the account's cust id.
        assertTrue(((TextView) search.findViewById(R.id.sweeltalkIdTv)).getText().toString().endsWith(": " + me.custId));
        search.findViewById(R.id.search).performClick();
        assertEquals(SearchYubanResultActivity.class.getName(), nextStarted().getComponent().getClassName());

        SearchYubanResultActivity result = open(SearchYubanResultActivity.class, null);
        ((EditText) result.findViewById(R.id.searchEditText)).setText(other.displayId);
        result.findViewById(R.id.confirm_button).performClick();
        RecyclerView list = result.findViewById(R.id.recyclerView);
        // The result list fills after the server search replies. Screens.layOut lays out the
        // RecyclerView so its rows exist as children to read and click.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        Screens.layOut(list);
        View row = list.getChildAt(0);
        assertEquals("Olli", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        row.findViewById(R.id.followTV).performClick();
        // Following is checked in the server's friend records, not on screen.
        waitUntil(() -> FriendsApi.follows(srv, me.custId, other.custId));
    }

    @Test
    public void tipsArePaidOnlyFromCoins() {
        Intent tip = intent(PayTipDialogActivity.class);
        tip.putExtra("to_cust_id", "" + other.custId);
        tip.putExtra("info_key", "m1");
        tip.putExtra("code", 134);
        PayTipDialogActivity screen = open(PayTipDialogActivity.class, tip);
        // With no coins, choosing this tip option leads to the recharge screen and nothing is
        // transferred.
        screen.findViewById(R.id.ll_shang_select_2).performClick();
        waitUntil(() -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && RechargeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(0, PayApi.coins(srv, other.custId));

        PayApi.setCoins(srv, me.custId, 10);
        screen.findViewById(R.id.ll_shang_select_2).performClick();
        // With 10 coins, the same option moves 6 coins: the payer drops from 10 to 4 and the
        // receiver rises from 0 to 6.
        waitUntil(() -> PayApi.coins(srv, other.custId) == 6);
        assertEquals(4, PayApi.coins(srv, me.custId));
    }

    @Test
    public void weiboShareIsAnsweredAsCancelled() {
        Intent share = intent(ShareToSinaWeiboActivity.class);
        share.putExtra("share_title", "A moment");
        share.putExtra("description", "Look at this");
        share.putExtra("share_url", "http://127.0.0.1/m/1");
        ActivityController<ShareToSinaWeiboActivity> c = Robolectric.buildActivity(ShareToSinaWeiboActivity.class, share);
        opened.add(c);
        ShareToSinaWeiboActivity screen = c.setup().get();
        // On start, the share screen sends an intent back to itself. Delivering that intent
        // through newIntent is treated as a cancelled share, which shows a toast and finishes the
        // screen.
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareToSinaWeiboActivity.class.getName(), answer.getComponent().getClassName());
        c.newIntent(answer);
        assertEquals(screen.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void walletPayPasswordAndCashOutNeedAPaidRecharge() {
        PaySafeActivity safe = open(PaySafeActivity.class, null);
        safe.findViewById(R.id.ll_paysafe_paypal_account).performClick();
        // The row starts the bind screen with type 3. That same intent then opens the bind screen,
        // which shows the matching title.
        Intent bind = nextStarted();
        assertEquals(3, bind.getIntExtra("type", 0));

        BindAccountActivity bindScreen = open(BindAccountActivity.class, bind);
        assertEquals(bindScreen.getString(R.string.mine_paypal_account), ((TextView) bindScreen.findViewById(R.id.middleTextView)).getText().toString());
        ((EditText) bindScreen.findViewById(R.id.et_bind_account_input)).setText("mia@paypal.example");
        bindScreen.findViewById(R.id.btn_bind_account_sure).performClick();
        // Binding is done once the screen sets RESULT_OK after the server reply.
        waitUntil(() -> shadowOf(bindScreen).getResultCode() == Activity.RESULT_OK);

        // No paid recharge: the pay password is refused.
        SetPayPasswordActivity pw = open(SetPayPasswordActivity.class, null);
        ((EditText) pw.findViewById(R.id.et_update_pw_pw1)).setText("246810");
        ((EditText) pw.findViewById(R.id.et_update_pw_pw2)).setText("246810");
        pw.findViewById(R.id.bt_update_pw_sure).performClick();
        // The server refuses the pay password while there is no paid recharge, so the screen shows
        // its message as a toast and stays open.
        waitUntil(() -> "Recharge your wallet before setting a pay password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pw.isFinishing());

        // A recharge the payment provider reports paid (the test's markPaid): now it is set.
        Orders.Order order = srv.orders().create(srv.state(), me.custId, "recharge", "3", 1, "98.00", "980 coins");
        assertTrue(srv.markPaid(order.orderNo));
        PayApi.setCoins(srv, me.custId, 500);
        pw.findViewById(R.id.bt_update_pw_sure).performClick();
        waitUntil(pw::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pw).getResultCode());

        // The extras give a balance of 500 and flags saying a phone, a payout account and a pay
        // password are already set.
        Intent cash = intent(WithDrawCashActivity.class);
        cash.putExtra("sweets", "500");
        cash.putExtra("is_mobile", 1);
        cash.putExtra("is_paypal_account", 1);
        cash.putExtra("is_password", 1);
        WithDrawCashActivity withdraw = open(WithDrawCashActivity.class, cash);
        assertEquals("500", ((TextView) withdraw.findViewById(R.id.tv_withdrawcash_sweetnum)).getText().toString());
        ((EditText) withdraw.findViewById(R.id.et_withdrawcash_input_sweetnum)).setText("300");
        // Withdraw opens a popup for the payout type, and pay-now opens a keypad popup. Typing the
        // six digits of the pay password set above submits the withdrawal.
        withdraw.findViewById(R.id.btn_withdrawcash).performClick();
        PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        types.getContentView().findViewById(R.id.iv_pop_select_paytype_paypal).performClick();
        types.getContentView().findViewById(R.id.tv_pop_pay_now).performClick();
        View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : new int[]{R.id.btn_num_2, R.id.btn_num_4, R.id.btn_num_6, R.id.btn_num_8, R.id.btn_num_1, R.id.btn_num_0}) {
            keys.findViewById(id).performClick();
        }
        waitUntil(withdraw::isFinishing);
        // 300 of the 500 coins are withdrawn, leaving 200 on the server; the result intent carries
        // the amount.
        assertEquals("300", shadowOf(withdraw).getResultIntent().getStringExtra("sweets"));
        assertEquals(200, PayApi.coins(srv, me.custId));

        AccountDetailActivity detail = open(AccountDetailActivity.class, null);
        ListView rows = detail.findViewById(R.id.ptlv_account_detail_list);
        // The account detail list fills from the server with at least one record.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
    }

    @Test
    public void legacyPaymentScreensEndUnpaid() {
        Intent wx = intent(com.zendatec.activity.wxpay.PayActivity.class);
        wx.putExtra("prepay_id", "prepay_1");
        wx.putExtra("noncestr", "n1");
        wx.putExtra("sign", "s1");
        wx.putExtra("time", "1700000000");
        // This payment screen finishes during setup, given these extras.
        assertTrue(open(com.zendatec.activity.wxpay.PayActivity.class, wx).isFinishing());

        Intent ali = intent(com.zendatec.activity.alipay.ExternalPartner.class);
        ali.putExtra("title", "60 coins");
        ali.putExtra("price", "6.00");
        ali.putExtra("out_trade_no", "o1");
        // The notify and return addresses point at the server's base URL.
        ali.putExtra("notify_url", srv.base() + "pay_notify.php");
        ali.putExtra("return_url", srv.base() + "pay_return.php");
        com.zendatec.activity.alipay.ExternalPartner partner = open(com.zendatec.activity.alipay.ExternalPartner.class, ali);
        waitUntil(partner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(partner).getResultCode());
        // The screen ends with RESULT_OK but an empty data string, meaning no payment was made.
        assertEquals("", shadowOf(partner).getResultIntent().getStringExtra("data"));
    }
}

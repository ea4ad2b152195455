/*
 * Tests MessageListActivity for customer A, with B as the friend, against a StandIn server. Most
 * tests work without the IM connection and check the screen, its adapter and the server state; one
 * binds PushService and exchanges messages with B through an ImPeer. open builds the chat extras,
 * pump and await advance the main looper, shows searches the adapter for a text message, and
 * messageMenu long-presses a bubble to reach its popup menu.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;

import testing.ImPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import app.chat.GiftItem;
import app.popup.AnchoredPopupMenu;

import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.SentMsg;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;
import server.api.FriendsApi;
import server.api.PayApi;
import server.api.TalkApi;
import server.im.ImServer;

/**
 * The one-to-one chat screen as FriendListAdapter opens it, for customer A against the stand-in
 * servers on loopback; customer B is a second IM client speaking the program's packets.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    StandIn srv;
    /**
     * Two accounts with different phone numbers, befriended, with A signed in.
     */
    Account a, b;

    @Before
    public void setUp() {
        srv = StandIn.start();
        a = srv.state().login(srv.state().createAccount("13800000011", "86", "pw"));
        b = srv.state().login(srv.state().createAccount("13800000012", "86", "pw"));
        ImServer.rules(srv.state()).befriend(a.custId, b.custId);
        signIn(srv, a);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * Advances the main looper by 200 ms of virtual time.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Pumps, tests cond, then sleeps 20 ms of real time so server threads can run. Returns false
     * after 30 s of wall-clock time instead of throwing.
     */
    boolean await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    MessageListActivity open() {
        Chat chat = new Chat();
        // The chat goes to the screen as a Parcelable "data" in a Bundle under the extra "data",
        // with B as owner and A as toCustId.
        chat.fromCustId = 0;
        chat.ownerId = b.custId;
        chat.toCustId = a.custId;
        chat.name = "Bea";
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", chat);
        Intent intent = new Intent(APP.getInstance(), MessageListActivity.class);
        intent.putExtra("data", bundle);
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        pump();
        return screen;
    }

    /**
     * Returns null for a message without contentJson, otherwise its "content" string.
     */
    static String text(ChatMsg m) {
        return m.contentJson == null ? null : m.contentJson.getString("content");
    }

    /**
     * Only type 1 messages are compared, and content must not be null because equals is called on
     * it.
     */
    boolean shows(MessageListActivity screen, String content) {
        for (ChatMsg m : screen.adapter.messages) {
            if (m.type == 1 && content.equals(text(m))) return true;
        }
        return false;
    }


    /** Long-presses the message's bubble, as the user opens its menu (Copy, Translate, Forward, Delete). */
    static AnchoredPopupMenu messageMenu(MessageListActivity screen, ChatMsg msg) {
        // The list is laid out first so bubbles exist as children. The bubble holding this exact
        // message object is long-pressed, and the first menu registered for the screen is
        // returned.
        ChatCompanionsTest.layout(screen.recyclerView);
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            Object h = screen.recyclerView.getChildViewHolder(screen.recyclerView.getChildAt(i));
            if (h instanceof MessageListAdapter.BubbleViewHolder && ((MessageListAdapter.BubbleViewHolder) h).msg == msg) {
                ((MessageListAdapter.BubbleViewHolder) h).contentLayout.performLongClick();
            }
        }
        return AnchoredPopupMenu.activeMenus.get(screen).get(0);
    }

    @Test
    public void forwardInTheMessageMenuOpensTheForwardScreen() throws Exception {
        MessageListActivity screen = open();
        ChatMsg msg = screen.newMessage(1, "see you at six");
        screen.adapter.addMessage(msg);
        AnchoredPopupMenu menu = messageMenu(screen, msg);
        // menuItem2 must read Forward before it is clicked.
        assertEquals(screen.getString(R.string.forward), menu.menuItem2View.getText().toString());
        menu.menuItem2View.performClick();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForwardMsgActivity.class.getName(), opened.getComponent().getClassName());
        // The forwarded message travels as a Parcelable "data" inside the bundle extra "data".
        ChatMsg carried = opened.getBundleExtra("data").getParcelable("data");
        assertEquals("see you at six", text(carried));
    }

    @Test
    public void voiceMessageDeletedWhilePlayingStaysGone() throws Exception {
        // Every media source reports a 500 ms duration, so the voice message can play without a
        // real file.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        MessageListActivity screen = open();
        ChatMsg voice = screen.newMessage(4, screen.getCacheDir() + "/hello.amr");
        screen.adapter.addMessage(voice);
        // Clicking the voice message starts its playback.
        screen.adapter.listener.onMessageClick(voice, screen.recyclerView);
        AnchoredPopupMenu menu = messageMenu(screen, voice);
        // menuItem0 is Delete.
        assertEquals(screen.getString(R.string.delete), menu.menuItem0View.getText().toString());
        menu.menuItem0View.performClick();
        // Ending playback must not bring the deleted voice message back into the list.
        screen.adapter.stopVoice(); // playback ends
        for (ChatMsg m : screen.adapter.messages) {
            assertTrue("deleted voice message shown again", m.type != 4);
        }
    }

    @Test
    public void textWithBracketsShowsAsTyped() throws Exception {
        MessageListActivity screen = open();
        ChatMsg msg = screen.newMessage(1, "meet at [gate 4]");
        screen.adapter.addMessage(msg);
        ChatCompanionsTest.layout(screen.recyclerView);
        TextView shown = null;
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            Object h = screen.recyclerView.getChildViewHolder(screen.recyclerView.getChildAt(i));
            if (h instanceof MessageListAdapter.BubbleViewHolder && ((MessageListAdapter.BubbleViewHolder) h).msg == msg) {
                shown = ((MessageListAdapter.BubbleViewHolder) h).textView;
            }
        }
        assertNotNull(shown);
        // The bubble text must equal the typed text, brackets included.
        assertEquals("meet at [gate 4]", shown.getText().toString());
    }

    @Test
    public void vipMemberTranslatesFromTheMenuAfterTheTrial() throws Exception {
        // A is VIP for an hour and the free trial is used up, so translation must come from the
        // VIP path. B speaks Spanish.
        FriendsApi.setVip(srv, a.custId, srv.state().now() + 3600);
        TalkApi.talk(srv.state()).trialUsed.put(a.custId, TalkApi.TRIAL_SECONDS);
        b.sayLanguage = "es";
        MessageListActivity screen = open();
        // The chat learns B's language as its to_lang before the message is translated.
        assertTrue(await(() -> "es".equals(screen.chat.extraJson.getString("to_lang"))));
        ChatMsg msg = screen.newMessage(1, "good morning");
        screen.adapter.addMessage(msg);
        // menuItem1 starts the translation.
        messageMenu(screen, msg).menuItem1View.performClick();

        assertTrue(await(() -> !android.text.TextUtils.isEmpty(msg.extrasJson.getString("translation"))));
        // The Spanish result must contain "buenos", and the free-trial endpoint must never have
        // been called.
        assertTrue(msg.extrasJson.getString("translation").toLowerCase().contains("buenos"));
        assertTrue(!srv.calls().contains("customer.freeTrialChatTranslation"));
    }

    @Test
    public void textGoesThroughTheImServerAndTheReplyShowsUp() throws Exception {
        ImServer im = srv.plugin(ImServer.class);
        // the IM service as the app binds it
        com.zendatec.sweetalk.service.PushService service = Robolectric.setupService(com.zendatec.sweetalk.service.PushService.class);
        // Binds PushService by hand, as in the media tests, so checkConnection can open A's IM
        // connection.
        android.os.IBinder binder = service.onBind(new Intent(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class));
        shadowOf(APP.getInstance()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class), binder);
        // the connection the home screen opens after login
        APP.getInstance().checkConnection();
        assertTrue("A connected", await(() -> im.connectionCount(a.custId) == 1));
        ImPeer peer = new ImPeer(srv.imHost(), srv.imPort(), b.custId, b.imAuth);
        // Waits for B's login answer before the chat opens.
        peer.next(ImServer.LOGIN_STATUS);

        MessageListActivity screen = open();
        assertEquals("Bea", ((TextView) screen.findViewById(R.id.middleTextView)).getText().toString());
        screen.inputEditText.setText("hello Bea");
        screen.findViewById(R.id.sendTV).performClick();
        assertTrue(shows(screen, "hello Bea"));

        // messages still queued in the app's connector from earlier screens may come first
        ReceivedMsg got = new ReceivedMsg();
        // RECV frames are read until the one carrying "hello Bea"; earlier ones are skipped.
        do {
            got.Get(peer.next(ImServer.RECV));
        } while (!"hello Bea".equals(new JsonBuilder(got.content).getString("content")));
        assertEquals(a.custId, got.from_cust_id);

        // The reply is a SentMsg from B to A with chat_type 1. The msg_id in its content joins B's
        // custId and msg_no with an underscore.
        SentMsg reply = new SentMsg();
        reply.chat_type = 1;
        reply.msg_no = 1700000000101L;
        reply.login_auth = b.imAuth;
        reply.from_cust_id = b.custId;
        reply.to_cust_id = a.custId;
        reply.content = new JsonBuilder().putInt("type", 1).putValue("content", "hi Ann")
                .putValue("msg_id", b.custId + "_1700000000101").putValue("from_cust_name", "Bea").toString();
        peer.out.write(reply.GetBytes());
        peer.out.flush();
        assertTrue("reply shown", await(() -> shows(screen, "hi Ann")));
        // my message is marked sent once the server confirms it
        assertTrue(await(() -> {
            for (ChatMsg m : screen.adapter.messages) {
                if ("hello Bea".equals(text(m))) return m.sendStatus == 1;
            }
            return false;
        }));
    }

    @Test
    public void giftWithoutEnoughCoinsShowsTheBalanceAnswer() throws Exception {
        // With zero coins the gift must be refused. The panel is opened through moreIV and then
        // giftLL.
        PayApi.setCoins(srv, a.custId, 0);
        MessageListActivity screen = open();
        screen.findViewById(R.id.moreIV).performClick();
        screen.findViewById(R.id.giftLL).performClick();
        assertEquals(View.VISIBLE, screen.giftPanel.getVisibility());
        GiftItem gift = GiftItem.loadGifts(screen).get(0);
        // The gift is chosen directly on the adapter rather than by tapping its cell.
        screen.giftAdapter.selectedGift = gift;
        screen.findViewById(R.id.giftSendTV).performClick();

        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must show the balance answer, and no type 44 message may appear.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Not enough sweet coins"));
        for (ChatMsg m : screen.adapter.messages) {
            assertTrue("no gift message goes out unpaid", m.type != 44);
        }
    }

    @Test
    public void giftIsSentOnceTheBalanceCoversIt() throws Exception {
        MessageListActivity screen = open();
        GiftItem gift = GiftItem.loadGifts(screen).get(0);
        // The balance equals the gift's price exactly, so it must be 0 after paying.
        PayApi.setCoins(srv, a.custId, gift.coins);
        screen.giftAdapter.selectedGift = gift;
        screen.findViewById(R.id.giftSendTV).performClick();
        assertTrue(await(() -> {
            for (ChatMsg m : screen.adapter.messages) {
                if (m.type == 44) return m.contentJson.optInt("gift_id", 0) == gift.id;
            }
            return false;
        }));
        // paid from the balance the wallet shows
        assertEquals(0, PayApi.coins(srv, a.custId));
    }

    @Test
    public void translationIsRefusedWhenTheFreeTrialIsUsedUp() throws Exception {
        // Without VIP and with the trial used up, translate must show a refusal dialog and leave
        // the translation empty or absent.
        TalkApi.talk(srv.state()).trialUsed.put(a.custId, TalkApi.TRIAL_SECONDS);
        MessageListActivity screen = open();
        ChatMsg msg = screen.newMessage(1, "good morning");
        screen.adapter.addMessage(msg);
        screen.translate(msg);

        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("free chat translation is used up"));
        assertEquals("", msg.extrasJson.getString("translation") == null ? "" : msg.extrasJson.getString("translation"));
    }

    @Test
    public void memoSetForTheFriendIsSavedAndShownAsTheTitle() throws Exception {
        MessageListActivity screen = open();
        // The memo screen is opened for B while the chat screen stays open.
        Intent intent = new Intent(screen, EditFriendMemoActivity.class);
        intent.putExtra("to_cust_id", b.custId);
        EditFriendMemoActivity memo = Robolectric.buildActivity(EditFriendMemoActivity.class, intent).setup().get();
        memo.inputEditText.setText("Bea from school");
        memo.submitButton.performClick();

        // Once the memo screen finishes, the memo must be stored on the server and shown as the
        // open chat's title and display name.
        assertTrue(await(memo::isFinishing));
        assertEquals("Bea from school", TalkApi.memo(srv, a.custId, b.custId));
        assertEquals("Bea from school", ((TextView) screen.findViewById(R.id.middleTextView)).getText().toString());
        assertNotNull(screen.chat);
        assertEquals("Bea from school", screen.chat.getDisplayName());
    }
}

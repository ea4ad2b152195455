/*
 * Drives the chat search and forward screens under Robolectric for signed-in account a, with the
 * StandIn server holding accounts and IM rules. setUp creates three logged-in accounts, names b,
 * befriends a with c and signs a in. Tests open activities with intents and lay out their
 * RecyclerView by hand so rows exist. They then click rows and inspect the started intents, what
 * IM peers receive and what the local ChatDao holds. The forward helper binds PushService as the
 * app does before building the forward screen, so the send goes over a live IM connection.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;

import testing.ImPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;

import com.alvotor.im.ReceivedMsg;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;
import server.im.ImServer;

/**
 * The chat screen's companions for customer A against the stand-in servers: searching a user by
 * id, and forwarding a message to friends (each friend's IM client receives its copy).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCompanionsTest {
    /**
     * Started in setUp and stopped in tearDown for every test.
     */
    StandIn srv;
    Account a, b, c;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // Each account gets its own phone number and is logged in, which yields the custId,
        // displayId and IM credentials that later steps read.
        a = srv.state().login(srv.state().createAccount("13800000021", "86", "pw"));
        b = srv.state().login(srv.state().createAccount("13800000022", "86", "pw"));
        c = srv.state().login(srv.state().createAccount("13800000023", "86", "pw"));
        // The search test expects this name back in the profile intent's cust_name extra.
        b.custName = "Bea";
        // Only c becomes a's friend here; b stays a stranger and is the sender of the message
        // forwarded later.
        ImServer.rules(srv.state()).befriend(a.custId, c.custId);
        // Runs after the accounts exist, so the app acts as a from here on.
        signIn(srv, a);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * Polls cond for up to 30 seconds. Each round advances the paused main looper by 200 ms so
     * posted UI work runs, then sleeps 20 ms so background threads can progress. It returns false
     * on timeout rather than throwing, which is why callers wrap it in assertTrue.
     */
    boolean await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * RecyclerView creates no child rows until it is measured and laid out; this forces an exact
     * 480 by 800 pass so getChildAt and findViewByPosition can find rows.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void searchFindsAUserByIdAndOpensTheirProfile() throws Exception {
        Intent intent = new Intent(APP.getInstance(), SearchTalkMsgActivity.class);
        intent.putExtra("type_id", 1);
        SearchTalkMsgActivity screen = Robolectric.buildActivity(SearchTalkMsgActivity.class, intent).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.searchEditText)).setText(b.displayId);
        // Runs the work the text change posted on the main looper, because the first row is read
        // right after without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        layout(list);
        // The first row is expected to be b's, since b's displayId is the only search term.
        View row = list.getChildAt(0).findViewById(R.id.newFriendLL);
        row.performClick();

        // The profile is opened later on the main looper, so the test waits for the started intent
        // instead of reading it at once.
        assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserDetail2Activity.class.getName(), opened.getComponent().getClassName());
        // cust_id travels as a string, so the numeric id is compared through string concatenation.
        assertEquals("" + b.custId, opened.getStringExtra("cust_id"));
        assertEquals("Bea", opened.getStringExtra("cust_name"));
    }

    /**
     * With the IM service bound as the app binds it and a chat with each friend, A forwards Bea's message from the
     * forward screen to those friends' rows; returns the original.
     */
    ChatMsg forward(Account... friends) throws Exception {
        // The IM plugin counts live connections per customer, which tells when a is online.
        ImServer im = srv.plugin(ImServer.class);
        com.zendatec.sweetalk.service.PushService service = Robolectric.setupService(com.zendatec.sweetalk.service.PushService.class);
        // The binder from the service's own onBind is registered with the shadow application, so
        // the app's bindService in checkConnection receives it as it would on a device.
        android.os.IBinder binder = service.onBind(new Intent(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class));
        shadowOf(APP.getInstance()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class), binder);
        APP.getInstance().checkConnection();
        // Waits for exactly one connection from a before the forward screen opens.
        assertTrue("A connected", await(() -> im.connectionCount(a.custId) == 1));

        for (Account friend : friends) {
            // Each friend gets a locally stored Chat whose ownerId is the friend's id; the row
            // lookup below matches on that ownerId.
            Chat chat = new Chat();
            chat.ownerId = friend.custId;
            chat.toCustId = a.custId;
            chat.name = "Friend " + friend.custId;
            chat.createTime = 1000;
            new ChatDao().saveChat(chat);
        }

        ChatMsg original = new ChatMsg();
        original.type = 1;
        original.fromCustId = b.custId;
        original.toCustId = a.custId;
        // Ids take the form sender id, underscore, number; the test later checks that forwarded
        // copies get a new id starting with a's id instead.
        original.msgIdText = b.custId + "_1700000000201";
        original.contentJson = new JsonBuilder().putInt("type", 1).putValue("content", "see you at six")
                .putValue("msg_id", original.msgIdText).putValue("from_cust_name", "Bea");
        // content holds the same JSON as text, so both forms agree.
        original.content = original.contentJson.toString();
        Bundle bundle = new Bundle();
        // ForwardMsgActivity expects the message as a Parcelable named data inside a Bundle, which
        // is itself the data extra.
        bundle.putParcelable("data", original);
        Intent intent = new Intent(APP.getInstance(), ForwardMsgActivity.class);
        intent.putExtra("data", bundle);
        ForwardMsgActivity screen = Robolectric.buildActivity(ForwardMsgActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The adapter fills later, so the test waits until it exists and has at least one row per
        // friend; extra rows are allowed.
        assertTrue(await(() -> screen.adapter != null && screen.adapter.getItemCount() >= friends.length));
        for (Account friend : friends) {
            int row = -1;
            // Scans every chat and keeps the last index whose ownerId matches; row stays -1 when
            // none does, which the assertion reports.
            for (int i = 0; i < screen.adapter.chats.size(); i++) {
                if (screen.adapter.chats.get(i).ownerId == friend.custId) row = i;
            }
            assertTrue("chat with " + friend.custId + " listed", row >= 0);
            // Scrolling and laying out again binds the target row, since findViewByPosition
            // returns only rows currently laid out.
            list.scrollToPosition(row);
            layout(list);
            list.getLayoutManager().findViewByPosition(row).performClick();
        }
        // Sends once, after every friend's row has been clicked.
        screen.findViewById(R.id.sentBtn).performClick();
        return original;
    }

    /** The next chat message the peer receives: from A, with the forwarded text. */
    static JsonBuilder received(ImPeer phone, Account from) throws Exception {
        // Reads the next RECV frame arriving at the peer and parses it into sender and content
        // fields.
        ReceivedMsg got = new ReceivedMsg();
        got.Get(phone.next(ImServer.RECV));
        assertEquals(from.custId, got.from_cust_id);
        JsonBuilder content = new JsonBuilder(got.content);
        assertEquals("see you at six", content.getString("content"));
        return content;
    }

    @Test
    @Config(instrumentedPackages = "app.util") // the app's clock (ScreenUtils) stands still while a click runs, as on a fast phone
    public void messageForwardedToTwoFriendsReachesBothAsTheirOwnCopies() throws Exception {
        // A fourth account, d, is befriended only in this test, so the forward goes to two
        // friends.
        Account d = srv.state().login(srv.state().createAccount("13800000024", "86", "pw"));
        ImServer.rules(srv.state()).befriend(a.custId, d.custId);
        // Both phones connect before forward runs, so each is online to receive its copy.
        ImPeer calsPhone = new ImPeer(srv.imHost(), srv.imPort(), c.custId, c.imAuth);
        ImPeer dansPhone = new ImPeer(srv.imHost(), srv.imPort(), d.custId, d.imAuth);
        ChatMsg original = forward(c, d);

        Account[] friends = {c, d};
        ImPeer[] phones = {calsPhone, dansPhone};
        // phones and friends are parallel arrays, so index i pairs each phone with its friend's
        // chat.
        for (int i = 0; i < phones.length; i++) {
            JsonBuilder content = received(phones[i], a);
            String msgId = content.getString("msg_id");
            // A copy must carry a new id owned by a, not b's original; if a's custId were 5, an id
            // such as 5_ followed by digits passes, while the original, which starts with b's id,
            // fails.
            assertNotEquals(original.msgIdText, msgId);
            assertTrue(msgId.startsWith(a.custId + "_"));
            // The sender's chat with this friend holds its copy.
            boolean kept = false;
            // Loads up to 20 messages of a's chat with this friend from the local store and looks
            // for one with the received id.
            for (ChatMsg msg : new ChatDao().loadChatMessages(0, a.custId, friends[i].custId, 20, 0).messages) {
                kept |= msgId.equals(msg.msgIdText);
            }
            assertTrue("copy kept in the chat with " + friends[i].custId, kept);
        }
        // Closes the peers' IM sessions before the server stops in tearDown.
        calsPhone.socket.close();
        dansPhone.socket.close();
    }
}

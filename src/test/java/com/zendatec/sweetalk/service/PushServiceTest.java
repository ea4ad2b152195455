package com.zendatec.sweetalk.service;

import static testing.Jobs.signIn;

import testing.ImPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.db.ChatDao;
import app.chat.ChatMsgFormatter;

import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.ReceivedStatusMsg;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.PushServiceConnector;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;
import server.im.ImServer;
import app.download.TextHolder;
import userprofile.ChatMessageCard;
import userprofile.ChatMessageTile;
import userprofile.FriendHolder;

/**
 * Customer A runs the program's own chat transport (PushServiceConnector bound to PushService, xSocket, ChatDao) against
 * the stand-in servers on loopback; customer B is a second client on the same IM server that speaks the wire protocol
 * with the program's com.alvotor.im packets.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    StandIn srv;
    ImServer im;
    /**
     * a is the device under test, b is A's friend and c is a stranger used for the refusal case.
     */
    Account a, b, c;
    APP app;
    PushServiceConnector connector;
    ServiceController<PushService> service;
    ImPeer peer;
    /**
     * These lists are written by subscriber callbacks and read by the test thread, so both sides
     * lock the list.
     */
    final List<ChatMsg> received = new ArrayList<>();
    final List<ChatMsg> statuses = new ArrayList<>();
    final List<String> notices = new ArrayList<>();
    final List<Long> friendUpdates = new ArrayList<>();

    /**
     * Records the customer id of each friend event.
     */
    @Subscribe
    public void onFriend(FriendHolder event) {
        synchronized (friendUpdates) {
            friendUpdates.add(event.friend.custId);
        }
    }

    @Subscribe
    public void onNotice(TextHolder event) {
        synchronized (notices) {
            notices.add(event.text);
        }
    }

    /**
     * Collects messages the screens are told were received; the status list below collects
     * send-status updates.
     */
    @Subscribe
    public void onReceived(ChatMessageTile event) {
        synchronized (received) {
            received.add(event.message);
        }
    }

    @Subscribe
    public void onStatus(ChatMessageCard event) {
        synchronized (statuses) {
            statuses.add(event.message);
        }
    }


    /**
     * Each call moves the main looper clock forward 200 ms and runs whatever fell due.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Polls for up to 30 real seconds, pumping and sleeping 20 ms between checks. It returns false
     * on timeout instead of throwing, so callers wrap it in assertTrue.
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

    @Before
    public void setUp() throws Exception {
        srv = StandIn.start();
        im = srv.plugin(ImServer.class);
        // login returns the account with its session data, including the imAuth the peer uses
        // later.
        a = srv.state().login(srv.state().createAccount("13800000001", "86", "pw"));
        b = srv.state().login(srv.state().createAccount("13800000002", "86", "pw"));
        c = srv.state().login(srv.state().createAccount("13800000003", "86", "pw"));
        // Only A and B are friends; C stays a stranger for the 403 test.
        ImServer.rules(srv.state()).befriend(a.custId, b.custId);

        // what the login screen leaves behind for A
        app = (APP) RuntimeEnvironment.getApplication();
        signIn(srv, a);

        service = Robolectric.buildService(PushService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, PushService.class));
        // The binder must be registered with the shadow before the connector binds, or bindService
        // would not reach this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), binder);

        // Registered before connecting so that no events from the login are missed.
        EventBus.getDefault().register(this);
        connector = new PushServiceConnector();
        connector.setContext(app);
        connector.connectWhenReady();
        assertTrue("A logged in", await(() -> im.connectionCount(a.custId) == 1));

        peer = new ImPeer(srv.imHost(), srv.imPort(), b.custId, b.imAuth);
        peer.name = "Bea";
        // B must log in successfully (status 200 in the login-status frame) before any test sends
        // to it.
        assertEquals(200, ByteBuffer.wrap(peer.next(ImServer.LOGIN_STATUS)).getInt(25));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        PushServiceConnector.pendingMessages.clear();
        connector.unbind();
        service.destroy();
        srv.stop();
    }

    /**
     * Builds a type 1 text from A. The unique key goes both into msgIdText and into the JSON as
     * "msg_id", and content holds the JSON's string form.
     */
    ChatMsg text(long to, String text) throws Exception {
        ChatMsg msg = new ChatMsg();
        msg.type = 1;
        msg.fromCustId = a.custId;
        msg.toCustId = to;
        msg.fromCustName = "Ann";
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        msg.contentJson = new JsonBuilder().putInt("type", 1).putValue("content", text)
                .putValue("msg_id", msg.msgIdText).putValue("from_cust_name", "Ann")
                .putValue("from_lang", "en").putValue("to_lang", "en");
        msg.content = msg.contentJson.toString();
        return msg;
    }

    /**
     * Searches A's stored conversation with peerId for a message whose "content" field equals
     * text, skipping negative types, and returns null if there is none.
     */
    ChatMsg stored(long peerId, String text) {
        for (ChatMsg m : new ChatDao().loadChatMessages(0, a.custId, peerId, 50, 0).getMessages()) {
            if (m.type >= 0 && text.equals(m.contentJson.getString("content"))) return m;
        }
        return null;
    }

    @Test
    public void textIsExchangedAcknowledgedStoredAndCountedUnread() throws Exception {
        ChatMsg out = text(b.custId, "hello Bea");
        connector.enqueueMessage(out);

        // Blocks until B's connection delivers a RECV frame.
        byte[] f = peer.next(ImServer.RECV);
        ReceivedMsg got = new ReceivedMsg();
        got.Get(f);
        assertEquals(a.custId, got.from_cust_id);
        assertEquals("hello Bea", new JsonBuilder(got.content).getString("content"));
        // B acknowledges by echoing the message's number and id, which clears the server's
        // unacknowledged count for B.
        ReceivedStatusMsg ack = new ReceivedStatusMsg();
        ack.msg_no = got.msg_no;
        ack.msg_id = got.msg_id;
        ack.from_cust_id = b.custId;
        peer.write(ack.GetBytes());
        assertTrue(await(() -> im.unackedCount(b.custId) == 0));

        // SENT_STATUS 200 marks A's copy sent, in the store and towards the screens
        assertTrue(await(() -> stored(b.custId, "hello Bea") != null && stored(b.custId, "hello Bea").sendStatus == 1));
        synchronized (statuses) {
            assertEquals(1, statuses.get(statuses.size() - 1).sendStatus);
        }

        // The other direction: B sends with an explicit timestamp.
        peer.send(a.custId, "hi Ann", 1700000000001L);
        assertTrue("received by A", await(() -> {
            synchronized (received) {
                return !received.isEmpty();
            }
        }));
        ChatMsg in = received.get(0);
        assertEquals(b.custId, in.fromCustId);
        assertEquals("hi Ann", in.contentJson.getString("content"));
        // An incoming message arrives with readStatus 0.
        assertEquals(0, in.readStatus);
        assertNotNull(stored(b.custId, "hi Ann"));
        // A acknowledges on its own, so the server keeps nothing pending for A.
        assertTrue("A acknowledged", await(() -> im.unackedCount(a.custId) == 0));
        Chat chat = new ChatDao().getChat(0, b.custId, a.custId);
        assertEquals(1, chat.type); // unread_count
    }

    @Test
    public void messagesWhoseContentCarriesNoIdAreAllKept() throws Exception {
        // Neither delivery carries "msg_id"; both must still be stored, not merged into one.
        for (String text : new String[] {"first note", "second note"}) {
            im.deliver(b.custId, a.custId, new JsonBuilder().putInt("type", 1).putValue("content", text)
                    .putValue("from_cust_name", "Bea").putValue("from_lang", "en").putValue("to_lang", "en").toString());
        }
        assertTrue(await(() -> im.unackedCount(a.custId) == 0));
        assertNotNull(stored(b.custId, "first note"));
        assertNotNull(stored(b.custId, "second note"));
    }

    @Test
    public void messageToNonFriendIsRefusedWith403() throws Exception {
        connector.enqueueMessage(text(c.custId, "hello stranger"));

        // The refused message is stored with sendStatus 2.
        assertTrue(await(() -> {
            ChatMsg m = stored(c.custId, "hello stranger");
            return m != null && m.sendStatus == 2;
        }));
        String notice = app.getString(R.string.not_friend);
        // The refusal also stores a local notice in the conversation with C, with type 31.
        assertTrue("local notice", await(() -> stored(c.custId, notice) != null));
        assertEquals(31, stored(c.custId, notice).type);
        assertEquals(0, im.unackedCount(c.custId));
    }

    @Test
    public void messageSentWhileOfflineArrivesAfterReconnect() throws Exception {
        // Cuts A off; B's message is then accepted with 200 but stays unacknowledged for A.
        im.dropConnections(a.custId);
        peer.send(a.custId, "while you were away", 1700000000002L);
        ByteBuffer status = ByteBuffer.wrap(peer.next(ImServer.SENT_STATUS));
        assertEquals(200, status.getInt(42));
        assertEquals(1, im.unackedCount(a.custId));

        // The service reconnects by itself, and the server delivers the pending message again.
        assertTrue("reconnected and re-delivered", await(() -> stored(b.custId, "while you were away") != null));
        assertTrue(await(() -> im.unackedCount(a.custId) == 0));
        // Exactly one connection for A after reconnecting.
        assertEquals(1, im.connectionCount(a.custId));
    }

    @Test
    public void pictureIsUploadedBeforeItIsSent() throws Exception {
        File pic = new File(app.getCacheDir(), "beach.jpg");
        try (FileOutputStream o = new FileOutputStream(pic)) {
            o.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9});
        }
        // Reuses the text builder with the local file path as content, then switches to type 2 in
        // both the message and its JSON. content is serialised again because it is the string that
        // is sent.
        ChatMsg out = text(b.custId, pic.getAbsolutePath());
        out.type = 2;
        out.contentJson.putInt("type", 2);
        out.content = out.contentJson.toString();
        connector.enqueueMessage(out);

        ReceivedMsg got = new ReceivedMsg();
        got.Get(peer.next(ImServer.RECV));
        JsonBuilder sent = new JsonBuilder(got.content);
        assertEquals(2, sent.getInt("type"));
        assertTrue(sent.getString("content"), sent.getString("content").startsWith(srv.base()));
        assertTrue(await(() -> {
            ChatMsg m = stored(b.custId, pic.getAbsolutePath());
            // The stored copy keeps the local path as content and records the uploaded URL in its
            // extras.
            return m != null && m.sendStatus == 1 && sent.getString("content").equals(m.extrasJson.getString("url"));
        }));
    }

    @Test
    public void signingInElsewhereKicksThisDeviceOffline() throws Exception {
        // Logging A in again issues new session data; the second peer connects with it as another
        // device.
        srv.state().login(a); // a new session on another device: new token and IM auth
        ImPeer other = new ImPeer(srv.imHost(), srv.imPort(), a.custId, a.imAuth);
        assertEquals(200, ByteBuffer.wrap(other.next(ImServer.LOGIN_STATUS)).getInt(25));

        // kicked, this device asks for the chat server again with its old token: 2001 takes it offline
        assertTrue(await(() -> {
            synchronized (notices) {
                return !notices.isEmpty();
            }
        }));
        assertTrue(APP.getInstance().isOffline());
        // About four seconds of looper time pass, and still only the other device's connection
        // remains, so this device did not reconnect.
        for (int i = 0; i < 20; i++) pump();
        assertEquals(1, im.connectionCount(a.custId));
    }

    @Test
    public void friendRequestIsStoredAsPendingAndAcknowledged() throws Exception {
        // Type 10 carries a friend request from C with its request text as content.
        im.deliver(c.custId, a.custId, new JsonBuilder().putInt("type", 10).putValue("content", "I am Cy")
                .putValue("from_cust_name", "Cy").putValue("country", "DE").putInt("country_id", 49)
                .putInt("type_id", 0).putValue("from_lang", "de").putValue("to_lang", "en").toString());

        assertTrue(await(() -> {
            synchronized (friendUpdates) {
                return friendUpdates.contains(c.custId);
            }
        }));
        assertTrue(await(() -> im.unackedCount(a.custId) == 0));
        // The request is stored as one unconfirmed friend whose auth field holds the request text,
        // and the confirmed friend list stays empty.
        List<com.zendatec.sweetalk.protocol.FriendInfo> pending = new ChatDao().getUnconfirmedFriends();
        assertEquals(1, pending.size());
        assertEquals(c.custId, pending.get(0).custId);
        assertEquals("Cy", pending.get(0).custName);
        assertEquals("I am Cy", pending.get(0).auth);
        assertEquals(0, new ChatDao().getFriends().size());
    }

    @Test
    public void messagesQueuedWhileUnboundGoOutAfterTheNextLogin() throws Exception {
        connector.unbind();
        // Sent while unbound, so the message waits in the static pendingMessages queue.
        connector.enqueueMessage(text(b.custId, "queued while away"));
        assertEquals(1, PushServiceConnector.pendingMessages.size());
        connector.connectWhenReady();
        assertTrue(await(() -> connector.bound));

        im.dropConnections(a.custId); // the login that follows answers 200, which flushes the queue
        ReceivedMsg got = new ReceivedMsg();
        got.Get(peer.next(ImServer.RECV));
        assertEquals("queued while away", new JsonBuilder(got.content).getString("content"));
        // Sending the queued message also empties the queue.
        assertEquals(0, PushServiceConnector.pendingMessages.size());
    }
}

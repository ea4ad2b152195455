/*
 * Exercises ChatDao directly, with no server. Messages built by msg are saved with saveMsg and
 * read back through getChatList, loadChatMessages, getChat and the friend and contact queries.
 * signIn saves customer 7's login before each test, so the DAO works on that customer's database.
 * The tests cover chat grouping and duplicate keys, paging with time dividers, unread counting,
 * and a friend request that also updates a stored phone contact.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chat.ChatMsgList;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.protocol.PhoneContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The store rules of ChatDao on the signed-in customer's SQLite database (customer 7 talking to 9).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDaoTest {

    static final long ME = 7, PEER = 9;
    APP app;
    ChatDao dao = new ChatDao();

    @Before
    public void signIn() {
        app = (APP) RuntimeEnvironment.getApplication();
        app.saveLoginInfo("" + ME, "d7", "token7");
    }

    /**
     * Builds a text message. msgNo is time times 1000, so time 1000 gives 1000000, and the content
     * JSON always carries en as from_lang and de as to_lang.
     */
    ChatMsg msg(long from, long to, String key, String text, long time) throws Exception {
        ChatMsg m = new ChatMsg();
        m.type = 1;
        m.fromCustId = from;
        m.toCustId = to;
        // "Me" for customer 7 and "Pat" for anyone else.
        m.fromCustName = from == ME ? "Me" : "Pat";
        m.msgIdText = key;
        m.msgTime = time;
        m.msgNo = time * 1000;
        m.contentJson = new JsonBuilder().putInt("type", 1).putValue("content", text).putValue("from_lang", "en")
                .putValue("to_lang", "de");
        m.content = m.contentJson.toString();
        return m;
    }

    @Test
    public void bothDirectionsShareOneChatAndDuplicatesAreDropped() throws Exception {
        assertTrue(dao.saveMsg(app, msg(PEER, ME, "9_1", "hi", 1000)));
        assertTrue(dao.saveMsg(app, msg(ME, PEER, "7_1", "hallo", 1010)));
        ChatMsg again = msg(PEER, ME, "9_1", "hi", 1010);
        // Saving the key "9_1" a second time still returns true but marks the message with
        // duplicateFlag 1.
        assertTrue(dao.saveMsg(app, again));
        assertEquals(1, again.duplicateFlag);

        ArrayList<Chat> chats = dao.getChatList(ME);
        // A message from 9 to 7 and one from 7 to 9 end up in a single chat.
        assertEquals(1, chats.size());
        Chat chat = chats.get(0);
        assertEquals(PEER, chat.ownerId);
        assertEquals(ME, chat.toCustId);
        assertEquals("Pat", chat.name);
        assertEquals("hallo", chat.avatarUrl);
        // the chat keeps the first message's languages from this side: Pat wrote en -> de
        assertEquals("de", chat.extraJson.getString("from_lang"));
        assertEquals("en", chat.extraJson.getString("to_lang"));

        ChatMsgList page = dao.loadChatMessages(0, ME, PEER, 20, 0);
        assertEquals(3, page.getMessages().size()); // leading divider + 2 messages
        assertEquals(1, page.pendingCount);
    }

    @Test
    public void pagesComeOldestFirstWithDividersAtFiveMinuteGaps() throws Exception {
        dao.saveMsg(app, msg(ME, PEER, "7_1", "a", 1000));
        dao.saveMsg(app, msg(PEER, ME, "9_1", "b", 1100));
        dao.saveMsg(app, msg(ME, PEER, "7_2", "c", 1500));

        ChatMsgList page = dao.loadChatMessages(0, ME, PEER, 20, 0);
        ArrayList<ChatMsg> list = page.getMessages();
        assertEquals(5, list.size());
        assertEquals(2, page.pendingCount);
        assertEquals(-1, list.get(0).type);
        assertEquals("a", list.get(1).contentJson.getString("content"));
        assertEquals("b", list.get(2).contentJson.getString("content"));
        assertEquals(-1, list.get(3).type);
        // Times count as seconds. From 1000 to 1100 is 100 s, under five minutes, so there is no
        // divider. From 1100 to 1500 is 400 s, over 300, so a divider carrying the later time 1500
        // comes before c.
        assertEquals(1500, list.get(3).msgTime);
        assertEquals("c", list.get(4).contentJson.getString("content"));

        ChatMsgList newest = dao.loadChatMessages(0, ME, PEER, 1, 0);
        // With a page size of 1 only the newest message is returned, after its own leading divider
        // at index 0.
        assertEquals("c", newest.getMessages().get(1).contentJson.getString("content"));
    }

    @Test
    public void unreadCountGrowsPerIncomingMessage() throws Exception {
        dao.saveMsg(app, msg(PEER, ME, "9_1", "one", 1000));
        dao.incrementUnread(0, PEER, ME);
        dao.saveMsg(app, msg(PEER, ME, "9_2", "two", 1001));
        dao.incrementUnread(0, PEER, ME);
        // The chat's type field holds its unread count, so two increments give 2.
        assertEquals(2, dao.getChat(0, PEER, ME).type);

        Chat chat = dao.getChat(0, PEER, ME);
        chat.type = 0;
        // Writing back type 0 resets the stored count.
        dao.updateUnreadCount(chat);
        assertEquals(0, dao.getChat(0, PEER, ME).type);
    }

    @Test
    public void acceptingARequestMakesAFriendAndMarksTheContact() {
        PhoneContactInfo contact = new PhoneContactInfo();
        contact.custId = PEER;
        contact.name = "Pat";
        contact.phone = "+49123";
        assertTrue(dao.savePhoneContact(contact));

        FriendInfo request = new FriendInfo();
        request.custId = PEER;
        request.custName = "Pat";
        request.auth = "let me in";
        request.statusId = 0;
        // statusId 0 stores the request as unconfirmed, so it is not yet among the friends.
        assertTrue(dao.saveFriend(request));
        assertEquals(1, dao.getUnconfirmedFriends().size());
        assertEquals(0, dao.getFriends().size());
        // The contact whose custId matches the requester is marked 1 as soon as the request is
        // stored.
        assertEquals(1, dao.getContacts().get(0).statusId);

        // Accepting moves Pat into the friend list and raises the contact's status to 2.
        assertTrue(dao.updateFriendStatus(1, PEER, ME));
        assertEquals(1, dao.getFriends().size());
        assertEquals("Pat", dao.getFriends().get(0).getDisplayName());
        assertEquals(2, dao.getContacts().get(0).statusId);
    }
}

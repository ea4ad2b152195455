/*
 * Two Robolectric tests drive real activities through the local ChatDao store and the default
 * EventBus. The first saves one notice from SERVICE to ME and opens ServiceNoticeActivity on that
 * chat. It then posts a second notice on the bus and checks that the page appends it, and that the
 * page unregisters from the bus once it is destroyed. The second saves one friend and registers
 * the test itself as a subscriber, so onPicked captures the UserListPage the picker posts after a
 * row tap and the send button.
 */
package com.zendatec.sweetalk.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import userprofile.ChatMessageTile;
import userprofile.UserListPage;

/**
 * The service-notice page (stored notices, a new one arriving, letting go of the bus) and the
 * friend picker that calls and meetings use.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeAndPickTest {
    /**
     * The signed-in user's id; notices are addressed to it and the login at the start of each test
     * uses it.
     */
    static final long ME = 200101L;
    /**
     * Sender id of every notice built by notice(); the chat is looked up and opened as owned by
     * this id.
     */
    static final long SERVICE = 100005L;
    /**
     * Set only by onPicked, and only while the test is registered on the bus (from the register
     * call to the unregister call in the picker test).
     */
    UserListPage picked;

    @Subscribe
    public void onPicked(UserListPage page) {
        picked = page;
    }

    /**
     * Builds a type-1 notice whose msgIdText is the sender plus time, e.g. 100005 and 1000 give
     * "100005_1000". The content string is serialised from contentJson, so both forms carry the
     * same title.
     */
    static ChatMsg notice(String title, long time) throws Exception {
        ChatMsg m = new ChatMsg();
        m.type = 1;
        m.fromCustId = SERVICE;
        m.toCustId = ME;
        m.msgTime = time;
        m.msgIdText = SERVICE + "_" + time;
        m.contentJson = new JsonBuilder().putInt("type", 1).putValue("msg_id", m.msgIdText)
                .putValue("data", new JsonBuilder().putValue("title", title).putValue("content", "details"));
        m.content = m.contentJson.toString();
        return m;
    }

    @Test
    public void serviceNoticesAreShownUpdatedAndTheBusIsLetGo() throws Exception {
        // Login comes before any ChatDao call, so the saved notice and the chat read back belong
        // to ME.
        APP.getInstance().saveLoginInfo("" + ME, "" + ME, "token");
        new ChatDao().saveMsg(APP.getInstance(), notice("Welcome", 1000));
        Chat chat = new ChatDao().getChat(0, SERVICE, ME);
        // Owner and recipient are set on the chat before it is parcelled, so the page opens with
        // SERVICE as the other side.
        chat.ownerId = SERVICE;
        chat.toCustId = ME;
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", chat);
        // The chat travels as a Parcelable under "data" inside a Bundle, which itself sits under
        // the extra "data".
        Intent intent = new Intent(APP.getInstance(), ServiceNoticeActivity.class).putExtra("data", bundle);
        ActivityController<ServiceNoticeActivity> controller = Robolectric.buildActivity(ServiceNoticeActivity.class, intent).setup();
        ServiceNoticeActivity page = controller.get();
        // Runs main-looper tasks due in the next 500 ms, giving the page time to load the stored
        // notice into its adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        int notices = 0;
        // Only type-1 messages are counted, so any other rows the adapter holds do not change the
        // expected count of one.
        for (ChatMsg m : page.adapter.messages) {
            if (m.type == 1) notices++;
        }
        assertEquals(1, notices);

        // Time 5000 is later than the stored 1000 and gives a distinct id "100005_5000", so the
        // notice is appended as new.
        EventBus.getDefault().post(new ChatMessageTile(notice("Your order shipped", 5000)));
        shadowOf(Looper.getMainLooper()).idle();
        ChatMsg last = page.adapter.messages.get(page.adapter.messages.size() - 1);
        assertEquals("Your order shipped", last.contentJson.getObject("data").getString("title"));

        // Registration is checked before and after the full pause, stop, destroy sequence, which
        // shows the page lets go of the bus during teardown.
        assertTrue(EventBus.getDefault().isRegistered(page));
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(page));
    }

    @Test
    public void pickedFriendsGoBackAsTheUserList() {
        APP.getInstance().saveLoginInfo("" + ME, "" + ME, "token");
        FriendInfo bea = new FriendInfo();
        bea.custId = 300201L;
        bea.custName = "Bea";
        bea.statusId = 1;
        new ChatDao().saveFriend(bea);
        // The test registers before the picker starts, so the post made on send is not missed.
        EventBus.getDefault().register(this);

        // event_code 251 is expected back as picked.total; select_max_count allows up to 5 picks.
        Intent intent = new Intent(APP.getInstance(), SelectFriendActivity.class).putExtra("event_code", 251).putExtra("select_max_count", 5);
        SelectFriendActivity screen = Robolectric.buildActivity(SelectFriendActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Polls for up to 10 s of wall-clock time, idling 100 ms of looper time per round, until
        // the friend list has at least one row.
        long end = System.currentTimeMillis() + 10000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Measure and layout at 480x800 make the RecyclerView create child views; without them
        // getChildAt(0) would have no row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Tapping the only row selects Bea (300201); send then posts the selection.
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.sentBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(picked);
        assertEquals(251, picked.total);
        assertEquals(1, picked.users.size());
        assertEquals(300201L, picked.users.get(0).custId);
        assertTrue(screen.isFinishing());
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Checks the conversation list fragment against chats saved in ChatDao for a signed-in customer.
 * The test saves two chats and registers on EventBus to catch the badge event. It then attaches
 * the fragment to a bare FragmentActivity and lays out its RecyclerView at a fixed size so that
 * rows are bound. Finally it asserts row order, unread labels, the badge values and the intent
 * that a row tap starts.
 */
package app.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.talk.MessageListActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import userprofile.PacketType;

/**
 * Home tab 0: the conversations ChatDao holds for the signed-in customer, newest first, with the
 * unread counts, the badge total for the tab, and a tap that opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {
    static final long ME = 200001L;
    /**
     * Last PacketType posted on the default EventBus while this test is registered; onBadge sets
     * it.
     */
    PacketType badge;

    @Subscribe
    public void onBadge(PacketType event) {
        badge = event;
    }

    /**
     * Each chat goes from a friend (ownerId) to ME. The assertions below expect a row's content
     * text to come from avatarUrl and its unread count from type.
     */
    static Chat chat(long friend, String name, long time, int unread) {
        Chat c = new Chat();
        c.fromCustId = 0;
        c.ownerId = friend;
        c.toCustId = ME;
        c.name = name;
        c.avatarUrl = "hello from " + name;
        c.createTime = time;
        c.type = unread;
        return c;
    }

    @Test
    public void showsConversationsNewestFirstWithUnreadCountsAndOpensTheChat() {
        APP.getInstance().saveLoginInfo("" + ME, "" + ME, "token");
        ChatDao dao = new ChatDao();
        Chat older = chat(300001L, "Bea", 1000, 2);
        Chat newer = chat(300002L, "Cal", 2000, 0);
        dao.saveChat(older);
        dao.saveChat(newer);
        // Only older gets its unread count recorded. The test then expects newer's unread label to
        // be GONE and older's to read 2.
        dao.updateUnreadCount(older);
        // Registered before the fragment is created, so a badge event posted while the list loads
        // is caught.
        EventBus.getDefault().register(this);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatListFragment fragment = new ChatListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // An exact 480x800 measure and layout makes the RecyclerView bind rows, so getChildAt(0)
        // and getChildAt(1) hold positions 0 and 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Cal", ((ASWTextView) first.findViewById(R.id.nameTV)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.unreadTV).getVisibility());
        assertEquals("Bea", ((ASWTextView) second.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("2", ((ASWTextView) second.findViewById(R.id.unreadTV)).getText().toString());
        assertEquals("hello from Bea", ((ASWTextView) second.findViewById(R.id.contentTV)).getText().toString());
        // the tab badge gets the unread total
        assertNotNull(badge);
        // The badge event must carry minor 23 and major 2; major equals older's unread count.
        assertEquals(23, badge.minor);
        assertEquals(2, badge.major);

        second.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), started.getComponent().getClassName());
        // The chat arrives as a Parcelable keyed "data" inside a Bundle extra that is also keyed
        // "data".
        Bundle data = started.getBundleExtra("data");
        Chat opened = data.getParcelable("data");
        assertEquals(300001L, opened.ownerId);
        EventBus.getDefault().unregister(this);
    }
}

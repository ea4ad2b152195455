/*
 * Feeds fixed JSON bodies to CustomerInfoRequest through setBody and parse, with no network, and
 * watches the default EventBus for what parsing posts. Listener collects every TextHolder and
 * MessageEvent. It is registered before and unregistered after each test, so events never carry
 * over between tests. Each test checks the code, whether json and user were kept and which event
 * was posted.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.CustomerInfoRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply envelope: 2000 keeps the data; 2001 posts the session-expired dialog; 2007 posts the
 * account-disabled message; a reply without the msg object is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    public static class Listener {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onDialog(TextHolder holder) {
            events.add(holder);
        }

        @Subscribe
        public void onMessage(MessageEvent event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void register() {
        EventBus.getDefault().register(listener);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(listener);
    }

    private static CustomerInfoRequest parse(String body) {
        CustomerInfoRequest r = new CustomerInfoRequest("1");
        r.setBody(body);
        // Under EventBus's default posting mode, subscribers run on the posting thread, so any
        // event is already in the list when parse returns.
        r.parse();
        return r;
    }

    @Test
    public void successKeepsData() {
        CustomerInfoRequest r = parse("{\"code\":2000,\"timestamp\":5,\"msg\":{\"str\":\"\",\"dialog\":\"\"},"
                + "\"data\":{\"cust_id\":42,\"cust_name\":\"Ann\"}}");
        assertEquals(2000, r.code);
        assertEquals(5, r.timestamp);
        assertNotNull(r.json);
        assertEquals(42, r.user.custId);
        assertEquals("Ann", r.user.custName);
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void sessionExpiredPostsTheDialog() {
        CustomerInfoRequest r = parse("{\"code\":2001,\"timestamp\":5,\"msg\":{\"str\":\"s\",\"dialog\":\"Your login has expired\"},"
                + "\"data\":{\"cust_id\":42}}");
        assertEquals(2001, r.code);
        // Even with a data object present, a 2001 reply keeps neither json nor user.
        assertNull(r.json);
        assertNull(r.user);
        assertEquals(1, listener.events.size());
        assertEquals("Your login has expired", ((TextHolder) listener.events.get(0)).text);
    }

    @Test
    public void disabledAccountPostsTheMessage() {
        CustomerInfoRequest r = parse("{\"code\":2007,\"timestamp\":5,\"msg\":{\"str\":\"Disabled\",\"dialog\":\"Pay to activate\"},"
                + "\"data\":{}}");
        assertNull(r.json);
        MessageEvent event = (MessageEvent) listener.events.get(0);
        assertEquals("Disabled", event.message);
        // The message text comes from msg.str and the dialog text from msg.dialog.
        assertEquals("Pay to activate", event.dialog);
    }

    @Test
    public void replyWithoutMsgIsDropped() {
        CustomerInfoRequest r = parse("{\"code\":2000,\"timestamp\":5,\"data\":{\"cust_id\":42}}");
        // The code is still read from the top level, though a body without msg keeps no json or
        // user.
        assertEquals(2000, r.code);
        assertNull(r.json);
        assertNull(r.user);
    }
}

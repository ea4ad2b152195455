/*
 * Posts chat messages through NotificationHelper into Robolectric's notification manager and reads
 * back what was shown. setUp saves a login as customer 7, grants the notification permission, and
 * clears NotificationHelper.initialized so channel setup runs again in each test. incoming builds
 * a text message from customer 9 to customer 7 whose content is the JSON text of a type-1 payload;
 * its readStatus decides whether anything is posted.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A received chat message is posted on the "sweetalk_message" channel, which is created first.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    APP app;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = (APP) RuntimeEnvironment.getApplication();
        app.saveLoginInfo("7", "d7", "token7");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Static, so it would otherwise carry an earlier test's setup into this one.
        NotificationHelper.initialized = false;
    }

    ChatMsg incoming(String text, int readStatus) throws Exception {
        ChatMsg m = new ChatMsg();
        m.type = 1;
        m.fromCustId = 9;
        m.toCustId = 7;
        m.fromCustName = "Pat";
        m.readStatus = readStatus;
        m.contentJson = new JsonBuilder().putInt("type", 1).putValue("content", text);
        // content holds the same JSON as contentJson, in string form.
        m.content = m.contentJson.toString();
        return m;
    }

    @Test
    public void unreadMessageIsNotifiedOnTheMessageChannel() throws Exception {
        NotificationHelper.showMessageNotification(app, incoming("Are you there?", 0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("sweetalk_message"));
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("sweetalk_message", n.getChannelId());
        assertEquals("Pat", shadowOf(n).getContentTitle().toString());
        assertEquals("Are you there?", shadowOf(n).getContentText().toString());
    }

    @Test
    public void readMessagesAreNotNotifiedAndLongTextIsCut() throws Exception {
        NotificationHelper.showMessageNotification(app, incoming("seen already", 1));
        // readStatus 1 posts nothing.
        assertEquals(0, notifications.size());

        // The text is 61 characters; the shown text keeps the first 48 and adds three dots, 51
        // characters in all.
        String longText = "0123456789012345678901234567890123456789012345678901234567890";
        NotificationHelper.showMessageNotification(app, incoming(longText, 0));
        // The earlier read message posted nothing, so this long one is the only notification at
        // index 0.
        assertEquals(longText.substring(0, 48) + "...",
                shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());
    }
}

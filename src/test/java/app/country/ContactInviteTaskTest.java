/*
 * Drives ContactInviteTask against a StandIn server and a fake address book, PhoneBook, registered
 * as the contacts provider. Three accounts exist: the signed-in one, Bea, whose number is in the
 * book, and Cal, who is also a friend. A third book entry matches no account. The test waits for
 * the task's callback, then checks each contact's status and id, that contacts.upload was called
 * and that ChatDao now holds the contacts.
 */
package app.country;

import static testing.Jobs.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract;

import com.zendatec.sweetalk.protocol.PhoneContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.db.ChatDao;
import server.Account;
import server.StandIn;
import server.api.HomeApi;

/**
 * The address book is stored and sent with contacts.upload; the answer marks the registered numbers (and the
 * friends among them) in the stored contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInviteTaskTest {
    StandIn srv;
    Account me, bea, cal;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000051", "86", "pw"));
        bea = srv.state().createAccount("13800000052", "86", "pw");
        cal = srv.state().createAccount("13800000053", "86", "pw");
        // Makes Cal a friend, so Cal should come back with status 2 while Bea, registered but not
        // a friend, gets 1.
        HomeApi.befriend(srv, me.custId, cal.custId);
        signIn(srv, me);
        PhoneBook.ENTRIES.clear();
        // Bea's number has a country code and separators; the assertion below still expects it to
        // match Bea's account.
        PhoneBook.ENTRIES.add(new String[]{"Bea", "+86 138-0000-0052"});
        PhoneBook.ENTRIES.add(new String[]{"Cal", "13800000053"});
        PhoneBook.ENTRIES.add(new String[]{"Dan", "13900000099"});
        // Registers PhoneBook at the contacts authority so contact queries during the test read
        // ENTRIES.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void uploadMarksRegisteredNumbersAndFriends() throws Exception {
        AtomicReference<ArrayList<PhoneContactInfo>> result = new AtomicReference<>();
        AtomicBoolean finished = new AtomicBoolean();
        new ContactInviteTask(RuntimeEnvironment.getApplication(), new ChatDao().getContacts(), new ContactInviteTask.ContactInviteCallback() {
            @Override
            public void onSuccess(ArrayList<PhoneContactInfo> contacts) {
                result.set(contacts);
            }

            @Override
            public void onFinished() {
                finished.set(true);
            }
        });
        // Waits at most 20 seconds; the loop ends early once either callback has run.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && !finished.get() && System.currentTimeMillis() < end) {
            // Advances the main looper by 100 ms each round so callbacks posted to the main thread
            // run, and the short sleep leaves background work time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull("no answer", result.get());
        assertEquals(3, result.get().size());
        for (PhoneContactInfo c : result.get()) {
            if (c.name.equals("Bea")) {
                assertEquals(1, c.statusId);
                assertEquals(bea.custId, c.custId);
            } else if (c.name.equals("Cal")) {
                assertEquals(2, c.statusId);
                assertEquals(cal.custId, c.custId);
            } else {
                assertEquals(0, c.statusId);
            }
        }
        assertTrue(srv.calls().contains("contacts.upload"));
        // stored: the next screen opening lists them from ChatDao
        assertEquals(3, new ChatDao().getContacts().size());
    }
}

/*
 * Opens the menu sheet from a bare host activity through MenuSheet.show and checks what the sheet
 * posts on the default EventBus. The test object registers itself before each test and unregisters
 * after, and onPacket keeps only packets whose minor is 46 to 48, the codes these tests pass to
 * open. open builds the host and two rows, checks that show started BottomDialogActivity, and sets
 * the sheet up from that intent; each test then drives the sheet and tears it down itself, since
 * the timing of that teardown is what decides when a choice is posted.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.widget.BottomDialogActivity;
import com.zendatec.sweetalk.widget.MenuEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import userprofile.PacketType;

/**
 * MenuSheet opens the bottom sheet (a BaseActivity); the picked row comes back as
 * PacketType(code, index) once the sheet is gone; back closes it without a choice. The sheet's
 * base also carries the loading dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSheetTest {

    /**
     * Set only by onPacket; JUnit builds a fresh test object per test, so it starts null in each.
     */
    private PacketType received;

    @Subscribe
    public void onPacket(PacketType p) {
        if (p.minor >= 46 && p.minor <= 48) { // other tests' background work may post other packets
            received = p;
        }
    }

    @Before
    public void register() {
        // Without registration before the sheet posts, onPacket is never called and received stays
        // null.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private ActivityController<BottomDialogActivity> open(int code) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<MenuEntity> items = new ArrayList<MenuEntity>();
        for (String t : new String[]{"Save", "Share"}) {
            MenuEntity e = new MenuEntity();
            e.text = t;
            items.add(e);
        }
        MenuSheet.show(host, code, items);
        // show only records the start in Robolectric; the sheet activity is built from that intent
        // on the next line.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BottomDialogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BottomDialogActivity.class, started).setup();
    }

    @Test
    public void pickedRowIsPostedWithTheCodeAfterTheSheetCloses() {
        ActivityController<BottomDialogActivity> sheet = open(46);
        ListView list = sheet.get().findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount()); // two rows + Cancel

        list.performItemClick(null, 1, 1);
        // A second of looper time lets the sheet finish and reach destroyed, yet received is still
        // null until the controller's destroy below delivers the packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sheet.get().isActivityDestroyed());
        assertNull(received); // nothing before the sheet is gone
        sheet.pause().stop().destroy();

        assertNotNull(received);
        assertEquals(46, received.minor);
        // major carries the clicked position, 1 for the Share row, and minor the code given to
        // show.
        assertEquals(1, received.major);
    }

    @Test
    public void backClosesTheSheetWithoutAChoice() {
        ActivityController<BottomDialogActivity> sheet = open(47);
        // Back finishes the sheet, and even after the full teardown below no packet is posted.
        sheet.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sheet.get().isFinishing());
        sheet.pause().stop().destroy();
        assertNull(received);
    }

    @Test
    public void loadingDialogShowsOnceAndHides() {
        BottomDialogActivity screen = open(48).get();
        // Shows the loading dialog with a message; the latest Robolectric dialog is that one.
        screen.showLoading("Loading");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A second showLoading, this time without text, reuses the dialog already showing instead
        // of opening another.
        screen.showLoading();
        assertTrue(d == ShadowDialog.getLatestDialog());
        screen.hideLoading();
        assertFalse(d.isShowing());
    }
}

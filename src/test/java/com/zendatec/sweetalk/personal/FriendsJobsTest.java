/*
 * Runs the friends and people screens end to end in Robolectric against a StandIn server that is
 * started fresh for each test, with three accounts created and Ann signed in first. Tests switch
 * the device user with signIn between steps. They then poll with waitUntil until the server
 * records (FriendsApi, HomeApi, ImServer) or a screen's fields reach the expected value, because
 * the main looper is paused and server calls finish later. Helpers open a profile and wait for it
 * to load, bind the push transport into the application, and check a friends list. tearDown
 * unbinds and destroys that transport before it stops the server.
 */
package com.zendatec.sweetalk.personal;

import testing.ImPeer;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.PushServiceConnector;
import com.zendatec.sweetalk.common.ScanActivity;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.fragment.FriendsActivity;
import com.zendatec.sweetalk.fragment.SearchCustConditionActivity;
import com.zendatec.sweetalk.fragment.UserListActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.service.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

import app.popup.AnchoredPopupMenu;
import app.country.PhoneBook;
import app.db.ChatDao;
import server.Account;
import server.StandIn;
import server.api.FriendsApi;
import server.api.HomeApi;
import server.im.ImServer;
import testing.Screens;

/**
 * Friends and people through the real screens against the stand-in servers: a friend request applied for from a
 * profile, accepted from the new-friends list, after which both friends lists show the other; a QR card read from
 * a picture lands on that profile; a blocked user's message is refused; a friend deleted from the profile's menu is
 * no friend on either side; people near my position are listed, and a filter none of them matches empties the
 * list; the VIP guard on a friend request.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsJobsTest {
    /**
     * A fresh directory for each test, removed afterwards; scannedCardPictureOpensThatProfile
     * writes the card PNG into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandIn srv;
    Account ann, bea, cal;
    /**
     * Set only by startTransport, which only requestAcceptedMakesBothFriends calls, so tearDown
     * must check both transport fields for null.
     */
    ServiceController<PushService> service;
    PushServiceConnector connector;

    @Before
    public void setUp() {
        // A new server per test, so accounts, friendships, blocks and pushed items never carry
        // over from one test to the next.
        srv = StandIn.start();
        // Names are set on the returned records after login, and later steps read them back
        // through the server and the screens as "Ann", "Bea" and "Cal".
        ann = srv.state().login(srv.state().createAccount("13800000061", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000062", "86", "pw"));
        cal = srv.state().login(srv.state().createAccount("13800000063", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        cal.custName = "Cal";
        // Ann is the device user at the start of every test; a test calls signIn again whenever it
        // acts as someone else.
        signIn(srv, ann);
    }

    @After
    public void tearDown() {
        // Tears down in the reverse order that startTransport builds things: the connector's
        // binding first, then the service it is bound to.
        if (connector != null) connector.unbind();
        if (service != null) service.destroy();
        srv.stop();
    }

    /** The program's chat transport for the signed-in customer (as the home screen starts it). */
    void startTransport(Account who) {
        APP app = (APP) RuntimeEnvironment.getApplication();
        // Creates the service and takes its binder directly, because Robolectric does not start a
        // service when bindService is called.
        service = Robolectric.buildService(PushService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, PushService.class));
        // Maps the PushService component to that binder, so the connector's bindService call
        // receives this service instead of nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), binder);
        connector = new PushServiceConnector();
        connector.setContext(app);
        connector.connectWhenReady();
        ImServer im = srv.plugin(ImServer.class);
        // Returns only once the chat server counts exactly one connection for this customer, so
        // pushes sent after this point reach the device.
        waitUntil(() -> im.connectionCount(who.custId) == 1);
    }

    UserDetail2Activity openProfile(Account who) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetail2Activity.class);
        // The profile reads cust_id as a string extra, so the number is concatenated onto an empty
        // string.
        intent.putExtra("cust_id", "" + who.custId);
        UserDetail2Activity screen = Robolectric.buildActivity(UserDetail2Activity.class, intent).setup().get();
        // The add-friend label is filled only after the user loads, and its text depends on the
        // relation (say_hi for a stranger), so both conditions are awaited.
        waitUntil(() -> screen.userEntity != null && screen.addFriendText.getText().length() > 0);
        return screen;
    }

    /**
     * Returns false rather than throwing while the fragment or its adapter is still unbuilt, which
     * lets waitUntil poll it. Returns true as soon as any FriendInfo row carries the given custId.
     */
    static boolean lists(FriendsActivity screen, long custId) {
        if (screen.friendsFragment == null || screen.friendsFragment.adapter == null) return false;
        for (FriendInfo f : screen.friendsFragment.adapter.friends) {
            if (f.custId == custId) return true;
        }
        return false;
    }

    @Test
    public void requestAcceptedMakesBothFriends() {
        UserDetail2Activity profile = openProfile(bea);
        // Bea is not yet a friend, so the button offers say_hi; clicking it must make the server
        // push exactly one item.
        assertEquals(profile.getString(R.string.say_hi), profile.addFriendText.getText().toString());
        profile.addFriendText.performClick();
        waitUntil(() -> FriendsApi.pushed(srv).size() == 1);

        signIn(srv, bea);
        // Now acting as Bea: her transport connects, and the pushed request is stored locally as
        // Ann's friend row with statusId 0 and Ann's name.
        startTransport(bea);
        waitUntil(() -> new ChatDao().getFriend("" + ann.custId).statusId == 0 && "Ann".equals(new ChatDao().getFriend("" + ann.custId).custName));

        NewFriendActivity requests = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        // Two rows are expected, and Ann's request is the one at position 1.
        waitUntil(() -> requests.adapter.getItemCount() == 2);
        // findViewHolderForAdapterPosition returns null until the list has been measured and laid
        // out.
        Screens.layOut(requests.recyclerView);
        RecyclerView.ViewHolder row = requests.recyclerView.findViewHolderForAdapterPosition(1);
        assertEquals("Ann", ((TextView) row.itemView.findViewById(R.id.nameTV)).getText().toString());
        // Accepting from Bea's side must make the server record the pair as friends.
        row.itemView.findViewById(R.id.btn).performClick();
        waitUntil(() -> FriendsApi.areFriends(srv, ann.custId, bea.custId));

        FriendsActivity beasList = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        waitUntil(() -> lists(beasList, ann.custId));

        signIn(srv, ann);
        FriendsActivity annsList = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        waitUntil(() -> lists(annsList, bea.custId));
        // Back as Ann, her list shows Bea, and friendCount of 1 means nobody else is counted.
        assertEquals(1, annsList.friendsFragment.adapter.friendCount);
    }

    @Test
    public void vipOnlyPersonOffersTheUpgradeInsteadOfARequest() {
        // Cal accepts requests only from VIP users, so clicking the button raises a dialog whose
        // positive button offers the upgrade.
        FriendsApi.setVipOnlyRequests(srv, cal.custId, true);
        UserDetail2Activity profile = openProfile(cal);
        profile.addFriendText.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.upgrade), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Nothing is pushed and friendStatus stays 0, so the guard stops the request before it
        // reaches the server.
        assertTrue(FriendsApi.pushed(srv).isEmpty());
        assertEquals(0, profile.userEntity.friendStatus);
    }

    @Test
    public void scannedCardPictureOpensThatProfile() throws Exception {
        signIn(srv, bea);
        // Bea opens her own card screen, and the test waits for its code image to become a bitmap.
        TwoDimensionalCodeActivity card = Robolectric.buildActivity(TwoDimensionalCodeActivity.class).setup().get();
        MaskImageView code = card.findViewById(R.id.imageView);
        waitUntil(() -> code.getDrawable() instanceof BitmapDrawable);
        File picture = tmp.newFile("card.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ((BitmapDrawable) code.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        // The bitmap is saved as a PNG file, which keeps it lossless so the code can still be read
        // back from the picture.
        Files.write(picture.toPath(), png.toByteArray());

        signIn(srv, ann);
        // Now as Ann; the scan screen is given camera permission before it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Clicking picIV must open PhotoActivity for a result. The reply then hands back one
        // PhotoItem with the card's path under "gl_arr", as the picker would.
        scan.findViewById(R.id.picIV).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<PhotoItem> chosen = new ArrayList<>();
        chosen.add(new PhotoItem(1, picture.getPath()));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("gl_arr", chosen));
        // Runs the result handling queued on the paused main looper.
        idle();

        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every started activity and keeps the last one aimed at UserDetail2Activity,
            // since other screens may be started along the way.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && UserDetail2Activity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        Intent opened = found[0];
        assertEquals("" + bea.custId, opened.getStringExtra("cust_id"));
        // The opened profile is Bea's and carries a non-empty scan_auth extra.
        assertFalse(opened.getStringExtra("scan_auth").isEmpty());
    }

    @Test
    public void blockedUsersMessageIsRefused() throws Exception {
        // Cal is made Ann's friend first, so the block applies to an existing friend.
        HomeApi.befriend(srv, ann.custId, cal.custId);
        UserDetail2Activity profile = openProfile(cal);
        profile.showBlockDialog();
        // Lets the block dialog show before its positive button is clicked.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> FriendsApi.isBlocked(srv, ann.custId, cal.custId));
        // Waits for both the server's block record and the profile's own isBlack value of 2.
        waitUntil(() -> profile.userEntity.isBlack == 2);

        // Cal connects straight to the chat server with his own IM auth, standing in for his
        // phone.
        ImPeer calsPhone = new ImPeer(srv.imHost(), srv.imPort(), cal.custId, srv.state().imAuth(cal.custId));
        // The login status reply must read 200 before a message is sent.
        assertEquals(200, ByteBuffer.wrap(calsPhone.next(ImServer.LOGIN_STATUS)).getInt(25));
        calsPhone.send(ann.custId, "still there?", 1700000000100L);
        // Ann has blocked Cal, so his message gets a 403 send status.
        assertEquals(403, ByteBuffer.wrap(calsPhone.next(ImServer.SENT_STATUS)).getInt(42));
    }

    @Test
    public void friendDeletedFromTheProfileMenuIsNoFriendOnEitherSide() throws Exception {
        HomeApi.befriend(srv, ann.custId, cal.custId);
        UserDetail2Activity profile = openProfile(cal);
        // The menu button is checked only after the profile reports friendStatus 1.
        waitUntil(() -> profile.userEntity.friendStatus == 1);
        assertEquals(View.VISIBLE, profile.rightImage.getVisibility());
        profile.rightImage.performClick();
        // Popup menus are registered per activity, and the profile's first open menu is the one
        // just shown.
        AnchoredPopupMenu menu = AnchoredPopupMenu.activeMenus.get(profile).get(0);
        assertEquals(profile.getString(R.string.delete_yuban), menu.menuItem3View.getText().toString());
        // The third item is delete_yuban; after it is confirmed, the profile closes itself.
        menu.menuItem3View.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(profile::isFinishing);
        assertFalse(FriendsApi.areFriends(srv, ann.custId, cal.custId));

        ImPeer calsPhone = new ImPeer(srv.imHost(), srv.imPort(), cal.custId, srv.state().imAuth(cal.custId));
        calsPhone.send(ann.custId, "still friends?", 1700000000101L);
        // With the friendship gone, Cal's message to Ann is refused with 403, just as it is for a
        // block.
        assertEquals(403, ByteBuffer.wrap(calsPhone.next(ImServer.SENT_STATUS)).getInt(42));
    }

    @Test
    public void phoneContactsShowTheRegisteredOnesAndInviteTheOthers() {
        // ENTRIES is static and shared by all tests, so it is cleared before this test's two
        // contacts are added.
        PhoneBook.ENTRIES.clear();
        // Bea's number is written with a prefix and spaces, yet her row is still matched to her
        // registered account.
        PhoneBook.ENTRIES.add(new String[]{"Bea", "+86 138 0000 0062"});
        PhoneBook.ENTRIES.add(new String[]{"Dan", "13900000099"});
        // Registers PhoneBook under the contacts authority, so the screen's contact queries read
        // these entries.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        PhoneContactsActivity screen = Robolectric.buildActivity(PhoneContactsActivity.class).setup().get();
        // Waits until both rows exist and the contact at index 1 has statusId 1. That row is
        // Bea's, so Dan is at position 0 and Bea at position 1.
        waitUntil(() -> screen.adapter.getItemCount() == 2 && screen.contacts.get(1).statusId == 1);
        Screens.layOut(screen.contactList);
        RecyclerView.ViewHolder dan = screen.contactList.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder bea = screen.contactList.findViewHolderForAdapterPosition(1);
        assertEquals("Bea", ((TextView) bea.itemView.findViewById(R.id.nameTV)).getText().toString());
        // A registered contact offers add_friend, and an unregistered one offers invite.
        assertEquals(screen.getString(R.string.add_friend), ((TextView) bea.itemView.findViewById(R.id.btn)).getText().toString());
        assertEquals(screen.getString(R.string.invite), ((TextView) dan.itemView.findViewById(R.id.btn)).getText().toString());

        // Inviting Dan starts an ACTION_SENDTO intent to his number whose body links to
        // download.php, and the server records one invite.
        dan.itemView.findViewById(R.id.btn).performClick();
        Intent[] sms = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_SENDTO.equals(i.getAction())) sms[0] = i;
            }
            return sms[0] != null;
        });
        assertEquals("smsto:13900000099", sms[0].getData().toString());
        assertTrue(sms[0].getStringExtra("sms_body").contains("download.php"));
        assertEquals(1, FriendsApi.invites(srv).size());
    }

    @Test
    public void nearbyListsPeopleNearMyPosition() {
        // Bea is placed about 600 m from the device position set in openNearbyNearBea. Her
        // latitude is 0.0006° off (about 67 m) and her longitude 0.0063° off (about 600 m at that
        // latitude). Cal is placed on another continent.
        bea.latitude = 31.2310;
        bea.longitude = 121.4800;
        cal.latitude = 40.7128;
        cal.longitude = -74.0060;
        UserListActivity screen = openNearbyNearBea();
        waitUntil(() -> !screen.users.isEmpty());
        // Only Bea is listed: Cal is too far away, and Ann, the device user, does not appear.
        assertEquals(1, screen.users.size());
        SearchUserEntity found = screen.users.get(0);
        assertEquals("" + bea.custId, found.custId);
        assertEquals("Bea", found.custName);
    }

    @Test
    public void aFilterNobodyNearbyMatchesEmptiesTheList() {
        // Bea's sexId is set to 2, so she is listed before the filter is applied and drops out
        // after maleSwitch is applied.
        bea.sexId = 2;
        bea.latitude = 31.2310;
        bea.longitude = 121.4800;
        UserListActivity screen = openNearbyNearBea();
        waitUntil(() -> screen.users.size() == 1);

        // rightImageView starts the filter screen, which is built from that same intent so it gets
        // the extras the list sent.
        screen.findViewById(R.id.rightImageView).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        SearchCustConditionActivity filter = Robolectric.buildActivity(SearchCustConditionActivity.class, pick).setup().get();
        filter.maleSwitch.performClick();
        filter.findViewById(R.id.resetBtn).performClick();
        // Waits for loading to end with no pages left, so an empty list is the final result and
        // not a reload still in progress.
        waitUntil(() -> !screen.loading && !screen.hasMore);
        assertTrue(screen.users.isEmpty());
    }


    /** The nearby list, opened with location allowed, the device a few hundred metres from Bea's set place. */
    private static UserListActivity openNearbyNearBea() {
        // Grants both location permissions and enables GPS, so the screen can ask for location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UserListActivity screen = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Lets the screen register its location listener before the fix is delivered;
        // simulateLocation reaches only listeners already registered.
        idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        return screen;
    }

    /**
     * Runs every main-looper task that is due now; under the paused looper mode nothing posted
     * runs without this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

/*
 * Opens a set of the fragment package's screens under Robolectric with native graphics, against
 * the local server from StandIn. Each test prepares accounts, friendships and moments through the
 * HomeApi and MomentsApi helpers, then drives the real views and checks what they show or start.
 * Fragments live in Host, a bare FragmentActivity that logs the StatsListener and RefreshListener
 * callbacks they make, so tests can wait for entries such as refreshing=0. setUp starts the
 * server, logs in three accounts and signs the app in as Ann; tearDown stops the server.
 */
package com.zendatec.sweetalk.fragment;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvotor.ui.NestedScrollLinearLayout;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.callback.StatsListener;
import com.zendatec.sweetalk.common.ScanActivity;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.listener.RefreshListener;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.personal.NewFriendActivity;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.protocol.FriendInfo;

import net.lucode.hackware.magicindicator.MagicIndicator;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.Account;
import server.StandIn;
import server.api.HomeApi;
import server.api.MomentsApi;
import server.api.StoriesApi;
import userprofile.TimedValue;
import testing.Screens;

/**
 * The fragment folder's screens of another version, opened the way their code expects, against the stand-in
 * servers: the gift sheet (stays unpaid without coins), people one may know, the friend search, the two moments
 * pagers, the find and chat tabs, the moments feeds (list, pager with stories, content list, video grid) and the
 * people cards. With -Dshots=DIR each screen is also saved as a PNG there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionFragmentsTest {

    /** The activity the older tabs expect around them: it hears their counts and refresh states. */
    public static class Host extends FragmentActivity implements StatsListener, RefreshListener {
        /**
         * Each callback is appended as key=value in arrival order. Tests look entries up with
         * contains, so neither order nor duplicates affect them.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public void onCountChanged(String key, int count) {
            // For example, onCountChanged("find_num", 2) records find_num=2, the entry the find
            // tab test looks for.
            events.add(key + "=" + count);
        }

        @Override
        public void onFragmentEvent(String event, int value) {
            // For example, onFragmentEvent("refreshing", 0) records refreshing=0, the entry the
            // feed tests wait on.
            events.add(event + "=" + value);
        }
    }

    /**
     * Started fresh by setUp for each test and stopped in tearDown.
     */
    StandIn srv;
    Account ann, bea, cal;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // The static singleton is cleared so each test builds its own MomentsSyncManager rather
        // than reusing one from an earlier test.
        app.valrara.MomentsSyncManager.instance = null;
        // Each account is created and then logged in on the server. custName is set directly on
        // the returned Account so the screens show the names Ann, Bea and Cal.
        ann = srv.state().login(srv.state().createAccount("13800000221", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000222", "86", "pw"));
        cal = srv.state().login(srv.state().createAccount("13800000223", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        cal.custName = "Cal";
        // Ann is the signed-in user for each test, and her name is also stored in the app's local
        // data.
        signIn(srv, ann);
        APP.getCurrentActivity.setUserName(ann.custName);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * Runs the tasks already due on the paused main looper without advancing its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next activity start recorded on this activity and returns its class name, or null
     * when there is none. Each call consumes one start.
     */
    static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Lays the screen out at phone size and, with -Dshots=DIR, saves it as DIR/name.png. */
    static void shoot(Activity a, String name) throws Exception {
        // 500 ms of looper time lets posted and delayed UI work settle before the decor view is
        // laid out and captured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Screens.layOut(a.getWindow().getDecorView());
        Screens.shot(a, name);
    }

    /**
     * Starts a Host and adds the support fragment into android.R.id.content with commitNow, so the
     * fragment's views exist when this returns.
     */
    Host host(androidx.fragment.app.Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /**
     * The same for platform fragments, which need getFragmentManager; Java picks the overload from
     * the fragment's declared type.
     */
    Host host(android.app.Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void giftSheetSendsNothingWithoutCoins() throws Exception {
        // Bea is the recipient. Ann's account is new, and the test expects the send to be refused
        // for lack of coins.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftDialogActivity.class)
                .putExtra("cust_id", "" + bea.custId).putExtra("gift_type", 1);
        GiftDialogActivity sheet = Robolectric.buildActivity(GiftDialogActivity.class, intent).setup().get();
        GridView grid = sheet.findViewById(R.id.gvGift);
        assertEquals(8, grid.getAdapter().getCount());
        shoot(sheet, "gift_dialog");
        // getView(0) builds the first grid cell directly, so its click handler fires without the
        // grid being laid out.
        grid.getAdapter().getView(0, null, grid).performClick();
        View send = sheet.findViewById(R.id.button);
        send.performClick();
        // The button hides while the request is out and returns when the reply is handled. Waiting
        // for it to reappear is how the test knows the toast is already there.
        assertEquals(View.GONE, send.getVisibility());
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not enough sweet coins"));
        // A refused send leaves the sheet open.
        assertFalse(sheet.isFinishing());
    }

    @Test
    public void peopleOneMayKnowAreFriendsOfFriends() throws Exception {
        // The friendships Ann–Bea and Bea–Cal put Cal two steps from Ann, the single suggestion
        // expected; Bea, already a friend, is not expected in the list.
        HomeApi.befriend(srv, ann.custId, bea.custId);
        HomeApi.befriend(srv, bea.custId, cal.custId);
        InterestPersonActivity screen = Robolectric.buildActivity(InterestPersonActivity.class).setup().get();
        assertEquals(screen.getString(R.string.maybe_interest_person),
                ((TextView) screen.findViewById(R.id.middleTextView)).getText().toString());
        ListView list = screen.findViewById(R.id.lv_interest_person_list);
        // The adapter appears after the network reply, so the test polls until it exists and holds
        // exactly one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Cal", ((SearchUserEntity) list.getAdapter().getItem(0)).custName);
        shoot(screen, "interest_person");
        // A null view at position 0 is enough to fire the list's item listener.
        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserDetail2Activity.class.getName(), profile.getComponent().getClassName());
        assertEquals("" + cal.custId, profile.getStringExtra("cust_id"));
    }

    @Test
    public void friendSearchFiltersAndDropsARemovedFriend() throws Exception {
        // Bea and Cal go in through the top_list extra as the friends the search starts from.
        ArrayList<FriendInfo> friends = new ArrayList<>();
        for (Account a : new Account[]{bea, cal}) {
            FriendInfo f = new FriendInfo();
            f.custId = a.custId;
            f.custName = a.custName;
            friends.add(f);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchFriendsActivity.class).putExtra("top_list", friends);
        SearchFriendsActivity screen = Robolectric.buildActivity(SearchFriendsActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.searchEditText)).setText("ca");
        // Typing "ca" is expected to leave Cal alone; idle lets the text change's posted work run.
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(1, screen.friendAdapter.friends.size());
        assertEquals("Cal", screen.friendAdapter.friends.get(0).custName);
        shoot(screen, "search_friends");
        // A TimedValue carrying Cal's id is posted on the default bus. The screen is expected to
        // drop Cal, leaving no result, so the no-result text shows.
        EventBus.getDefault().post(new TimedValue(1000, cal.custId));
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noResultTv).getVisibility());
    }

    @Test
    public void momentsPagersShowTheirPages() throws Exception {
        GlobalMoments2Activity global = Robolectric.buildActivity(GlobalMoments2Activity.class).setup().get();
        MagicIndicator indicator = global.findViewById(R.id.magicIndicator);
        // The indicator's navigator and the pager must both report two pages.
        assertEquals(2, indicator.getNavigator().getAdapter().getCount());
        assertEquals(2, ((ViewPager) global.findViewById(R.id.viewPager)).getAdapter().getCount());
        shoot(global, "global_moments2");

        MomentsEntity moment = new MomentsEntity();
        moment.custId = "" + bea.custId;
        moment.custName = bea.custName;
        // The moment is posted on the server first so infoKey holds the server's key. The other
        // fields are filled to match what was posted.
        moment.infoKey = MomentsApi.post(srv, bea.custId, "one moment", 1, 1);
        moment.content = "one moment";
        moment.files = new ArrayList<>();
        Bundle data = new Bundle();
        // The entity is a Parcelable inside a Bundle under "data", and that Bundle goes into the
        // intent under "data" as well.
        data.putParcelable("data", moment);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsListContentActivity.class)
                .putExtra("is_pic", true).putExtra("data", data);
        MomentsListContentActivity single = Robolectric.buildActivity(MomentsListContentActivity.class, intent).setup().get();
        // A single moment gives the pager one page, and the back button finishes the screen.
        assertEquals(1, ((ViewPager) single.findViewById(R.id.viewPager)).getAdapter().getCount());
        shoot(single, "moments_list_content");
        single.findViewById(R.id.backImageView).performClick();
        assertTrue(single.isFinishing());
    }

    @Test
    public void chatTabShowsItsTitleAndMenu() throws Exception {
        TalkListFragment tab = new TalkListFragment();
        Host host = host(tab);
        // talkAdapter is set some time after the fragment is added, so the test polls for it
        // before checking the title.
        waitUntil(() -> tab.talkAdapter != null);
        assertEquals(host.getString(R.string.message), ((TextView) host.findViewById(R.id.middleTextView)).getText().toString());
        shoot(host, "talk_list");
        host.findViewById(R.id.rightImageView).performClick();
        idle();
        // The menu button's effect shows as the pop menu's background view turning visible once
        // the click's work has run.
        assertEquals(View.VISIBLE, host.findViewById(R.id.popMenuBgView).getVisibility());
    }

    @Test
    public void momentsContentListShowsTheFeed() throws Exception {
        HomeApi.befriend(srv, ann.custId, bea.custId);
        MomentsApi.post(srv, bea.custId, "In the feed", 1, 1);
        MomentContentFragment list = new MomentContentFragment();
        Bundle args = new Bundle();
        // category_id "2" is passed as given. setUserVisibleHint(true) marks the page visible, as
        // a pager would.
        args.putString("category_id", "2");
        list.setArguments(args);
        Host host = host(list);
        list.setUserVisibleHint(true);
        RecyclerView rv = host.findViewById(R.id.recyclerView);
        // More than one item is awaited although only one moment was posted, so the test expects
        // at least one extra row; entity 0 must still be the posted moment.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);
        assertEquals("In the feed", ((MomentsAdapter) rv.getAdapter()).getEntity(0).content);
        // The fragment must have reported refreshing with value 0 to its host.
        assertTrue(host.events.contains("refreshing=0"));
        shoot(host, "moment_content_fragment");
    }

    @Test
    public void videoGridShowsVideoMoments() throws Exception {
        HomeApi.befriend(srv, ann.custId, bea.custId);
        // A moment with a cover and clip URL on the server, and a text-only one beside it; the
        // grid is expected to show Bea's entry.
        MomentsApi.post(srv, bea.custId, "A video", 1, 4, srv.base() + "cover.jpg", srv.base() + "clip.mp4");
        MomentsApi.post(srv, bea.custId, "Just text", 1, 1);
        VedioDynamicFragment grid = new VedioDynamicFragment();
        Host host = host(grid);
        RecyclerView rv = host.findViewById(R.id.rv_water_fall);
        // Waits for the adapter and the host's refreshing=0 entry, then idles so the rows bind
        // before they are searched.
        waitUntil(() -> rv.getAdapter() != null && host.events.contains("refreshing=0"));
        idle();
        TextView name = null;
        shoot(host, "vedio_dynamic_fragment");
        // Rows are scanned until the first one holding a nameTV is found.
        for (int i = 0; i < rv.getChildCount() && name == null; i++) {
            name = rv.getChildAt(i).findViewById(R.id.nameTV);
        }
        assertNotNull(name);
        assertEquals("Bea", name.getText().toString());
    }

    @Test
    public void findTabCountsNewFriendsAndOpensItsRows() throws Exception {
        // Two new friends are stored locally before the tab is created, so the tab shows 2 once it
        // is marked visible.
        APP.getCurrentActivity.setNewFriendCount(2);
        FindFragment tab = new FindFragment();
        Host host = host(tab);
        tab.setUserVisibleHint(true);
        TextView count = host.findViewById(R.id.newfriendCountTV);
        assertEquals("2", count.getText().toString());
        // The tab also reports the count to its host through StatsListener.
        assertTrue(host.events.contains("find_num=2"));
        shoot(host, "find_fragment");
        // Each row click starts an activity; nextStarted consumes that start so the next check
        // sees only the following one.
        host.findViewById(R.id.scanLL).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted(host));
        host.findViewById(R.id.newfriendLL).performClick();
        assertEquals(NewFriendActivity.class.getName(), nextStarted(host));
        // Opening the new-friend row hides the count badge.
        assertEquals(View.GONE, count.getVisibility());
    }

    @Test
    public void momentsListShowsAFriendsMoment() throws Exception {
        HomeApi.befriend(srv, ann.custId, bea.custId);
        MomentsApi.post(srv, bea.custId, "Hello from Bea", 1, 1);
        MomentFragment feed = new MomentFragment();
        Host host = host(feed);
        // moments fills once the server answers; Bea's post is expected first.
        waitUntil(() -> !feed.moments.isEmpty());
        assertEquals("Hello from Bea", feed.moments.get(0).content);
        shoot(host, "moment_fragment");
    }

    @Test
    public void momentsPagerShowsFriendsStories() throws Exception {
        HomeApi.befriend(srv, ann.custId, bea.custId);
        // A story of StoriesApi.STORY_TYPE with an image URL, and an ordinary moment beside it.
        MomentsApi.post(srv, bea.custId, "Bea's story", StoriesApi.STORY_TYPE, 2, srv.base() + "none.jpg");
        MomentsApi.post(srv, bea.custId, "Bea's moment", 1, 1);
        MomentFragment2 page = new MomentFragment2();
        Host host = host(page);
        RecyclerView stories = host.findViewById(R.id.rv_my_story);
        // friendFragment is a child page created later; its view must exist before it is marked
        // visible.
        waitUntil(() -> page.friendFragment != null && page.friendFragment.getView() != null);
        page.friendFragment.setUserVisibleHint(true);
        // The story row is expected to hold two items, although only Bea posted a story.
        waitUntil(() -> stories.getAdapter() != null && stories.getAdapter().getItemCount() == 2);
        shoot(host, "moment_fragment2");
    }

    @Test
    public void nestedHeaderLayoutKeepsTheContentBelowTheBarInReach() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Built in code: a 100 px header, a 50 px bar and 400 px of content in an 800 px tall
        // layout, with bindViews telling it which child plays which part.
        NestedScrollLinearLayout layout = new NestedScrollLinearLayout(ctx);
        View header = new View(ctx), bar = new View(ctx), content = new View(ctx);
        layout.addView(header, new LinearLayout.LayoutParams(-1, 100));
        layout.addView(bar, new LinearLayout.LayoutParams(-1, 50));
        layout.addView(content, new LinearLayout.LayoutParams(-1, 400));
        layout.bindViews(header, bar, content);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);
        // Asking for 1000 shows the scroll is clamped to the header height, 100.
        layout.scrollTo(0, 1000);
        // header scrolled away: the bar sits at the top and the content's bottom at the layout's bottom
        assertEquals(100, layout.getScrollY());
        // A content bottom of 900 means the content was stretched from 400 to 750 px, which is 800
        // minus the 50 px bar; after scrolling 100 the bar and content fill the 800 px view
        // exactly.
        assertEquals(800, content.getBottom() - layout.getScrollY());
    }

    @Test
    public void peopleCardsShowPeopleNearby() throws Exception {
        // Ann's device and Bea sit 0.01 degree apart on each axis; the test expects Bea to be
        // found nearby.
        APP.longitude = 116.40;
        APP.latitude = 39.90;
        bea.longitude = 116.41;
        bea.latitude = 39.91;
        Home2Fragment home = new Home2Fragment();
        Host host = host(home);
        // requesting false shows the load is over, so users is complete before its first entry is
        // read.
        waitUntil(() -> !home.users.isEmpty() && !home.requesting);
        assertEquals("Bea", home.users.get(0).custName);
        shoot(host, "home2_fragment");
    }

    @Test
    public void peopleSearchFiltersNarrowThePeopleFound() throws Exception {
        APP.longitude = 116.40;
        APP.latitude = 39.90;
        // now() is taken as epoch seconds; dividing by 86400 gives the server's day, so ages
        // follow the server's clock.
        java.time.LocalDate today = java.time.LocalDate.ofEpochDay(srv.state().now() / 86400);
        Account dan = srv.state().createAccount("13800000224", "86", "pw"), eve = srv.state().createAccount("13800000225", "86", "pw");
        // Each row holds an account, name, sexId, countryId and age in years. With country 44 and
        // age 20-30 the starting search keeps Bea and Cal, since Dan's country is 86 and Eve is
        // 40.
        Object[][] people = {{bea, "Bea", 2, 44, 25}, {cal, "Cal", 1, 44, 25}, {dan, "Dan", 2, 86, 25}, {eve, "Eve", 2, 44, 40}};
        for (Object[] p : people) {
            Account a = (Account) p[0];
            a.custName = (String) p[1];
            a.sexId = (Integer) p[2];
            a.countryId = (Integer) p[3];
            // Going one day further back makes each person a full 25 or 40 years old and one day,
            // so no age falls on a birthday boundary.
            a.birthday = today.minusYears((Integer) p[4]).minusDays(1).toString();
            a.longitude = 116.41;
            a.latitude = 39.91;
        }
        // the country and age picked before, kept as the search conditions the screen starts with
        APP.getCurrentActivity.setSearchFriendCondition("{\"country_id\":\"44\",\"age\":\"20-30\"}");
        Home2Fragment home = new Home2Fragment();
        Host host = host(home);
        // Two users once the first search, using the stored conditions, has finished.
        waitUntil(() -> home.users.size() == 2 && !home.requesting);
        assertEquals("Bea", home.users.get(0).custName);
        assertEquals("Cal", home.users.get(1).custName);

        host.findViewById(R.id.rightImageView).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        // The condition screen is built from the intent the fragment started.
        SearchCustConditionActivity filters = Robolectric.buildActivity(SearchCustConditionActivity.class, open).setup().get();
        // Bea and Cal differ only in sexId, and after these two clicks the fragment is expected to
        // search again and keep Bea alone.
        filters.femaleSwitch.performClick();
        filters.resetButton.performClick();
        waitUntil(() -> home.users.size() == 1 && !home.requesting);
        assertEquals("Bea", home.users.get(0).custName);
    }
}

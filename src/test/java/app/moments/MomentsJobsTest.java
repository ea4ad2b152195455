/*
 * Drives the moments screens end to end against a StandIn server holding two accounts built by
 * MomentsRig. Helpers do the shared steps: publish fills in and sends PublishMomentActivity,
 * openFeed opens a friends' feed and waits for it to load, and row finds a laid-out feed row by
 * its text. live reads the server's undeleted moments, and inserts records adapter insert events.
 * Tests switch customers with rig.signIn and poll with waitUntil, because the looper is paused and
 * work finishes later. Paging tests post more than PAGE_SIZE moments straight to the server, then
 * scroll and check what the second page adds.
 */
package app.moments;

import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.os.IBinder;
import com.zendatec.sweetalk.activity.PushServiceConnector;
import com.zendatec.sweetalk.moments.MomentDetailActivity;
import com.zendatec.sweetalk.moments.MomentImageActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.PopReplyActivity;
import com.zendatec.sweetalk.moments.ValraRaListActivity;
import com.zendatec.sweetalk.service.PushService;
import org.robolectric.android.controller.ServiceController;
import server.im.ImServer;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.fragment.FriendsMomentsActivity;
import com.zendatec.sweetalk.moments.PublishMomentActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.Account;
import server.StandIn;
import server.api.MomentsApi;
import testing.MomentsRig;
import testing.Screens;

/**
 * Moments through the real screens against the stand-in server: a moment with text and two pictures
 * published by one customer reaches a friend's feed with its pictures; the friend likes it and replies
 * and the author gets both; the author deletes it and it leaves both feeds; its text is translated;
 * one moment opens by its key; a video moment plays full screen; a user's pictures open full screen;
 * the text box stops at 120 characters.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsJobsTest {
    /**
     * Gives each test a fresh folder; it is passed to the rig and used for the clip file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MomentsRig rig;
    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        // The rig builds the server and the two accounts from these two numbers; srv is stopped in
        // tearDown.
        rig = new MomentsRig(tmp, "13800000071", "13800000072");
        srv = rig.srv;
        ann = rig.ann;
        bea = rig.bea;
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /** Publishes text and pictures through PublishMomentActivity, as the camera button opens it. */
    PublishMomentActivity publish(String text, String... pictures) {
        PublishMomentActivity screen = Robolectric.buildActivity(PublishMomentActivity.class).setup().get();
        // With pictures, the select button must start PhotoActivity for a result. The test answers
        // with PhotoItems numbered from 1, each of type 1, under "gl_arr", then idles so the
        // result is handled before text is typed.
        if (pictures.length > 0) {
            screen.findViewById(R.id.selectImgBtn).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
            ArrayList<PhotoItem> chosen = new ArrayList<>();
            for (int i = 0; i < pictures.length; i++) {
                PhotoItem item = new PhotoItem(i + 1, pictures[i]);
                item.setType(1);
                chosen.add(item);
            }
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("gl_arr", chosen));
            idle();
        }
        ((EditText) screen.findViewById(R.id.send_text_et)).setText(text);
        screen.findViewById(R.id.publishTV).performClick();
        // Saved on the phone first (pictures compressed off the main thread).
        waitUntil(screen::isFinishing);
        return screen;
    }

    /** The friends' feed as the Me tab opens it. */
    MomentsContentFragment openFeed() {
        FriendsMomentsActivity screen = Robolectric.buildActivity(FriendsMomentsActivity.class).setup().get();
        // The feed counts as open once its adapter exists and no load is running.
        waitUntil(() -> screen.momentsFragment.adapter != null && !screen.momentsFragment.loading);
        return screen.momentsFragment;
    }

    /** The feed row showing the moment with that text, or null. */
    static MomentsAdapter.MomentContentHolder row(MomentsContentFragment feed, String text) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out. So only rows
        // that fit on screen can match, and a row further down reads as null.
        Screens.layOut(feed.recyclerView);
        for (int i = 0; i < feed.adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = feed.recyclerView.findViewHolderForAdapterPosition(i);
            if (h instanceof MomentsAdapter.MomentContentHolder
                    && text.equals(((MomentsAdapter.MomentContentHolder) h).entity.content)) {
                return (MomentsAdapter.MomentContentHolder) h;
            }
        }
        return null;
    }

    static List<MomentsApi.Moment> live(StandIn srv) {
        List<MomentsApi.Moment> out = new ArrayList<>();
        // Deleted moments stay in the store with the flag set, so they are skipped here.
        for (MomentsApi.Moment m : MomentsApi.store(srv.state()).all()) if (!m.deleted) out.add(m);
        return out;
    }

    @Test
    public void momentWithTwoPicturesReachesAFriendsFeed() throws Exception {
        publish("Sunset at the pier", rig.picture("a.jpg", Color.RED), rig.picture("b.jpg", Color.BLUE));
        // Saved locally, shown first in the author's feed, which uploads the files and sends it.
        MomentsContentFragment mine = openFeed();
        waitUntil(() -> row(mine, "Sunset at the pier") != null);
        waitUntil(() -> live(srv).size() == 1);
        MomentsApi.Moment sent = live(srv).get(0);
        assertEquals(ann.custId, sent.owner);
        // The server must record category 2 with two file entries, and the first entry's [0] URL
        // must lie in the dynamic folder.
        assertEquals(2, sent.categoryId);
        assertEquals(2, sent.files.size());
        assertTrue(sent.files.get(0)[0].startsWith(srv.base() + "files/dynamic/"));

        // From here the app is signed in as bea, and the feed she opens loads from the server.
        rig.signIn(bea);
        MomentsContentFragment hers = openFeed();
        waitUntil(() -> row(hers, "Sunset at the pier") != null);
        MomentsAdapter.MomentContentHolder shown = row(hers, "Sunset at the pier");
        assertEquals("" + ann.custId, shown.entity.custId);
        assertEquals(2, shown.entity.files.size());
        // The second file's [1] value must reach bea's row unchanged, and two pictures must get
        // the two-picture holder.
        assertEquals(sent.files.get(1)[1], shown.entity.files.get(1).value);
        assertTrue(shown instanceof MomentsAdapter.TwoPicHolder);
    }

    @Test
    public void authorDeletesAMomentAndItLeavesBothFeeds() throws Exception {
        publish("To be removed");
        MomentsContentFragment mine = openFeed();
        waitUntil(() -> live(srv).size() == 1);
        waitUntil(() -> {
            MomentsAdapter.MomentContentHolder r = row(mine, "To be removed");
            // Waits until the row's entity has a non-empty infoId before tapping delete.
            return r != null && r.entity.infoId != null && !r.entity.infoId.isEmpty();
        });
        row(mine, "To be removed").itemView.findViewById(R.id.deleteTV).performClick();
        idle();
        // The delete tap opens a confirmation, which is the latest AlertDialog; its positive
        // button goes ahead with the delete.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> live(srv).isEmpty());
        waitUntil(() -> row(mine, "To be removed") == null);

        rig.signIn(bea);
        MomentsContentFragment hers = openFeed();
        // There is no wait here: the row must already be absent once bea's feed is open.
        assertEquals(null, row(hers, "To be removed"));
    }

    @Test
    public void momentTextIsTranslatedIntoTheCustomersLanguage() {
        // bea writes this moment and ann reads it, the reverse of the other tests.
        rig.signIn(bea);
        publish("The cat is black");
        openFeed();
        waitUntil(() -> live(srv).size() == 1);

        rig.signIn(ann);
        // The language is set before the feed opens; tapping translate must fill extraText with
        // text containing "gato".
        APP.setCurrentActivity.setLanguage("es");
        MomentsContentFragment feed = openFeed();
        waitUntil(() -> row(feed, "The cat is black") != null);
        MomentsAdapter.MomentContentHolder r = row(feed, "The cat is black");
        r.itemView.findViewById(R.id.transTV).performClick();
        waitUntil(() -> row(feed, "The cat is black").entity.extraText != null
                && !row(feed, "The cat is black").entity.extraText.isEmpty());
        String translated = row(feed, "The cat is black").entity.extraText;
        assertTrue(translated, translated.toLowerCase().contains("gato"));
    }

    @Test
    public void friendLikesAndRepliesAndTheAuthorGetsBoth() {
        publish("Lunch");
        openFeed();
        waitUntil(() -> live(srv).size() == 1);

        rig.signIn(bea);
        APP app = (APP) RuntimeEnvironment.getApplication();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, PushService.class));
        // PushService is created and its binder is registered with the application shadow, so
        // binding to PushService yields this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), binder);
        // The program's own connector (APP sends the like and the reply through it).
        PushServiceConnector connector = app.getPushServiceConnector();
        app.checkConnection();
        // bea must have exactly one connection on the ImServer plugin before the like is sent.
        waitUntil(() -> srv.plugin(ImServer.class).connectionCount(bea.custId) == 1);

        MomentsContentFragment feed = openFeed();
        waitUntil(() -> row(feed, "Lunch") != null);
        row(feed, "Lunch").itemView.findViewById(R.id.likeLL).performClick();
        // The like reaches ann as one unacknowledged message, and afterwards the row's entity has
        // isLike 1.
        waitUntil(() -> srv.plugin(ImServer.class).unackedCount(ann.custId) == 1);
        assertEquals(1, row(feed, "Lunch").entity.isLike);
        // the feed loaded again shows it liked
        MomentsContentFragment again = openFeed();
        // A second feed, loaded again from the server, must also show the like.
        waitUntil(() -> row(again, "Lunch") != null && row(again, "Lunch").entity.isLike == 1);

        // The tap is made on the first feed's row, and the reply screen is built from the intent
        // that tap started.
        row(feed, "Lunch").itemView.findViewById(R.id.replyLL).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PopReplyActivity.class.getName(), opened.getComponent().getClassName());
        PopReplyActivity reply = Robolectric.buildActivity(PopReplyActivity.class, opened).setup().get();
        ((EditText) reply.findViewById(R.id.editText)).setText("Looks good!");
        reply.findViewById(R.id.send_btn).performClick();
        // The reply is ann's second unacknowledged message.
        waitUntil(() -> srv.plugin(ImServer.class).unackedCount(ann.custId) == 2);
        // Unbinds and destroys the service so that no connection outlives the test.
        connector.unbind();
        service.destroy();
    }

    @Test
    public void oneMomentOpensByItsKey() {
        publish("Just one");
        openFeed();
        waitUntil(() -> live(srv).size() == 1);

        rig.signIn(bea);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentDetailActivity.class);
        // info_key carries the key the server assigned to the moment.
        open.putExtra("info_key", live(srv).get(0).key);
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
        waitUntil(() -> detail.adapter != null);
        assertEquals("Just one", detail.entity.content);
        assertEquals("" + ann.custId, detail.entity.custId);
        // The content and author must load, and the reply box must be visible to bea.
        assertEquals(View.VISIBLE, detail.writeReplyView.getVisibility());
    }

    @Test
    public void videoMomentPlaysFullScreen() throws Exception {
        String cover = rig.picture("cover.jpg", Color.GREEN);
        File clip = tmp.newFile("clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Saved as PublishMomentActivity saves a video moment; the author's feed sends it.
        assertTrue(new app.db.ChatDao().saveMoment(MomentsRig.moment(ann, "My clip", 4, cover, clip.getPath())));
        openFeed();
        waitUntil(() -> live(srv).size() == 1);

        rig.signIn(bea);
        MomentsContentFragment feed = openFeed();
        waitUntil(() -> row(feed, "My clip") != null);
        MomentsAdapter.MomentContentHolder r = row(feed, "My clip");
        assertTrue(r instanceof MomentsAdapter.VideoHolder);
        app.util.ScreenUtils.lastClickTime = 0; // a click of an earlier test within the last second would be taken as a double tap
        ((MomentsAdapter.VideoHolder) r).coverImage.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ValraRaListActivity.class.getName(), opened.getComponent().getClassName());
        ValraRaListActivity player = Robolectric.buildActivity(ValraRaListActivity.class, opened).setup().get();
        // The video URL is the [1] value of the second file entry the server stored; the player
        // must be given that URL.
        String videoUrl = live(srv).get(0).files.get(1)[1];
        waitUntil(() -> player.videoFragment.adapter != null && videoUrl.equals(APP.getInstance().getVideoPlayer().url));
    }

    @Test
    public void aSecondPageOfVideosIsInsertedAfterTheFirst() {
        // PAGE_SIZE+3 moments, so the server has a second page of three.
        for (int i = 1; i <= MomentsApi.PAGE_SIZE + 3; i++) {
            MomentsApi.post(srv, ann.custId, "Clip " + i, 1, 4, srv.base() + "files/c.jpg", srv.base() + "files/c.mp4");
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ValraRaListActivity.class).putExtra("is_load_more", true);
        ValraRaListActivity player = Robolectric.buildActivity(ValraRaListActivity.class, open).setup().get();
        // The observer is attached only after the first page is fully shown, so the first page's
        // own inserts are never recorded.
        waitUntil(() -> player.videoFragment.adapter != null && player.videoFragment.adapter.getItemCount() == MomentsApi.PAGE_SIZE
                && !player.videoFragment.loading);
        RecyclerView list = player.videoFragment.recyclerView;
        List<String> inserted = inserts(list.getAdapter());
        // Paged to the last video, the player asks for the next page and appends its three videos.
        list.scrollToPosition(MomentsApi.PAGE_SIZE - 2);
        Screens.layOut(list);
        list.smoothScrollToPosition(MomentsApi.PAGE_SIZE - 1);
        waitUntil(() -> player.videoFragment.adapter.getItemCount() == MomentsApi.PAGE_SIZE + 3);
        // Exactly one insert is expected, starting at PAGE_SIZE with count 3: "10+3" when
        // PAGE_SIZE is 10.
        assertEquals(List.of(MomentsApi.PAGE_SIZE + "+3"), inserted);
    }

    @Test
    public void usersPicturesOpenFullScreen() throws Exception {
        publish("Pier at night", rig.picture("n.jpg", Color.DKGRAY));
        openFeed();
        // Waits until the server holds the moment and its one file before bea opens the grid.
        waitUntil(() -> live(srv).size() == 1 && live(srv).get(0).files.size() == 1);

        app.moments2.PicFragment pictures = openAnnsPicturesAsBea();
        waitUntil(() -> pictures.adapter != null && pictures.adapter.moments.size() == 1);
        Screens.layOut(pictures.recyclerView);
        app.moments2.MomentsAdapter.PictureViewHolder cell = null;
        // Takes the first picture holder among the laid-out positions; positions without one are
        // passed over.
        for (int i = 0; i < pictures.adapter.getItemCount() + 2 && cell == null; i++) {
            RecyclerView.ViewHolder h = pictures.recyclerView.findViewHolderForAdapterPosition(i);
            if (h instanceof app.moments2.MomentsAdapter.PictureViewHolder) cell = (app.moments2.MomentsAdapter.PictureViewHolder) h;
        }
        assertNotNull(cell);
        app.util.ScreenUtils.lastClickTime = 0; // as above
        cell.picture.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MomentImageActivity.class.getName(), opened.getComponent().getClassName());
        MomentImageActivity viewer = Robolectric.buildActivity(MomentImageActivity.class, opened).setup().get();
        TextView text = viewer.findViewById(R.id.contentTV);
        // The viewer's text arrives later, so it is polled; the pager must hold one page for the
        // one picture.
        waitUntil(() -> "Pier at night".contentEquals(text.getText()));
        RecyclerView pager = viewer.findViewById(R.id.recyclerView);
        assertEquals(1, pager.getAdapter().getItemCount());
    }

    @Test
    public void aSecondPageOfMomentsShowsEachOfItsRows() {
        // The moments are posted straight to the server; "Moment PAGE_SIZE+3" is the last posted.
        for (int i = 1; i <= MomentsApi.PAGE_SIZE + 3; i++) MomentsApi.post(srv, ann.custId, "Moment " + i, 1, 1);
        MomentsContentFragment feed = openFeed();
        // Waits until that last-posted row is laid out, so the first page is on screen before
        // scrolling.
        waitUntil(() -> row(feed, "Moment " + (MomentsApi.PAGE_SIZE + 3)) != null);
        // Scrolled to the footer, the feed asks for the next page and appends its three moments.
        feed.recyclerView.smoothScrollToPosition(feed.adapter.getItemCount() - 1);
        // The count is PAGE_SIZE+3 moments plus one more row, the footer.
        waitUntil(() -> feed.adapter.getItemCount() == MomentsApi.PAGE_SIZE + 3 + 1 && !feed.loading);
        feed.recyclerView.scrollToPosition(feed.adapter.getItemCount() - 1);
        // Moments 1 to 3 were posted first, so they are the three that come from the second page.
        for (int i = 1; i <= 3; i++) assertNotNull("Moment " + i, row(feed, "Moment " + i));
    }

    @Test
    public void aSecondPageOfPicturesIsInsertedAfterTheFirst() throws Exception {
        String url = srv.base() + "files/dynamic/p.jpg";
        for (int i = 1; i <= MomentsApi.PAGE_SIZE + 3; i++) MomentsApi.post(srv, ann.custId, "Picture " + i, 1, 2, url);
        app.moments2.PicFragment pictures = openAnnsPicturesAsBea();
        waitUntil(() -> pictures.adapter != null && pictures.adapter.moments.size() == MomentsApi.PAGE_SIZE);
        Screens.layOut(pictures.recyclerView);
        // Attached after the first page is in, so only the second page's insert is recorded.
        List<String> inserted = inserts(pictures.recyclerView.getAdapter());
        // Scrolled to the end, the grid asks for the next page and appends its three pictures after the ten.
        pictures.recyclerView.smoothScrollBy(0, 100);
        waitUntil(() -> pictures.adapter.moments.size() == MomentsApi.PAGE_SIZE + 3);
        assertEquals(List.of(MomentsApi.PAGE_SIZE + "+3"), inserted);
    }

    @Test
    public void textStopsAtOneHundredTwentyCharacters() {
        PublishMomentActivity screen = Robolectric.buildActivity(PublishMomentActivity.class).setup().get();
        EditText box = screen.findViewById(R.id.send_text_et);
        StringBuilder longText = new StringBuilder();
        // 130 characters cycling through a to z; the box must cut them to 120.
        for (int i = 0; i < 130; i++) longText.append((char) ('a' + i % 26));
        box.setText(longText);
        assertEquals(120, box.getText().length());
    }

    static void idle() {
        // The looper is paused, so posted main-thread work waits until this runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bea opens Ann's profile page of pictures. */
    private app.moments2.PicFragment openAnnsPicturesAsBea() {
        rig.signIn(bea);
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        app.moments2.PicFragment pictures = new app.moments2.PicFragment();
        android.os.Bundle args = new android.os.Bundle();
        // bea is signed in, but the grid is given ann's id as "cust_id". The user-visible hint is
        // set only after commitNow has attached the fragment.
        args.putString("cust_id", "" + ann.custId);
        pictures.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pictures).commitNow();
        pictures.setUserVisibleHint(true);
        return pictures;
    }

    /** The inserts the adapter announces from now on, each as "start+count". */
    private static List<String> inserts(RecyclerView.Adapter<?> adapter) {
        List<String> inserted = new ArrayList<>();
        // The observer stays registered for the adapter's life, so the returned list keeps filling
        // as inserts arrive.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        return inserted;
    }
}

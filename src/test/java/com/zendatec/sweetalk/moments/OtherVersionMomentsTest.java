/*
 * Opens each older moments screen with Robolectric, works it through its views, and checks what it
 * shows, returns or stores. setUp builds a MomentsRig with two accounts and keeps its StandIn
 * server and the Accounts ann and bea; tearDown stops the server. Moments reach the server through
 * rig.publish or the app's own upload, and likes and replies arrive as raw IM messages that say
 * writes over an ImPeer socket. Results are read back from the server's API stores, the local
 * ChatDao, result intents and EventBus events. The converter test makes its input clip with an
 * ffmpeg executable found on the PATH.
 */
package com.zendatec.sweetalk.moments;

import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.im.SentMsg;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWViewPager;
import com.alvotor.ui.PullToRefreshListView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.common.PayTipDialogActivity;
import com.zendatec.sweetalk.service.CoreService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.db.ChatDao;
import app.valrara.MomentsSyncManager;
import server.Account;
import server.StandIn;
import server.api.MomentRepliesApi;
import server.api.MomentsApi;
import testing.DeviceMediaPlayer;
import testing.ImPeer;
import testing.MomentsRig;
import userprofile.StringEvent;
import testing.Screens;

/**
 * The older moments screens through their own code against the stand-in server: a link's page
 * read for its title, the article text editor, the video filter, the picture preview, an article written,
 * published and read, the notices of likes and replies that came over IM, the replies of a moment and of
 * one reply, a customer's moments page, the story video player, and the video converter service.
 * With -Dshots=DIR each screen is also saved as a PNG there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionMomentsTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; the rig writes pictures
     * there and the converter test writes its clip there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MomentsRig rig;
    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        // The two phone numbers become the accounts kept as ann and bea.
        rig = new MomentsRig(tmp, "13800000231", "13800000232");
        srv = rig.srv;
        ann = rig.ann;
        bea = rig.bea;
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /** A like or reply to a moment sent from the other customer's phone as the app sends it (IM type 55). */
    static void say(ImPeer phone, long to, String text, String infoKey, String momentText, String msgId) throws Exception {
        SentMsg m = new SentMsg();
        m.chat_type = 1;
        // nanoTime gives each message its own number even when two are sent back to back.
        m.msg_no = System.nanoTime();
        m.login_auth = phone.auth;
        m.from_cust_id = phone.custId;
        m.to_cust_id = to;
        // The JSON payload ties the notice to the moment by info_key; msg_id keeps a like and a
        // reply on the same moment apart.
        m.content = new JsonBuilder().putInt("type", 55).putValue("content", text).putValue("info_key", infoKey)
                .putValue("moment_content", momentText).putValue("pic", "").putInt("category_id", 1)
                .putValue("from_cust_name", phone.name).putValue("msg_id", msgId).toString();
        // The serialized message is written straight onto the peer's IM connection, so it reaches
        // ann through the server as a real phone's would.
        phone.write(m.GetBytes());
    }

    static String text(View row, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void linkIsReadFromItsPage() throws Exception {
        AddMomentLinkActivity screen = Robolectric.buildActivity(AddMomentLinkActivity.class).setup().get();
        assertEquals(screen.getString(R.string.link), ((TextView) screen.findViewById(R.id.middleTextView)).getText().toString());
        Screens.shot(screen, "add_moment_link");
        ((EditText) screen.findViewById(R.id.urlEditText)).setText(srv.base() + "summer_trip.php");
        screen.findViewById(R.id.rightTextView).performClick();
        // The page is read asynchronously, and the screen finishes only after it has a title.
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the page title alongside the URL exactly as typed.
        assertEquals("summer trip", result.getStringExtra("url_title"));
        assertEquals(srv.base() + "summer_trip.php", result.getStringExtra("url"));
    }

    /** What an editor answers on the EventBus. */
    public static class Answers {
        /**
         * Last StringEvent received; null if the editor posted none.
         */
        StringEvent got;

        @org.greenrobot.eventbus.Subscribe
        public void on(StringEvent e) {
            got = e;
        }
    }

    @Test
    public void articleTitleEditorCountsAndAnswers() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublishArticleTextActivity.class);
        // Code 13 is the title editor. The counter starts at 91/100 because "Old title" has 9
        // characters and 100 - 9 = 91.
        open.putExtra("code", 13).putExtra("title", "Title").putExtra("content", "Old title");
        PublishArticleTextActivity screen = Robolectric.buildActivity(PublishArticleTextActivity.class, open).setup().get();
        assertEquals("Title", text(screen.getWindow().getDecorView(), R.id.middleTextView));
        assertEquals("91/100", text(screen.getWindow().getDecorView(), R.id.inputCountTV));
        Screens.shot(screen, "publish_article_text");
        Answers listener = new Answers();
        // The listener is registered only around the submit click, and the assertions after
        // unregister rely on delivery having happened within performClick.
        EventBus.getDefault().register(listener);
        ((EditText) screen.findViewById(R.id.inputText)).setText("A day by the sea");
        screen.findViewById(R.id.submitButton).performClick();
        EventBus.getDefault().unregister(listener);
        assertTrue(screen.isFinishing());
        assertEquals(13, listener.got.type);
        assertEquals("A day by the sea", listener.got.value);
    }

    @Test
    public void articleTextEditorAnswersACaseOnlyEdit() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublishArticleTextActivity.class);
        // Code 14 opens the text editor with lowercase content, so the edit below differs only in
        // letter case.
        open.putExtra("code", 14).putExtra("content", "hello lisbon");
        PublishArticleTextActivity screen = Robolectric.buildActivity(PublishArticleTextActivity.class, open).setup().get();
        Answers listener = new Answers();
        EventBus.getDefault().register(listener);
        ((EditText) screen.findViewById(R.id.inputText)).setText("Hello Lisbon");
        screen.findViewById(R.id.submitButton).performClick();
        EventBus.getDefault().unregister(listener);
        // The answer carries the new casing, so an edit that only changes case still produces an
        // answer.
        assertEquals("Hello Lisbon", listener.got.value);
    }

    @Test
    public void videoFilterKeepsSexAndCountry() throws Exception {
        // With a default filter of sex_id 2 and country_id 86, the female switch opens on, the
        // male switch off, and one country chip is shown.
        APP.getCurrentActivity.setDefaultCategoryFilter("{\"sex_id\":\"2\",\"country_id\":\"86\"}");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectVedioByCustemActivity.class).putExtra("category_id", 0);
        SelectVedioByCustemActivity screen = Robolectric.buildActivity(SelectVedioByCustemActivity.class, open).setup().get();
        assertFalse(((SwitchView) screen.findViewById(R.id.maleBtn)).isOpened());
        assertTrue(((SwitchView) screen.findViewById(R.id.femaleBtn)).isOpened());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.countryLL)).getChildCount());
        Screens.shot(screen, "select_vedio_by_custem");
        screen.findViewById(R.id.countryClearIV).performClick();
        screen.findViewById(R.id.resetBtn).performClick();
        // Clearing the country then pressing reset returns "2|", the sex id followed by an empty
        // country. The stored filter keeps sex_id 2 with country_id emptied, its keys now in the
        // other order.
        assertEquals("2|", shadowOf(screen).getResultIntent().getStringExtra("data"));
        assertEquals("{\"country_id\":\"\",\"sex_id\":\"2\"}", APP.getCurrentActivity.getDefaultCategoryFilter());
    }

    @Test
    public void picturePreviewReportsTheDeletedOnes() throws Exception {
        ArrayList<String> pictures = new ArrayList<>();
        pictures.add(rig.picture("a.jpg", Color.RED));
        pictures.add(rig.picture("b.jpg", Color.GREEN));
        pictures.add(rig.picture("c.jpg", Color.BLUE));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublishMomentViewImageActivity.class);
        // The preview opens at index 1, the green picture.
        open.putStringArrayListExtra("imgList", pictures).putExtra("index", 1);
        PublishMomentViewImageActivity screen = Robolectric.buildActivity(PublishMomentViewImageActivity.class, open).setup().get();
        ASWViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        Screens.shot(screen, "publish_moment_view_image");
        // The right-hand action deletes the current picture, leaving two in the pager.
        screen.findViewById(R.id.rightTextView).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        screen.findViewById(R.id.backImageView).performClick();
        // Going back reports the deleted position as the string "1".
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("delete_index"));
    }

    @Test
    public void articleIsWrittenPublishedAndRead() throws Exception {
        PublishArticleActivity editor = Robolectric.buildActivity(PublishArticleActivity.class).setup().get();
        RecyclerView blocks = editor.findViewById(R.id.recyclerView);
        // The title comes back from its editor as the code-13 string event.
        EventBus.getDefault().post(new StringEvent(13, "Weekend in Lisbon"));
        // Row 0 is the title block and the last row is the composer, so at least two rows must be
        // laid out.
        waitUntil(() -> blocks.getChildCount() >= 2 && "Weekend in Lisbon".equals(text(blocks.getChildAt(0), R.id.titleTV)));
        View composer = blocks.getChildAt(blocks.getChildCount() - 1);
        ((EditText) composer.findViewById(R.id.inputET)).setText("Trams, tiles and custard tarts.");
        composer.findViewById(R.id.addTextBtn).performClick();
        // editor.blocks counts only content blocks: the title is not among them, so one added text
        // makes 1.
        waitUntil(() -> editor.blocks.size() == 1);
        Screens.shot(editor, "publish_article");
        editor.findViewById(R.id.rightTextView).performClick();
        assertTrue(editor.isFinishing());
        List<MomentsEntity> kept = new ChatDao().getMoments();
        assertEquals(1, kept.size());
        MomentsEntity article = kept.get(0);
        // The saved article has category 12 and keeps its title in urlTitle.
        assertEquals(12, article.categoryId);
        assertEquals("Weekend in Lisbon", article.urlTitle);
        assertEquals("Trams, tiles and custard tarts.", article.content);

        // The program's upload sends it; a friend reads it by its key.
        MomentsSyncManager.getInstance().prepareUpload(article);
        waitUntil(() -> !MomentsApi.store(srv.state()).all().isEmpty());
        MomentsApi.Moment sent = MomentsApi.store(srv.state()).all().get(0);
        assertEquals(12, sent.categoryId);
        // Bea signs in so the reader is not the author; the operation bar and right icon are then
        // expected to be visible.
        rig.signIn(bea);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("info_key", sent.key);
        ArticleDetailActivity reader = Robolectric.buildActivity(ArticleDetailActivity.class, open).setup().get();
        // The article is fetched by its key asynchronously, so the page is checked only after
        // momentsEntity is set.
        waitUntil(() -> reader.momentsEntity != null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.operLL).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.rightImageView).getVisibility());
        RecyclerView page = reader.findViewById(R.id.recyclerView);
        waitUntil(() -> page.getChildCount() >= 2);
        assertEquals("Weekend in Lisbon", text(page.getChildAt(0), R.id.titleTV));
        assertEquals("Ann", text(page.getChildAt(0), R.id.nameTV));
        assertEquals("Trams, tiles and custard tarts.", text(page.getChildAt(1), R.id.contentTV));
        Screens.shot(reader, "article_detail");
        // A like goes to the server, which keeps it as Bea's like of Ann's article.
        reader.findViewById(R.id.likeLL).performClick();
        waitUntil(() -> MomentRepliesApi.store(srv.state()).all().size() == 1);
        MomentRepliesApi.Reply like = MomentRepliesApi.store(srv.state()).all().get(0);
        // One stored reply must be a like from bea to ann on this article's key.
        assertTrue(like.isLike() && like.from == bea.custId && like.to == ann.custId && like.infoKey.equals(sent.key));
        // A tip opens the tip panel (paid through the server, which leaves it unpaid here).
        reader.findViewById(R.id.payTipLL).performClick();
        // The tip click starts PayTipDialogActivity with code 134 and the article key instead of
        // paying here.
        Intent tip = shadowOf(reader).getNextStartedActivity();
        assertEquals(PayTipDialogActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(134, tip.getIntExtra("code", 0));
        assertEquals(sent.key, tip.getStringExtra("info_key"));
    }

    @Test
    public void noticesListLikesAndRepliesAndClear() throws Exception {
        // publish returns the server's copy of the moment, whose key the notices refer to.
        MomentsApi.Moment mine = rig.publish(MomentsRig.moment(ann, "Lunch by the river", 1));
        ImPeer beasPhone = new ImPeer(srv.imHost(), srv.imPort(), bea.custId, srv.state().imAuth(bea.custId));
        beasPhone.name = "Bea";
        // Sending LIKE_TEXT as the content marks the first message as a like; the second, with
        // ordinary text, is a reply.
        say(beasPhone, ann.custId, MomentRepliesApi.LIKE_TEXT, mine.key, "Lunch by the river", "b-like-1");
        say(beasPhone, ann.custId, "Looks tasty!", mine.key, "Lunch by the river", "b-reply-1");
        // Both messages count as delivered once the server has stored two replies.
        waitUntil(() -> MomentRepliesApi.store(srv.state()).all().size() == 2);

        // Unread count 2 for type 53 matches the new_count extra; opening the screen resets it to
        // 0.
        APP.getCurrentActivity.setMomentsUnread(53, 2);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentsNoticeActivity.class).putExtra("new_count", 2);
        MomentsNoticeActivity screen = Robolectric.buildActivity(MomentsNoticeActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() >= 3);
        // The reply, sent second, is the first row, so notices are listed newest first.
        View newest = list.getChildAt(0);
        assertEquals("Bea", text(newest, R.id.nameTV));
        assertEquals("Looks tasty!", text(newest, R.id.contentTV));
        assertEquals("Lunch by the river", text(newest, R.id.infoContentTV));
        assertEquals(0, APP.getCurrentActivity.getUnreadCount(53));
        Screens.shot(screen, "moments_notice");

        screen.findViewById(R.id.rightTextView).performClick();
        // The clear action asks for confirmation; only the positive button empties the list.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Closes bea's IM connection, which the rig's teardown does not.
        beasPhone.socket.close();
    }

    @Test
    public void repliesOfAMomentAndOfOneReply() throws Exception {
        MomentsApi.Moment mine = rig.publish(MomentsRig.moment(ann, "Our new kitten", 1));
        ImPeer beasPhone = new ImPeer(srv.imHost(), srv.imPort(), bea.custId, srv.state().imAuth(bea.custId));
        beasPhone.name = "Bea";
        say(beasPhone, ann.custId, "So cute!", mine.key, "Our new kitten", "b-reply-2");
        waitUntil(() -> MomentRepliesApi.store(srv.state()).all().size() == 1);

        // A local entity for the same moment, given the server's key and id; commentCount 1
        // produces the "comment 1" header.
        MomentsEntity entity = MomentsRig.moment(ann, "Our new kitten", 1);
        entity.infoKey = mine.key;
        entity.infoId = "" + mine.id;
        entity.commentCount = 1;
        Bundle data = new Bundle();
        data.putParcelable("data", entity);
        // The entity travels as a Parcelable under "data" inside a Bundle that is itself the
        // "data" extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentReplyPopActivity.class).putExtra("data", data);
        MomentReplyPopActivity pop = Robolectric.buildActivity(MomentReplyPopActivity.class, open).setup().get();
        RecyclerView list = pop.findViewById(R.id.recyclerView);
        // The adapter reports two items for this one reply; the first laid-out row is the reply.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() >= 1);
        assertEquals(pop.getString(R.string.comment) + " 1", text(pop.getWindow().getDecorView(), R.id.closeReplyTV));
        assertEquals("So cute!", text(list.getChildAt(0), R.id.contentTV));
        assertEquals("Bea", text(list.getChildAt(0), R.id.nameTV));
        Screens.shot(pop, "moment_reply_pop");

        // The reply opens as a thread of its own, the root reply first.
        list.getChildAt(0).performClick();
        Intent thread = shadowOf(pop).getNextStartedActivity();
        assertEquals(MomentReplyActivity.class.getName(), thread.getComponent().getClassName());
        MomentReplyActivity screen = Robolectric.buildActivity(MomentReplyActivity.class, thread).setup().get();
        RecyclerView replies = screen.findViewById(R.id.recyclerView);
        // Waits until the thread's first page has loaded and the adapter is no longer loading
        // more.
        waitUntil(() -> replies.getChildCount() >= 1 && !((a6.ReplyAdapter) replies.getAdapter()).isLoadingMore());
        assertEquals("So cute!", text(replies.getChildAt(0), R.id.contentTV));
        Screens.shot(screen, "moment_reply");
        beasPhone.socket.close();
    }

    @Test
    public void customerMomentsPageListsTheirMoments() throws Exception {
        // Bea signs in to publish two moments, then ann signs back in, so the page belongs to
        // another customer and the publish icon is hidden.
        rig.signIn(bea);
        rig.publish(MomentsRig.moment(bea, "Hiking day", 1));
        rig.publish(MomentsRig.moment(bea, "Rainy morning", 1));
        rig.signIn(ann);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustMomentsActivity.class)
                .putExtra("cust_id", "" + bea.custId).putExtra("cust_name", "Bea");
        CustMomentsActivity screen = Robolectric.buildActivity(CustMomentsActivity.class, open).setup().get();
        assertEquals("Bea", text(screen.getWindow().getDecorView(), R.id.middleTextView));
        assertEquals(View.GONE, screen.findViewById(R.id.publishIV).getVisibility());
        PullToRefreshListView list = screen.findViewById(R.id.listview_dynamic);
        // Both the list and the count label must show 2 before the rows are checked.
        waitUntil(() -> screen.moments.size() == 2 && "2".equals(text(screen.getWindow().getDecorView(), R.id.momentsCountTV)));
        // The later moment comes first and carries the day label; the second shares that day, so
        // its sameAsFirst flag is set.
        assertEquals("Rainy morning", screen.moments.get(0).content);
        assertFalse(screen.moments.get(0).day.isEmpty());
        assertTrue(screen.moments.get(1).sameAsFirst);
        Screens.shot(screen, "cust_moments");
    }

    @Test
    public void storyPlayerShowsItsVideoMoments() throws Exception {
        String video = srv.base() + "files/dusk.mp4";
        // ShadowMediaPlayer can only prepare a data source that has registered media info; here it
        // is a 5000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Category 4 with a cover picture and the video URL makes a video moment.
        MomentsEntity clip = MomentsRig.moment(bea, "Waves at dusk", 4, rig.picture("cover.jpg", Color.DKGRAY), video);
        StoryInfo story = new StoryInfo();
        story.custId = "" + bea.custId;
        story.author = "Bea";
        story.moments.add(clip);
        ArrayList<StoryInfo> stories = new ArrayList<>();
        stories.add(story);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentPlayVideoActivity.class)
                .putParcelableArrayListExtra("moments", stories).putExtra("is_story", true);
        MomentPlayVideoActivity screen = Robolectric.buildActivity(MomentPlayVideoActivity.class, open).setup().get();
        RecyclerView pages = screen.findViewById(R.id.rv_play_vedio);
        // One story holding one moment gives exactly one page.
        waitUntil(() -> pages.getChildCount() == 1);
        View page = pages.getChildAt(0);
        assertEquals("Bea", text(page, R.id.nameTV));
        assertEquals("Waves at dusk", text(page, R.id.contentTV));
        Screens.shot(screen, "moment_play_vedio");
        page.findViewById(R.id.closeIV).performClick();
        assertTrue(screen.isFinishing());
    }

    /** A story video whose stream fails: its player is released, so the next video gets a new one. */
    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void storyPlayerReleasesAStreamThatFails() throws Exception {
        String video = srv.base() + "files/dusk.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Records the shadow of every MediaPlayer created, so the first player built for the story
        // can be failed below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        StoryInfo story = new StoryInfo();
        story.custId = "" + bea.custId;
        story.moments.add(MomentsRig.moment(bea, "Waves at dusk", 4, rig.picture("cover.jpg", Color.DKGRAY), video));
        ArrayList<StoryInfo> stories = new ArrayList<>();
        stories.add(story);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentPlayVideoActivity.class)
                .putParcelableArrayListExtra("moments", stories).putExtra("is_story", true);
        Robolectric.buildActivity(MomentPlayVideoActivity.class, open).setup();
        waitUntil(() -> !made.isEmpty());
        // Fires the error listener as a failed IO stream; the DeviceMediaPlayer shadow records
        // whether the player was released.
        made.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(((DeviceMediaPlayer) made.get(0)).released);
    }

    @Test
    public void coreServiceConvertsAVideo() throws Exception {
        File clip = tmp.newFile("raw.mp4");
        // Makes a one-second 320x240 test pattern at 10 fps. -y is needed because newFile already
        // created the empty file, and the output is discarded so the pipe cannot fill.
        Process make = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", clip.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor returns false if ffmpeg is still running after 60 seconds.
        assertTrue(make.waitFor(60, TimeUnit.SECONDS));
        assertTrue(clip.length() > 0);
        MomentsEntity local = MomentsRig.moment(ann, "Converted clip", 4, clip.getPath());
        // The moment is stored locally first, so the service has a row whose videoPath it can
        // update.
        assertTrue(new ChatDao().saveMoment(local));

        Context app = RuntimeEnvironment.getApplication();
        final Intent[] result = new Intent[1];
        // Registered before the broadcast is sent; the array lets the receiver hand the result
        // intent back to the test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter("com.zendatec.sweetalk.CONVERT_VIDEO_RESULT_ACTION"));
        // The service is created and started, with flags 0 and start id 1, before the convert
        // broadcast is sent.
        Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        Intent convert = new Intent("com.zendatec.sweetalk.CONVERT_VIDEO_ACTION");
        // The guid becomes the output file name, "converted-1.mp4"; the id links the result to the
        // saved moment.
        convert.putExtra("path", clip.getPath()).putExtra("id", local.momentId).putExtra("guid", "converted-1")
                .putExtra("scale_rate", 1.0f).putExtra("type_id", 1);
        app.sendBroadcast(convert);
        waitUntil(() -> result[0] != null);
        File saved = new File(result[0].getStringExtra("save_path"));
        assertEquals("converted-1.mp4", saved.getName());
        assertTrue(saved.length() > 0);
        // The service writes the converted file's path into the stored moment's videoPath.
        assertEquals(saved.getAbsolutePath(), new ChatDao().getMoments().get(0).videoPath);
    }
}

package com.zendatec.sweetalk.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.fragment.FriendsMomentsActivity;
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
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.ApiUrls;
import app.moments.MomentsAdapter;
import app.moments.MomentsContentFragment;
import server.Account;
import server.StandIn;
import server.api.HomeApi;
import server.api.MomentsApi;

/**
 * Moments through the real screens against the stand-in server: a moment with text and two pictures
 * published by one customer reaches a friend's feed with its pictures; the author deletes it and it
 * leaves both feeds; its text is translated; the text box stops at 120 characters.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000071", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000072", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        HomeApi.befriend(srv, ann.custId, bea.custId);
        signIn(ann);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    void signIn(Account who) {
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        APP.getInstance().saveLoginInfo("" + who.custId, who.displayId, who.token);
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        APP.getCurrentActivity.setUserName(who.custName);
        ApiUrls.refreshParams(true);
    }

    String picture(String name, int color) throws Exception {
        File f = tmp.newFile(name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** Publishes text and pictures through PublishMomentActivity, as the camera button opens it. */
    PublishMomentActivity publish(String text, String... pictures) {
        PublishMomentActivity screen = Robolectric.buildActivity(PublishMomentActivity.class).setup().get();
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
        return screen;
    }

    /** The friends' feed as the Me tab opens it. */
    MomentsContentFragment openFeed() {
        FriendsMomentsActivity screen = Robolectric.buildActivity(FriendsMomentsActivity.class).setup().get();
        waitUntil(() -> screen.momentsFragment.adapter != null && !screen.momentsFragment.loading);
        return screen.momentsFragment;
    }

    static void layOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    /** The feed row showing the moment with that text, or null. */
    static MomentsAdapter.MomentContentHolder row(MomentsContentFragment feed, String text) {
        layOut(feed.recyclerView);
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
        for (MomentsApi.Moment m : MomentsApi.store(srv.state()).all()) if (!m.deleted) out.add(m);
        return out;
    }

    @Test
    public void momentWithTwoPicturesReachesAFriendsFeed() throws Exception {
        publish("Sunset at the pier", picture("a.jpg", Color.RED), picture("b.jpg", Color.BLUE));
        // Saved locally, shown first in the author's feed, which uploads the files and sends it.
        MomentsContentFragment mine = openFeed();
        waitUntil(() -> row(mine, "Sunset at the pier") != null);
        waitUntil(() -> live(srv).size() == 1);
        MomentsApi.Moment sent = live(srv).get(0);
        assertEquals(ann.custId, sent.owner);
        assertEquals(2, sent.categoryId);
        assertEquals(2, sent.files.size());
        assertTrue(sent.files.get(0)[0].startsWith(srv.base() + "files/dynamic/"));

        signIn(bea);
        MomentsContentFragment hers = openFeed();
        waitUntil(() -> row(hers, "Sunset at the pier") != null);
        MomentsAdapter.MomentContentHolder shown = row(hers, "Sunset at the pier");
        assertEquals("" + ann.custId, shown.entity.custId);
        assertEquals(2, shown.entity.files.size());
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
            return r != null && r.entity.infoId != null && !r.entity.infoId.isEmpty();
        });
        row(mine, "To be removed").itemView.findViewById(R.id.deleteTV).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> live(srv).isEmpty());
        waitUntil(() -> row(mine, "To be removed") == null);

        signIn(bea);
        MomentsContentFragment hers = openFeed();
        assertEquals(null, row(hers, "To be removed"));
    }

    @Test
    public void momentTextIsTranslatedIntoTheCustomersLanguage() {
        signIn(bea);
        publish("The cat is black");
        openFeed();
        waitUntil(() -> live(srv).size() == 1);

        signIn(ann);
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
    public void textStopsAtOneHundredTwentyCharacters() {
        PublishMomentActivity screen = Robolectric.buildActivity(PublishMomentActivity.class).setup().get();
        EditText box = screen.findViewById(R.id.send_text_et);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 130; i++) longText.append((char) ('a' + i % 26));
        box.setText(longText);
        assertEquals(120, box.getText().length());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

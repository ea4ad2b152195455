package app.valrara;

import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.zendatec.sweetalk.moments.MomentsEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.callback.RequestCallback;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import server.Account;
import server.StandIn;
import server.api.MomentsApi;
import testing.MomentsRig;

/**
 * Publishing a moment: the moment saved on the phone has its pictures uploaded (m=dynamic) and is
 * sent with moments.setMoment; the local copy then goes, and a friend's moments.getMoments lists it
 * with both pictures. Deleting it (moments.delMoment) takes it out of the friend's feed.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsSyncManagerTest {
    /**
     * Each test gets its own folder: the rig is built on it, and the video test creates its clip
     * file in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MomentsRig rig;
    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        rig = new MomentsRig(tmp, "13800000081", "13800000082");
        srv = rig.srv;
        ann = rig.ann;
        bea = rig.bea;
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * Reads the current account's feed and returns its moments, or an empty list when the reply
     * carries none. The callback stores either the parsed reply or the failure message in the same
     * slot; the instanceof check below then fails with that message as its text, so a failed
     * request is reported by its message rather than by a cast error.
     */
    List<MomentsEntity> feed() {
        MomentsListRequest request = new MomentsListRequest(1, "2", "", "0", "0", "0", "0", "0", "");
        final Object[] got = new Object[1];
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                got[0] = response;
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                got[0] = msg;
            }
        });
        waitUntil(() -> got[0] != null);
        assertTrue(String.valueOf(got[0]), got[0] instanceof MomentsListRequest);
        MomentsListRequest reply = (MomentsListRequest) got[0];
        assertEquals(2000, reply.code);
        return reply.moments == null ? new ArrayList<>() : reply.moments;
    }

    @Test
    public void savedMomentIsUploadedAndReachesAFriend() throws Exception {
        // The third argument becomes the moment's category id, as the video test's check on
        // sent.categoryId shows; the two pictures become the two files the server must receive.
        MomentsEntity e = MomentsRig.moment(ann, "Sunset at the pier", 2, rig.picture("a.jpg", Color.RED), rig.picture("b.jpg", Color.BLUE));
        MomentsApi.Moment sent = rig.publish(e);
        // The local row is gone only once publishing has finished, so waiting for an empty ChatDao
        // makes the checks on e below see its final state, including the key the server assigned.
        waitUntil(() -> new ChatDao().getMoments().isEmpty());
        assertEquals(2, sent.files.size());
        assertEquals(220, e.reserved1);
        assertEquals(sent.key, e.infoKey);

        // Read as bea: the feed must hold exactly ann's one moment, with its picture links
        // pointing into the server's files/dynamic/ folder.
        rig.signIn(bea);
        List<MomentsEntity> hers = feed();
        assertEquals(1, hers.size());
        MomentsEntity shown = hers.get(0);
        assertEquals("Sunset at the pier", shown.content);
        assertEquals("" + ann.custId, shown.custId);
        assertEquals(2, shown.files.size());
        assertTrue(shown.files.get(0).value.startsWith(srv.base() + "files/dynamic/"));

        // The delete must be sent by the author, with the key the server returned when she
        // published.
        rig.signIn(ann);
        MomentDeleteParams delete = new MomentDeleteParams(sent.key, "");
        final ApiResponse[] done = new ApiResponse[1];
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, delete).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                done[0] = response;
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String raw) {
                fail(msg);
            }
        });
        waitUntil(() -> done[0] != null);
        assertEquals(2000, done[0].code);
        // Reading bea's feed again checks that the deletion reached the other account's feed as
        // well.
        rig.signIn(bea);
        assertTrue(feed().isEmpty());
    }

    @Test
    public void videoMomentSendsItsCoverAndTheVideoFile() throws Exception {
        // A video moment is published as a cover picture followed by the video path.
        String cover = rig.picture("cover.jpg", Color.GREEN);
        File video = tmp.newFile("clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        MomentsApi.Moment sent = rig.publish(MomentsRig.moment(ann, "My clip", 4, cover, video.getPath()));
        assertEquals(4, sent.categoryId);
        assertEquals(2, sent.files.size());
        // The second file the server received is the video, so the cover must be sent first.
        assertTrue(sent.files.get(1)[1], sent.files.get(1)[1].endsWith(".mp4"));
    }

}

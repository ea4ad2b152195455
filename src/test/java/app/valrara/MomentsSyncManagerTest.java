package app.valrara;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvotor.json.JsonArray;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.callback.RequestCallback;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import server.Account;
import server.StandIn;
import server.api.HomeApi;
import server.api.MomentsApi;

/**
 * Publishing a moment: the moment saved on the phone has its pictures uploaded (m=dynamic) and is
 * sent with moments.setMoment; the local copy then goes, and a friend's moments.getMoments lists it
 * with both pictures. Deleting it (moments.delMoment) takes it out of the friend's feed.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsSyncManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // One manager a process: a fresh one for each test's fresh app.
        MomentsSyncManager.instance = null;
        ann = srv.state().login(srv.state().createAccount("13800000081", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000082", "86", "pw"));
        ann.custName = "Ann";
        HomeApi.befriend(srv, ann.custId, bea.custId);
        signIn(srv, ann);
    }

    @After
    public void tearDown() {
        srv.stop();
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

    /** A moment as PublishMomentActivity saves it. */
    MomentsEntity localMoment(String text, String... paths) {
        MomentsEntity e = new MomentsEntity();
        e.infoKey = "guid-" + text.hashCode();
        e.custId = "" + ann.custId;
        e.custName = "Ann";
        e.content = text;
        e.typeId = 1;
        e.categoryId = paths.length > 0 ? 2 : 1;
        e.files = new ArrayList<>();
        for (String p : paths) {
            MomentTag t = new MomentTag();
            t.label = t.value = p;
            e.files.add(t);
        }
        e.extras = new JsonArray();
        assertTrue(new ChatDao().saveMoment(e));
        return e;
    }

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
        MomentsEntity e = localMoment("Sunset at the pier", picture("a.jpg", Color.RED), picture("b.jpg", Color.BLUE));
        MomentsSyncManager.getInstance().prepareUpload(e);
        waitUntil(() -> !MomentsApi.store(srv.state()).all().isEmpty() && new ChatDao().getMoments().isEmpty());
        MomentsApi.Moment sent = MomentsApi.store(srv.state()).all().get(0);
        assertEquals(2, sent.files.size());
        assertEquals(220, e.reserved1);
        assertEquals(sent.key, e.infoKey);

        signIn(srv, bea);
        List<MomentsEntity> hers = feed();
        assertEquals(1, hers.size());
        MomentsEntity shown = hers.get(0);
        assertEquals("Sunset at the pier", shown.content);
        assertEquals("" + ann.custId, shown.custId);
        assertEquals(2, shown.files.size());
        assertTrue(shown.files.get(0).value.startsWith(srv.base() + "files/dynamic/"));

        signIn(srv, ann);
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
        signIn(srv, bea);
        assertTrue(feed().isEmpty());
    }

    @Test
    public void videoMomentSendsItsCoverAndTheVideoFile() throws Exception {
        String cover = picture("cover.jpg", Color.GREEN);
        File video = tmp.newFile("clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        MomentsEntity e = localMoment("My clip", cover, video.getPath());
        e.categoryId = 4;
        new ChatDao().updateMoment(e);
        MomentsSyncManager.getInstance().prepareUpload(e);
        waitUntil(() -> !MomentsApi.store(srv.state()).all().isEmpty());
        MomentsApi.Moment sent = MomentsApi.store(srv.state()).all().get(0);
        assertEquals(4, sent.categoryId);
        assertEquals(2, sent.files.size());
        assertTrue(sent.files.get(1)[1], sent.files.get(1)[1].endsWith(".mp4"));
    }

}

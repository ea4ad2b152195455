package testing;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alvotor.json.JsonArray;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsEntity;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.db.ChatDao;
import app.valrara.MomentTag;
import app.valrara.MomentsSyncManager;
import server.Account;
import server.StandIn;
import server.api.HomeApi;
import server.api.MomentsApi;

/**
 * What the moments tests share: a fresh stand-in server with two friends, Ann (signed in) and Bea; pictures to
 * publish; moments kept on the phone as PublishMomentActivity keeps them and sent by the program's own upload.
 */
public final class MomentsRig {
    public final StandIn srv;
    public final Account ann, bea;
    private final TemporaryFolder tmp;

    public MomentsRig(TemporaryFolder tmp, String annPhone, String beaPhone) {
        this.tmp = tmp;
        srv = StandIn.start();
        // One upload manager a process: a fresh one for each test's fresh app.
        MomentsSyncManager.instance = null;
        ann = srv.state().login(srv.state().createAccount(annPhone, "86", "pw"));
        bea = srv.state().login(srv.state().createAccount(beaPhone, "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        HomeApi.befriend(srv, ann.custId, bea.custId);
        signIn(ann);
    }

    /** The app signed in as that customer, under their name. */
    public void signIn(Account who) {
        Jobs.signIn(srv, who);
        APP.getCurrentActivity.setUserName(who.custName);
    }

    /** A small JPEG of one colour in the test's folder; its path. */
    public String picture(String name, int color) throws IOException {
        File f = tmp.newFile(name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** A moment as PublishMomentActivity makes it (not kept yet): category 1 text, 2 pictures, 4 video (cover, video). */
    public static MomentsEntity moment(Account who, String text, int category, String... files) {
        MomentsEntity e = new MomentsEntity();
        e.infoKey = "guid-" + System.nanoTime();
        e.custId = "" + who.custId;
        e.custName = who.custName;
        e.content = text;
        e.typeId = 1;
        e.categoryId = category;
        e.files = new ArrayList<>();
        for (String p : files) {
            MomentTag t = new MomentTag();
            t.label = t.value = p;
            e.files.add(t);
        }
        e.extras = new JsonArray();
        return e;
    }

    /** The moment kept on the phone and then sent by the program's own upload, as the feed sends it; its server copy. */
    public MomentsApi.Moment publish(MomentsEntity e) {
        int before = MomentsApi.store(srv.state()).all().size();
        assertTrue(new ChatDao().saveMoment(e));
        MomentsSyncManager.getInstance().prepareUpload(e);
        Jobs.waitUntil(() -> MomentsApi.store(srv.state()).all().size() > before);
        return MomentsApi.store(srv.state()).all().get(before);
    }
}

/*
 * Drives customer A's chat screens under Robolectric against a StandIn server on loopback and
 * checks what customer B's IM client or the server ends up with. setUp starts the server, makes A
 * and B friends and signs A in. Tests that send something call connect first, so A's PushService
 * is bound and connected and an ImPeer for B is listening, and then open the chat screen.
 * receivedByB returns the next chat content B gets, fetch downloads an uploaded URL, picture and
 * picked produce a photo picker result, and viewer stores a message and opens the media viewer on
 * it.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;

import testing.ImPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.StickerNameCache;
import app.db.ChatDao;

import com.alvotor.im.Msg;
import com.alvotor.im.ReceivedMsg;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;
import server.im.ImServer;

/**
 * Chat media for customer A against the stand-in servers on loopback: a picture from the photo
 * picker and a voice message are uploaded and reach B (a second IM client), a sticker is added and
 * sent, an emoji pack is downloaded from the store and used, and a picture is saved from the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaChatTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server and account
     * state.
     */
    StandIn srv;
    /**
     * The IM plugin of srv, used to count A's live connections.
     */
    ImServer im;
    /**
     * Two accounts with different phone numbers, logged in and befriended in setUp; custId and
     * imAuth are read from them later.
     */
    Account a, b;
    /**
     * Set only by connect, so it stays null in tests that never connect; tearDown checks this
     * before closing its socket.
     */
    ImPeer bPhone;

    @Before
    public void setUp() throws Exception {
        srv = StandIn.start();
        im = srv.plugin(ImServer.class);
        a = srv.state().login(srv.state().createAccount("13800000031", "86", "pw"));
        b = srv.state().login(srv.state().createAccount("13800000032", "86", "pw"));
        // Friendship on the IM side, so A's messages are delivered to B.
        ImServer.rules(srv.state()).befriend(a.custId, b.custId);
        // Makes A the app's signed-in user before any screen opens.
        signIn(srv, a);
    }

    @After
    public void tearDown() throws IOException {
        if (bPhone != null) bPhone.socket.close();
        srv.stop();
    }

    /**
     * Each round advances the main looper by 200 ms of virtual time, then tests cond, then sleeps
     * 20 ms of real time so server and socket threads can run. After 30 s of wall-clock time it
     * returns false rather than throwing, which is why callers wrap it in assertTrue.
     */
    boolean await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A connected, B listening on the IM server. */
    void connect() throws Exception {
        // the IM service as the app binds it
        com.zendatec.sweetalk.service.PushService service = Robolectric.setupService(com.zendatec.sweetalk.service.PushService.class);
        // onBind is called by hand, and its binder is registered with the shadow application. The
        // app's bindService to PushService is then answered with this binder instead of failing.
        android.os.IBinder binder = service.onBind(new Intent(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class));
        shadowOf(APP.getInstance()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(APP.getInstance(), com.zendatec.sweetalk.service.PushService.class), binder);
        // Opens A's IM connection. Waiting for exactly one connection ensures A is online before
        // B's peer logs in.
        APP.getInstance().checkConnection();
        assertTrue("A connected", await(() -> im.connectionCount(a.custId) == 1));
        // Logs in as B with B's IM credentials; incoming frames queue in bPhone.frames.
        bPhone = new ImPeer(srv.imHost(), srv.imPort(), b.custId, b.imAuth);
    }

    /** The next chat message B receives, as its content JSON. */
    JsonBuilder receivedByB() throws Exception {
        // Allows 60 s. Each round idles the main looper for 100 ms and waits up to 100 ms for a
        // frame. Frames that are not RECV are dropped, and RECV content of type 46 or 50 is
        // skipped, so the first other chat content is returned.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            byte[] f = bPhone.frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && Msg.GetType(f) == ImServer.RECV) {
                ReceivedMsg got = new ReceivedMsg();
                got.Get(f);
                // A RECV from any sender but A fails the test instead of being skipped.
                assertEquals(a.custId, got.from_cust_id);
                JsonBuilder content = new JsonBuilder(got.content);
                int type = content.getInt("type");
                if (type == 46 || type == 50) {
                    continue; // call signals and translation lines that earlier call tests left queued
                }
                return content;
            }
        }
        // Reached only when the deadline passes with no matching frame.
        throw new AssertionError("B received nothing");
    }

    /**
     * Asserts HTTP 200 before reading the whole body; callers then check that the returned length
     * is above zero.
     */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes a 64×48 single-colour PNG under the given name in the app cache dir, overwriting any
     * earlier file, and returns it.
     */
    static File picture(String name) throws IOException {
        File f = new File(APP.getInstance().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * The chat names B as owner and A as toCustId. It travels as a Parcelable "data" inside a
     * Bundle stored under the extra "data". setup runs the activity up to resumed, and idling
     * flushes work it posted before the test touches it.
     */
    MessageListActivity open() {
        Chat chat = new Chat();
        chat.ownerId = b.custId;
        chat.toCustId = a.custId;
        chat.name = "Bea";
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", chat);
        Intent intent = new Intent(APP.getInstance(), MessageListActivity.class);
        intent.putExtra("data", bundle);
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Builds the result the photo picker hands back: a one-item PhotoItem list under "gl_arr",
     * with id 0 and the file's path and name.
     */
    static Intent picked(File file) {
        PhotoItem item = new PhotoItem(0L, file.getAbsolutePath());
        item.name = file.getName();
        ArrayList<PhotoItem> list = new ArrayList<>();
        list.add(item);
        return new Intent().putExtra("gl_arr", list);
    }

    @Test
    public void pictureFromThePickerIsUploadedAndReachesTheFriend() throws Exception {
        connect();
        MessageListActivity screen = open();
        // moreIV opens the panel that holds pictureLL.
        screen.findViewById(R.id.moreIV).performClick();
        screen.findViewById(R.id.pictureLL).performClick();
        // The picture button must start PhotoActivity for a result; that request is then answered
        // as if the picker returned beach.png.
        Intent toPicker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), toPicker.getComponent().getClassName());
        shadowOf(screen).receiveResult(toPicker, Activity.RESULT_OK, picked(picture("beach.png")));

        JsonBuilder content = receivedByB();
        // Type 2 content is the upload URL. It must point at this server and serve a non-empty
        // body.
        assertEquals(2, content.getInt("type"));
        String url = content.getString("content");
        assertTrue(url, url.startsWith(srv.base()));
        assertTrue(fetch(url).length > 0);
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessage() throws Exception {
        connect();
        // Granted before the screen opens, so pressing the record button can start the recorder.
        shadowOf(APP.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MessageListActivity screen = open();
        // Switches the input area to the hold-to-record button.
        screen.findViewById(R.id.voiceIV).performClick();
        long t = SystemClock.uptimeMillis();
        // The press alone must create the recorder.
        screen.recordButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotNull("recording", screen.recorder);
        Thread.sleep(1200);
        // the microphone of the test machine: a short AMR file where the recorder writes
        try (FileOutputStream out = new FileOutputStream(screen.recordPath)) {
            // An AMR header followed by 320 zero bytes gives the upload a non-empty file at
            // screen.recordPath.
            out.write("#!AMR\n".getBytes());
            out.write(new byte[320]);
        }
        // Released 1200 ms after the press. For this hold the message is expected to carry a
        // "second" value of 1.
        screen.recordButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10, 0));

        JsonBuilder content = receivedByB();
        // Type 4 content is a URL whose body must download non-empty.
        assertEquals(4, content.getInt("type"));
        assertEquals(1, content.getInt("second"));
        assertTrue(fetch(content.getString("content")).length > 0);
    }

    @Test
    public void stickerAddedFromThePickerIsSent() throws Exception {
        connect();
        MessageListActivity screen = open();
        // Kept as a controller so the sticker screen can be taken through pause, stop and destroy
        // later.
        ActivityController<GifFaceActivity> controller = Robolectric.buildActivity(GifFaceActivity.class).setup();
        GifFaceActivity stickers = controller.get();
        // The picker result goes straight into onActivityResult with request code 111. Adding the
        // sticker completes asynchronously, so addedGifCount is awaited.
        stickers.onActivityResult(111, Activity.RESULT_OK, picked(picture("smile.png")));
        assertTrue(await(() -> stickers.addedGifCount == 1));
        // leaving the sticker screen tells the chat to reload
        controller.pause().stop().destroy();
        // After the reload, two names are expected; the one at index 1 is taken as the sticker
        // just added.
        assertTrue(await(() -> StickerNameCache.names.size() == 2));
        String name = StickerNameCache.names.get(1);
        screen.sendMedia(42, name, 0);

        JsonBuilder content = receivedByB();
        assertEquals(42, content.getInt("type"));
        assertTrue(content.getString("content").startsWith(srv.base()));
        // The sticker must also be stored once in the local ChatDao.
        assertEquals(1, new ChatDao().getGifFaces().size());
    }

    @Test
    public void stickerSelectedThenDeselectedIsNotDeleted() throws Exception {
        // Needs no IM connection; only the local sticker store is involved.
        GifFaceActivity stickers = Robolectric.buildActivity(GifFaceActivity.class).setup().get();
        stickers.onActivityResult(111, Activity.RESULT_OK, picked(picture("wink.png")));
        assertTrue(await(() -> stickers.addedGifCount == 1));
        stickers.findViewById(R.id.rightTextView).performClick(); // edit
        RecyclerView grid = stickers.findViewById(R.id.recyclerview);
        // The grid is measured and laid out by hand at 480×800, so the layout manager creates the
        // item view at position 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View face = grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.photo_img_view);
        face.performClick(); // selected
        face.performClick(); // and unselected again
        // Delete is pressed with nothing selected, so the one stored sticker must remain.
        stickers.findViewById(R.id.deleteBtn).performClick();
        assertEquals(1, new ChatDao().getGifFaces().size());
    }

    @Test
    public void emojiPackIsDownloadedFromTheStoreAndUsed() throws Exception {
        connect();
        MessageListActivity screen = open();
        DownLoadEmojiActivity store = Robolectric.buildActivity(DownLoadEmojiActivity.class).setup().get();
        ListView list = store.findViewById(R.id.lv_download_emoji);
        // The store screen loads its list from the server; two packs are expected before the first
        // is taken.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        DownEmojiModel pack = (DownEmojiModel) list.getAdapter().getItem(0);

        Bundle bundle = new Bundle();
        bundle.putParcelable("data", pack);
        // The pack is handed over the same way as a chat: a Parcelable "data" inside a Bundle
        // under "data".
        Intent intent = new Intent(store, DownloadEmojiDetailActivity.class).putExtra("data", bundle);
        ActivityController<DownloadEmojiDetailActivity> controller = Robolectric.buildActivity(DownloadEmojiDetailActivity.class, intent).setup();
        DownloadEmojiDetailActivity detail = controller.get();
        detail.downloadButton.performClick();
        // faceIds is set once the download completes, and the first face must then exist as
        // pack1_1.png in the pictures dir.
        assertTrue(await(() -> detail.faceIds != null));
        assertTrue(new File(APP.getInstance().getPicturesDir(), "pack1_1.png").isFile());
        // Destroying the detail screen and idling the looper lets the open chat screen pick up the
        // new pack.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // the chat's face panel now lists the pack after the built-in emoji
        assertEquals(2, screen.categoryAdapter.getItemCount());
        // Index 0 holds the built-in emoji, so the downloaded pack must be at index 1.
        DownEmojiModel shown = screen.categoryAdapter.items.get(1);
        assertEquals(pack.id, shown.id);
        // The popup adapter is built only to read the pack's first face; its click handler does
        // nothing.
        app.chat.GifItem first = new app.chat.GifPopupAdapter(screen, shown, g -> { }).items.get(0);
        screen.sendFace(first);

        JsonBuilder content = receivedByB();
        // Type 3 content is the face's file name, not a URL.
        assertEquals(3, content.getInt("type"));
        assertEquals("pack1_1.png", content.getString("content"));
    }

    @Test
    public void viewerSavesAPictureToTheGallery() throws Exception {
        File file = picture("sunset.png");
        viewer(2, file, null);

        // the viewer's menu: save
        org.greenrobot.eventbus.EventBus.getDefault().post(new userprofile.PacketType(167, 1));
        assertTrue(await(() -> APP.getInstance().getString(R.string.saved_to_system_album).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void viewerSavingAnEmptyPictureSaysItFailed() throws Exception {
        // A zero-length file, so saving it is expected to fail.
        File file = new File(APP.getInstance().getCacheDir(), "empty.png");
        file.createNewFile();
        // the viewer's menu: save, to this viewer only (viewers of earlier tests stay registered)
        viewer(2, file, null).intEventBus(new userprofile.PacketType(167, 1));
        assertTrue(await(() -> APP.getInstance().getString(R.string.save_fail).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void videoWhoseDownloadFailedIsFetchedAgainOnPlay() throws Exception {
        // The video URL points at port 1 on loopback, where the download is expected to fail.
        MsgSlideImageActivity viewer = viewer(5, picture("cover.png"), "http://127.0.0.1:1/clip.swm");
        MomentMediaAdapter.VideoMomentViewHolder page = viewer.videoHolder;
        assertTrue("play offered after the failed download", await(() -> page.playButton.getVisibility() == View.VISIBLE));
        // After the failed download, pressing play must show the progress bar again.
        page.playButton.performClick();
        assertEquals("downloading again", View.VISIBLE, page.progressBar.getVisibility());
    }

    /** The chat's media viewer opened on a message of that type (2 picture, 5 video) holding the file. */
    MsgSlideImageActivity viewer(int type, File file, String video) throws Exception {
        // newMessage builds a message of the given type holding the file path. A video URL is
        // added to contentJson, and content is then serialised again so the string matches the
        // JSON.
        MessageListActivity screen = open();
        ChatMsg msg = screen.newMessage(type, file.getAbsolutePath());
        if (video != null) {
            msg.contentJson.putString("video", video);
        }
        msg.content = msg.contentJson.toString();
        // Stored locally so the viewer can find it by chat 0, sender B, receiver A and the message
        // number.
        new ChatDao().saveMsg(screen, msg);

        Intent intent = new Intent(screen, MsgSlideImageActivity.class);
        intent.putExtra("chat_id", 0L);
        intent.putExtra("from_cust_id", b.custId);
        intent.putExtra("to_cust_id", a.custId);
        intent.putExtra("client_msg_id", msg.msgNo);
        // Storage permissions are granted before setup, so the viewer can read and save the file.
        shadowOf(APP.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MsgSlideImageActivity viewer = Robolectric.buildActivity(MsgSlideImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null currentMsg shows the viewer found the stored message.
        assertNotNull(viewer.currentMsg);
        return viewer;
    }
}

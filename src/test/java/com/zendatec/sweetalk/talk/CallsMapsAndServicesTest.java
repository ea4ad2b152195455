package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvivan.voiceengine.ScreenRecorderService;
import com.alvotor.im.Msg;
import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.SentMsg;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.map.GaoDeLocationReportActivity;
import com.zendatec.sweetalk.map.LocationNavigationActivity;
import com.zendatec.sweetalk.map.SearchAddressResultActivity;
import com.zendatec.sweetalk.moments.MomentsPostionActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.EliteMsg;
import com.zendatec.sweetalk.service.F2FPushService;
import com.zendatec.sweetalk.service.NotifyService;
import com.zendatec.sweetalk.ui.snowfall.SnowfallActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import push.PushService2;
import push.PushServiceCallback;
import server.Account;
import server.StandIn;
import server.api.HomeApi;
import t5.HeadsetEvent;
import testing.ImPeer;
import userprofile.PacketType;
import testing.Screens;

/**
 * The other versions' screens and services, each opened or started the way its code expects (the extras
 * it reads) against the stand-in servers: the voice call joins its channel, the earbud and voice-mode sheets, the
 * snowfall page, the map place picker, navigation, place search and the moment's place page, the face-to-face
 * socket service (a line each way with a second phone), the push notification service and the screen-share service.
 * With -Dshots=DIR each screen is saved as a PNG there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsMapsAndServicesTest {
    StandIn srv;
    Account ann, bea;
    Application app;
    /**
     * EventBus calls a subscriber with no thread mode on the posting thread, so events land here
     * from whichever thread posts them. Tests read the list only after idling the main looper.
     */
    final List<PacketType> events = new ArrayList<>();

    @Subscribe
    public void onPacket(PacketType event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        srv = StandIn.start();
        // Two accounts give the call and the face-to-face line a peer; only the first is signed in
        // to the app.
        ann = srv.state().login(srv.state().createAccount("13800000251", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000252", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        signIn(srv, ann);
        // The permissions are granted before any screen opens, so runtime permission checks pass
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so the map and place screens see an available location
        // source.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This is undone in tearDown; left registered, this instance would keep receiving events
        // posted in later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The voice call keeps its LiveCallView on the APP singleton, and it outlives the
        // activity, as the minimised-call test shows. It is released and cleared here, or the next
        // test would find a live one.
        if (APP.getInstance().callView != null) {
            APP.getInstance().callView.release();
            APP.getInstance().callView = null;
        }
        srv.stop();
    }

    <T extends Activity> T open(Class<T> screen, Bundle extras) {
        // open builds the screen through create, start and resume. It drains the main looper so
        // posted work has run before the screenshot and the caller's assertions.
        Intent intent = new Intent(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(activity);
        return activity;
    }

    /**
     * Builds a Bundle from alternating key and value arguments. Keys must be Strings and the count
     * even, or the cast or pairs[i + 1] throws. Integer, Long, Double and Boolean values use their
     * typed put. Anything else is cast to String, so another type throws ClassCastException and
     * null goes in as a null string. For example, extras("position", 1, "status", 1) stores two
     * ints.
     */
    static Bundle extras(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) b.putInt((String) pairs[i], (Integer) v);
            else if (v instanceof Long) b.putLong((String) pairs[i], (Long) v);
            else if (v instanceof Double) b.putDouble((String) pairs[i], (Double) v);
            else if (v instanceof Boolean) b.putBoolean((String) pairs[i], (Boolean) v);
            else b.putString((String) pairs[i], (String) v);
        }
        return b;
    }

    @Test
    public void voiceCallAsksForTheCallThenJoinsTheChannel() {
        FriendVoiceCallActivity call = open(FriendVoiceCallActivity.class,
                extras("cust_id", bea.custId, "cust_name", "Bea", "is_only_audio", true));
        // The call view is held on APP, not by the activity, and is then checked to be the content
        // frame's first child.
        LiveCallView view = APP.getInstance().callView;
        assertNotNull(view);
        assertSame(view, ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Bea", ((TextView) view.findViewById(R.id.nameTV)).getText().toString());
        // the call check (customer.getCallTranslationVIP) answers with trial time, so the call goes on
        waitUntil(() -> view.engineJoined);
        // By the time the engine has joined, both the translation check and the live-chat token
        // request have reached the server.
        assertTrue(srv.calls().contains("customer.getCallTranslationVIP"));
        assertTrue(srv.calls().contains("chat.getLiveChatToken"));
        view.findViewById(R.id.hangupBtn).performClick();
        // Hanging up finishes the screen synchronously; it is asserted without idling.
        assertTrue(call.isFinishing());
    }

    @Test
    public void voiceCallOutlivesARecreatedScreenAndTheMinimisedOne() {
        org.robolectric.android.controller.ActivityController<FriendVoiceCallActivity> c = Robolectric.buildActivity(FriendVoiceCallActivity.class,
                new Intent(app, FriendVoiceCallActivity.class).putExtras(extras("cust_id", bea.custId, "cust_name", "Bea", "is_only_audio", true))).setup();
        LiveCallView view = APP.getInstance().callView;
        waitUntil(() -> view.engineJoined);
        // recreate destroys and rebuilds the activity. The same view must come back attached to
        // the new content frame, rather than a new call being set up.
        c.recreate();
        assertSame(view, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
        // Overlay drawing is allowed before the zoom tap, which ends the screen while the call
        // goes on minimised.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        view.findViewById(R.id.zoomIV).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // After the screen is destroyed, the view is still the one on APP and not released;
        // tearDown releases it.
        assertSame(view, APP.getInstance().callView);
        assertFalse(view.released);
    }

    @Test
    public void earbudSheetShowsWhichEarbudToHandOver() {
        // With these extras the sheet asks for the right earbud to be handed over and hides the
        // left earbud's row.
        HeadsetStatusActivity sheet = open(HeadsetStatusActivity.class, extras("position", 1, "status", 1));
        assertEquals(app.getString(R.string.give_right_headset_to_other),
                ((TextView) sheet.findViewById(R.id.statusTV)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.leftHeadsetLL).getVisibility());
        assertEquals(app.getString(R.string.i_know), ((TextView) sheet.findViewById(R.id.splitBtn)).getText().toString());
        EventBus.getDefault().post(new HeadsetEvent(2, 0));
        // The looper is idled so the sheet's handling of the posted HeadsetEvent runs before the
        // status text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.separate_two_headsets),
                ((TextView) sheet.findViewById(R.id.statusTV)).getText().toString());
        sheet.findViewById(R.id.cancelTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel tap is seen only through the PacketType it posts, which onPacket captured.
        assertTrue(events.stream().anyMatch(e -> e.minor == 161));
    }

    @Test
    public void voiceModeSheetKeepsOneModeOn() {
        // The code extra comes back as the minor field of the event the sheet posts, which is
        // checked at the end.
        Face2FaceTalkSettingDialogActivity sheet = open(Face2FaceTalkSettingDialogActivity.class, extras("code", 300));
        SwitchView noise = sheet.findViewById(R.id.noiseSwitchView);
        SwitchView compatibility = sheet.findViewById(R.id.compatibilitySwitchView);
        assertTrue(compatibility.isOpened());
        assertFalse(noise.isOpened());
        // Switching noise on turns compatibility off, so only one mode is on at a time.
        noise.performClick();
        assertTrue(noise.isOpened());
        assertFalse(compatibility.isOpened());
        // Choosing noise stores voice mode 1, and the posted event carries the same value as its
        // major field.
        assertEquals(1, APP.getCurrentActivity.getVoiceMode());
        assertTrue(events.stream().anyMatch(e -> e.minor == 300 && e.major == 1));
    }

    @Test
    public void snowfallCoversTheScreenAndATapCloses() {
        // A platform drawable id is passed under "index" as the picture the page uses.
        SnowfallActivity page = open(SnowfallActivity.class, extras("index", android.R.drawable.star_on));
        assertNotNull(page.snowfallView);
        assertEquals(48, page.snowfallView.flakeCount);
        assertSame(page.findViewById(R.id.rootRL), page.snowfallView.getParent());
        page.snowfallView.performClick();
        assertTrue(page.isFinishing());
        // Opened without its extra, the page finishes straight away.
        assertTrue(open(SnowfallActivity.class, null).isFinishing());
    }

    @Test
    public void placePickerShowsTheMapAndItsSearchBox() {
        GaoDeLocationReportActivity picker = open(GaoDeLocationReportActivity.class, null);
        View clear = picker.findViewById(R.id.clearIV);
        // The clear mark is hidden while the box is empty. It shows as soon as text is set, since
        // the text watcher runs synchronously.
        assertEquals(View.GONE, clear.getVisibility());
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("cafe");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", ((EditText) picker.findViewById(R.id.searchEditText)).getText().toString());
        picker.findViewById(R.id.cancelTV).performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void navigationShowsThePlaceAndHandsTheRouteToAMapApp() {
        // The coordinates are passed as Strings, so extras stores them with putString.
        LocationNavigationActivity nav = open(LocationNavigationActivity.class,
                extras("mineLat", "31.23", "mineLng", "121.47", "address", "88 Century Avenue", "name", "Tower"));
        assertEquals("Tower", ((TextView) nav.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("88 Century Avenue", ((TextView) nav.findViewById(R.id.addressTV)).getText().toString());
        assertEquals(app.getString(R.string.action_location), ((TextView) nav.findViewById(R.id.middleTextView)).getText().toString());
        // the map-app menu answers with its pick (1 = Gaode), which is not installed here
        EventBus.getDefault().post(new PacketType(54, 1));
        // idleFor moves the paused clock 200 ms so delayed main-thread work runs too; a plain idle
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.uninstall_gaode_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeSearchShowsItsClearMarkWhileTyping() {
        SearchAddressResultActivity search = open(SearchAddressResultActivity.class,
                extras("lLatitude", 31.23, "lLongitude", 121.47));
        View close = search.findViewById(R.id.search_close_iv);
        EditText box = search.findViewById(R.id.searchEditText);
        box.setText("museum");
        assertEquals(View.VISIBLE, close.getVisibility());
        // Confirm is tapped while text is present, and the clear mark must still empty the box and
        // hide itself afterwards.
        search.findViewById(R.id.confirm_button).performClick();
        close.performClick();
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void momentPlacePageWaitsForAFixBeforeConfirming() {
        MomentsPostionActivity page = open(MomentsPostionActivity.class, null);
        TextView sure = page.findViewById(R.id.rightTextView);
        assertEquals(app.getString(R.string.sure), sure.getText().toString());
        // No location has been reported to the shadow manager, so confirm stays disabled even with
        // providers enabled.
        assertFalse(sure.isEnabled());
        page.findViewById(R.id.backImageView).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void faceToFaceServiceCarriesALineEachWay() throws Exception {
        // The service is only created. onBind is called directly and its binder is cast to the
        // interface, so calls and callbacks run in-process without IPC.
        ServiceController<F2FPushService> service = Robolectric.buildService(F2FPushService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, F2FPushService.class));
        PushService2 api = (PushService2) binder;
        final List<Integer> codes = new ArrayList<>();
        final List<ChatMsg> received = new ArrayList<>();
        // Callbacks can arrive on the service's own threads, so each list is guarded by its own
        // monitor, and the waits below lock it too.
        api.registerCallback(new PushServiceCallback.Stub() {
            @Override public void onConnected() { }
            @Override public void onStatusChanged(int status) { }
            @Override public void onNetworkChanged(boolean isConnected) { }
            @Override public void onFriendUpdated(com.zendatec.sweetalk.protocol.FriendInfo friend) { }
            @Override public void onMessage(ChatMsg chatMsg) { synchronized (received) { received.add(chatMsg); } }
            @Override public void onMessageAck(ChatMsg chatMsg) { }
            @Override public void onUserEvent(long now, String data) { }
            @Override public void onDataReceived(String key, String data) { }
            @Override public void onCodeReceived(int status) { synchronized (codes) { codes.add(status); } }
            @Override public void onNotice(String message) { }
        });
        api.login("" + ann.custId, "", "", false);
        api.sendRequest(srv.imHost(), srv.imPort(), srv.state().imAuth(ann.custId));
        waitUntil(() -> { synchronized (codes) { return codes.contains(200); } });

        // The two accounts are made friends so the server relays lines between them.
        HomeApi.befriend(srv, ann.custId, bea.custId);
        // ImPeer plays the second phone over its own socket to the same IM host.
        ImPeer peer = new ImPeer(srv.imHost(), srv.imPort(), bea.custId, srv.state().imAuth(bea.custId));
        ChatMsg line = new ChatMsg();
        // The type is set both on the message and inside its JSON content; the peer's reply below
        // does the same.
        line.type = 50;
        line.msgNo = 5001;
        line.fromCustId = ann.custId;
        line.toCustId = bea.custId;
        line.contentJson = new JsonBuilder().putInt("type", 50).putValue("content", "hello").putValue("msg_id", "f2f-1");
        line.content = line.contentJson.toString();
        // The test expects 1 back from sendChatMsg when the line is sent.
        assertEquals(1, api.sendChatMsg(line));
        ReceivedMsg got = new ReceivedMsg();
        // ImPeer reads the next frame for the given short code, and ReceivedMsg.Get parses it into
        // fields.
        got.Get(peer.next((short) 5));
        assertEquals(ann.custId, got.from_cust_id);
        assertEquals("hello", new JsonBuilder(got.content).readString("content"));

        // The reply is written as raw SentMsg bytes carrying the second account's auth, so the
        // server relays it to the first as coming from the second phone.
        SentMsg back = new SentMsg();
        back.chat_type = 1;
        back.msg_no = 5002;
        back.login_auth = srv.state().imAuth(bea.custId);
        back.from_cust_id = bea.custId;
        back.to_cust_id = ann.custId;
        back.content = new JsonBuilder().putInt("type", 50).putValue("content", "hola").putValue("msg_id", "f2f-2").toString();
        peer.write(back.GetBytes());
        waitUntil(() -> { synchronized (received) { return !received.isEmpty(); } });
        assertEquals("hola", received.get(0).contentJson.readString("content"));
        // The peer socket is closed before the service is destroyed.
        peer.socket.close();
        service.destroy();
    }

    @Test
    public void pushedHighlightIsNotifiedAndCounted() {
        // The service is started with flags 0 and start id 1, so its receiver is registered before
        // the broadcast is sent.
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        // The count is read before the push so the check measures a rise of exactly one.
        int before = APP.getCurrentActivity.getUnreadCount(53);
        EliteMsg msg = new EliteMsg();
        msg.remark = "Bea liked your moment";
        msg.msgType = 6;
        Intent push = new Intent("com.zendatec.sweetalk.ACTION_PUSH_MSG_RECIVE");
        push.putExtra("message", msg);
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, APP.getCurrentActivity.getUnreadCount(53));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bea liked your moment",
                shadowOf(shadowOf(nm).getNotification(6)).getContentText().toString());
        service.destroy();
    }

    @Test
    public void screenShareServiceRunsInTheForeground() {
        // These statics are set before the service is built; the test expects the service to read
        // them when it starts.
        ScreenRecorderService.mContext = app;
        ScreenRecorderService.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecorderService.contentTitle = "Sharing";
        Intent start = new Intent(app, ScreenRecorderService.class);
        start.putExtra("code", Activity.RESULT_OK);
        start.putExtra("data", new Intent());
        start.putExtra("reqcode", ScreenRecorderService.SCREEN_RECODER_REQUEST_CODE);
        ServiceController<ScreenRecorderService> service = Robolectric.buildService(ScreenRecorderService.class, start)
                .create().startCommand(0, 1);
        assertNotNull(service.get().notification);
        // The notification the service keeps must be the same object it passed to startForeground.
        assertSame(service.get().notification, shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }
}

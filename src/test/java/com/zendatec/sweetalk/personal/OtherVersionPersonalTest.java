/*
 * Opens the older personal screens in Robolectric against a fresh StandIn server, with Ann signed
 * in and Bea as the other user, and checks each one through its views and the server's records.
 * The open helpers build each activity through setup with the intent its callers would send, then
 * pass it to Screens.shot. Most checks poll with waitUntil because the main looper is paused and
 * server calls complete later. The final test drives VoiceTranslation directly from a scripted
 * AudioRecord source. It starts a new session while the previous session's record thread is held
 * on its way out.
 */
package com.zendatec.sweetalk.personal;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.recyclerview.XRecyclerView;
import com.alvotor.translation.SpokenMicrophone;
import com.alvotor.translation.VoiceTranslation;
import com.alvotor.translation.VoiceTranslationListener;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.listener.RefreshListener;
import com.zendatec.sweetalk.protocol.FriendInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.country.LocaleResources;
import server.Account;
import server.StandIn;
import server.api.FriendsApi;
import server.api.HomeApi;
import testing.Screens;

/**
 * The older personal screens, opened as their callers would (with the extras they read) against the
 * stand-in servers: another user's profile and its like, identity certification and its video recorder, the guide,
 * the address book and friends list, fans and follows, a received like listed and deleted, the text translator, the voice format, a user's
 * moments; the profile tabs hosted as fragments; and the push-to-talk voice translator turning spoken English into
 * Spanish through VoiceTranslation on the speech stand-in. With -Dshots=DIR each screen is also saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionPersonalTest {
    StandIn srv;
    Account ann, bea;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000241", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000242", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        // Bea's country is shown on her profile card.
        bea.country = "Spain";
        signIn(srv, ann);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    /**
     * setup runs create, start, resume and visible, so the returned activity is on screen before
     * its shot is taken.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Screens.shot(activity);
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen) {
        // With no extras, this suits only screens that need none.
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static String text(Activity a, int id) {
        // The view at the id must be a TextView, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheCardAndTakesALike() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class);
        intent.putExtra("cust_id", "" + bea.custId);
        UserDetailActivity profile = open(UserDetailActivity.class, intent);
        // Waits for the loaded custInfo and for the name view to show Bea.
        waitUntil(() -> profile.custInfo != null && "Bea".equals(text(profile, R.id.nameTextView)));
        assertEquals("Spain", text(profile, R.id.countryTextView));
        assertEquals(View.VISIBLE, profile.chatButton.getVisibility());
        Screens.shot(profile);

        profile.likeImage.performClick();
        waitUntil(() -> FriendsApi.likes(srv, ann.custId, bea.custId));
        // The like is recorded on the server from Ann to Bea, and the count on the profile becomes
        // "1".
        waitUntil(() -> "1".equals(profile.likeCountView.getText().toString()));
    }

    @Test
    public void certificationListsWhatIsLeftAndTheRecorderWaitsForAHold() {
        CertificationActivity certification = open(CertificationActivity.class);
        // scrollView becomes visible once the certification state has loaded; the video item still
        // shows to_finish and applyButton stays hidden.
        waitUntil(() -> certification.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals(certification.getString(R.string.to_finish), text(certification, R.id.videoTV));
        assertEquals(View.GONE, certification.findViewById(R.id.applyButton).getVisibility());
        Screens.shot(certification);

        Application app = RuntimeEnvironment.getApplication();
        // The recorder needs camera and audio permissions; with both granted, canRecord is true
        // and the hint asks for a long press.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, CertificationVideoActivity.class);
        intent.putExtra("save_path", APP.getInstance().getVideoDir().getAbsolutePath());
        intent.putExtra("guid", "guid-24");
        CertificationVideoActivity recorder = open(CertificationVideoActivity.class, intent);
        assertEquals(recorder.getString(R.string.long_press_to_video), text(recorder, R.id.videoTipTV));
        assertTrue(recorder.canRecord);
    }

    @Test
    public void guideTitleFollowsThePage() {
        CourseActivity guide = open(CourseActivity.class);
        assertEquals(guide.getString(R.string.course), text(guide, R.id.middleTextView));
        ((androidx.viewpager.widget.ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(1);
        // Page index 1 shows " 2/4", so the title counts pages from one out of four.
        assertEquals(guide.getString(R.string.course) + " 2/4", text(guide, R.id.middleTextView));
    }

    @Test
    public void friendsShowInTheAddressBookAndTheFriendsList() {
        HomeApi.befriend(srv, ann.custId, bea.custId);
        AddressBookActivity book = open(AddressBookActivity.class);
        // Two entries once the friendship is loaded, and the entry at index 1 is Bea.
        waitUntil(() -> book.adapter != null && book.adapter.getCount() == 2);
        assertEquals("Bea", ((FriendInfo) book.adapter.getItem(1)).custName);
        ((EditText) book.findViewById(R.id.searchEditText)).setText("zz");
        // The filter applies as soon as the text changes: "zz" matches nobody, and the count is 0
        // without waiting.
        assertEquals(0, book.adapter.getCount());
        Screens.shot(book);

        FriendsListActivity friends = open(FriendsListActivity.class);
        // contentLL may not exist yet, so it is null-checked before its visibility and the
        // recycler's item count are read.
        waitUntil(() -> friends.findViewById(R.id.contentLL) != null
                && friends.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE
                && ((RecyclerView) friends.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1);
    }

    @Test
    public void fansAreFollowedBackAndListedAsFollowed() {
        // Bea follows Ann, so Ann's fans list holds exactly Bea.
        FriendsApi.follow(srv, bea.custId, ann.custId);
        FansListActivity fans = open(FansListActivity.class);
        assertEquals(fans.getString(R.string.fans), text(fans, R.id.middleTextView));
        waitUntil(() -> fans.adapter.getData().size() == 1);
        RecyclerView list = fans.findViewById(R.id.recyclerView);
        Screens.layOut(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bea", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        // followTV follows her back, after which the follows list holds one entry with Bea's
        // custId.
        row.findViewById(R.id.followTV).performClick();
        waitUntil(() -> FriendsApi.follows(srv, ann.custId, bea.custId));
        Screens.shot(fans);

        FollowCustListActivity follows = open(FollowCustListActivity.class);
        assertEquals(follows.getString(R.string.follow), text(follows, R.id.middleTextView));
        waitUntil(() -> follows.adapter.getData().size() == 1 && follows.adapter.getData().get(0).custId == bea.custId);
    }

    /**
     * Depth-first search through child order that returns the first ListView found, the view
     * itself included, or null if there is none.
     */
    static ListView firstList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = firstList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aReceivedLikeIsListedAndDeleted() {
        ContentValues like = new ContentValues();
        like.put("cust_id", bea.custId);
        like.put("nickname", "Bea");
        like.put("liked_cust_id", ann.custId);
        like.put("avatar", "");
        like.put("like_type", 1);
        like.put("like_time", 1700000000L);
        like.put("like_status", 0);
        // A like from Bea to Ann is written straight into the local like_cust table, with
        // like_status 0.
        APP.getInstance().getDatabase().insert("like_cust", like);
        LikeCustActivity likes = open(LikeCustActivity.class);
        assertEquals(likes.getString(R.string.who_like_me), text(likes, R.id.middleTextView));
        assertEquals(likes.getString(R.string.clear), text(likes, R.id.rightTextView));
        waitUntil(() -> likes.adapter != null && likes.adapter.getCount() == 1);
        assertEquals(View.GONE, likes.loadingView.getVisibility());
        Screens.shot(likes);

        // The context menu for that like opens as a dialog; its list is found by searching the
        // dialog's view tree, and item 0 deletes the like from both the adapter and the database.
        likes.showContextMenu(likes.likeCustList.get(0));
        ListView menu = firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(null, 0, 0);
        assertEquals(0, likes.adapter.getCount());
        assertTrue(new app.db.ChatDao().getLikeCustList().isEmpty());
    }

    @Test
    public void inviteScreenWaitsForTheContactsBeforeSearching() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InvitePhoneContactsActivity invite = open(InvitePhoneContactsActivity.class);
        assertEquals(invite.getString(R.string.invite_contacts_friend), text(invite, R.id.middleTextView));
        // Search stays disabled until the contacts have loaded, even with READ_CONTACTS granted.
        assertFalse(invite.findViewById(R.id.searchEditText).isEnabled());
    }

    @Test
    public void inviteButtonOpensAnSmsWithTheInviteText() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // One contact is put in the cache under phone_contacts, so the list shows a single row for
        // Kim.
        cache.CacheManager.getInstance().putString("phone_contacts", "[{\"name\":\"Kim\",\"phone\":\"5550101\"}]");
        InvitePhoneContactsActivity invite = open(InvitePhoneContactsActivity.class);
        ListView list = invite.findViewById(R.id.listView);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btn).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("smsto:5550101", sms.getDataString());
        // The SMS goes to Kim's number, and its body is exactly share_app_introduction.
        assertEquals(invite.getString(R.string.share_app_introduction), sms.getStringExtra("sms_body"));
    }

    @Test
    public void translatorTranslatesTheTypedText() {
        // The languages are set on APP.getCurrentActivity before the screen opens, so the screen
        // starts with them.
        APP.getCurrentActivity.setFromLang("en");
        APP.getCurrentActivity.setToLang("es");
        TranslateActivity translator = open(TranslateActivity.class);
        translator.sourceText.setText("good morning");
        translator.findViewById(R.id.repeatTransTV).performClick();
        waitUntil(() -> translator.resultText.getText().length() > 0);
        // The result is lowercased before comparing, so capitalisation from the translation does
        // not matter.
        assertEquals("buenos días", translator.resultText.getText().toString().toLowerCase());
        Screens.shot(translator);
    }

    @Test
    public void voiceFormatSwitchSavesTheFormat() {
        VoiceFormatActivity format = open(VoiceFormatActivity.class);
        SwitchView voice = format.findViewById(R.id.voice_btn);
        // The switch starts opened; closing it sets the audio format to amr both locally and in
        // the account's voice_format extra on the server.
        assertTrue(voice.isOpened());
        voice.performClick();
        waitUntil(() -> "amr".equals(APP.getCurrentActivity.getAudioFormat()));
        assertEquals("amr", srv.state().account(ann.custId).extra.get("voice_format"));
        assertFalse(voice.isOpened());
    }

    @Test
    public void momentsPageHostsTheUsersMoments() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeMomentActivity.class);
        intent.putExtra("cust_id", "" + bea.custId);
        MeMomentActivity moments = open(MeMomentActivity.class, intent);
        // The moments pager holds one page for the user given by cust_id.
        assertEquals(1, ((com.alvotor.ui.ASWViewPager) moments.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /** A plain host for the profile tabs (android.app fragments); the pictures tab reports its refresh state to it. */
    public static class TabHost extends Activity implements RefreshListener {
        /**
         * Each event is stored as "event value", for example "refreshing 1".
         */
        final ArrayList<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.widget.FrameLayout root = new android.widget.FrameLayout(this);
            // The root gets R.id.mainView so the fragment transactions have a container to add
            // into.
            root.setId(R.id.mainView);
            setContentView(root);
        }

        @Override
        public void onFragmentEvent(String event, int value) {
            events.add(event + " " + value);
        }
    }

    @Test
    public void profileTabsShowTheUserAndTheirPictures() {
        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        UserContentFragment content = new UserContentFragment();
        Bundle args = new Bundle();
        args.putString("cust_id", "" + bea.custId);
        content.setArguments(args);
        UserEntity user = new UserEntity();
        user.custName = "Bea";
        user.introduce = "Hola";
        content.setUserEntity(user);
        host.getFragmentManager().beginTransaction().add(R.id.mainView, content).commitNow();
        // The tab loads once it is marked visible; the info tab must then have its adapter.
        content.setUserVisibleHint(true);
        RecyclerView info = content.getView().findViewById(R.id.recyclerView);
        assertNotNull(info.getAdapter());

        UserPicFragment pictures = new UserPicFragment();
        pictures.setArguments(args);
        host.getFragmentManager().beginTransaction().replace(R.id.mainView, pictures).commitNow();
        pictures.setUserVisibleHint(true);
        // The pictures tab reports refreshing 1 at once when it becomes visible, and refreshing 0
        // after its load returns.
        assertTrue(host.events.contains("refreshing 1"));
        waitUntil(() -> host.events.contains("refreshing 0"));
        XRecyclerView grid = pictures.getView().findViewById(R.id.recyclerview);
        assertNotNull(grid.getAdapter());
    }

    @Test
    public void spokenEnglishComesBackInSpanish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        APP.getCurrentActivity.setFromLang("en-US");
        APP.getCurrentActivity.setToLang("es-ES");
        // The microphone recognises only the phrases in the list and, when recorded, yields the
        // one given to speak.
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station");
        SpokenMicrophone.speak("good morning");
        // Every media source reports a 500 ms duration with no preparation delay, so playing the
        // spoken result can complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        VoiceTranslatorActivity translator = open(VoiceTranslatorActivity.class);
        View speakEnglish = translator.findViewById(R.id.audioTransToBtn);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, a held press; the test then waits until the translation is
        // shown and the button is no longer selected.
        speakEnglish.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitUntil(() -> text(translator, R.id.translationTV).length() > 0 && !speakEnglish.isSelected());
        assertEquals("good morning", text(translator, R.id.contentTV).toLowerCase());
        assertEquals("buenos días", text(translator, R.id.translationTV).toLowerCase());
        // the spoken Spanish (the stand-in's espeak-ng audio) is kept for playing
        waitUntil(() -> new File(APP.getInstance().getCacheFolder(), "tmp.mp3").length() > 0);

        VoiceTranslationChatActivity chat = open(VoiceTranslationChatActivity.class);
        // The chat screen's source-language label reads the name resource for en-US set earlier.
        assertEquals(chat.getString(LocaleResources.getLocaleNameRes("en-US")), text(chat, R.id.repeatFromLangTV));
    }

    @Test
    public void voiceTranslationStartedAgainAsTheLastRecordThreadLeavesHearsTheNewSession() throws Exception {
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station");
        // speech returns the recorded bytes of the phrase, which are placed after one second of
        // zeros in the stream.
        byte[] speech = SpokenMicrophone.speech("good morning");
        List<String> heard = new CopyOnWriteArrayList<>();
        // one second of silence, the phrase, 700 ms of silence (the recogniser's 600 ms end of phrase); then reads
        // wait for the release and return nothing
        byte[] stream = new byte[32000 + speech.length + 22400];
        // The stream is 32000 bytes for each second, so 1 s before the phrase is 32000 bytes and
        // 700 ms after it is 22400 bytes.
        System.arraycopy(speech, 0, stream, 32000, speech.length);
        CountDownLatch release = new CountDownLatch(1);
        int[] position = new int[1];
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // A read that would run past the end blocks until release is counted down and
                    // then returns 0, which ends the first session's recording.
                    if (position[0] + size > stream.length) {
                        release.await();
                        return 0;
                    }
                    System.arraycopy(stream, position[0], data, offset, size);
                    position[0] += size;
                    // Paces reads at real time, at 32 bytes per millisecond; a 3200-byte read
                    // sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        AtomicInteger starts = new AtomicInteger(), stops = new AtomicInteger();
        // The listener counts start and stop callbacks and keeps each recognised source,
        // lowercased.
        VoiceTranslation voice = new VoiceTranslation(RuntimeEnvironment.getApplication(), new VoiceTranslationListener() {
            public void start() { starts.incrementAndGet(); }
            public void stop() { stops.incrementAndGet(); }
            public void audioComplete() { }
            public void translation(String source, String translated) { heard.add(source.toLowerCase()); }
            public void translating(String source, String translated) { }
            public void audio(byte[] audio) { }
            public void speakStop() { }
        });
        voice.SetMinVolume(50);
        voice.Start("en-US", "es-ES", "", "subscription-key", "westeurope");
        // The first session must hear exactly one phrase and report one stop before the restart is
        // tested.
        waitUntil(() -> heard.size() == 1 && stops.get() == 1);
        // The first session's thread is kept before the second Start can replace the field.
        Thread last = voice.recordThread;
        // The last session's record thread leaves its loop and is held at its way out while Start runs again.
        synchronized (voice.lock) {
            release.countDown();
            waitUntil(() -> last.getState() == Thread.State.BLOCKED);
            voice.Start("en-US", "es-ES", "", "subscription-key", "westeurope");
            // Waits at most 50 × 20 ms = 1 s for the second start callback.
            for (int i = 0; i < 50 && starts.get() < 2; i++) {
                Thread.sleep(20);
            }
            // The next phrase is set before the lock is released, so the new session records it.
            SpokenMicrophone.speak("thank you very much");
        }
        try {
            waitUntil(() -> heard.size() == 2);
            assertEquals("thank you very much", heard.get(1));
        } finally {
            // Closes the session even when the wait or the assertion fails, so its threads do not
            // outlive the test.
            voice.Close();
        }
    }
}

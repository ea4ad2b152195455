/*
 * Runs ConversationTalkActivity with a paused main looper against the StandIn server, a signed-in
 * account and SpokenMicrophone. setUp fixes the source and target languages and grants the
 * microphone permission. It also loads the phrase list recognition chooses from and queues the
 * phrase to be heard. Every MediaPlayer source gets a fixed duration so playback can start under
 * Robolectric. Each test builds the screen through start, which keeps the controller so tearDown
 * can wind the activity down before the server stops.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.alvotor.translation.SpokenMicrophone;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

import app.db.ChatDao;
import server.Account;
import server.StandIn;
import server.api.TranslationApi;

/**
 * Face-to-face mode against the stand-in server and the local speech stand-in: English speech made
 * by espeak-ng comes back recognised, translated into Spanish and spoken; the conversation is saved
 * into the records; with the free trial used up the mode is refused with the purchase panel.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConversationTalkActivityTest {

    private StandIn srv;
    private Account me;
    /**
     * Kept so tearDown can pause, stop and destroy the screen; it stays null when a test never
     * starts one.
     */
    private ActivityController<ConversationTalkActivity> controller;

    @Before
    public void setUp() throws Exception {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000071", "86", "pw"));
        signIn(srv, me);
        // Set before any screen is built, because the assertions expect English to be recognised
        // and Spanish to come out.
        APP.getCurrentActivity.setFromLang("en-US");
        APP.getCurrentActivity.setToLang("es-ES");
        Application app = RuntimeEnvironment.getApplication();
        // The screen records from the microphone, so the permission is granted before it starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Recognition picks from this phrase list; speak queues good morning as the next
        // utterance.
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        SpokenMicrophone.speak("good morning");
        // A MediaInfo with a 2000 ms duration and no preparation delay lets the screen's
        // MediaPlayer prepare any data source, so the spoken translation can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // Winds the activity down in lifecycle order before stopping the server it talks to.
        if (controller != null) controller.pause().stop().destroy();
        srv.stop();
    }

    private ConversationTalkActivity start() {
        controller = Robolectric.buildActivity(ConversationTalkActivity.class).setup();
        return controller.get();
    }

    @Test
    public void speechIsTranslatedSpokenAndSavedIntoTheRecords() {
        ConversationTalkActivity screen = start();
        // langLL turning visible marks the screen as ready; start is clicked only after that.
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.startBtn).performClick();
        // allMessages gains an entry once a recognised line comes back.
        waitUntil(() -> !screen.allMessages.isEmpty());

        assertEquals("good morning", ((TextView) screen.findViewById(R.id.resultTV)).getText().toString().trim());
        assertEquals("buenos días", ((TextView) screen.findViewById(R.id.translationTV)).getText().toString().trim().toLowerCase());
        // the history copy carries no audio; the queued copy gets the speech file and is played
        waitUntil(() -> screen.mediaPlaying && !screen.pendingMessages.isEmpty()
                && screen.pendingMessages.get(0).audioPath != null);
        String spoken = screen.pendingMessages.get(0).audioPath;
        // The player must be playing exactly the file written for the queued copy.
        assertEquals(DataSource.toDataSource(spoken), shadowOf(screen.mediaPlayer).getDataSource());
        // A file over 1000 bytes shows that audio was actually written, not just an empty file.
        assertTrue("translation not spoken", new File(spoken).length() > 1000);

        // leave the conversation and save it
        screen.findViewById(R.id.backImageView).performClick();
        // Confirming the exit reveals the delete and save choice; saveBtn stores the conversation.
        screen.findViewById(R.id.submitExitBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.deleteLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.saveBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.saveSuccessLL).getVisibility() == View.VISIBLE);

        ChatDao store = new ChatDao();
        // Reads type-1 records, the type this mode is saved under; exactly one conversation
        // holding one message must exist.
        ArrayList<com.zendatec.sweetalk.talk.TranslationRecordEntity> records = store.getTranslations(1, 10, 0);
        assertEquals(1, records.size());
        ArrayList<String> messages = store.getTranslationMsgs(records.get(0).id);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("good morning"));
    }

    @Test
    public void usedUpTrialRefusesTheModeWithThePurchasePanel() {
        // Zero trial uses left on the server plus a VIP expiry of 0 leave the account no right to
        // the mode.
        TranslationApi.store(srv.state()).setTrialLeft(me.custId, 0);
        APP.getCurrentActivity.setVipExpireTime(0);
        ConversationTalkActivity screen = start();

        waitUntil(() -> screen.findViewById(R.id.freeTrialLL).getVisibility() == View.VISIBLE);
        // The language bar stays hidden, so the mode never became usable.
        assertTrue(screen.findViewById(R.id.langLL).getVisibility() != View.VISIBLE);
        // The screen must have asked the server about VIP for this mode before refusing.
        assertTrue(srv.calls().contains("customer.getConversationTranslationVIP"));
    }

    /** The server keeps answering the speech settings request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void failingSettingsAreAskedAgainOnlyAfterAPause() throws Exception {
        ConversationTalkActivity screen = start();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        // loadSettings is handed to the helper as the request it triggers and times.
        assertAskedAgainOnlyAfterAPause(srv, () -> screen.loadSettings());
    }
}

package com.zendatec.sweetalk.talk;

import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.alvotor.translation.O2OTranslation;
import com.alvotor.translation.O2OTranslationListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.ChatDao;
import testing.DeviceMediaPlayer;

/**
 * Car mode: a car kit on the Bluetooth headset profile; the engine starts once SCO reports
 * connected; English speech comes back recognised, translated into Spanish and spoken, and the
 * conversation is saved as a car record (type 3).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarTalkActivityTest {

    private TalkModeRig rig;
    /**
     * Kept as a field so tearDown can destroy whatever activity a test built; it is null when none
     * was.
     */
    private ActivityController<CarTalkActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Speech files go to the app's cache directory, the same one the last test writes 7.mp3
        // into.
        rig = new TalkModeRig("13800000072").withHeadset("Car kit")
                .speechFilesIn(APP.getInstance().getCacheDirectory());
        APP.getCurrentActivity.setFromLang("en-US");
        APP.getCurrentActivity.setToLang("es-ES");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.srv.stop();
    }

    @Test
    public void carKitSpeechIsTranslatedSpokenAndSaved() {
        controller = Robolectric.buildActivity(CarTalkActivity.class).setup();
        CarTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        // By the time the language row shows, the screen has already asked the server to check the
        // headset.
        assertTrue(rig.srv.calls().contains("ble.checkBLE"));

        screen.findViewById(R.id.startBtn).performClick();
        // Idling runs the start tap's posted work before the SCO broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // the car kit's SCO link comes up
        screen.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // A pending item appears once a line has been recognised and translated, so the text views
        // are filled by then.
        waitUntil(() -> !CarTalkActivity.getPendingItems(screen).isEmpty());

        assertEquals("good morning", ((TextView) screen.findViewById(R.id.resultTV)).getText().toString().trim());
        assertEquals("buenos días", ((TextView) screen.findViewById(R.id.translationTV)).getText().toString().trim().toLowerCase());
        waitUntil(rig.spoken::get);

        // Back opens the exit prompt, and submitting it brings up the panel whose save button is
        // used next; the taps must come in this order.
        screen.findViewById(R.id.backImageView).performClick();
        screen.findViewById(R.id.submitExitBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.deleteLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.saveBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.saveSuccessLL).getVisibility() == View.VISIBLE);

        ChatDao store = new ChatDao();
        // Only records of type 3 are asked for, and exactly one must exist: the one this session
        // saved, holding one message.
        ArrayList<TranslationRecordEntity> records = store.getTranslations(3, 10, 0);
        assertEquals(1, records.size());
        ArrayList<String> messages = store.getTranslationMsgs(records.get(0).id);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("good morning"));
    }

    /** A spoken prompt whose stream breaks off: its player is released, so the next prompt gets a new one. */
    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void aPromptThatFailsGivesUpItsPlayer() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Each player created is recorded, so the last one made after playUrl is the prompt's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        controller = Robolectric.buildActivity(CarTalkActivity.class).setup();
        controller.get().playUrl(rig.srv.base() + "files/prompt.mp3");
        ShadowMediaPlayer prompt = made.get(made.size() - 1);
        prompt.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // END is the state a MediaPlayer enters once released, which shows the error handler gave
        // it up.
        assertEquals(ShadowMediaPlayer.State.END, prompt.getState());
    }

    /** The server keeps answering the car config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingCarConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        controller = Robolectric.buildActivity(CarTalkActivity.class).setup();
        CarTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        assertAskedAgainOnlyAfterAPause(rig.srv, () -> screen.fetchCarConfig("00:11:22:33:44:55", "Car kit"));
    }

    /** The speech of a queued line arrives while the engine is stopped: it is played once the engine starts again. */
    @Test
    public void speechThatArrivesWhileStoppedIsPlayedOnRestart() throws Exception {
        controller = Robolectric.buildActivity(CarTalkActivity.class).setup();
        CarTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        waitUntil(rig.spoken::get);
        // The paused clock is moved 3 s so work delayed after the first spoken line has run before
        // the flag is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // translator is private, so reflection reads it; its listener is the engine's path back
        // into the screen.
        Field field = CarTalkActivity.class.getDeclaredField("translator");
        field.setAccessible(true);
        O2OTranslationListener engine = ((O2OTranslation) field.get(screen)).listener;
        // The flag is cleared so the final check only sees speech played after the restart.
        rig.spoken.set(false);

        // The line is queued under id 7, the same id the speech file and tts call use below.
        engine.translation(7L, "thank you", "gracias", "en-US", "es-ES", 0.9, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The engine is stopped before the speech arrives, which is the case under test.
        engine.stop();
        File speech = new File(APP.getInstance().getCacheDirectory(), "7.mp3");
        // 2000 zero bytes are written so the file exists at the path handed to tts.
        Files.write(speech.toPath(), new byte[2000]);
        engine.tts(speech.getAbsolutePath(), 7L);
        engine.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag turns true again only if the held speech was played after start.
        assertTrue(rig.spoken.get());
    }
}

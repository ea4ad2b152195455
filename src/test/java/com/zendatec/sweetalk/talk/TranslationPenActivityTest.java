/*
 * Tests TranslationPenActivity using a TalkModeRig with no headset, whose microphone says "good
 * morning", and with English set as the source language and Spanish as the target. The first test
 * starts listening, waits for a final recognised item, checks its text and translation, then goes
 * back, confirms the exit, saves, and reads the type-5 record and its single message from ChatDao.
 * The second test hands the speech config request to the shared retry check.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;

import app.db.ChatDao;
import model.TranslationItem;

/**
 * Translation pen, live mode: English speech comes back recognised and translated into Spanish in
 * the message list, and the pen's own save listener writes the record (type 5) and its messages.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TranslationPenActivityTest {

    private TalkModeRig rig;
    private ActivityController<TranslationPenActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The rig signs in a fresh account on its own server; tearDown stops that server.
        rig = new TalkModeRig("13800000075");
        // Languages are set before the activity is built, so the screen starts with English to
        // Spanish.
        APP.getCurrentActivity.setFromLang("en-US");
        APP.getCurrentActivity.setToLang("es-ES");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.srv.stop();
    }

    @Test
    public void penSpeechIsListedTranslatedAndSaved() {
        controller = Robolectric.buildActivity(TranslationPenActivity.class).setup();
        TranslationPenActivity screen = controller.get();
        // The language bar becoming visible is the signal that the screen has finished setting up.
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.startBtn).performClick();
        // Interim items may show first; the test waits until at least one item is final before
        // reading it.
        waitUntil(() -> screen.adapter.items.stream().anyMatch(i -> i.isFinal));

        TranslationItem said = screen.adapter.items.get(0);
        assertEquals("good morning", said.content.trim());
        // Trim and lower-case let the check ignore the engine's casing and surrounding spaces.
        assertEquals("buenos días", said.translation.trim().toLowerCase());

        // The save path runs back, then exit confirm, then the delete/save choice, then save, and
        // each step waits for the next view to appear.
        screen.findViewById(R.id.backImageView).performClick();
        screen.findViewById(R.id.submitExitBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.deleteLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.saveBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.saveSuccessLL).getVisibility() == View.VISIBLE);

        ChatDao store = new ChatDao();
        // Read with record type 5, up to 10 records from offset 0; exactly one must exist.
        ArrayList<TranslationRecordEntity> records = store.getTranslations(5, 10, 0);
        assertEquals(1, records.size());
        ArrayList<String> messages = store.getTranslationMsgs(records.get(0).id);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("good morning"));
    }

    /** The server keeps answering the speech config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingSpeechConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        controller = Robolectric.buildActivity(TranslationPenActivity.class).setup();
        TranslationPenActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        // fetchSpeechConfig is called directly as the action the helper repeats and counts.
        assertAskedAgainOnlyAfterAPause(rig.srv, () -> screen.fetchSpeechConfig());
    }
}

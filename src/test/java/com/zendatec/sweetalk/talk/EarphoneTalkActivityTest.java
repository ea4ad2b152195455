/*
 * Runs EarphoneTalkActivity under Robolectric with a TalkModeRig that signs in an account,
 * presents a headset named Earbuds and writes speech files into the app's translation cache
 * directory. The earphone languages are set before each screen is built. Tests wait on visible
 * views or rig flags and click through start, exit and save. They then read the saved record back
 * from the local ChatDao. tearDown winds the activity down before stopping the rig's server.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;

import app.db.ChatDao;

/**
 * Earphone mode: earbuds on the Bluetooth headset profile (no SCO); English speech comes back
 * recognised, translated into Spanish and spoken, and the conversation is saved as an earphone
 * record (type 4) by the earphone's own save listener.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EarphoneTalkActivityTest {

    /**
     * Holds the server, the headset and the spoken flag the tests wait on.
     */
    private TalkModeRig rig;
    private ActivityController<EarphoneTalkActivity> controller;

    @Before
    public void setUp() throws Exception {
        rig = new TalkModeRig("13800000073").withHeadset("Earbuds")
                .speechFilesIn(APP.getInstance().getTranslationCacheDir());
        // Earphone mode reads its own language settings, separate from the face-to-face ones.
        APP.getCurrentActivity.setEarphoneFromLang("en-US");
        APP.getCurrentActivity.setEarphoneToLang("es-ES");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.srv.stop();
    }

    @Test
    public void earphoneSpeechIsTranslatedSpokenAndSaved() {
        controller = Robolectric.buildActivity(EarphoneTalkActivity.class).setup();
        EarphoneTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        // By the time the language bar shows, the screen has already sent ble.checkBLE for the
        // headset.
        assertTrue(rig.srv.calls().contains("ble.checkBLE"));

        screen.findViewById(R.id.startBtn).performClick();
        // Messages are read through the static getMessages accessor rather than a field.
        waitUntil(() -> !EarphoneTalkActivity.getMessages(screen).isEmpty());

        assertEquals("good morning", ((TextView) screen.findViewById(R.id.resultTV)).getText().toString().trim());
        assertEquals("buenos días", ((TextView) screen.findViewById(R.id.translationTV)).getText().toString().trim().toLowerCase());
        // Waits until the rig reports that the translation was played.
        waitUntil(rig.spoken::get);

        screen.findViewById(R.id.backImageView).performClick();
        screen.findViewById(R.id.submitExitBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.deleteLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.saveBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.saveSuccessLL).getVisibility() == View.VISIBLE);

        ChatDao store = new ChatDao();
        // Type 4 is the earphone record type, while the face-to-face test reads type 1, so this
        // passes only when the earphone's save path stored the record.
        ArrayList<TranslationRecordEntity> records = store.getTranslations(4, 10, 0);
        assertEquals(1, records.size());
        ArrayList<String> messages = store.getTranslationMsgs(records.get(0).id);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("good morning"));
    }

    /** The server keeps answering the speech config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingSpeechConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        controller = Robolectric.buildActivity(EarphoneTalkActivity.class).setup();
        EarphoneTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        // requestTranslation is given a fixed device id and the headset name, and the helper
        // triggers it repeatedly.
        assertAskedAgainOnlyAfterAPause(rig.srv, () -> screen.requestTranslation("00:11:22:33:44:55", "Earbuds"));
    }
}

package com.zendatec.sweetalk.talk;

import static testing.Jobs.assertAskedAgainOnlyAfterAPause;
import static testing.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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

import java.util.ArrayList;

import app.db.ChatDao;

/**
 * Listen in real time, phone mode (the radio menu's second choice, extras as the translation tab
 * sets them): a headset the server approves on the Bluetooth headset profile; English speech comes
 * back recognised, translated into Spanish, listed and spoken on the phone, and saved as a
 * listening record (type 2).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RadioTalkActivityTest {

    private TalkModeRig rig;
    private ActivityController<RadioTalkActivity> controller;

    @Before
    public void setUp() throws Exception {
        rig = new TalkModeRig("13800000074").withHeadset("Smart headset")
                .speechFilesIn(APP.getInstance().getCachePath());
        // listening: the speaker's language is the "to" side, heard and translated into the user's own
        APP.getCurrentActivity.setFromLang("es-ES");
        APP.getCurrentActivity.setToLang("en-US");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.srv.stop();
    }

    @Test
    public void phoneModeSpeechIsTranslatedSpokenAndSaved() {
        Intent phoneMode = new Intent(RuntimeEnvironment.getApplication(), RadioTalkActivity.class)
                .putExtra("is_original_sound_mode", false).putExtra("is_headset_translation", false);
        controller = Robolectric.buildActivity(RadioTalkActivity.class, phoneMode).setup();
        RadioTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        assertTrue(rig.srv.calls().contains("ble.checkBLE"));

        screen.findViewById(R.id.startBtn).performClick();
        waitUntil(() -> !screen.translationItems.isEmpty());

        assertEquals("good morning", screen.translationItems.get(0).content);
        assertEquals("buenos días", screen.translationItems.get(0).translation.trim().toLowerCase());
        assertEquals(1, screen.resultAdapter.getItemCount());
        waitUntil(rig.spoken::get);

        screen.findViewById(R.id.backImageView).performClick();
        screen.findViewById(R.id.submitExitBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.deleteLL).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.saveBtn).performClick();
        waitUntil(() -> screen.findViewById(R.id.saveSuccessLL).getVisibility() == View.VISIBLE);

        ChatDao store = new ChatDao();
        ArrayList<TranslationRecordEntity> records = store.getTranslations(2, 10, 0);
        assertEquals(1, records.size());
        ArrayList<String> messages = store.getTranslationMsgs(records.get(0).id);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("good morning"));
    }

    /** The server keeps answering the headset config request with a failure code: it is asked again after a pause, not at once over and over. */
    @Test
    public void aFailingDeviceConfigIsAskedAgainOnlyAfterAPause() throws Exception {
        controller = Robolectric.buildActivity(RadioTalkActivity.class).setup();
        RadioTalkActivity screen = controller.get();
        waitUntil(() -> screen.findViewById(R.id.langLL).getVisibility() == View.VISIBLE);
        assertAskedAgainOnlyAfterAPause(rig.srv, () -> screen.checkDevice("00:11:22:33:44:55", "Smart headset"));
    }
}

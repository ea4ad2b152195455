/*
 * Checks that CallTranslation translates the caller's own voice when it is fed as the call
 * engine's audio frames. The listener ignores every callback except translation, which keeps the
 * first non-empty recognised text with its translation and opens the latch. Init and the language
 * and volume settings come before StartTranslation. StopTranslation and Close sit in a finally
 * block, so the engine is shut down even when no translation arrives in time.
 */
package com.alvotor.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Call translation of the caller's own voice, fed as the call engine's 16 kHz audio frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallTranslationTest {

    @Test
    public void ownSpeechInACallIsTranslated() throws Exception {
        // SpokenMicrophone is given the phrase list, and the sentence fed in below is one of the
        // listed phrases.
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        byte[] speech = SpokenMicrophone.speech("good morning");
        String[] result = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        CallTranslation call = new CallTranslation(RuntimeEnvironment.getApplication(), new CallTranslationListener() {
            public void firstRemoteAudioFrameOfUid(int uid) { }
            public void didOccurError(int error) { }
            public void muteAudio(int uid, boolean value) { }
            public void speakerVolume(int uid, int volume) { }
            public void translating(String text, String translation, double confidence, boolean pcm) { }
            public void tokenPrivilegeWillExpire(String token) { }
            public void networkQuality(int uid, int tx, int rx) { }
            public void translation(String text, String translation, double confidence, boolean pcm) {
                // Only the first non-empty result is kept, so later callbacks cannot overwrite it
                // and the latch is counted down only once.
                if (text != null && !text.isEmpty() && result[0] == null) {
                    result[0] = text;
                    result[1] = translation;
                    done.countDown();
                }
            }
            public int[] getVideoSize(int uid) { return new int[]{0, 0}; }
            public void didOfflineOfUid(int uid) { }
            public void firstRemoteVideoDecodedOfUid(int uid, View view) { }
            public void firstLocalVideoDecoded(View view) { }
            public void didAudioRouteChanged(int routing) { }
            public void callRequestToken() { }
            public void muteVideo(int uid, boolean value) { }
            public void didJoinChannel(String channel, int uid) { }
            public void translating(String text, Map<String, String> translations, double confidence, boolean pcm) { }
            public void translation(String text, Map<String, String> translations, double confidence, boolean pcm) { }
        });
        // (app id, subscription key, region) as the call screens pass them
        call.Init("", "subscription-key", "westeurope");
        // The source is English, and the list of targets holds Spanish alone.
        call.SetLanguage("en-US", new ArrayList<>(Collections.singletonList("es")));
        call.SetMinVolume(30);
        call.SetMaxVolume(50);
        call.SetStopVolume(40);
        call.SetSpeakPauseMaxMillis(1500);
        call.StartTranslation();
        try {
            // one second of silence, the sentence, two seconds of silence: 20 ms frames in real time
            byte[] stream = new byte[32000 + speech.length + 64000];
            System.arraycopy(speech, 0, stream, 32000, speech.length);
            // Feeding stops as soon as a translation has arrived, and a last piece shorter than
            // 640 bytes is never sent.
            for (int off = 0; off + 640 <= stream.length && done.getCount() > 0; off += 640) {
                byte[] frame = new byte[640];
                System.arraycopy(stream, off, frame, 0, 640);
                call.handleAudioBytes(frame, 16000, true);
                // Sleeping 20 ms per frame keeps the feed at the pace of a live call.
                Thread.sleep(20);
            }
            assertTrue("no translation within 40 s", done.await(40, TimeUnit.SECONDS));
        } finally {
            call.StopTranslation();
            call.Close();
        }
        assertEquals("good morning", result[0]);
        // Lower-casing makes the check pass whatever capitalisation the translation comes back
        // with.
        assertEquals("buenos días", result[1].toLowerCase());
    }
}

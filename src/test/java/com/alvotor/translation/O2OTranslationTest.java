/*
 * Checks that O2OTranslation recognises English speech and translates it to Spanish, taking the
 * speech either from the microphone or from a saved PCM file, and that it will not start for a
 * context that reports another package name. engine() builds one engine with the same language and
 * timing settings for both speech tests; only the microphone test opens the dual channel. Its
 * listener ignores everything except translation, which keeps the first non-empty result and opens
 * the latch. Each speech test waits on the latch for up to 40 seconds and stops the engine in a
 * finally block.
 */
package com.alvotor.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class O2OTranslationTest {

    /**
     * Filled in by the listener and read by the test after done.await; the latch's countDown/await
     * pairing makes the stored fields visible to the waiting test thread.
     */
    static class Result {
        String recognized, translated, language, audioPath;
    }

    /**
     * OpenDualChannel, when asked for, is called right after Init and before the other settings.
     */
    private static O2OTranslation engine(Application app, File cache, Result result, CountDownLatch done, boolean dualChannel) {
        O2OTranslation t = new O2OTranslation(app, new O2OTranslationListener() {
            public void speech(double db) { }
            public void start() { }
            public void networkTimeout() { }
            public void translation(long id, String recognized, String translated, String language, String target, double level, String audioPath) {
                if (recognized != null && !recognized.isEmpty() && result.recognized == null) {
                    result.recognized = recognized;
                    result.translated = translated;
                    result.language = language;
                    result.audioPath = audioPath;
                    done.countDown();
                }
            }
            public void translating(String a, String b, String c, String d, double e) { }
            public boolean isPlaying() { return false; }
            public void notClear(double db) { }
            public void tts(String path, long id) { }
            public void volume(double db) { }
            public void networkError() { }
            public void serviceError() { }
            public void release() { }
            public void recordFile(String file) { }
            public void stop() { }
            public void speechEnd() { }
        });
        // key order of the talk screens: (gregionKey, regionKey = subscription key, region, location)
        t.Init("en-US", "es-ES", "gkey", "subscription-key", "westeurope", "westeurope", false);
        if (dualChannel) {
            t.OpenDualChannel();
        }
        // The engine is pointed at the test's temporary folder as its cache path.
        t.UseMicrosoftService(true);
        t.SetCachePath(cache.getAbsolutePath());
        t.SetMaxVolume(50);
        t.SetStopVolume(40);
        t.SetSpeakPauseMillis(700);
        t.SetSpeakPauseMaxMillis(4000);
        t.SetRecognitingMillis(300);
        return t;
    }

    /** Spoken English from the microphone comes back recognised, translated to Spanish, and spoken. */
    @Test
    public void speechIsRecognisedTranslatedAndSpoken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants no runtime permissions by default, so the microphone permission is
        // granted before Start.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        SpokenMicrophone.speak("good morning");
        File cache = Files.createTempDirectory("o2o").toFile();
        Result result = new Result();
        CountDownLatch done = new CountDownLatch(1);
        O2OTranslation t = engine(app, cache, result, done, true);
        // Start returns whether the engine began listening; the next test shows it returns false
        // when it refuses.
        assertTrue(t.Start());
        try {
            assertTrue("no translation within 40 s", done.await(40, TimeUnit.SECONDS));
        } finally {
            t.Stop(true);
        }
        assertEquals("good morning", result.recognized);
        assertEquals("buenos días", result.translated.toLowerCase());
        assertEquals("en-US", result.language);
        // The reported audio path must name a file larger than 1000 bytes, not an empty or missing
        // one.
        assertTrue(new File(result.audioPath).length() > 1000);
    }

    /** A saved recording (the pen's replay) is translated from its PCM file without the microphone. */
    @Test
    public void recordedFileIsTranslated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        File cache = Files.createTempDirectory("o2o").toFile();
        File pcm = new File(cache, "1.pcm");
        byte[] speech = SpokenMicrophone.speech("thank you very much");
        // The PCM file holds 16000 zero bytes, then the speech, then 16000 more zero bytes.
        byte[] padded = new byte[speech.length + 32000];
        System.arraycopy(speech, 0, padded, 16000, speech.length);
        Files.write(pcm.toPath(), padded);
        Result result = new Result();
        CountDownLatch done = new CountDownLatch(1);
        O2OTranslation t = engine(app, cache, result, done, false);
        // A file is translated without calling Start, so this test grants no microphone
        // permission.
        t.translationFile(pcm.getAbsolutePath());
        try {
            assertTrue("no translation within 40 s", done.await(40, TimeUnit.SECONDS));
        } finally {
            t.Stop(true);
        }
        assertEquals("thank you very much", result.recognized);
        assertEquals("muchas gracias", result.translated.toLowerCase());
    }

    /** An engine created outside the app's package stays inert. */
    @Test
    public void refusesToStartOutsideTheAppPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Differs from the app only in the package name it reports; no listener is passed, since
        // the engine is never expected to run.
        android.content.Context other = new android.content.ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.other";
            }
        };
        O2OTranslation t = new O2OTranslation(other, null);
        assertTrue(!t.Start());
    }
}

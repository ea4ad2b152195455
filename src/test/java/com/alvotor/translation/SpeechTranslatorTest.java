package com.alvotor.translation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechTranslatorTest {

    /** English to Chinese: a name whose translation is only its transliteration counts as untranslated. */
    @Test
    public void transliteratedNameCountsAsTheSameText() {
        SpeechTranslator t = new SpeechTranslator();
        t.setLanguages("en-US", new ArrayList<>(Collections.singletonList("zh-Hans")));
        assertTrue(t.matchesTranslation("Li Na", "李娜"));
        assertFalse(t.matchesTranslation("good morning", "早上好"));
    }

    /** Loud speech whose burst ends without any final result is reported as a network timeout. */
    @Test
    public void missingResultAfterLoudBurstIsANetworkTimeout() throws Exception {
        CountDownLatch timeout = new CountDownLatch(1);
        SpeechTranslator t = new SpeechTranslator();
        t.setErrorListener(new SpeechTranslator.ErrorListener() {
            public void onStatus(String message) { }
            public void onMessage(String message) { }
            public void onNetworkError(SpeechTranslator translator) { }
            public void onServiceError(SpeechTranslator translator) { }
            public void onNetworkTimeout(SpeechTranslator translator) {
                timeout.countDown();
            }
        });
        t.setResultListener(new SpeechTranslator.ResultListener() {
            public void onRecognizing(SpeechTranslator tr, String text, Map<String, String> translations, double confidence) { }
            public void onRecognized(SpeechTranslator tr, String text, Map<String, String> translations, double confidence) { }
            public void onSessionStarted(SpeechTranslator tr) { }
            public void onTranslating(SpeechTranslator tr, String r, String tx, String s, String g, double c, long o, long d) { }
            public void onTranslated(SpeechTranslator tr, String r, String tx, String s, String g, double c, long o, long d) { }
        });
        t.setSubscriptionKey("subscription-key");
        t.setRegion("westeurope");
        t.setLanguages("en-US", new ArrayList<>(Collections.singletonList("es")));
        t.setSessionId(3);
        // a burst reported at level 60 whose audio never ends (no trailing silence reaches the service)
        byte[] tone = new byte[640];
        for (int i = 0; i < tone.length / 2; i++) {
            short v = (short) (8000 * Math.sin(i * 0.3));
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        for (int i = 0; i < 25; i++) {
            t.writeAudio(tone, tone.length, 60);
        }
        t.setResultCount(1);
        t.setRetryCount(50);
        t.stop(false);
        try {
            assertTrue(timeout.await(5, TimeUnit.SECONDS));
        } finally {
            t.stop(true);
        }
    }
}

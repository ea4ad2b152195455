/*
 * Requests text-to-speech audio through a SpeechTranslator and hands the bytes to a
 * Face2FaceTranslationListener. The Set methods only store values in fields. GetMicrosoftTTS then
 * builds a new SpeechTranslator from those fields on each call, starts speak, and reports through
 * its audio listener.
 */
package com.alvotor.translation;

import android.content.Context;

public class Face2FaceTranslation extends VoiceDetector {
    public String ttsText;
    /**
     * Passed to speak as the format and compared with each response's voice_index; stays 0 unless
     * set from outside.
     */
    public int ttsFormat = 0;
    public String ttsRegion;
    public int ttsState;
    /**
     * Passed to setTimeoutSeconds, so the value is in seconds.
     */
    public int ttsTimeout = 10;
    public boolean debug = false;

    public Face2FaceTranslation(Context context) {
        super(context);
        this.context = context;
    }

    public void SetTTSNetworkTimeout(int timeout) {
        this.ttsTimeout = timeout;
    }

    public void SetDebug(boolean debug) {
        this.debug = debug;
    }

    public void SetTTSConfig(String serviceURL, String apiKey, String message, String region) {
        this.ttsState = 0;
        this.customerId = apiKey;
        this.messageId = serviceURL;
        this.ttsRegion = region;
        this.content = message;
    }

    public void GetMicrosoftTTS(int voiceIndex, String text, String language, final Face2FaceTranslationListener callback) {
        SpeechTranslator speechTranslator = new SpeechTranslator();
        speechTranslator.setDebugLog(this.debug);
        speechTranslator.setTimeoutSeconds(this.ttsTimeout);
        speechTranslator.setVoiceIndex(voiceIndex);
        speechTranslator.setRegion(this.content);
        speechTranslator.setSubscriptionKey(this.customerId);
        speechTranslator.setAudioListener(new SpeechTranslator.AudioListener() {
            @Override
            public void onAudio(SpeechTranslator speechTranslator, byte[] bytes, int voice_index) {
                // Audio tagged with any index other than ttsFormat is dropped, and the callback
                // hears nothing for it.
                if (voice_index != ttsFormat) {return;}
                if (bytes == null) {
                    if (callback != null)
                        callback.fail();
                    return;
                }
                // Bytes that arrive after the translator has gone inactive count as a failure, not
                // a success.
                if (!speechTranslator.isActive()) {
                    if (callback != null)
                        callback.fail();
                    return;
                }
                if (callback != null)
                    callback.success(bytes);
            }
        });
        speechTranslator.speak(language, text, this.ttsFormat);
    }
}

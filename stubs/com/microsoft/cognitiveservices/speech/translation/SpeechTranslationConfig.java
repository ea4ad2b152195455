/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.SpeechConfig;

import java.util.ArrayList;
import java.util.List;

public class SpeechTranslationConfig extends SpeechConfig {
    String recognitionLanguage = "en-US";
    final List<String> targetLanguages = new ArrayList<>();
    /** Voice of the spoken translation; none: no synthesizing events. */
    String voiceName;

    private SpeechTranslationConfig(String key, String region) {
        super(key, region);
    }

    public static SpeechTranslationConfig fromSubscription(String subscriptionKey, String region) {
        if (subscriptionKey == null || subscriptionKey.isEmpty() || region == null || region.isEmpty()) {
            return null;
        }
        return new SpeechTranslationConfig(subscriptionKey, region);
    }

    public void setProfanity(ProfanityOption option) {
    }

    public void requestWordLevelTimestamps() {
    }

    public void setSpeechRecognitionLanguage(String language) {
        recognitionLanguage = language;
    }

    public void addTargetLanguage(String language) {
        targetLanguages.add(language);
    }

    public void setVoiceName(String name) {
        voiceName = name;
    }
}

/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.ResultReason;

import java.math.BigInteger;
import java.util.Map;

public class TranslationRecognitionResult {
    private final ResultReason reason;
    private final String text;
    private final Map<String, String> translations;
    private final long offset, duration;
    private final PropertyCollection properties;

    TranslationRecognitionResult(ResultReason reason, String text, Map<String, String> translations, long offset, long duration, PropertyCollection properties) {
        this.reason = reason;
        this.text = text;
        this.translations = translations;
        this.offset = offset;
        this.duration = duration;
        this.properties = properties;
    }

    public ResultReason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    /** In 100-nanosecond ticks. */
    public BigInteger getOffset() {
        return BigInteger.valueOf(offset);
    }

    public BigInteger getDuration() {
        return BigInteger.valueOf(duration);
    }

    public PropertyCollection getProperties() {
        return properties;
    }
}

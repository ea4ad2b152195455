/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.ResultReason;

/** A chunk of the spoken translation (WAV here); empty with SynthesizingAudioCompleted. */
public class TranslationSynthesisResult {
    private final ResultReason reason;
    private final byte[] audio;

    TranslationSynthesisResult(ResultReason reason, byte[] audio) {
        this.reason = reason;
        this.audio = audio == null ? new byte[0] : audio;
    }

    public ResultReason getReason() {
        return reason;
    }

    public byte[] getAudio() {
        return audio;
    }
}

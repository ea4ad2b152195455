/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;

public class TranslationRecognitionCanceledEventArgs extends TranslationRecognitionEventArgs {
    private final CancellationErrorCode code;
    private final String details;

    TranslationRecognitionCanceledEventArgs(CancellationErrorCode code, String details) {
        super(null);
        this.code = code;
        this.details = details;
    }

    public CancellationErrorCode getErrorCode() {
        return code;
    }

    public String getErrorDetails() {
        return details;
    }
}

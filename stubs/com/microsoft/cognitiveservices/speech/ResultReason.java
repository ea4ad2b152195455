/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch, Canceled, TranslatingSpeech, TranslatedSpeech, SynthesizingAudio, SynthesizingAudioCompleted
}

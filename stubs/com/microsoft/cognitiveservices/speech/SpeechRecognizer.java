/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech;

/** Held in a field by the app; never built. */
public class SpeechRecognizer {
}

/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech;

/** Keeps the subscription, voice and proxy; the proxy is unused by the local engines. */
public class SpeechConfig {
    protected final String subscriptionKey;
    protected final String region;
    String voiceName;
    SpeechSynthesisOutputFormat outputFormat;

    protected SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    /** Null when key or region is empty, as the app checks. */
    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        if (subscriptionKey == null || subscriptionKey.isEmpty() || region == null || region.isEmpty()) {
            return null;
        }
        return new SpeechConfig(subscriptionKey, region);
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        outputFormat = format;
    }

    public void setSpeechSynthesisVoiceName(String name) {
        voiceName = name;
    }

    public void setProxy(String host, int port, String user, String password) {
    }

    /** Holds no native resources here; nothing to release. */
    public void close() {
    }
}

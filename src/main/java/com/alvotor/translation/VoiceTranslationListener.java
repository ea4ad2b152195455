/*
 * Receives VoiceTranslation's events: start and stop, interim and final text pairs, synthesized
 * audio, completion.
 */
package com.alvotor.translation;

public interface VoiceTranslationListener {
    void start();
    void stop();
    void audioComplete();
    void translation(String source, String translated);
    void translating(String source, String translated);
    void audio(byte[] audio);
    void speakStop();
}

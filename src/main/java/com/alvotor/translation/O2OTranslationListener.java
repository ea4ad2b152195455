/*
 * Callbacks for a one-to-one translation session: start and stop, decibel levels, interim and
 * final results with languages and confidence, TTS, recording file and errors. isPlaying lets the
 * caller ask about playback.
 */
package com.alvotor.translation;

public interface O2OTranslationListener {
    void speech(double db);
    void start();
    void networkTimeout();
    void translation(long createdTime, String recognizedText, String translatedText, String sourceLang, String targetLang, double confidence, String audioPath);
    void translating(String recognizedText, String translatedText, String sourceLang, String targetLang, double confidence);
    boolean isPlaying();
    void notClear(double db);
    void tts(String text, long duration);
    void volume(double db);
    void networkError();
    void serviceError();
    void release();
    void recordFile(String file);
    void stop();
    void speechEnd();
}

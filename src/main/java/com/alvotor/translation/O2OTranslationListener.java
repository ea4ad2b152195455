package com.alvotor.translation;

/**
 * Event callbacks. isPlaying is the only member that returns a value to the caller.
 */
public interface O2OTranslationListener {
    void speech(double db);
    void start();
    void networkTimeout();
    void translation(long duration, String sourceLang, String targetLang, String sourceText, String targetText, double level, String audioUri);
    void translating(String audioSessionId, String text, String lang, String ttsData, double rms);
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

/*
 * Receives a GetMicrosoftTTS result: audio bytes on success, otherwise fail().
 */
package com.alvotor.translation;

public interface Face2FaceTranslationListener {
    void success(byte[] audio);
    void fail();
}

/*
 * Told by TranslationPlayer when a play ends, fails or cannot start.
 */
package com.alvotor.translation;

public interface TranslationPlayerListener {
    void playComplete();
}

/*
 * Receives one image's outcome: the id and path it was submitted with, and its recognized lines,
 * or null on failure.
 */
package com.alvotor.translation;

import java.util.ArrayList;

public interface RecognitionListener {
    void onRecognized(final long id, final String path, final ArrayList<RecognizedLine> lines);
}

/*
 * Finishes the chain after translation. onResult splits the translated text on newlines, stores
 * piece i as the translation of line i in OcrCallback's list, and reports the list to the client's
 * listener; fail reports null lines instead.
 */
package com.alvotor.translation;

import java.util.ArrayList;

public class TranslationResultHandler implements CognitiveServiceClient.TranslationListener {
    public final OcrCallback ocrCallback;
    public final int count;
    public final ArrayList lines;

    public TranslationResultHandler(final OcrCallback ocrCallback, final int count, final ArrayList lines) {
        this.ocrCallback = ocrCallback;
        this.count = count;
        this.lines = lines;
    }

    @Override
    public void onResult(String sourceText, String targetText) {
        // Translated lines come back newline-separated in the order they were sent.
        String[] arr = targetText.split("\n");
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            // split drops trailing empty strings, so "A\nB\n" gives two pieces; pieces beyond
            // count are ignored, and if there are fewer pieces, the later lines keep their
            // translation field unchanged.
            if (count > i) {
                RecognizedLine line = (RecognizedLine)lines.get(i);
                line.translation = arr[i];
            }
        }
        RecognitionListener listener = ocrCallback.client.listener;
        if (listener != null) {
            listener.onRecognized(ocrCallback.id, ocrCallback.path, lines);
        }
    }

    @Override
    public void fail() {
        RecognitionListener listener = ocrCallback.client.listener;
        if (listener != null) {
            listener.onRecognized(ocrCallback.id, ocrCallback.path, null);
        }
    }
}

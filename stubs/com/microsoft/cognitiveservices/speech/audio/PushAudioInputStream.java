/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushAudioInputStream extends AudioInputStream {
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    PushAudioInputStream() {
    }

    public void write(byte[] data) {
        if (!closed && data != null && data.length > 0) {
            chunks.add(data.clone());
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            chunks.add(END);
        }
    }

    /** Next chunk, an empty array once closed, or null when nothing came within the wait. */
    public byte[] read(long waitMillis) throws InterruptedException {
        return chunks.poll(waitMillis, TimeUnit.MILLISECONDS);
    }
}

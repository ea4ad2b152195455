package com.alvotor.translation;

import android.content.Context;

/**
 * Shared state and level helpers of the speech engines: languages and credentials, run flags, the
 * voice-activity thresholds the screens set from the server's speech config, and dB of 16-bit PCM.
 */
public class VoiceDetector {

    /**
     * One chunk of 16 kHz 16-bit mono little-endian PCM. Markers carry no data: length 1 opens a
     * speech burst, length 0 ends it.
     */
    public static class AudioFrame {
        public int length;
        public byte[] data;
        public double volume;
        public boolean voiced;
    }

    public Context context;
    public String sourceLanguage, targetLanguage, firstLanguage, secondLanguage;
    public String key, region, speechKey, customerId, messageId, content;
    /** CallTranslation and VoiceTranslation set it when they close. */
    public boolean initialized;
    public boolean paused, running, stopped, recognizing;
    public long lastSpeechTime, lastRecognizeTime;
    /** Levels in dB (20·log10 of the RMS of 16-bit samples, about 0..90). */
    public int minVolume = 30, maxVolume = 50, stopVolume = 40;
    /** Milliseconds: shortest burst, silence that ends a burst, silence after which capture restarts detection. */
    public int recognizingMillis = 500, speakPauseMillis = 800, speakPauseMaxMillis = 1500;

    public VoiceDetector(Context context) {
        this.context = context;
    }

    public void SetMinVolume(int volume) {
        minVolume = volume;
    }

    public void SetMaxVolume(int volume) {
        maxVolume = volume;
    }

    public void SetStopVolume(int volume) {
        stopVolume = volume;
    }

    public void SetRecognitingMillis(int millis) {
        recognizingMillis = millis;
    }

    public void SetSpeakPauseMillis(int millis) {
        speakPauseMillis = millis;
    }

    public void SetSpeakPauseMaxMillis(int millis) {
        speakPauseMaxMillis = millis;
    }

    public long currentMillis() {
        return System.currentTimeMillis();
    }

    /** The first len samples multiplied by factor, clipped to 16 bits. */
    public short[] amplify(short[] samples, int len, int factor) {
        short[] out = new short[samples.length];
        for (int i = 0; i < len && i < samples.length; i++) {
            int v = samples[i] * factor;
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return out;
    }

    public double computeDbFromBytes(byte[] data, int len) {
        return computeDbFromBytesRange(data, 0, len);
    }

    public double computeDbFromBytesRange(byte[] data, int offset, int len) {
        int n = len / 2;
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((data[offset + 2 * i] & 0xff) | (data[offset + 2 * i + 1] << 8));
        }
        return computeAmplitudeDb(samples, 0, n);
    }

    /** 20·log10(RMS); 0 for silence. */
    public double computeAmplitudeDb(short[] samples, int offset, int len) {
        if (len <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / len);
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }
}

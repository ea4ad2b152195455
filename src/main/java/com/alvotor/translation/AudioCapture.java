package com.alvotor.translation;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture for the engines: 16 kHz mono 16-bit PCM read in bufferSize-byte chunks.
 * targetPackage tells whether the engine runs inside this app's package; without it the engines
 * stay inert.
 */
public class AudioCapture extends VoiceDetector {
    private static final String APP_PACKAGE = "com.zendatec.sweetalk";

    public AudioRecord audioRecord;
    /** Bytes per read: 640 = 20 ms. */
    public int bufferSize = 640;
    public int audioSource = MediaRecorder.AudioSource.MIC;
    public boolean targetPackage;

    public AudioCapture(Context context) {
        super(context);
        targetPackage = context != null && APP_PACKAGE.equals(context.getPackageName());
    }

    public void SetAudioSource(int source) {
        audioSource = source;
    }

    /** Creates the recorder once; audioRecord stays null when it cannot be opened. */
    public AudioRecord createAudioRecord() {
        if (audioRecord != null) {
            return audioRecord;
        }
        try {
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, bufferSize * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            audioRecord = record;
        } catch (Exception e) {
            audioRecord = null;
        }
        return audioRecord;
    }

    public void releaseRecorder() {
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
            }
            audioRecord = null;
        }
    }
}

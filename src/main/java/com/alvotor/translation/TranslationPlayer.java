/*
 * Plays speech audio on the voice-call stream by two routes. .wav and .pcm files and raw resources
 * are streamed as 16 kHz mono 16-bit PCM into an AudioTrack by a background FeedThread; other
 * files, or any source whose AudioTrack cannot start, go to a MediaPlayer. Start must run first to
 * create the FeedThread. PlayFile stores the source under the lock, counts the request and clears
 * stopped. The thread, polling every 100 ms, writes the source into the track, sets stopped again
 * and calls playComplete; Stop(true) also makes it exit.
 */
package com.alvotor.translation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TranslationPlayer {
    /**
     * Shared by the PlayFile calls and FeedThread; made by startAudioTrack and released when
     * FeedThread exits.
     */
    public AudioTrack audioTrack;
    /**
     * Set by Start; a value above 0 ties the next AudioTrack built to that session, while a track
     * already running keeps its old one.
     */
    public int audioSessionId;
    public MediaPlayer mediaPlayer;
    public TranslationPlayerListener listener;
    /**
     * At most one feed thread: Start creates it only when this is null, under the lock, and the
     * thread clears it under the lock as it exits.
     */
    public FeedThread feedThread;
    /**
     * True while FeedThread is idle. Only the AudioTrack routes of PlayFile clear it. It is read
     * only between feeds, so setting it does not cut off a stream already being written.
     */
    public boolean stopped = true;
    /**
     * When true, FeedThread leaves its loop at its next check and releases the track, so after
     * Stop(true) Start is needed before anything plays again.
     */
    public boolean paused = false;
    // Counts PlayFile requests, so FeedThread goes idle only if none came while it was feeding.
    public int requests;
    /**
     * Fair lock over source, resourceId, requests and feedThread, so FeedThread reads source and
     * request count together.
     */
    public Lock lock = new ReentrantLock(true);
    public Context context;
    /**
     * Null or empty makes FeedThread play resourceId from context instead of a file.
     */
    public String source;
    public int resourceId;

    public TranslationPlayer(TranslationPlayerListener listener) {
        this.listener = listener;
    }

    public void PlayFile(String filePath) {
        boolean isWav = false;
        boolean isPCM = false;

        this.lock.lock();
        this.resourceId = 0;
        this.source = filePath;
        this.requests++;
        this.lock.unlock();

        // The test is case-insensitive: "A.WAV" and "b.pcm" take the AudioTrack route, "c.mp3"
        // goes straight to MediaPlayer.
        isWav = this.source.toLowerCase().endsWith(".wav");
        isPCM = this.source.toLowerCase().endsWith(".pcm");

        if (isWav || isPCM) {
            // Once the track is running, FeedThread picks the file up on its next poll; returning
            // here keeps MediaPlayer out of it.
            if (startAudioTrack()) {
                this.stopped = false;
                return;
            }
        }
        // Reached for other formats and when no AudioTrack could be started.
        this.playPath(filePath);
    }

    public final void playPath(String path) {
        // A file still playing is cut off, as a started player takes no new source.
        stopMediaPlayer();
        initMediaPlayer();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
                return;
            } catch (Exception e) {
                // Any failure in setDataSource, prepare or start lands here; the half-set player
                // is dropped and the playComplete below still ends the request.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        if (this.listener != null) {
            this.listener.playComplete();
        }

    }

    public void PlayFile(Context context, int resourceId) {
        this.context = context;

        this.lock.lock();
        // A null source is what sends FeedThread to resourceId. Resources are written as raw PCM,
        // with no header skipped.
        this.source = null;
        this.resourceId = resourceId;
        this.requests++;

        this.lock.unlock();

        // No format check here: a resource tries the AudioTrack first and MediaPlayer only if the
        // track cannot start.
        if (startAudioTrack()) {
            this.stopped = false;
        } else {
            this.playResource(context, resourceId);
        }
    }

    public final void playResource(Context context, int resourceId) {
        stopMediaPlayer();
        initMediaPlayer();

        if (mediaPlayer != null) {

            try {

                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);

                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    afd.close();
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();

                return;
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        if (this.listener != null) {
            this.listener.playComplete();
        }

    }

    /**
     * Builds a player only when none exists; playPath and playResource call stopMediaPlayer first,
     * so each play gets a new one on the voice-call usage and stream, like the AudioTrack.
     */
    public final void initMediaPlayer() {
        if (mediaPlayer == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    TranslationPlayer.this.stopMediaPlayer();
                    if (listener != null) {
                        listener.playComplete();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    TranslationPlayer.this.stopMediaPlayer();
                    if (listener != null) {
                        listener.playComplete();
                    }

                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // onCompletion and the listener hears one playComplete.
                    return true;
                }

            });
        }
    }

    public void releaseAudioTrack() {
        try {
            if (audioTrack != null) {

                // stop is called only on an initialized track. Exceptions are swallowed and the
                // field is cleared in any case, so the next startAudioTrack builds afresh.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }
        } catch (Exception e) {
        }
        audioTrack = null;
    }

    public void Start(int audioSessionId) {
        this.audioSessionId = audioSessionId;
        // Nothing plays until the next PlayFile clears stopped; paused is reset so a new thread
        // does not exit at once.
        this.stopped = true;
        this.paused = false;

        this.lock.lock();
        try {
            // An existing thread is reused; feedThread is cleared only as the old thread exits.
            if (feedThread == null) {
                feedThread = new FeedThread();
                feedThread.start();
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void Stop(boolean value) {
        // true also ends FeedThread. Stopping the MediaPlayer here reports no playComplete.
        this.paused = value;
        this.stopMediaPlayer();
        this.stopped = true;
    }

    public final boolean startAudioTrack() {
        // A track that exists and is initialized is reused as is; otherwise one is built at 16000
        // Hz, mono, 16-bit, stream mode, the minimum buffer, on STREAM_VOICE_CALL.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            releaseAudioTrack();
            int sampleRate = 16000;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (audioSessionId > 0) {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            }
            try {
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    // play is called only on a newly built track; a failed build returns false,
                    // and callers fall back to MediaPlayer or drop the stream.
                    audioTrack.play();
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public final void stopMediaPlayer() {
        try {
            // Exceptions from stop or release are swallowed.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public class FeedThread extends Thread {
        public int bfsize;
        public byte[] buffer;

        public FeedThread() {
            // 524288 bytes: at 16000 samples/s of 2 bytes, 32000 bytes per second, one read holds
            // about 16.4 s of audio, so shorter files go in a single write.
            this.bfsize = 524288;
            this.buffer = new byte[this.bfsize];
        }

        @Override
        public void run() {
            boolean firstRead;
            boolean isWav;

            while (true) {
                // paused is checked before stopped, so Stop(true) ends the thread even while it is
                // idle.
                if (TranslationPlayer.this.paused) {
                    break;
                }
                if (TranslationPlayer.this.stopped) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                firstRead = true;
                isWav = false;
                InputStream inputStream = null;

                TranslationPlayer.this.lock.lock();
                // The request count is read with the source under one lock, so a PlayFile made
                // during the feed is noticed at the end.
                int request = TranslationPlayer.this.requests;
                if (TextUtils.isEmpty(TranslationPlayer.this.source)) {

                    try {
                        // A missing resource, like a missing file below, leaves inputStream null
                        // and the read loop is skipped.
                        inputStream = TranslationPlayer.this.context.getResources().openRawResource(TranslationPlayer.this.resourceId);
                    } catch (Resources.NotFoundException e) {
                    }

                } else {
                    isWav = TranslationPlayer.this.source.toLowerCase().endsWith(".wav");
                    File file = new File(TranslationPlayer.this.source);
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                    }
                }
                TranslationPlayer.this.lock.unlock();

                try {
                    while (inputStream != null && inputStream.available() > 0) {
                        int read = inputStream.read(this.buffer, 0, this.bfsize);
                        if (read <= 0) { break; }

                        // Called per chunk: reuses the live track and rebuilds it if it has become
                        // uninitialized; if none can start, the rest of the stream is dropped.
                        if (!TranslationPlayer.this.startAudioTrack()) {
                            break;
                        }

                        // Only a .wav source's first chunk is trimmed; e.g. a 10044-byte file is
                        // read in one chunk and 10000 bytes are written.
                        if (isWav && firstRead) {
                            // Skip the 44-byte WAV header on the first chunk
                            TranslationPlayer.this.audioTrack.write(this.buffer, 44, read - 44);
                        } else {
                            // In stream mode write blocks until the data is queued, which paces
                            // this loop to playback.
                            TranslationPlayer.this.audioTrack.write(this.buffer, 0, read);
                        }

                        firstRead = false;
                    }
                } catch (IOException e) {
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                // Also reached when the file or resource could not be opened, so each play still
                // reports one completion. A request made meanwhile is played on the next loop.
                TranslationPlayer.this.lock.lock();
                // E.g. requests was 3 when this feed began and a PlayFile during it made 4:
                // stopped stays false and the new source plays on the next loop.
                if (request == TranslationPlayer.this.requests) {
                    TranslationPlayer.this.stopped = true;
                }
                TranslationPlayer.this.lock.unlock();
                if (TranslationPlayer.this.listener != null) {
                    // Runs on FeedThread, not on the thread that called PlayFile.
                    TranslationPlayer.this.listener.playComplete();
                }
            }

            TranslationPlayer.this.lock.lock();
            try {
                // Cleared under the lock so a later Start sees no thread and creates one.
                TranslationPlayer.this.feedThread = null;
            } finally {
                TranslationPlayer.this.lock.unlock();
            }
            TranslationPlayer.this.releaseAudioTrack();
        }
    }
}

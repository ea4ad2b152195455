/*
 * Plays WAV files one after another through a streaming AudioTrack on one background thread.
 * play() records the newest path and releases a semaphore permit. The PlayThread waits on that
 * semaphore when idle, writes the file's PCM data, then posts a message so the Handler side can
 * delete the file when reportPlayback is set and notify the listener. stop() clears active; the
 * thread then leaves its loop, and a final message releases the track and clears the thread so the
 * next play starts fresh.
 */
package app.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.FileUtils2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class StreamPlayer {


    private PlayerListener listener;
    private volatile boolean active;
    private volatile static StreamPlayer instance = null;
    /**
     * Starts with one permit, so the play thread's first acquire never blocks, and each play call
     * adds one more.
     */
    private Semaphore dataAvailable = new Semaphore(1);
    private AudioTrack track;
    private int bufferSize;
    private PlayThread playThread;
    private final PlayerHandler handler = new PlayerHandler(this);
    public boolean reportPlayback = true;
    public int streamType;
    public boolean looping = false;

    public StreamPlayer() {
        streamType = AudioManager.STREAM_VOICE_CALL;
        active = false;
    }

    public static StreamPlayer getInstance() {
        if (instance == null) {
            synchronized (StreamPlayer.class) {
                if (instance == null) {
                    instance = new StreamPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * An empty or missing file is reported as complete at once, without touching the thread. A
     * path set while another file is playing replaces the pending one and is played next.
     */
    public void play(String p) {
        if (!FileUtils2.isNonEmptyFile(p)) {
            if (listener != null) listener.playComplete();
            return;
        }
        active = true;
        if (playThread == null) {
            playThread = new PlayThread();
            playThread.start();
        }
        playThread.setPath(p);
        dataAvailable.release();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true and calls onStop at once when nothing is active. Otherwise it returns false and
     * adds a permit to wake the thread so it sees active is false; onStop then arrives later
     * through the handler.
     */
    public boolean stop() {
        boolean res = true;
        if (!active) {
            res = true;
            if(listener!=null) listener.onStop();
        }else{
            res = false;
        }
         active  = false;
         if (!res) dataAvailable.release();
         return res;
    }

    private class PlayThread extends Thread {
        private String pendingPath;

        public void setPath(String path) {
            pendingPath = path;
        }

        @Override
        public void run() {
            while (active) {

                // Blocks only when no path is pending; a spare permit makes acquire return at
                // once, and the loop checks again.
                if (TextUtils.isEmpty(pendingPath))
                    try {
                        dataAvailable.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                if (TextUtils.isEmpty(pendingPath)) continue;
                String tmpPath = pendingPath;

                WaveFile vg = new WaveFile(tmpPath);
                if (vg.isValid()) {
                    // The track is built from the first valid file's rate, channels and bit depth,
                    // and is reused for later files until the thread exits.
                    if (track == null) {
                        int freq = (int) vg.getSampleRate();
                        int channel = vg.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                        int format = vg.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
                        bufferSize = AudioTrack.getMinBufferSize(freq, channel, format);
                        track = new AudioTrack(streamType, freq, channel, format, bufferSize, AudioTrack.MODE_STREAM);
                        track.play();
                    }

                    int len = vg.getData().length;
                    int i = 0;
                    while (i < len && active) {
                        // Writes bufferSize bytes at a time and the rest in one final write: 10000
                        // bytes with bufferSize 3840 are written as 3840, 3840, then 2320. With
                        // looping, i goes back to 0, and only stop() ends the loop.
                        if (i + bufferSize >= len) {

                            track.write(vg.getData(), i, len - i);
                            if (!looping) break;
                            // when looping, write the data again from the start
                            i = 0;
                        } else {
                            i += track.write(vg.getData(), i, bufferSize);
                        }
                    }
                }
                // The pending path is cleared only if play() did not replace it in the meantime,
                // so a newer path is played on the next pass without waiting.
                if (tmpPath == null || tmpPath.equalsIgnoreCase(pendingPath))
                    pendingPath = "";

                // Message 1 is sent for every path taken, even one that did not parse as a valid
                // wave file.
                Message msg = handler.obtainMessage();
                msg.obj = tmpPath;
                msg.what = 1;
                handler.sendMessage(msg);
            }
            // Sent once, after the loop ends; the handler releases the track and clears playThread
            // so the next play starts a new thread.
            handler.sendEmptyMessage(2);
        }
    }


    private static class PlayerHandler extends Handler {
        private final WeakReference<StreamPlayer> ref;

        public PlayerHandler(StreamPlayer p) {
            ref = new WeakReference<>(p);
        }

        // what 1: one file has been played, what 2: the play thread has exited
        @Override
        public void handleMessage(Message msg) {
            StreamPlayer p = ref.get();
            if (p == null) return;
            if (msg.what == 1) {
                String path = (String) msg.obj;
                if (p.reportPlayback) FileUtils2.deleteFile(path);
                if (p.listener != null)
                    p.listener.playComplete();
            }  else if (msg.what == 2) {
                // A play() call made after the loop ended but before this message only sets the
                // old thread's pendingPath, so that path is played here on a new thread.
                PlayThread t = p.playThread;
                p.playThread = null;
                if (p.track != null) {
                    if (p.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        p.track.stop();
                    p.track.release();
                    p.track = null;
                }
                // Adds back a permit so that a new thread's first acquire does not block.
                p.dataAvailable.release();
                if (p.listener != null)
                    p.listener.onStop();
                if (p.active && t != null && !TextUtils.isEmpty(t.pendingPath))
                    p.play(t.pendingPath);
            }
        }
    }


    public interface PlayerListener {
        void playComplete();

        void onStop();
    }
}

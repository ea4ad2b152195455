/*
 * Plays one audio path at a time through a single shared MediaPlayer, managing audio focus and
 * reporting progress. prepareAndPlay tears down any earlier player, builds a new one and starts it
 * once prepared, seeking to the remembered position when the same path is played again. A Handler
 * task samples position and duration every 300 ms and passes them to the listener; pause, release
 * and errors cancel it. Completion and errors reset the position, release the player and abandon
 * audio focus.
 */
package app.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;

import app.audio.PlayerListener;

/**
 * 播放音频
 */

public class AudioPlayer {

    /**
     * Last playback position in ms, updated by the progress task. It is kept across plays of the
     * same path so playback resumes there, and reset to 0 for a different path, on completion or
     * on error.
     */
    int position;
    private volatile static AudioPlayer instance = null;
    private MediaPlayer player;
    private PlayerListener listener;
    private String source;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * the progress task runs on that thread.
     */
    private Handler handler = new Handler();
    private int streamType = AudioManager.STREAM_MUSIC;
    private float speed = 1.0f;
    @TargetApi(26)
    private AudioFocusRequest focusRequest;

    /**
     * Double-checked locking; the volatile field makes the published instance visible to other
     * threads.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    public boolean isPlaying() {
        if (player == null) return false;
        boolean result;
        try {
            result = player.isPlaying();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Progress is stopped first, so position keeps the last sampled value for a later resume or
     * replay.
     */
    public void pause() {
        cancelProgress();
        if (player != null) {
            try {
                player.pause();
            } catch (Exception ignore) {
            }
        }
    }

    public void resume() {
        scheduleProgress();
        if (player != null) {
            try {
                player.start();
            } catch (Exception ignore) {
            }
        }
    }

    public void play(Context context, String path) {
        speed = 1.0f;
        prepareAndPlay(context, path, 1.0f);
    }
    
    /**
     * Paths are compared ignoring case. Replaying the same file after pausing at 42000 ms starts
     * at 42000 ms, while a new path starts at 0. Focus is requested before preparing and abandoned
     * again if setup throws.
     */
    public void prepareAndPlay(final Context context, String path, float speed) {
        // set position to 0 when not same path
        if (source == null || !path.equalsIgnoreCase(source)) {
            position = 0;
        }
        source = path;
        this.speed = speed;
        requestAudioFocus(context, true);

        try {
            // After release() the player is normally null, so a fresh MediaPlayer is built; the
            // reset branch runs only when release threw and left the old player set.
            if (player != null) {
                release();
            }
            cancelProgress();
            if (player == null) {
                AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
            } else {
                player.reset();
            }


            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Seeks only when a position was remembered. Speed is applied before start so
                    // that playback begins at the requested rate.
                    if (position > 0) {
                        player.seekTo(position);
                    }
                    setPlaybackSpeed(AudioPlayer.this.speed);
                    player.start();
                    scheduleProgress();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    position = 0;
                    release();
                    requestAudioFocus(context, false);
                    if (listener != null) {
                        listener.onError(what + ":" + extra);
                    }
                    return false;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    position = 0;
                    release();
                    requestAudioFocus(context, false);
                    if (listener != null)
                        listener.onComplete();
                }
            });
            player.setDataSource(path);
            player.setAudioStreamType(streamType);
            // Prepares synchronously, so any data-source or format problem lands in the catch
            // below and reaches the listener as the exception message.
            player.prepare();
        } catch (Exception e) {
            position = 0;
            release();
            if (listener != null) listener.onError(e.getMessage());

            requestAudioFocus(context, false);
        }

    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * A failed stop is ignored. If reset or release throws, player stays set and the message goes
     * to the listener.
     */
    public void release() {
        cancelProgress();
        if (player != null) {
            try {
                try {
                    player.stop();
                } catch (IllegalStateException ignore) {
                }
                player.reset();
                player.release();
                player = null;
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }
        }
    }

    /**
     * Changing the stream type restarts playback only if audio is playing right now. play()
     * rebuilds the player with the new attributes, resets speed to 1.0 and resumes at the
     * remembered position, because the path is unchanged.
     */
    public void setStreamType(Context context, int type) {
        if (type != streamType) {
            streamType = type;
            if (player != null) {
                //重新开始播放，类似stop+play
                if (player.isPlaying()) {
                    play(context, source);
                }
            }
        }
    }

    /**
     * With grant true, builds a new AUDIOFOCUS_GAIN request for the current stream type and
     * requests it. With grant false, abandons the last request, returning true when none was ever
     * made. Callers ignore the result.
     */
    private boolean requestAudioFocus(Context context, boolean grant) {
        if (context == null) return false;
        boolean success = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (grant) {
            AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false).build();
            success = (am.requestAudioFocus(focusRequest)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            if (focusRequest == null) return true;
            success = (am.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
        return success;
    }

    /**
     * Errors, such as an unsupported speed, are swallowed and the current speed stays.
     */
    private void setPlaybackSpeed(float speed) {
        if (player == null) return;
        try {
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(speed);
            player.setPlaybackParams(params);
        } catch (Exception ignore) {

        }
    }

    private void scheduleProgress() {
        cancelProgress();
        handler.postDelayed(progressTask, 300);
    }

    /**
     * Reschedules itself every 300 ms while a player exists; a failed query or a null player ends
     * the cycle. onProgress receives (position, duration) in ms.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                int duration;
                try {
                    position = player.getCurrentPosition();
                    duration = player.getDuration();
                } catch (Exception e) {
                    cancelProgress();
                    return;
                }

                if (listener != null) listener.onProgress(position, duration);
                handler.postDelayed(progressTask, 300);
            } else {
                cancelProgress();
            }
        }
    };

    private void cancelProgress() {
        if (handler != null) {
            handler.removeCallbacks(progressTask);

        }
    }

    /** Plays at the given volume (0..1, both channels) instead of full volume. */
    public void play(Context context, String path, float volume) {
        // Volume is set after play() returns, that is, after the synchronous prepare; if setup
        // failed, player is null and the volume step is skipped.
        play(context, path);
        if (player != null) {
            try {
                player.setVolume(volume, volume);
            } catch (Exception ignore) {
            }
        }
    }
}

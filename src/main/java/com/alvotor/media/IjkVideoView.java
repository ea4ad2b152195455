package com.alvotor.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays a live stream (the other side of a voice call). A stream that ends is a disconnect, reported
 * to the disconnect listener; a stream that fails goes to the error listener.
 */
public class IjkVideoView extends VideoView {

    /** Told when the live stream ends (the other side went away or the network dropped). */
    public interface OnDisconnectListener {
        void onDisconnect();
    }

    private OnDisconnectListener disconnectListener;
    private IMediaPlayer.OnErrorListener errorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(mp -> {
            if (disconnectListener != null) {
                disconnectListener.onDisconnect();
            }
        });
        setOnErrorListener((android.media.MediaPlayer.OnErrorListener) (mp, what, extra) ->
                errorListener != null && errorListener.onError(null, what, extra));
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        disconnectListener = listener;
    }

    /** The player behind this view is the platform's, so the listener is handed no IMediaPlayer. */
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Lets the player go (clearTargetState: forget the stream that was to play). */
    public void release(boolean clearTargetState) {
        stopPlayback();
        if (clearTargetState) {
            suspend();
        }
    }
}

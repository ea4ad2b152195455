package com.alvotor.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import app.video.AudioPlayer;

/**
 * A screen that plays video of its own (the moments video player) takes the sound while it is
 * active: the app's voice player stops and the other apps are asked for audio focus; when the
 * screen is done the focus is given back (Android 8 and later).
 */
public final class MediaHelper {
    private static AudioFocusRequest focusRequest;

    private MediaHelper() {
    }

    public static synchronized void setActive(Context context, boolean active) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (active) {
            AudioPlayer.getInstance().release();
            if (am != null && focusRequest == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .build();
                am.requestAudioFocus(focusRequest);
            }
        } else if (focusRequest != null) {
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                am.abandonAudioFocusRequest(focusRequest);
            }
            focusRequest = null;
        }
    }
}

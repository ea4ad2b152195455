package com.alvotor.media;

import android.content.Context;

import app.video.AudioPlayer;

/**
 * The voice moments' player of the older moments screens: plays one voice at a time on the app's AudioPlayer
 * and remembers whose it is (currentKey, the moment's info key; "" when none plays).
 */
public class MediaPlayerManager {
    private static final MediaPlayerManager INSTANCE = new MediaPlayerManager();

    public String currentKey = "";

    public static MediaPlayerManager getInstance() {
        return INSTANCE;
    }

    public void play(Context context, String key, String path) {
        AudioPlayer.getInstance().release();
        currentKey = key;
        AudioPlayer.getInstance().play(context, path);
    }

    public boolean isPlaying(String key) {
        return key != null && key.equalsIgnoreCase(currentKey) && AudioPlayer.getInstance().isPlaying();
    }

    public void stop() {
        AudioPlayer.getInstance().release();
        currentKey = "";
    }
}

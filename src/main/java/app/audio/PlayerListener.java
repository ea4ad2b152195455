package app.audio;

/**
 * Reports of app.video.AudioPlayer: playback progress (milliseconds), the end of a file and
 * errors.
 */
public interface PlayerListener {
    void onProgress(int position, int duration);

    void onComplete();

    void onError(String message);
}

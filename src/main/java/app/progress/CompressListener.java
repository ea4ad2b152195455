package app.progress;

/**
 * Progress of a video compression, from 0 to 100.
 */
public interface CompressListener {
    void onProgress(float percentage);
}

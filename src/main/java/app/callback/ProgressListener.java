package app.callback;

/**
 * Bytes written so far out of the total.
 */
public interface ProgressListener {
    void onProgress(long total, long progress);
}

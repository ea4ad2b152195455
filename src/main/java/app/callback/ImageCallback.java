package app.callback;

/**
 * Receives what an ImageTask reports: a failure, download progress, and (for silent text
 * requests) each line as it is read.
 */
public interface ImageCallback {
    void onFailure(Object target, boolean fromCache, String msg, String url);

    void onProgress(Object target, long total, long current, String url);

    default void onLine(Object target, long current, long total, String line) {
    }
}

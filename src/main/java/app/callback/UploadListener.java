package app.callback;

/**
 * Callback of an upload, keyed by the upload's key.
 */
public interface UploadListener {
    void onProgress(Object owner, String key, long total, long progress);

    void onFailure(Object owner, String key, String response);

    void onSuccess(Object owner, String key, String response, String extra);
}

package app.callback;

/**
 * Told when the task for a URL has finished, so its entry can be dropped.
 */
public interface FinishedCallback {
    void onFinished(String url);
}

package app.chat;

/**
 * Callback pair that reports whether an operation succeeded or failed.
 */
public interface ResultListener {

    void onSuccess();
    void onError();
}

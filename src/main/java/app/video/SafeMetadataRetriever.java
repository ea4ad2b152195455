package app.video;

import android.media.MediaMetadataRetriever;

/**
 * Behaves as MediaMetadataRetriever except that finalization never propagates a Throwable.
 */
public class SafeMetadataRetriever extends MediaMetadataRetriever {

    // errors thrown while finalizing the native retriever are ignored
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable localThrowable) {
        }
    }
}

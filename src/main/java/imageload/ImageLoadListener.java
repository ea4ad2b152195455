package imageload;

import android.view.View;

/**
 * Hears how a MaskImageView's load goes.
 */
public interface ImageLoadListener {

    /** The image (bitmap or GIF) is on the view. */
    void onLoaded(View view);

    /** The load failed ("404" when the server had no such image). */
    void onError(View view, String error);

    void onProgress(View view, long total, long current);
}

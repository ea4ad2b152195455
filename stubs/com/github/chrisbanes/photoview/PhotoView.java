/* Stand-in for the PhotoView library (com.github.chrisbanes.photoview), which is not served here: the members the app
   calls, zooming through the project's zoom.ZoomAttacher. */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvotor.ui.MaskImageView;

import zoom.ZoomAttacher;

/**
 * The project's zooming picture view (media viewer, photo preview, camera translation): a
 * MaskImageView whose loaded picture can be pinched, double-tapped and dragged through its
 * {@link ZoomAttacher}.
 */
public class PhotoView extends MaskImageView {
    public boolean zoomEnabled = false;
    public boolean dragEnabled = false;
    /** Animated pictures (GIF) play once loaded. */
    public boolean autoPlay = false;
    public ZoomAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        attacher = new ZoomAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new ZoomAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attacher = new ZoomAttacher(this);
    }

    public ZoomAttacher getAttacher() {
        return attacher;
    }

    @Override
    public void loadImageSize(String url, String thumbUrl, int width, int height) {
        gifDecodeEnabled = autoPlay || gifDecodeEnabled;
        super.loadImageSize(url, thumbUrl, width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled && !dragEnabled) {
            return super.onTouchEvent(event);
        }
        attacher.zoomEnabled = zoomEnabled;
        attacher.dragEnabled = dragEnabled;
        return attacher.onTouch(event) || super.onTouchEvent(event);
    }
}

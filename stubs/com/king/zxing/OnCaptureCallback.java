package com.king.zxing;

/**
 * Stand-in for the ZXingLite 1.x scan-result callback (library not served in a 1.x version).
 * Return true when the result was handled.
 */
public interface OnCaptureCallback {
    boolean onResultCallback(String result);
}

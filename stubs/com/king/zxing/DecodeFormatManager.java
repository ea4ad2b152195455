package com.king.zxing;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the ZXingLite 1.x set of decode formats the app picks from (QR codes only).
 */
public final class DecodeFormatManager {
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = Collections.singletonList(BarcodeFormat.QR_CODE);

    private DecodeFormatManager() {
    }
}

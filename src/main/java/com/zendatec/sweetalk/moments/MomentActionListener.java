package com.zendatec.sweetalk.moments;

import android.content.Intent;

/**
 * What a moments list row asks of the screen that shows it (the older moments lists): open a screen, dim and
 * undim the list behind a menu, show or hide the loading view, share a moment, or tell of any other event.
 */
public interface MomentActionListener {
    void launch(Intent intent);

    void showMask();

    void hideMask();

    void onEvent();

    void showLoading();

    void hideLoading();

    void share(String infoKey, String content, String picUrl, String custId);
}

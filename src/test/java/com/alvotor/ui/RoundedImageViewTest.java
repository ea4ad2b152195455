/*
 * Checks that RoundedImageView fetches a picture over HTTP from the host named in the applied
 * server config and then calls its ImageLoadListener's onLoaded. The StandIn server's config JSON
 * is applied and ApiUrls refreshed before the view is built, so getFlagUrl resolves to that
 * server.
 */
package com.alvotor.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import app.config.ApiUrls;

import com.zendatec.sweetalk.activity.APP;

import imageload.ImageLoadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandIn;

/**
 * An avatar view fetches its picture from the image host of the server setting (the stand-in on
 * loopback) and tells its listener once the bitmap is on it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundedImageViewTest {

    @Test
    public void loadsTheFlagFromTheConfiguredHost() throws Exception {
        StandIn srv = StandIn.start();
        try {
            // The config must be applied and refreshParams run before getFlagUrl is called;
            // otherwise the URL is built from whatever host was configured earlier.
            APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
            ApiUrls.refreshParams(true);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            RoundedImageView view = new RoundedImageView(host);
            host.setContentView(view);
            final boolean[] loaded = new boolean[1];
            view.setLoadListener(new ImageLoadListener() {
                @Override
                public void onLoaded(View v) {
                    loaded[0] = true;
                }

                @Override
                public void onError(View v, String error) {
                }

                @Override
                public void onProgress(View v, long current, long total) {
                }
            });

            view.loadImage(ApiUrls.getFlagUrl("86"), 60, 40);

            // The load completes asynchronously, so the loop idles the main looper to run posted
            // work, polling every 20 ms for up to 15 seconds until the listener has fired.
            long end = System.currentTimeMillis() + 15000;
            while (!loaded[0] && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(loaded[0]);
            // Besides the callback, the decoded bitmap must be held on the view, and the view must
            // be in circular mode.
            assertNotNull(view.bitmap);
            assertTrue(view.isCircle);
        } finally {
            srv.stop();
        }
    }
}

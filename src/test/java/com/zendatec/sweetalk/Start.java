/*
 * Launches the app against a StandIn server as a manual entry point. It applies that server's
 * config, starts MainActivity, and, if MainActivity starts another activity during launch, builds
 * that one from the captured intent. It prints the server endpoints and the class of the screen
 * shown, and saves a PNG when the shot system property is set.
 */
package com.zendatec.sweetalk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.config.ApiUrls;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandIn;
import testing.Screens;

/**
 * The start (README "Start"): the stand-in servers on loopback, then MainActivity launched under Robolectric as on a
 * fresh install; prints the screen it lands on and, with -Dshot=FILE, saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandIn srv = StandIn.start();
        try {
            System.out.println("stand-in HTTP " + srv.apiBase() + ", IM 127.0.0.1:" + srv.imPort());
            // The config and refreshParams must come before MainActivity is built, so launch
            // requests go to this server.
            APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
            ApiUrls.refreshParams(true);
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idles the main looper so work posted during launch runs, including any redirect to
            // another screen.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity shown = main;
            // Only one redirect is followed. The target is rebuilt by class name from the captured
            // intent, so it receives the same extras.
            if (next != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(shown);
            System.out.println("landed on: " + shown.getClass().getName());
            // When the property is absent or empty, no screenshot is taken.
            String shot = System.getProperty("shot");
            if (shot != null && !shot.isEmpty()) {
                Screens.save(shown, new java.io.File(shot));
                System.out.println("screenshot: " + shot);
            }
        } finally {
            srv.stop();
        }
    }
}

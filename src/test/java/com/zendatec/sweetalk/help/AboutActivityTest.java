/*
 * Opens AboutActivity against the local server from StandIn, after that server's config has been
 * applied and ApiUrls refreshed. It then checks the version text, the toast from the version row
 * and the intent started by the terms row. The terms URL is compared with
 * ApiUrls.getServiceTermsUrl() as refreshed in setUp.
 */
package com.zendatec.sweetalk.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.config.ApiUrls;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/**
 * About: the installed version, "latest version" when the server knows no newer one, and the
 * terms opening in the web screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AboutActivityTest {

    private StandIn srv;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // The config is applied before refreshParams so the refreshed URLs are built from this
        // server's settings.
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void showsTheVersionAndOpensTheTerms() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String installed = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // A null versionName is expected to show as empty text, so the expected value maps null to
        // "".
        assertEquals(installed == null ? "" : installed, ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());

        about.findViewById(R.id.versionRL).performClick();
        // The version check answers through a toast; idle lets it post before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.is_new_version), ShadowToast.getTextOfLatestToast().toString());

        about.findViewById(R.id.userAgreementLL).performClick();
        // The intent started by the terms row is read from the application's shadow, then checked
        // for the web screen and the terms URL.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ApiUrls.getServiceTermsUrl(), web.getStringExtra("url"));
    }
}

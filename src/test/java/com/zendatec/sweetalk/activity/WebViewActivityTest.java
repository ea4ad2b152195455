/*
 * Checks the URL the web screen's WebView loads last, for three inputs: an extra pointing at the
 * server, an outside link, and an app-scheme link. setUp points the app's API URLs at a fresh
 * StandIn server, so expected URLs can be built from srv.base(). One test follows the redirect URL
 * over HTTP to check what the server answers.
 */
package com.zendatec.sweetalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.config.ApiUrls;

import com.zendatec.sweetalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import server.StandIn;

/**
 * The web screen opens the page it is given, by extra or through the app's own link scheme; an outside link goes
 * through the web host's redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private StandIn srv;

    @Before
    public void setUp() {
        srv = StandIn.start();
        // Loads the server's config into the app, then refreshes the URL parameters so the web
        // screen builds its addresses from it.
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void opensThePageGivenByExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", srv.base() + "help.php");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.contains("help.php"));
    }

    @Test
    public void outsideLinkGoesThroughTheRedirect() throws Exception {
        String link = "https://www.example.org/news?id=7&lang=en";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", link);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // Any host other than the app's own is wrapped in the server's goto.php?url= address, not
        // loaded directly.
        assertTrue(loaded, loaded.startsWith(srv.base() + "goto.php?url="));
        HttpURLConnection c = (HttpURLConnection) new URL(loaded).openConnection();
        // Turning off redirect following lets the test read the 302 itself, not the page it points
        // to.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The Location header matches the original link exactly, so the query string id=7&lang=en
        // survives the wrapping.
        assertEquals(link, c.getHeaderField("Location"));
    }

    @Test
    public void opensThePageOfAnAppLink() {
        // The page address is carried in the link's "url" query parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zendatec.sweetalk://url/?url=" + srv.base() + "agreement.php"));
        // Sets the class directly, so the test does not rely on the platform resolving the scheme
        // to this screen.
        intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.contains("agreement.php"));
    }
}

package com.zendatec.sweetalk.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import app.config.ApiUrls;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.Account;
import server.StandIn;
import server.api.HomeApi;

/**
 * Help, web pages and sharing through the real screens: reporting content, opening a page, and the
 * share sheet's copy-link option.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HelpWebShareTest {

    private StandIn srv;
    private Account me;

    @Before
    public void setUp() {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount("13800000041", "86", "pw"));
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        APP.getInstance().saveLoginInfo("" + me.custId, me.displayId, me.token);
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void reportReachesTheServerWithItsReason() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoReportActivity.class);
        intent.putExtra("info_id", "77");
        intent.putExtra("module_id", "4");
        InfoReportActivity screen = Robolectric.buildActivity(InfoReportActivity.class, intent).setup().get();
        screen.findViewById(R.id.ad_layout).performClick();
        screen.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> !HomeApi.reports(srv).isEmpty());
        List<String> reports = HomeApi.reports(srv);
        String reason = screen.getString(R.string.inform_reason_ad);
        assertEquals(me.custId + " 4 77 " + reason + " | ", reports.get(0));
    }

    @Test
    public void webPageOpensTheGivenAddress() {
        String page = srv.base() + "help.php";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", page);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.contains("help.php"));
    }

    @Test
    public void shareSheetCopiesTheLink() {
        ShareDataEntity data = new ShareDataEntity();
        data.title = "Title";
        data.description = "Text";
        data.url = srv.base() + "share.php?id=5";
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDialogActivity.class);
        intent.putExtra("data", bundle);
        intent.putExtra("is_copy_link", true);
        ShareDialogActivity sheet = Robolectric.buildActivity(ShareDialogActivity.class, intent).setup().get();

        GridView grid = sheet.findViewById(R.id.shareGridView);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        idle();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(data.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

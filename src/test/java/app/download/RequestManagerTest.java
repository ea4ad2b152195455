/*
 * Sends real requests through RequestManager and okhttp to a StandIn server on loopback and checks
 * how the reply is parsed and cached. setUp points every API address at that server, then creates
 * and logs in an account and saves its login so requests carry its token. send wraps each request
 * in a TextRequestBuilder, passes the cache mode through setMaxLength and blocks until the Reply
 * callback fires. A last test checks that BitmapCache removes a sized disk copy.
 */
package app.download;

import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.graphics.Bitmap;

import app.api.CustomerInfoRequest;
import app.callback.RequestCallback;
import app.config.ApiUrls;
import cache.BitmapCache;

import com.zendatec.sweetalk.activity.APP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;


import server.Account;
import server.StandIn;

/**
 * An API request sent the way screens send it (RequestManager, TextRequestBuilder, okhttp) to the
 * stand-in server on loopback, parsed into its request class; and the cache modes of text requests.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RequestManagerTest {

    /** What the callback was told. */
    static class Reply extends RequestCallback {
        /**
         * Volatile because the callback may run on another thread while waitUntil polls. done is
         * set last, so the other fields are visible once it reads true.
         */
        volatile boolean done;
        Object target;
        ApiResponse response;
        boolean fromCache;
        boolean failed;

        @Override
        public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
            this.target = target;
            this.response = response;
            this.fromCache = fromCache;
            done = true;
        }

        @Override
        public void onFailure(Object target, boolean fromCache, String msg, String raw) {
            this.target = target;
            failed = true;
            done = true;
        }
    }

    private StandIn srv;
    private Account account;

    @Before
    public void setUp() {
        srv = StandIn.start();
        String base = srv.base();
        APP.getCurrentActivity.applyServerConfig("{\"api\":\"" + base + "openapi/\",\"web\":\"" + base + "\","
                + "\"upload\":\"" + base + "upload\",\"chat_upload\":\"" + base + "upload\",\"avatar_upload\":\"" + base + "upload\"}");
        account = srv.state().login(srv.state().createAccount("13800000011", "+86", "secret"));
        APP.getInstance().saveLoginInfo(String.valueOf(account.custId), account.displayId, account.token);
        ApiUrls.refreshParams(true);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    private static Reply send(Object target, ApiResponse request, int mode) {
        Reply reply = new Reply();
        // The mode goes in through setMaxLength; the values used below are 0, 1, 3 and 4, each
        // explained at its use in cacheModes.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(target, request).setMaxLength(mode), reply);
        waitUntil(() -> reply.done);
        return reply;
    }

    @Test
    public void requestReachesTheServerAndIsParsed() {
        Object target = new Object();
        CustomerInfoRequest request = new CustomerInfoRequest("1");
        Reply reply = send(target, request, 0);

        assertFalse(reply.failed);
        assertSame(target, reply.target);
        // The request object itself is the parsed response, so the test reads code and user from
        // it.
        assertSame(request, reply.response);
        assertFalse(reply.fromCache);
        assertEquals(2000, request.code);
        assertEquals(account.custId, request.user.custId);
        assertEquals(account.displayId, request.user.displayId);
        // The server records each call by its API method name, which lets tests check whether a
        // request was sent.
        assertTrue(srv.calls().contains("customer.getCustInfo"));
    }

    @Test
    public void cacheModes() {
        // 3: cache only, nothing cached yet -> failure without asking the server
        Reply none = send(this, new CustomerInfoRequest("1"), 3);
        // Must run first, because the cache-only request fails only while nothing is stored for
        // this request yet.
        assertTrue(none.failed);
        assertFalse(srv.calls().contains("customer.getCustInfo"));

        // 4: network, and the reply is kept
        CustomerInfoRequest fresh = new CustomerInfoRequest("1");
        Reply network = send(this, fresh, 4);
        assertFalse(network.fromCache);
        assertEquals(account.custId, fresh.user.custId);
        // The call count after the stored network reply is the baseline that shows the cached
        // request sends nothing.
        int calls = srv.calls().size();

        // 1: the cached copy answers; the server is not asked again
        CustomerInfoRequest cached = new CustomerInfoRequest("1");
        Reply local = send(this, cached, 1);
        assertTrue(local.fromCache);
        assertEquals(account.custId, cached.user.custId);
        assertEquals(calls, srv.calls().size());

        // 0: network only; a changed reply (here: the session ended) is seen
        srv.state().expireSession(account.custId);
        CustomerInfoRequest again = new CustomerInfoRequest("1");
        Reply network2 = send(this, again, 0);
        assertFalse(network2.fromCache);
        // The server now answers with the session-expired code, and no user is kept, as in
        // ApiResponseTest.
        assertEquals(2001, again.code);
        assertNull(again.user);
    }

    @Test
    public void removingAUrlDropsItsSizedDiskCopyAlsoWhenNotInMemory() {
        String url = "https://pic.example/a.jpg";
        // Stores a 4 by 4 bitmap for the URL under the size key "300_200", and clearMemory then
        // leaves only the disk copy.
        BitmapCache.getInstance().put(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), url, "300_200", true);
        BitmapCache.getInstance().clearMemory();

        // remove gets only the URL, not the size key, yet the sized copy must be gone afterwards.
        BitmapCache.getInstance().remove(url);

        assertNull(BitmapCache.getInstance().getBitmap(url, "300_200"));
    }

}

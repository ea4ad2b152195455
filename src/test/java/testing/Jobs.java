package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zendatec.sweetalk.activity.APP;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import app.config.ApiUrls;
import server.Account;
import server.StandIn;

/**
 * What the job tests share: the app signed in as a customer of the stand-in server, and waiting for the
 * program's background work (requests, the IM socket) to show.
 */
public final class Jobs {

    private Jobs() {
    }

    /** The app pointed at the stand-in server and signed in as that customer (as a login leaves it). */
    public static void signIn(StandIn srv, Account who) {
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        APP.getInstance().saveLoginInfo("" + who.custId, who.displayId, who.token);
        // saveLoginInfo switches to the customer's own settings, which keep a server block of their own.
        APP.getCurrentActivity.applyServerConfig(srv.serverConfigJson());
        ApiUrls.refreshParams(true);
    }

    /** Closes the screens a test opened, so that none still hears EventBus events in the next test. */
    public static void closeAll(List<ActivityController<?>> opened) {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Runs the main looper in 100 ms steps until the condition holds; fails after 40 s of wall-clock time. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; server calls: " + (StandIn.current() == null ? "" : StandIn.current().calls()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

package testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.os.SystemClock;

import com.zendatec.sweetalk.activity.APP;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.config.ApiUrls;
import server.Account;
import server.ApiException;
import server.Registry;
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

    /**
     * Makes the stand-in server answer the speech config call with a failure code, sends the request through ask, and
     * checks that each time the screen asks again, 3 s or more have passed on its clock since it last asked.
     */
    public static void assertAskedAgainOnlyAfterAPause(StandIn srv, Runnable ask) throws Exception {
        List<Long> asked = Collections.synchronizedList(new ArrayList<>());
        Field registry = StandIn.class.getDeclaredField("registry");
        registry.setAccessible(true);
        ((Registry) registry.get(srv)).token("ble.checkBLE", c -> {
            asked.add(SystemClock.uptimeMillis());
            throw new ApiException(2003, "busy");
        });
        // busy rings and the radar scan end at once, so the clock can run on to the retry; the scale is put back after
        float scale = ValueAnimator.getDurationScale();
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        try {
            ask.run();
            // only work that is due runs here, so a retry at once is asked for with no time passing
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            waitUntil(() -> asked.size() >= 2);
        } finally {
            ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, scale));
        }
        List<Long> times = new ArrayList<>(asked);
        for (int i = 1; i < times.size(); i++) {
            assertTrue("asked again after " + (times.get(i) - times.get(i - 1)) + " ms", times.get(i) - times.get(i - 1) >= 3000);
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

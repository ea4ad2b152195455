package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandIn;

/** What the job tests share: waiting for the program's background work (requests, the IM socket) to show. */
public final class Jobs {

    private Jobs() {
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

package app.util;

import android.app.Activity;

import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on the live activities that APP tracks (oldest first).
 */
public class ActivityStackManager {

    private static final ActivityStackManager INSTANCE = new ActivityStackManager();

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Finishes every live activity but the newest keep ones; clearStack(1) leaves only the screen
     * that calls it.
     */
    public void clearStack(int keep) {
        APP app = APP.getInstance();
        if (app == null) {
            return;
        }
        List<Activity> live = new ArrayList<Activity>(app.activities);
        for (int i = 0; i < live.size() - Math.max(keep, 0); i++) {
            Activity a = live.get(i);
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }
}

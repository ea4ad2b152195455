package com.zendatec.sweetalk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zendatec.sweetalk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import app.country.InfoRecord;

/**
 * The time zone picker lists the zone table and hands the tapped zone to whoever asked, after it
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TimeZoneActivityTest {

    public static class Caller {
        InfoRecord picked;

        @Subscribe
        public void onZone(InfoRecord zone) {
            picked = zone;
        }
    }

    @Test
    public void tappedZoneReachesTheCallerWhenThePickerCloses() {
        Caller caller = new Caller();
        EventBus.getDefault().register(caller);
        try {
            ActivityController<TimeZoneActivity> picker = Robolectric.buildActivity(TimeZoneActivity.class).setup();
            RecyclerView list = picker.get().findViewById(R.id.recyclerview);
            assertTrue(list.getAdapter().getItemCount() > 100);
            list.scrollToPosition(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(picker.get().isFinishing());
            picker.pause().stop().destroy();

            assertNotNull(caller.picked);
            assertEquals("GMT-10:00", caller.picked.gmtOffset);
            assertEquals("United States", caller.picked.name);
        } finally {
            EventBus.getDefault().unregister(caller);
        }
    }
}

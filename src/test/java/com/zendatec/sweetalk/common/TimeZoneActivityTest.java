/*
 * Checks the time zone picker with Robolectric's paused looper. A test subscriber registered on
 * the default EventBus receives the InfoRecord the picker posts for a tapped row.
 * TimeZoneTable.detectZone is then checked against a forced default locale and zone. With the
 * looper paused, nothing queued on the main thread runs until the test idles it, so each scroll
 * and click below is followed by an explicit idle.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import app.country.InfoRecord;
import app.country.TimeZoneTable;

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
        // The subscriber is registered before the picker opens so the post from the click is not
        // missed. The finally block unregisters it so the shared default bus keeps no stale
        // subscriber for later tests.
        EventBus.getDefault().register(caller);
        try {
            ActivityController<TimeZoneActivity> picker = Robolectric.buildActivity(TimeZoneActivity.class).setup();
            RecyclerView list = picker.get().findViewById(R.id.recyclerview);
            // More than 100 rows shows the zone table was loaded before a row is tapped.
            assertTrue(list.getAdapter().getItemCount() > 100);
            list.scrollToPosition(2);
            // RecyclerView lays out its children on a later frame, so the looper is advanced
            // before asking for the holder at position 2, which would otherwise not exist yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            // 400 ms of looper time lets posted and delayed work from the click run, including the
            // finish, before isFinishing is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(picker.get().isFinishing());
            // Tearing the picker down before reading caller.picked also covers a picker that posts
            // its choice while closing rather than on the click itself.
            picker.pause().stop().destroy();

            assertNotNull(caller.picked);
            assertEquals("GMT-10:00", caller.picked.gmtOffset);
            assertEquals("United States", caller.picked.name);
        } finally {
            EventBus.getDefault().unregister(caller);
        }
    }

    @Test
    public void deviceZoneFindsItsCountryRow() {
        // Default locale and zone are process-wide, so both are saved here and restored in
        // finally; otherwise they would leak into other tests.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            // The expected offsets below are the gmtOffset strings stored in the matching table
            // rows.
            InfoRecord found = TimeZoneTable.detectZone(RuntimeEnvironment.getApplication());
            assertEquals("US", found.countryCode);
            assertEquals("GMT-07:00", found.gmtOffset);

            // A second, different locale and zone show that the result follows the defaults set
            // just before each call.
            Locale.setDefault(new Locale("en", "AU"));
            TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
            found = TimeZoneTable.detectZone(RuntimeEnvironment.getApplication());
            assertEquals("AU", found.countryCode);
            assertEquals("GMT+10:00", found.gmtOffset);
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }
}

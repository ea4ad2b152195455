/*
 * Opens the translation language picker with a request code and a flag, taps the first row, and
 * expects a ProfileItem on the default EventBus. The item's type must echo the code, and its name
 * must be the first item's code. The paused looper means the test idles the main thread itself
 * after the scroll and the click.
 */
package com.zendatec.sweetalk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import userprofile.ProfileItem;

/**
 * The translation language picker lists the app's languages and hands the tapped one, tagged with
 * the caller's code, to whoever asked once it closes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TranslationLanguageActivityTest {

    public static class Caller {
        ProfileItem picked;

        @Subscribe
        public void onLanguage(ProfileItem item) {
            picked = item;
        }
    }

    @Test
    public void tappedLanguageReachesTheCaller() {
        Caller caller = new Caller();
        // Registered before the picker opens; unregistered in finally so the shared bus keeps
        // nothing for later tests.
        EventBus.getDefault().register(caller);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslationLanguageActivity.class);
            // Whatever int is passed as code is expected back unchanged as the picked item's type.
            intent.putExtra("code", 4321);
            intent.putExtra("is_all_enable", true);
            ActivityController<TranslationLanguageActivity> picker = Robolectric.buildActivity(TranslationLanguageActivity.class, intent).setup();
            RecyclerView list = picker.get().findViewById(R.id.recyclerview);
            // More than ten rows confirms the list was filled before row 0 is tapped.
            assertTrue(list.getAdapter().getItemCount() > 10);
            list.scrollToPosition(0);
            // The scroll takes effect on a later frame; the 100 ms idle lets the holder for
            // position 0 be created.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Runs what is already due without moving the clock, since the close is expected to
            // follow the click at once.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(picker.get().isFinishing());
            picker.pause().stop().destroy();

            assertNotNull(caller.picked);
            assertEquals(4321, caller.picked.type);
            // The expected name is read from the picker's own allItems, so the test does not
            // depend on which language sits at row 0.
            assertEquals(picker.get().allItems.get(0).code, caller.picked.name);
        } finally {
            EventBus.getDefault().unregister(caller);
        }
    }
}

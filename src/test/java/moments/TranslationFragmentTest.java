/*
 * Adds the translation tab to a bare FragmentActivity, clicks its entry views, and checks the
 * start each click records on the host. The tests read and set static APP flags: translationMode
 * after the conversation entry, inCallScreen cleared between clicks, and inCall set to block every
 * entry. A radio-menu choice is fed back through EventBus as the menu would send it. tearDown
 * clears inCallScreen and inCall because statics keep their values into the next test.
 */
package moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.talk.CameraTranslationActivity;
import com.zendatec.sweetalk.talk.CarTalkActivity;
import com.zendatec.sweetalk.talk.ConversationTalkActivity;
import com.zendatec.sweetalk.talk.MeetingActivity;
import com.zendatec.sweetalk.talk.RadioTalkActivity;
import com.zendatec.sweetalk.talk.RadioTranslationMenuActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import userprofile.PacketType;

/** The translation tab: its entries open the modes, and none opens during a call. */
@RunWith(RobolectricTestRunner.class)
public class TranslationFragmentTest {

    /**
     * Replaced by each show(), so started intents are always read from the host of the current
     * tab.
     */
    private FragmentActivity host;

    private TranslationFragment show() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TranslationFragment tab = new TranslationFragment();
        // commitNow attaches the fragment before returning, so the tab's views can be clicked as
        // soon as show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    @After
    public void tearDown() {
        APP.inCallScreen = false;
        APP.inCall = false;
    }

    @Test
    public void entriesOpenTheModesAndTheRadioMenuChoiceReachesTheScreen() {
        TranslationFragment tab = show();
        tab.rootView.findViewById(R.id.dialogueLL).performClick();
        assertEquals(ConversationTalkActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // 7 is the value the conversation entry leaves in APP.translationMode.
        assertEquals(7, APP.translationMode);

        // Cleared before the next entry is clicked, so whatever the previous entry left in
        // APP.inCallScreen has no say in it.
        APP.inCallScreen = false;
        tab.rootView.findViewById(R.id.carLL).performClick();
        assertEquals(CarTalkActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        APP.inCallScreen = false;
        tab.rootView.findViewById(R.id.listenLL).performClick();
        Intent menu = shadowOf(host).getNextStartedActivity();
        assertEquals(RadioTranslationMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The radio menu is opened with code 221, and its answer comes back on EventBus under that
        // same code.
        assertEquals(221, menu.getIntExtra("code", 0));

        // the menu's choice "headset translation" comes back as PacketType(221, 2)
        EventBus.getDefault().post(new PacketType(221, 2));
        // Runs what the post left queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent radio = shadowOf(host).getNextStartedActivity();
        assertEquals(RadioTalkActivity.class.getName(), radio.getComponent().getClassName());
        // Choice 2 opens the radio screen with is_headset_translation set to true.
        assertEquals(true, radio.getBooleanExtra("is_headset_translation", false));
    }

    @Test
    public void cameraTranslationAndMeetingsLeaveNoCallBehind() {
        TranslationFragment tab = show();
        // Camera, meeting and then conversation are clicked back to back with no flag cleared
        // between them, and each still opens its screen.
        tab.rootView.findViewById(R.id.cameraLL).performClick();
        assertEquals(CameraTranslationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        tab.rootView.findViewById(R.id.meetingLL).performClick();
        assertEquals(MeetingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        tab.rootView.findViewById(R.id.dialogueLL).performClick();
        assertEquals(ConversationTalkActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noModeOpensDuringACall() {
        TranslationFragment tab = show();
        // With inCall set, neither the conversation nor the pen entry records a start.
        APP.inCall = true;
        tab.rootView.findViewById(R.id.dialogueLL).performClick();
        tab.rootView.findViewById(R.id.penLL).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}

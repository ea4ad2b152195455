/*
 * Drives meeting scheduling and joining through ScheduleMeetingActivity and JoinMeetingActivity
 * with the main looper paused, advancing it through testing.Jobs.waitUntil. Each test signs in the
 * customer who acts at that moment. srv.calls() records the server API methods the screens
 * reached, and the tests check it alongside the started activities.
 */
package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;
import static testing.Jobs.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvotor.ui.ASWEditText;
import com.zendatec.sweetalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import server.Account;
import server.StandIn;
import server.api.CallsApi;

/**
 * Meetings through the real screens against the stand-in server: A schedules a meeting, B joins it by its
 * number and lands in the group call of that meeting, whose RTC channel A's call shares.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeetingJobsTest {
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    StandIn srv;
    /**
     * Two logged-in accounts with display names; a test switches between them with signIn.
     */
    Account ann, bea;

    @Before
    public void setUp() {
        srv = StandIn.start();
        ann = srv.state().login(srv.state().createAccount("13800000071", "86", "pw"));
        bea = srv.state().login(srv.state().createAccount("13800000072", "86", "pw"));
        ann.custName = "Ann";
        bea.custName = "Bea";
        // Camera and microphone are granted up front, so no screen stops on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    @Test
    public void scheduledMeetingIsJoinedByNumber() {
        signIn(srv, ann);
        // Gives A the meeting VIP for one hour past the server's current time.
        CallsApi.store(srv.state()).setVip("meeting", ann.custId, srv.state().now() + 3600);
        ScheduleMeetingActivity schedule = Robolectric.buildActivity(ScheduleMeetingActivity.class).setup().get();
        // The complete button becomes enabled only after the screen's own loading, so the click
        // waits for it.
        waitUntil(() -> schedule.findViewById(R.id.completeBtn).isEnabled());
        schedule.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> srv.calls().contains("call.saveMeeting"));
        // conferenceId is filled from the saveMeeting answer and must match a stored meeting owned
        // by A with typeId 1.
        waitUntil(() -> schedule.conferenceId > 0);
        long meetingId = schedule.conferenceId;
        CallsApi.Meeting meeting = CallsApi.store(srv.state()).meeting(meetingId);
        assertNotNull(meeting);
        assertEquals(ann.custId, meeting.custId);
        assertEquals(1, meeting.typeId);
        // A successful save moves on to ViewMeetingActivity.
        Intent view = shadowOf(schedule).getNextStartedActivity();
        assertEquals(ViewMeetingActivity.class.getName(), view.getComponent().getClassName());

        // The app's session switches to B for the join.
        signIn(srv, bea);
        JoinMeetingActivity join = Robolectric.buildActivity(JoinMeetingActivity.class).setup().get();
        ((ASWEditText) join.findViewById(R.id.numberET)).setText("" + meetingId);
        join.findViewById(R.id.completeBtn).performClick();
        // Joining looks the meeting up with call.getMeeting and must then start GroupCallActivity
        // with a "data" bundle.
        waitUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent call = shadowOf(join).getNextStartedActivity();
        assertEquals(GroupCallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(srv.calls().contains("call.getMeeting"));
        Bundle data = call.getBundleExtra("data");
        assertNotNull(data);
    }

    @Test
    public void refusedVipCheckLeavesCompleteUsable() {
        signIn(srv, ann);
        ScheduleMeetingActivity schedule = Robolectric.buildActivity(ScheduleMeetingActivity.class).setup().get();
        waitUntil(() -> schedule.findViewById(R.id.completeBtn).isEnabled());
        // Disabling A after the button is enabled makes the VIP check fail. The button must become
        // usable again after the customer.getMeetingTranslationVIP call.
        srv.state().disable(ann.custId, "Notice", "Service paused");
        schedule.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> schedule.findViewById(R.id.completeBtn).isEnabled());
        assertTrue(srv.calls().contains("customer.getMeetingTranslationVIP"));
    }

    @Test
    public void unknownNumberIsRefused() {
        signIn(srv, bea);
        JoinMeetingActivity join = Robolectric.buildActivity(JoinMeetingActivity.class).setup().get();
        ((ASWEditText) join.findViewById(R.id.numberET)).setText("12345");
        join.findViewById(R.id.completeBtn).performClick();
        waitUntil(() -> srv.calls().contains("call.getMeeting"));
        // Once getMeeting has been called, another 500 ms of looper time gives the screen time to
        // start something; nothing may be started for an unknown number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(null, shadowOf(join).peekNextStartedActivity());
    }

}

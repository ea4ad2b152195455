/*
 * Checks SwitchView's click handling. With an OnStateChangedListener set, a click only asks for
 * the opposite state (onOpened when closed, onClosed when open), and the state changes only if the
 * listener calls toggle. Without a listener, a click flips the state directly.
 */
package com.alvotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap on the switch asks its listener (on when off, off when on) and the listener decides;
 * without a listener the tap flips it.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchViewTest {

    @Test
    public void tapAsksTheListenerWhichDecides() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchView sw = new SwitchView(host);
        final StringBuilder asked = new StringBuilder();
        sw.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onOpened(SwitchView v) {
                asked.append("on ");
                // Calling toggle(true) is what actually opens the switch; the click alone would
                // not.
                v.toggle(true);
            }

            @Override
            public void onClosed(SwitchView v) {
                asked.append("off ");
                // refused: stays on
            }
        });
        sw.performClick();
        assertTrue(sw.isOpened());
        sw.performClick();
        // The switch is still open after the second click because onClosed did not toggle.
        assertTrue(sw.isOpened());
        // Each click asked exactly one question, in order.
        assertEquals("on off ", asked.toString());

        // A second switch with no listener checks the plain flip.
        SwitchView plain = new SwitchView(host);
        plain.performClick();
        assertTrue(plain.isOpened());
        plain.performClick();
        assertFalse(plain.isOpened());
    }
}

/*
 * Tests DialogBuilder.show, which builds an AlertDialog over an Activity and reports button taps
 * to a DialogListener. The test runs a positive tap, a negative tap, a dialog with no negative
 * text, and a call made on a finishing screen.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The confirm dialog tells its listener 1 for the positive button and 0 for the negative one,
 * shows no button whose text is missing, and shows nothing over a finishing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    @Test
    public void buttonsReportOneAndZero() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> heard = new ArrayList<Integer>();
        DialogBuilder.DialogListener l = new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int which) {
                heard.add(which);
            }
        };
        // The negative text comes before the positive text in the arguments, and the title is
        // null.
        AlertDialog d = DialogBuilder.getInstance().show(screen, null, "Delete?", "Cancel", 0, "OK", 0, l);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any posted click handling runs before the next dialog is shown.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        d = DialogBuilder.getInstance().show(screen, null, "Delete?", "Cancel", 0, "OK", 0, l);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        assertEquals(1, (int) heard.get(0));
        assertEquals(0, (int) heard.get(1));
        // The dialog must be closed after its button is tapped.
        assertFalse(d.isShowing());

        d = DialogBuilder.getInstance().show(screen, null, "Retry", null, 0, "Retry", 0, l);
        // A null negative text leaves that button GONE.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        screen.finish();
        // After finish(), show returns null instead of a dialog.
        assertNull(DialogBuilder.getInstance().show(screen, null, "late", "Cancel", 0, "OK", 0, l));
    }
}

/*
 * Opens the share sheet with a ShareDataEntity and the copy-link option turned on, checks how many
 * options the grid offers, clicks copy link and reads the clipboard. The looper runs in paused
 * mode, so work posted by the click runs only when the test idles the main looper.
 */
package com.zendatec.sweetalk.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.zendatec.sweetalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * The share sheet: its options and copying the shared page's link.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareDialogActivityTest {

    @Test
    public void shareSheetCopiesTheLink() {
        ShareDataEntity data = new ShareDataEntity();
        data.title = "Title";
        data.description = "Text";
        data.url = "http://localhost/share.php?id=5";
        Bundle bundle = new Bundle();
        // The entity is parcelled into a Bundle, and that Bundle is the "data" extra, so the data
        // sits two levels deep.
        bundle.putParcelable("data", data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDialogActivity.class);
        intent.putExtra("data", bundle);
        intent.putExtra("is_copy_link", true);
        ShareDialogActivity sheet = Robolectric.buildActivity(ShareDialogActivity.class, intent).setup().get();

        GridView grid = sheet.findViewById(R.id.shareGridView);
        // WeChat always, copy link because it was asked for, no contacts.
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second of the two options, copy link; no view is passed.
        grid.performItemClick(null, 1, 1);
        // The looper is paused, so the click's posted work runs only here.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must be the shared page's URL.
        assertEquals(data.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

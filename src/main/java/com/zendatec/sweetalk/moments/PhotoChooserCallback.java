/*
 * Turns the background picker's choice into a screen started for a result. The request code tells
 * the moments screen which kind of answer comes back. Any position other than 0 or 1 does nothing.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.photo.CameraActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.widget.ActionSheetDialog;

/**
 * The choice of the background picker: 0 takes a photo (answered with request code 1), 1 picks one
 * picture from the gallery (request code 0).
 */
public class PhotoChooserCallback implements ActionSheetDialog.OnItemSelectedListener {
    private final CustMomentsActivity activity;

    public PhotoChooserCallback(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(int position) {
        if (position == 0) {
            activity.startActivityForResult(new Intent(activity, CameraActivity.class), 1);
        } else if (position == 1) {
            Intent intent = new Intent(activity, PhotoActivity.class);
            // Opens the gallery with nothing chosen yet, room for exactly one picture and videos
            // excluded.
            intent.putExtra("selected_count", 0);
            intent.putExtra("max_select_count", 1);
            intent.putExtra("is_select_video", false);
            activity.startActivityForResult(intent, 0);
            // Called after startActivityForResult so that the animation applies to the gallery
            // being opened.
            activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }
}

package com.zendatec.sweetalk.login;

import android.content.Intent;

import com.zendatec.sweetalk.photo.CameraActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.widget.ActionSheetDialog;

/**
 * The avatar choice of the profile screen: 0 takes a photo (result 110, the screen's big-picture
 * code), 1 picks one picture from the album (result 111, its picture code).
 */
public class PhotoChooserCallback implements ActionSheetDialog.OnItemSelectedListener {
    private final RegisterMeInfoActivity activity;

    public PhotoChooserCallback(RegisterMeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(int position) {
        if (position == 0) {
            activity.startActivityForResult(new Intent(activity, CameraActivity.class), 110);
        } else if (position == 1) {
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("max_select_count", 1);
            activity.startActivityForResult(intent, 111);
        }
    }
}

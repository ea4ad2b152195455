/*
 * Opens PictureShowActivity on the profile's photos. It copies custInfo.photoUrls into a Bundle
 * under both imgList and imgListSmall and adds the Bundle as the data extra. The tapped view's
 * Integer tag becomes the starting index.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zendatec.sweetalk.views.PictureShowActivity;

import java.util.ArrayList;

/** A tap on a profile picture opens the picture viewer on it, with all the profile's pictures. */
public class PhotoPagerListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public PhotoPagerListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Nothing opens before the profile has loaded or when it has no photos.
        if (activity.custInfo == null || activity.custInfo.photoUrls.isEmpty()) {
            return;
        }
        ArrayList<String> urls = new ArrayList<>(activity.custInfo.photoUrls);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("imgList", urls);
        bundle.putStringArrayList("imgListSmall", urls);
        Intent intent = new Intent(activity, PictureShowActivity.class);
        intent.putExtra("data", bundle);
        // A view without an Integer tag starts at index 0, the first photo.
        intent.putExtra("index", v.getTag() instanceof Integer ? (Integer) v.getTag() : 0);
        activity.startActivity(intent);
    }
}

package com.zendatec.sweetalk.personal;

import com.zendatec.sweetalk.fragment.FadeOutAnimationListener;

/** Once the menu's background has faded out it leaves the screen, so it no longer takes taps. */
public class FadeOutListener extends FadeOutAnimationListener {
    public FadeOutListener(UserDetailActivity activity) {
        super(activity.popMenuBackground);
    }
}

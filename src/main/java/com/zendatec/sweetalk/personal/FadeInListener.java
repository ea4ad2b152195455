package com.zendatec.sweetalk.personal;

import com.zendatec.sweetalk.fragment.FadeInAnimationListener;

/** The menu's background fading in: it takes taps (closing nothing by itself) while shown. */
public class FadeInListener extends FadeInAnimationListener {
    public FadeInListener(UserDetailActivity activity) {
        super(activity.popMenuBackground);
    }
}

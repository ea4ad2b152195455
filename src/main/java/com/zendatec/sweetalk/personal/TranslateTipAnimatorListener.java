/*
 * Attached to the result bar's slide animation, with show giving the direction. Only at the end of
 * a hide does it set resultTipLayout to GONE; a show needs nothing at its end.
 */
package com.zendatec.sweetalk.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Once the result bar has slid out, it leaves the screen. */
public class TranslateTipAnimatorListener extends AnimatorListenerAdapter {
    private final TranslateActivity activity;
    private final boolean show;

    public TranslateTipAnimatorListener(TranslateActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The destroyed check keeps the layout untouched once the page has closed.
        if (!show && !activity.isActivityDestroyed()) {
            activity.resultTipLayout.setVisibility(View.GONE);
        }
    }
}

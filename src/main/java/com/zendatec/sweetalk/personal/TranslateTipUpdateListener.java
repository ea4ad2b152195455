package com.zendatec.sweetalk.personal;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/** Moves the result bar by its bottom margin as the slide animation runs. */
public class TranslateTipUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final TranslateActivity activity;

    public TranslateTipUpdateListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.resultTipLayout.getLayoutParams();
        params.bottomMargin = (Integer) animation.getAnimatedValue();
        activity.resultTipLayout.setLayoutParams(params);
    }
}
